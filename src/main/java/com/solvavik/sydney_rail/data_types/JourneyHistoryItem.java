/*
 * Serializable record of a past journey's origin and destination stations. Its custom hooks write
 * exactly these two objects, origin first, and read them back in the same order.
 */
package com.solvavik.sydney_rail.data_types;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A journey history entry holding the origin and destination stations
 *
 */
public class JourneyHistoryItem implements Serializable
{
	
	private static final long serialVersionUID = -3480254864706028707L;
	public Station origin;
	public Station destination;
	
	public JourneyHistoryItem(Station origin, Station destination)
	{
		this.origin = origin;
		this.destination = destination;
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.writeObject(origin);
		out.writeObject(destination);
	}

	/**
	 * The read order must mirror writeObject, or origin and destination swap.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		origin = (Station)in.readObject();
		destination = (Station)in.readObject();
	}
}
