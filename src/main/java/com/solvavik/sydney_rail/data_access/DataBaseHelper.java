package com.solvavik.sydney_rail.data_access;

import android.content.Context;

import com.solvavik.sydney_rail.data_types.Journey;
import com.solvavik.sydney_rail.data_types.Train;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Adds convenience overloads over CoreDatabaseHelper.
 */
public class DataBaseHelper extends CoreDatabaseHelper
{
	public DataBaseHelper(Context context)
	{
		super(context);
	}


	/**
	 * @param from - The station you are currently at
	 * @param direction - The direction of travel
	 * @param directionId - The id of the direction
	 * @param calendar - The time you will arrive at the station
	 * @return List<Train> - A list of the next trains
	 */
	public List<Train> getNextTrains(String from,  String direction, int directionId, Calendar calendar)
	{
		// Delegates with a limit of 0.
		return getNextTrains(from, direction, directionId, calendar, 0);
	}

	/**
	 * @param from - The station you are currently at
	 * @param direction - The direction of travel
	 * @param directionId - The id of the direction
	 * @param calendar - The time you will arrive at the station
	 * @param limit - Number of trains to return, 0 for all (the previous day is not searched)
	 * @return List<Train> - A list of the next trains
	 */
	public List<Train> getNextTrains(String from,  String direction, int directionId, Calendar calendar, int limit)
	{
		return getNextTrains(from, direction, directionId, calendar, limit, false);
	}
	
	/**
	 * Sorts the list from getStopsForDirection in place. It uses String natural order, which is
	 * case-sensitive, so uppercase sorts before lowercase.
	 */
	@Override
	public ArrayList<String> getSortedStopsForDirection(String direction)
	{
		ArrayList<String> stops = getStopsForDirection(direction);
		
		Collections.sort(stops);
		
		return stops;
	}
	
	/**
	 * @param journey - The journey to find trains that match it
	 * @param calendar - The time that you last searched
	 * @return List<Train> - a list of trains that match the journey given
	 */
	public List<Train> getNextTrainsForJourney(Journey journey, Calendar calendar)
	{
		// Passes 0 as the third argument to the three-argument overload.
		return getNextTrainsForJourney(journey, calendar, 0);
	}
}
