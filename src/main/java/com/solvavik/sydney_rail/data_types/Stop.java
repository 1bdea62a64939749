/*
 * Pairs a station with the Calendar time a train stops there. Serialization uses the default
 * mechanism through the hooks.
 */
package com.solvavik.sydney_rail.data_types;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;

/**
 * Holds details to which stop a train stops, and what time it stops at
 *
 */
public class Stop implements Serializable
{
	private static final long serialVersionUID = -1511677388173241967L;
	private Station station;
	private Calendar time;
	
	public Stop(Station station, Calendar time)
	{
		super();
		this.station = station;
		this.time = time;
	}

	public Station getStation()
	{
		return station;
	}
	
	public Calendar getTime()
	{
		return time;
	}
	
	/**
	 * Returns only the sign from Calendar.compareTo: negative if the stop is before currentTime, 0
	 * if equal, positive if later. It is not a count of minutes.
	 */
	public int getTimeTillArrival(Calendar currentTime)
	{
		return time.compareTo(currentTime);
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
