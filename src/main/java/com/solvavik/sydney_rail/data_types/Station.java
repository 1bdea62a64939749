/*
 * Holds a station's name and the names of the lines serving it, and turns the stored name into
 * display text.
 */
package com.solvavik.sydney_rail.data_types;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds details of a train station
 *
 */
public class Station implements Serializable
{
	
	private static final long serialVersionUID = -2779969143521092591L;
	private String name;
	private List<String> lines;
	
	public Station(String name)
	{
		this.name = name;
		
		this.lines = new ArrayList<String>(); 
	}
	
	/**
	 * Leaves name and lines null, so getDisplayableName throws until fields are set, e.g. by
	 * deserialization.
	 */
	public Station()
	{
	}
	
	/**
	 * An overload, not an override of equals(Object), so collections still compare by identity. It
	 * matches on display names.
	 */
	public boolean equals(Station comp)
	{
		boolean areEqualStations = false;
		
		if(this.getDisplayableName().equals(comp.getDisplayableName()))
		{
			areEqualStations = true;
		}
		
		return areEqualStations;
	}
	
	public Station(String name, String line)
	{
		this.name = name;
		
		this.lines = new ArrayList<String>();
		lines.add(line);
	}
	
	/**
	 * Keeps the caller's list, unlike the other constructors, which build their own.
	 */
	public Station(String name, List<String> lines)
	{
		this.name = name;
		
		this.lines = lines;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getDisplayableName()
	{
		// Example: "_Foo_Bar" gains "*", then underscores become spaces, giving " Foo Bar*". An
		// empty name throws at charAt(0).
		String temp = new String(name);
		
		if(name.charAt(0) == '_')
		{
			temp+= "*";
		}
		
		return temp.replaceAll("_", " ");
	}
	
	public List<String> getLines()
	{
		return lines;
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
