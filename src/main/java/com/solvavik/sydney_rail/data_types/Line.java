/*
 * Holds a rail line's name, its directions and its stations. Serialization goes through hooks that
 * call the default mechanism, so all three fields are written.
 */
package com.solvavik.sydney_rail.data_types;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class Line implements Serializable
{	
	private static final long serialVersionUID = -4897630172638413295L;
	private List<Direction> directions;
	private List<Station> stations;
	private String name;
	
	/**
	 * The lists are kept as given, so later changes by the caller show through the getters.
	 */
	public Line(List<Direction> directions, List<Station> stations, String name)
	{
		this.directions = directions;
		this.stations = stations;
		this.name = name;
	}
	
	public List<Direction> getDirections()
	{
		return directions;
	}
	
	public List<Station> getStations()
	{
		return stations;
	}
	
	public String getName()
	{
		return name;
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
