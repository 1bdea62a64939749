/*
 * Sorts stations by String.compareTo on their names, so the order is case-sensitive and a null
 * name throws.
 */
package com.solvavik.sydney_rail.data_types;

import java.util.Comparator;

/**
 * Orders stations by name.
 */
public class StationComparator implements Comparator<Station>
{
	@Override
	public int compare(Station station1, Station station2)
	{
		return station1.getName().compareTo(station2.getName());
	}
}
