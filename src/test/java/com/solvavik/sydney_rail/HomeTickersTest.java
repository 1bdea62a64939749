/*
 * Fills the static BaseActivity.journeys before the home screen starts, so each saved journey
 * becomes a row of the tickers list once startApp has settled the loading work. The clock set by
 * RailTestCase reads 10:12, which fixes the minutes shown. The context menu is driven by hand
 * through contextItem, and onTimerTick is called directly instead of waiting for the timer.
 */
package com.solvavik.sydney_rail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.solvavik.sydney_rail.data_types.Journey;
import com.solvavik.sydney_rail.data_types.Train;
import com.solvavik.util.Constants;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The home screen's tickers: one row per saved journey, the long-press menu and the timer tick. */
public class HomeTickersTest extends RailTestCase {
	/**
	 * Copies into a mutable list because the screens add to it and remove from it, and a List.of
	 * list would throw.
	 */
	private SydneyRail homeWith(Journey... saved) {
		BaseActivity.journeys = new ArrayList<Journey>(List.of(saved));
		return startApp();
	}

	@Test
	public void savedJourneysShowTheirNextTrain() {
		SydneyRail home = homeWith(journey("Hornsby", "North Shore Line", "Central", "North Shore Line"),
				journey("Central", "Airport Line", "Mascot", "Airport Line"));
		ListView tickers = (ListView) home.findViewById(R.id.main_train_tickers);
		assertEquals(2, tickers.getAdapter().getCount());
		View first = row(tickers, 0);
		// The Hornsby train leaves at 10:30, 18 minutes after the 10:12 clock.
		assertEquals("18", text(first, R.id.time));
		assertEquals("mins", text(first, R.id.mins_label));
		assertEquals("North Shore Line", text(first, R.id.line));
		assertEquals("Hornsby", text(first, R.id.origin));
		assertEquals("Central", text(first, R.id.destination));
		View second = row(tickers, 1);
		// The Airport Line journey leaves 23 minutes after 10:12, and its line label takes the
		// line's color resource.
		assertEquals("23", text(second, R.id.time));
		assertEquals("Airport Line", text(second, R.id.line));
		assertEquals(R.color.airport_line, shadowOf(second.findViewById(R.id.line).getBackground()).getCreatedFromResId());
		// The empty-state holder has no children while journeys are present.
		assertEquals(0, ((android.widget.LinearLayout) home.findViewById(R.id.main_train_tickers_empty_holder)).getChildCount());
	}

	@Test
	public void aJourneyWithoutDirectTrainsIsTriedAFewTimes() {
		SydneyRail home = homeWith(journey("Hornsby", "North Shore Line", "Mascot", "Airport Line"));
		// No direction serves both stations, so loading is retried until the counter reaches
		// Constants.NO_TRAINS_TRIES.
		assertEquals(Constants.NO_TRAINS_TRIES, BaseActivity.journeys.get(0).noTrainsLoadingCount);
		View row = row((ListView) home.findViewById(R.id.main_train_tickers), 0);
		assertEquals("No Direct Trains", text(row, R.id.destination));
		assertEquals("Until 4AM", text(row, R.id.line));
	}

	@Test
	public void longPressViewRemoveAndSetAsMyTrain() {
		SydneyRail home = homeWith(journey("Hornsby", "North Shore Line", "Central", "North Shore Line"),
				journey("Central", "Airport Line", "Mascot", "Airport Line"),
				journey("Bankstown", "Bankstown Line", "Central", "Bankstown Line"));
		ContextMenuBuilder menu = new ContextMenuBuilder(home);
		home.onCreateContextMenu(menu, home.findViewById(R.id.main_train_tickers), null);
		List<String> offered = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			offered.add(menu.getItem(i).getTitle().toString());
		}
		assertEquals(List.of("View", "Remove", "Set as My Train/Widget"), offered);

		// Positions in contextItem are list positions, so 2 is the Bankstown journey.
		assertTrue(home.onContextItemSelected(contextItem("Set as My Train/Widget", 2)));
		assertEquals(2, home.getMyTrainIndex());
		// Removing a row before the my-train keeps it on the same journey.
		home.onContextItemSelected(contextItem("Remove", 0));
		assertEquals(2, BaseActivity.journeys.size());
		// The index drops from 2 to 1 because the removed row was before it.
		assertEquals(1, home.getMyTrainIndex());
		assertEquals("Bankstown", BaseActivity.journeys.get(home.getMyTrainIndex()).getStart().getName());

		home.onContextItemSelected(contextItem("View", 1));
		// View opens Trains and hands over the very journey object at that position, not a copy.
		assertEquals(Trains.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertSame(BaseActivity.journeys.get(1), BaseActivity.trainsJourney);
	}

	@Test
	public void theTickDropsDepartedTrainsAndReloadsEmptyJourneys() {
		SydneyRail home = homeWith(journey("Hornsby", "North Shore Line", "Central", "North Shore Line"),
				journey("Central", "Airport Line", "Mascot", "Airport Line"));
		Journey first = BaseActivity.journeys.get(0);
		// The first train is made to have left two minutes ago, and the second journey loses all
		// its trains.
		Train departed = first.followingTrains.get(0);
		departed.time = Calendar.getInstance();
		departed.time.add(Calendar.MINUTE, -2);
		Train next = first.followingTrains.get(1);
		Journey second = BaseActivity.journeys.get(1);
		second.followingTrains.clear();

		home.onTimerTick();
		// The tick drops the departed train at once, so the next one becomes current without any
		// background work.
		assertSame(next, first.getNextTrain());
		// The emptied journey is reloaded by background work, which is seen only after settle.
		settle();
		assertTrue(second.followingTrains.size() > 0);
	}

	@Test
	public void timeDifferenceRunsAcrossMidnight() {
		// The result is the first argument minus the second, in minutes: 0:10 minus 23:50 the day
		// before is 20, 0:05 minus 0:10 is -5, and 11:15 minus 10:00 is 75.
		assertEquals(20, Journey.getTimeDifference(at(2026, 11, 15, 0, 10), at(2026, 11, 14, 23, 50)));
		assertEquals(-5, Journey.getTimeDifference(at(2026, 11, 15, 0, 5), at(2026, 11, 15, 0, 10)));
		assertEquals(75, Journey.getTimeDifference(at(2026, 11, 15, 11, 15), at(2026, 11, 15, 10, 0)));
	}
}
