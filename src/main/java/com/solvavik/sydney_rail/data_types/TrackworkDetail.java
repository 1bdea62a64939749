package com.solvavik.sydney_rail.data_types;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;

public class TrackworkDetail implements Serializable 
{
	private static final long serialVersionUID = -3745689577738189795L;
	
	public Calendar startDate;
	public Calendar endDate;
	public String details;
	
	public TrackworkDetail(String startDate, String endDate, String details)
	{
		this.details = details;
		
		this.startDate = parseDate(startDate);
		this.endDate = parseDate(endDate);
	}
	
	public TrackworkDetail(String startDate, String endDate)
	{
		this.startDate = parseDate(startDate);
		this.endDate = parseDate(endDate);
		this.details = "";
	}
	
	/**
	 * Example: "Tuesday 5 February 6.30pm" splits into day, day number, month and time. Fewer than
	 * four space-separated parts throws ArrayIndexOutOfBoundsException.
	 */
	public static Calendar parseDate(String dateString)
	{
        String[] parsedDate = dateString.split(" "); // Format is Day DayNumber Month Time
        return parseTime(parsedDate[3], parsedDate[0], parsedDate[1], parsedDate[2]);
	}
	
	/**
	 * Converts a day of the week to an integer value
	 * @param dayString - Name of the day of the week (e.g. "Tuesday")
	 * @return integer value of the day that accomodates Calendar values (e.g. "Sunday == 1")
	 */
	public static int parseDay(String dayString)
	{
		// 0 is returned when no day name is found. Matching uses contains, so "Tuesdays" also
		// matches.
		int day = 0;
		
		if(dayString.contains("Sunday"))
			day = 1;
		else if(dayString.contains("Monday"))
			day = 2;
		else if(dayString.contains("Tuesday"))
			day = 3;
		else if(dayString.contains("Wednesday"))
			day = 4;
		else if(dayString.contains("Thursday"))
			day = 5;
		else if(dayString.contains("Friday"))
			day = 6;
		else if(dayString.contains("Saturday"))
			day = 7;
		
		return day;
	}
	
	public static int parseDayNumber(String dateString)
	{
		return Integer.parseInt(dateString);
	}
	
	/**
	 * Converts a month name to an integer value
	 * @param monthString - Name of the month (e.g. "February")
	 * @return integer value of the month that accomodates Calendar values (e.g. "January == 0");
	 */
	public static int parseMonth(String monthString)
	{
		// An unrecognised month falls through to 0, the same value as January.
		int month = 0;
		
		if(monthString.contains("January"))
			month = 0;
		else if(monthString.contains("February"))
			month = 1;
		else if(monthString.contains("March"))
			month = 2;
		else if(monthString.contains("April"))
			month = 3;
		else if(monthString.contains("May"))
			month = 4;
		else if(monthString.contains("June"))
			month = 5;
		else if(monthString.contains("July"))
			month = 6;
		else if(monthString.contains("August"))
			month = 7;
		else if(monthString.contains("September"))
			month = 8;
		else if(monthString.contains("October"))
			month = 9;
		else if(monthString.contains("November"))
			month = 10;
		else if(monthString.contains("December"))
			month = 11;
		
		return month;
	}
	
	public static Calendar parseTime(String timeString, String dayString, String dateString, String monthString)
	{
		Calendar cal = Calendar.getInstance();
		
		// Time is "h.mm" followed by "am" or "pm"
		String[] firstSplit = timeString.subSequence(0, timeString.length() - 2).toString().split("\\.");
		// Calendar.HOUR is the 12-hour field (0 to 11), and AM_PM is set separately below. Example:
		// "6.30pm" is cut to "6.30", giving hour 6 and minute 30; "12.15am" gives hour 0.
		cal.set(Calendar.HOUR, Integer.parseInt(firstSplit[0]) % 12);
		cal.set(Calendar.MINUTE, Integer.parseInt(firstSplit[1]));
		cal.set(Calendar.SECOND, 0);
		
		// AM / PM
		if(timeString.contains("am"))
			cal.set(Calendar.AM_PM, Calendar.AM);
		else if(timeString.contains("pm"))
			cal.set(Calendar.AM_PM, Calendar.PM);
		
		// Date
		cal.set(Calendar.DAY_OF_WEEK, parseDay(dayString));
		// MONTH and DATE are set after DAY_OF_WEEK. Calendar gives priority to the fields set most
		// recently, so the day number wins if the two disagree.
		cal.set(Calendar.MONTH, parseMonth(monthString));
		cal.set(Calendar.DATE, parseDayNumber(dateString));
		cal.set(Calendar.YEAR, getYear(monthString));
		
		return cal;
	}
 	
	/**
	 * Finds the year that the date string represents
	 * Assumes the day month is later than today, and so tries to fit the month into the next year
	 * @param monthString - Name of the month
	 * @return An integer value of year that the monthString represents
	 */
	public static int getYear(String monthString)
	{
		// A January date read during December is placed in the following year. Every other month
		// keeps the current year.
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		
		// Hack for when it goes into January when the month is December
		if(Calendar.getInstance().get(Calendar.MONTH) == 11 && monthString.contains("January"))
		{
			currentYear++;
		}
		
		return currentYear;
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
