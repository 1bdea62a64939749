/*
 * Drives the journey screens through Robolectric. A start or destination field opens SelectStation
 * for a result, a row is tapped there, and the answer is fed back into TrainsOptions before Search
 * is pressed. The checks run on the result intent, on the shared BaseActivity.trainsJourney and on
 * the journeyHistory that each new TrainsOptions loads. The history tests therefore rely on
 * searches made by earlier screens in the same test.
 */
package com.solvavik.sydney_rail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Choosing a journey (TrainsOptions) and finding a station (SelectStation, LineSelect). */
public class ChooseJourneyTest extends RailTestCase {
	/**
	 * Names of the stations that the search screen currently lists, in list order, so filters can
	 * be compared as plain lists.
	 */
	private static List<String> stationNames(SelectStation search) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < search.stations.size(); i++) {
			names.add(search.stations.get(i).getName());
		}
		return names;
	}

	/**
	 * Clicking the field starts SelectStation for a result; answer opens it, taps the row whose
	 * shown text equals station and returns the result to options.
	 */
	private void choose(ActivityController<TrainsOptions> options, int field, final String station) {
		options.get().findViewById(field).performClick();
		answer(options, SelectStation.class, search -> tap((ListView) search.findViewById(R.id.station_search_list), station));
	}

	/** Chooses both stations on a new TrainsOptions screen and presses Search. */
	private void search(String from, String to) {
		ActivityController<TrainsOptions> screen = launch(TrainsOptions.class, null);
		choose(screen, R.id.train_options_start, from);
		choose(screen, R.id.train_options_destination, to);
		// Pressing Search stores the pair in the history, which the next TrainsOptions reads back.
		screen.get().findViewById(R.id.train_options_search).performClick();
	}

	@Test
	public void aJourneyChosenOnScreenIsSearchedAndKeptInTheHistory() {
		SydneyRail home = startApp();
		home.findViewById(R.id.trains_button).performClick();
		Trains trains = next(home, Trains.class);
		ActivityController<TrainsOptions> screen = launch(TrainsOptions.class, shadowOf(trains).getNextStartedActivity());
		TrainsOptions options = screen.get();

		choose(screen, R.id.train_options_start, "Hornsby");
		assertEquals("Hornsby", text(options.getWindow().getDecorView(), R.id.train_options_start_station));
		// The destination list holds only the stations of Hornsby's line.
		options.findViewById(R.id.train_options_destination).performClick();
		SelectStation destinations = answer(screen, SelectStation.class, search -> tap((ListView) search.findViewById(R.id.station_search_list), "Town Hall"));
		// Rows show names with spaces while getName keeps underscores, so "Town Hall" is tapped
		// but "Town_Hall" is listed. The five are Hornsby's line without Hornsby itself, in name
		// order.
		assertEquals(List.of("Central", "Chatswood", "North_Sydney", "Town_Hall", "Wynyard"), stationNames(destinations));

		options.findViewById(R.id.train_options_search).performClick();
		// Search finishes with RESULT_OK and names both stations in the result intent as well as
		// in BaseActivity.trainsJourney.
		assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
		Intent result = shadowOf(options).getResultIntent();
		assertEquals("Hornsby", result.getStringExtra("com.solvavik.sydney_rail.START_STATION_NAME"));
		assertEquals("Town_Hall", result.getStringExtra("com.solvavik.sydney_rail.END_STATION_NAME"));
		assertEquals("Town_Hall", BaseActivity.trainsJourney.getDestination().getName());

		// A new screen shows the history, newest first, without a duplicate pair.
		search("Central", "Mascot");
		// Hornsby to Town Hall was already searched above; searching it again moves it to the
		// front instead of adding a third entry, so the history is Hornsby, then Central.
		search("Hornsby", "Town Hall");
		TrainsOptions history = start(TrainsOptions.class, null);
		assertEquals(2, history.journeyHistory.size());
		assertEquals("Hornsby", history.journeyHistory.get(0).origin.getName());
		assertEquals("Central", history.journeyHistory.get(1).origin.getName());

		// Tapping a history row returns it as the journey.
		tap((ListView) history.findViewById(R.id.journeys_history), "Central");
		assertEquals("Mascot", BaseActivity.trainsJourney.getDestination().getName());
		assertEquals("Central", history.journeyHistory.get(0).origin.getName());
	}

	@Test
	public void historyRemoveAndClear() {
		startApp();
		search("Central", "Mascot");
		search("Bankstown", "Central");

		TrainsOptions history = start(TrainsOptions.class, null);
		// History is newest first, so position 0 is Bankstown to Central; removing it leaves
		// Central to Mascot, which a fresh screen must show.
		assertTrue(history.onContextItemSelected(contextItem("Remove", 0)));
		assertEquals(1, history.journeyHistory.size());
		TrainsOptions viewed = start(TrainsOptions.class, null);
		assertEquals("Central", viewed.journeyHistory.get(0).origin.getName());

		// View returns the journey as a tap does.
		assertTrue(viewed.onContextItemSelected(contextItem("View", 0)));
		assertEquals(Activity.RESULT_OK, shadowOf(viewed).getResultCode());
		assertEquals("Mascot", shadowOf(viewed).getResultIntent().getStringExtra("com.solvavik.sydney_rail.END_STATION_NAME"));

		// The first screen's menu is filled by onPrepareOptionsMenu and its first item clears the
		// history; a new screen shows that the clearing was stored.
		RoboMenu menu = new RoboMenu();
		history.onPrepareOptionsMenu(menu);
		history.onOptionsItemSelected(menu.getItem(0));
		assertTrue(start(TrainsOptions.class, null).journeyHistory.isEmpty());
	}

	@Test
	public void searchWithoutAValidPair() {
		startApp();
		ActivityController<TrainsOptions> screen = launch(TrainsOptions.class, null);
		TrainsOptions options = screen.get();
		choose(screen, R.id.train_options_start, "Central");
		// Using the same station for both ends makes the pair invalid, so Search neither finishes
		// the screen nor sets a journey.
		options.destinationStation = options.startStation;
		options.findViewById(R.id.train_options_search).performClick();
		assertFalse(options.isFinishing());
		assertNull(BaseActivity.trainsJourney);

		// A starred station (name starting with "_") with an ordinary one: the Northern Line warning.
		options.destinationStation = station("_Epping", "Northern Line");
		options.findViewById(R.id.train_options_search).performClick();
		assertEquals("Northern Line Warning", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(BaseActivity.trainsJourney);
	}

	@Test
	public void stationSearchFiltersByTextAndByLine() {
		startApp();
		ActivityController<SelectStation> screen = launch(SelectStation.class, null);
		SelectStation search = screen.get();
		// With no line chosen and no text, all 16 stations are listed.
		assertEquals(16, search.stations.size());
		((EditText) search.findViewById(R.id.station_search_edit)).setText("TOWN hall");
		// The text filter ignores case and matches a typed space against the underscore in the
		// stored name.
		assertEquals(List.of("Town_Hall"), stationNames(search));

		search.findViewById(R.id.line).performClick();
		// LineSelect offers three lines; picking one puts its name on the line button and narrows
		// the list to that line's six stations, in name order.
		LineSelect lines = answer(screen, LineSelect.class, select -> tap((ListView) select.findViewById(R.id.line_select_list), "Airport Line"));
		ListView lineList = (ListView) lines.findViewById(R.id.line_select_list);
		assertEquals(3, lineList.getAdapter().getCount());
		assertEquals("Airport Line", text(search.getWindow().getDecorView(), R.id.line));
		assertEquals(List.of("Central", "Domestic_Airport", "Green_Square", "International_Airport", "Mascot", "Wolli_Creek"), stationNames(search));

		tap((ListView) search.findViewById(R.id.station_search_list), "Mascot");
		assertEquals("Mascot", shadowOf(search).getResultIntent().getStringExtra(SelectStation.stationNameKey));
		// Index 4 of the filtered list is Mascot; choosing it stores that station's own lines
		// list, the same object, in the static SelectStation.lines.
		assertSame(search.stations.get(4).getLines(), SelectStation.lines);

		// A destination search from Central: the line filter keeps Central out too, and it works
		// when no start lines are stored.
		Intent fromCentral = new Intent().putExtra("requestCode", SelectStation.DESTINATION_STATION_SEARCH).putExtra("stationName", "Central");
		// Runs once with the start's lines set and once with them null; either way the Airport
		// Line list drops the start station Central, leaving five.
		for (List<String> startLines : Arrays.asList(List.of("Airport Line"), (List<String>) null)) {
			SelectStation.lines = startLines;
			ActivityController<SelectStation> destination = launch(SelectStation.class, fromCentral);
			destination.get().findViewById(R.id.line).performClick();
			answer(destination, LineSelect.class, select -> tap((ListView) select.findViewById(R.id.line_select_list), "Airport Line"));
			assertEquals(List.of("Domestic_Airport", "Green_Square", "International_Airport", "Mascot", "Wolli_Creek"), stationNames(destination.get()));
		}
	}
}
