/*
 * Opens the timetable database that ships with the app before each test and checks its queries
 * directly, with no screens involved. Times are built with at() and compared through times(),
 * which prints each train as day of month and clock time. A shift past midnight therefore shows up
 * as a change of day.
 */
package com.solvavik.sydney_rail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.solvavik.sydney_rail.data_access.DataBaseHelper;
import com.solvavik.sydney_rail.data_types.Station;
import com.solvavik.sydney_rail.data_types.Train;
import com.solvavik.sydney_rail.data_types.TrainComparator;
import com.solvavik.util.Constants;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The database calls the jobs rest on, on the shipped timetable. */
public class DatabaseTest extends RailTestCase {
	private DataBaseHelper db;

	@Before
	public void openShippedDatabase() throws Exception {
		db = new DataBaseHelper(context);
		db.createDataBase(false);
		db.openDataBase(false);
	}

	/**
	 * Formats each departure as "day hour:minute", with the minute zero-padded and the hour not;
	 * for example, a train at 0:30 on the 15th becomes "15 0:30".
	 */
	static List<String> times(List<Train> trains) {
		List<String> times = new ArrayList<String>();
		for (Train train : trains) {
			Calendar time = train.time;
			times.add(String.format("%d %d:%02d", time.get(Calendar.DAY_OF_MONTH), time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)));
		}
		return times;
	}

	@Test
	public void linesStationsAndDirections() {
		// Lines come back sorted by name, and North Shore Line has two directions, one each way.
		assertEquals(Arrays.asList("Airport Line", "Bankstown Line", "North Shore Line"), db.getAllLine());
		assertEquals(Arrays.asList("Central to Hornsby", "Hornsby to Central"), db.getDirectionsForLine("North Shore Line"));

		List<Station> stations = db.getAllStations();
		// Sixteen stations, sorted so that Bankstown comes first; Central is the only one on three
		// lines, and every other station is on one.
		assertEquals(16, stations.size());
		assertEquals("Bankstown", stations.get(0).getName());
		for (Station station : stations) {
			int lines = station.getName().equals("Central") ? 3 : 1;
			assertEquals(station.getName(), lines, station.getLines().size());
		}
	}

	@Test
	public void timetableOfADirectionOnADay() {
		// 2026-12-14 is a Monday, 2026-12-13 a Sunday.
		List<List<String>> monday = db.getTimetable("Central to Hornsby", at(2026, 11, 14, 9, 0));
		assertEquals(Arrays.asList("Central", "Town_Hall", "Wynyard", "North_Sydney", "Chatswood", "Hornsby"), monday.get(0));
		// Row 0 holds the stops in travel order. Each later row starts with the train's number as
		// text, then gives one departure time per stop, written hour.minute.
		assertEquals(Arrays.asList("1", "4.30", "4.34", "4.38", "4.42", "4.46", "4.50"), monday.get(1));
		// One header row plus 41 trains on a Monday, the last leaving Central at 0.30; the Sunday
		// table has 21.
		assertEquals(1 + 41, monday.size());
		assertEquals("0.30", monday.get(41).get(1));
		assertEquals(1 + 21, db.getTimetable("Central to Hornsby", at(2026, 11, 13, 9, 0)).size());

		// A direction whose name has a comma: its tables are named without it.
		db.close();
		SQLiteDatabase file = SQLiteDatabase.openDatabase(Constants.DB_PATH_DEFAULT + Constants.DB_NAME_DEFAULT, null, SQLiteDatabase.OPEN_READWRITE);
		file.execSQL("UPDATE Direction SET name = 'Central to Hornsby, via Wynyard' WHERE id = 2");
		file.execSQL("ALTER TABLE monday_Central_to_Hornsby RENAME TO monday_Central_to_Hornsby_via_Wynyard");
		file.close();
		db.openDataBase(false);
		assertEquals(monday, db.getTimetable("Central to Hornsby, via Wynyard", at(2026, 11, 14, 9, 0)));
	}

	@Test
	public void nextTrainsStopAtTheDestinationInTimeOrder() {
		Calendar monday = at(2026, 11, 14, 10, 2);
		// At 10:02 on a Monday, Hornsby to North Sydney lists only the trains that stop at North
		// Sydney.
		List<Train> trains = db.getNextTrainsForJourney(journey("Hornsby", "North Shore Line", "North_Sydney", "North Shore Line"), monday);
		// Every third train passes North Sydney: 11:30 (train 15) is not listed.
		assertEquals(Arrays.asList("14 10:30", "14 11:00", "14 12:00"), times(trains).subList(0, 3));
		Train first = trains.get(0);
		assertEquals("North Shore Line", first.line);
		// A train's stops begin after the origin and run past the destination to Central, five in
		// all.
		assertEquals("Chatswood", first.stops.get(0).getStation().getName());
		assertEquals(5, first.stops.size());

		// From North Sydney, the trains that pass it are skipped.
		trains = db.getNextTrainsForJourney(journey("North_Sydney", "North Shore Line", "Central", "North Shore Line"), monday);
		// Departure times are those at North Sydney, so the 10:30, 11:00 and 12:00 from Hornsby
		// appear as 10:38, 11:08 and 12:08.
		assertEquals(Arrays.asList("14 10:38", "14 11:08", "14 12:08"), times(trains).subList(0, 3));

		// One direction's trains from a station.
		List<Train> limited = db.getNextTrains("Chatswood", "Hornsby to Central", 1, monday, 5);
		assertEquals("14 10:04", times(limited).get(0));
		assertEquals(5, limited.size());

		// No direction runs through both stations of a journey across two lines.
		assertTrue(db.getNextTrainsForJourney(journey("Hornsby", "North Shore Line", "Mascot", "Airport Line"), monday).isEmpty());

		// Trains leaving at the same time are in order either way round.
		Train other = new Train();
		// Only the time is set on the copy; the comparator gives 0 both ways when the times are
		// equal, even with the other fields empty.
		other.time = (Calendar) first.time.clone();
		assertEquals(0, new TrainComparator().compare(first, other));
		assertEquals(0, new TrainComparator().compare(other, first));
	}

	@Test
	public void lateEveningReachesTheRowsAfterMidnight() {
		// At 23:50 the search runs into the rows after midnight, which come out dated the next
		// day, the 15th.
		List<Train> trains = db.getNextTrainsForJourney(journey("Hornsby", "North Shore Line", "Central", "North Shore Line"), at(2026, 11, 14, 23, 50));
		assertEquals(Arrays.asList("15 0:00", "15 0:30"), times(trains));
	}

	@Test
	public void afterMidnightThePreviousDaysLateTrainsComeFirst() {
		// 0:10 on Tuesday 2026-12-15: Monday's train of 0.30 runs, then Tuesday's from 4.30.
		List<Train> trains = db.getNextTrainsForJourney(journey("Hornsby", "North Shore Line", "Central", "North Shore Line"), at(2026, 11, 15, 0, 10));
		// Monday's 0.30 counts as the 15th, then Tuesday's own rows follow, for 1 + 41 trains in
		// all.
		assertEquals(Arrays.asList("15 0:30", "15 4:30", "15 5:00"), times(trains).subList(0, 3));
		assertEquals(1 + 41, trains.size());
		// Stop 4 of that train is Central at 0:50, also on the 15th, so stop times share the
		// shifted day.
		assertEquals(15, trains.get(0).stops.get(4).getTime().get(Calendar.DAY_OF_MONTH));
		assertEquals(50, trains.get(0).stops.get(4).getTime().get(Calendar.MINUTE));
	}
}
