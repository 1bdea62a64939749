package com.solvavik.sydney_rail.data_types;

import java.util.Comparator;

/**
 * Orders trains by departure time, earliest first. Equal times give 0.
 */
public class TrainComparator<T> implements Comparator<Train>
{
	@Override
	public int compare(Train train1, Train train2)
	{
		int comparison = 1;
		
		if(train1.time.after(train2.time))
			comparison = 1;
		else if(train1.time.before(train2.time))
			comparison = -1;
		else
			comparison = 0;
		
		return comparison;
	}
}
