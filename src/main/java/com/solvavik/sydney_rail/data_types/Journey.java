package com.solvavik.sydney_rail.data_types;

import android.util.Log;

import com.solvavik.util.Constants;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

/**
 * A start and destination pair, plus runtime state for loading its upcoming trains.
 */
public class Journey implements Serializable  
{
	private static final long serialVersionUID = -8541855609806282199L;
	private Station start;
	private Station destination;
	public String name;
	public boolean trainsLoaded;
	public boolean loadingStarted;
	public int noTrainsLoadingCount;
	
	public List<Train> followingTrains;
	
	public Journey(Station start, Station destination)
	{
		this.start = start;
		this.destination = destination;
		this.name = "";
		
		trainsLoaded = false;
		loadingStarted = false;
		noTrainsLoadingCount = 0;
	}
	
	public Journey(Station start, Station destination, String name)
	{
		this.start = start;
		this.destination = destination;
		this.name = name;
		
		trainsLoaded = false;
		loadingStarted = false;
		noTrainsLoadingCount = 0;
	}
	
	public Station getStart()
	{
		return start;
	}
	
	public Station getDestination()
	{
		return destination;
	}
	
	public void flipJourney()
	{
		Station tempStart = start;
		start = destination;
		destination = tempStart;
	}
	
	/**
	 * Only start, destination and name are written, and readObject must read them in this same
	 * order. After deserialisation, followingTrains is null, the two flags are false and
	 * noTrainsLoadingCount is 0.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.writeObject(start);
		out.writeObject(destination);
		out.writeObject(name);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		start = (Station)in.readObject();
		destination = (Station)in.readObject();
		name = (String)in.readObject();
	}
	
	/**
	 * Gets the time until the next train on this journey leaves the start station
	 * @return integer value of number of minutes until the next train
	 *  -2147483648 (Integer.MIN_VALUE) if there are no current trains running
	 */
	public int getTimeTillNextTrain()
	{
		// NO_TRAINS (Integer.MIN_VALUE) marks "no trains", since a real difference can be negative.
		int timeTillArrival = Constants.NO_TRAINS;
		if(followingTrains != null && followingTrains.size() > 0)
		{
			Train nextTrain = followingTrains.get(0);
			
			Calendar now = Calendar.getInstance();
			Log.d(Constants.PACKAGE_NAME, now.getTime().toString());
			timeTillArrival = getTimeDifference(nextTrain.time, now);
		}
			
		return timeTillArrival;
	}
	
	/**
	 * Uses two calendars to work out the number of minutes apart they are
	 * @param nextTime - The later time to do the minus operation to
	 * @param currentTime - The earlier time to do the minus operation from
	 * @return - The number of minutes between the two times
	 */
	public static int getTimeDifference(Calendar nextTime, Calendar currentTime)
	{
		// Only hour and minute count; the date is ignored. Example: 0:10 against 23:50 gives 10 -
		// 1430 = -1420. The rule below adds 1440, giving 20.
		int nextTotalMinutes = nextTime.getTime().getMinutes();
		int currentTimeMinutes = currentTime.getTime().getMinutes();
		
		nextTotalMinutes += nextTime.getTime().getHours() * Constants.MAX_MINUTES_HOUR;
		currentTimeMinutes += currentTime.getTime().getHours() * Constants.MAX_MINUTES_HOUR;
		
		int timeTillArrival = nextTotalMinutes - currentTimeMinutes;
		
		Log.d(Constants.PACKAGE_NAME, "nextHours: "+nextTime.getTime().getHours()+"\tcurrentHours: "+currentTime.getTime().getHours());
		
		//Hack if the next train gets in after midnight
		if(nextTime.getTime().getHours() < 3 && currentTime.getTime().getHours() > 3)
		{
			nextTotalMinutes += (Constants.MAX_HOURS_DAY * Constants.MAX_MINUTES_HOUR);
			
			timeTillArrival = nextTotalMinutes - currentTimeMinutes;
		}
		
		return timeTillArrival;
	}
	
	/***
	 * Gets a list of the stations the next train stops at
	 *
	 *@return string array of all the train stations the next train stops at
	 *null if there are no current trains
	 */
	public String[] getNextTrainStations()
	{
		// Returns null when there are no trains and an empty array when the next train has no
		// stops. Underscores become spaces.
		String[] trainStops = null;
		
		if(followingTrains != null && followingTrains.size() > 0)
		{
			Train nextTrain = followingTrains.get(0);

			trainStops = new String[nextTrain.stops.size()];
			for(Stop stop : nextTrain.stops)
			{
				trainStops[nextTrain.stops.indexOf(stop)] = stop.getStation().getName().replaceAll("_", " ");
			}
		}
		
		return trainStops;
	}
	
	
	/**
	 * Gets a list of the stations the next train stops at, in the form of a string
	 * with "," seperating the stations
	 *@return string of all the train stations the next train stops at
	 *null if there are no current trains
	 */
	public String getNextTrainStationsSingleLine()
	{
		// Example: stops Central and Town_Hall give "Central, Town Hall". Returns an empty string
		// when the next train has no stops, and null when there are no trains.
		String trainStops = null;
		
		if(followingTrains != null && followingTrains.size() > 0)
		{
			trainStops = "";
			
			Train nextTrain = followingTrains.get(0);
			for(Stop stop : nextTrain.stops)
			{
				if(nextTrain.stops.indexOf(stop) == nextTrain.stops.size() -1)
				{
					trainStops += stop.getStation().getName().replaceAll("_", " ");
				}
				else
				{
					trainStops += stop.getStation().getName().replaceAll("_", " ")+ ", ";
				}
			}
		}
		
		return trainStops;
	}
	
	
	public String getNextTrainDestination()
	{
		String terminating = null;
		
		if(followingTrains != null && followingTrains.size() > 0)
		{
			Train nextTrain = followingTrains.get(0);
			
			
			if(nextTrain.stops.size() > 0)
			{
				// The terminating station is the last entry in stops. "Terminates" is returned
				// when the stop list is empty.
				terminating = nextTrain.stops.get(nextTrain.stops.size() -1).getStation().getName().replaceAll("_", " ");
			}
			else
			{
				terminating = "Terminates";
			}
			
		}
		
		return terminating;
	}
	
	
	/**
	 * @return - The next train out of the start station
	 */
	public Train getNextTrain()
	{
		Train next = null;
		if(followingTrains != null && followingTrains.size() > 0)
		{
			next = followingTrains.get(0);
		}
		return next;
	}
	
	
}
