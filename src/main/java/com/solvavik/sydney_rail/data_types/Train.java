package com.solvavik.sydney_rail.data_types;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

/**
 * Holds the details of a train on a single line
 *
 */
public class Train implements Serializable
{
	/**
	 * A train run on a single line, with its stops and departure time.
	 */
	private static final long serialVersionUID = 4588995486651334505L;
	public List<Stop> stops;
	public Stop lastStop; // Final stop of the train
	public Calendar time; // The time the train leaves
	public String line; // Name of the train's line
	
	/**
	 * Compares raw station names, underscores included, not display names. Every stop is checked,
	 * and stops must not be null.
	 */
	public boolean contains(String targetStop)
	{
		boolean isContained = false;
		
		for(Stop stop : stops)
		{
			if(stop.getStation().getName().equals(targetStop))
				isContained = true;
		}
		
		return isContained;
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
	}
}
