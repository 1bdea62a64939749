/*
 * Opens Trains on a journey stored in BaseActivity.trainsJourney after startApp, then follows the
 * buttons and menus into FollowingTrains and TrainDetails. Saved journeys are read back from the
 * private file com.solvavik.sydney_rail.journeys with Java serialization, so add and remove are
 * checked on what was stored and not only on screen. Times rest on the 10:12 clock: the Hornsby
 * train at 10:30 shows 18 minutes.
 */
package com.solvavik.sydney_rail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvavik.sydney_rail.data_types.Journey;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

/** Next train (Trains), following trains (FollowingTrains) and one train's details (TrainDetails). */
public class NextTrainsTest extends RailTestCase {
	/**
	 * startApp runs first so the home screen has finished loading before Trains reads
	 * trainsJourney.
	 */
	private Trains openTrains(Journey journey) {
		startApp();
		BaseActivity.trainsJourney = journey;
		return start(Trains.class, null);
	}

	@SuppressWarnings("unchecked")
	private List<Journey> savedJourneys() throws Exception {
		return (List<Journey>) new ObjectInputStream(context.openFileInput("com.solvavik.sydney_rail.journeys")).readObject();
	}

	@Test
	public void theNextTrainWithItsStopsThenAddRemoveAndReverse() throws Exception {
		Trains trains = openTrains(journey("Hornsby", "North Shore Line", "Town_Hall", "North Shore Line"));
		View screen = trains.getWindow().getDecorView();
		assertEquals("18", text(screen, R.id.time));
		assertEquals("mins", text(screen, R.id.mins_label));
		assertEquals("North Shore Line", text(screen, R.id.line));
		assertEquals("Hornsby", text(screen, R.id.depart_station));
		assertEquals("10:30", text(screen, R.id.depart_time));
		// The destination is shown with a space although the station name is Town_Hall.
		assertEquals("Town Hall", text(screen, R.id.destination));
		ListView stops = (ListView) trains.findViewById(R.id.stations);
		// These are the five stops after Hornsby; the destination row, index 3, is bold and the
		// others are plain.
		assertEquals(5, stops.getAdapter().getCount());
		View townHall = row(stops, 3);
		assertEquals("Town Hall", text(townHall, R.id.station_name));
		assertEquals("10:46", text(townHall, R.id.station_time));
		assertEquals(Typeface.BOLD, ((TextView) townHall.findViewById(R.id.station_name)).getTypeface().getStyle());
		assertFalse(((TextView) row(stops, 0).findViewById(R.id.station_name)).getTypeface().isBold());

		RoboMenu menu = new RoboMenu();
		trains.onPrepareOptionsMenu(menu);
		assertEquals(4, menu.size());
		trains.onOptionsItemSelected(menu.findMenuItem("Following Trains"));
		assertEquals(FollowingTrains.class.getName(), shadowOf(trains).getNextStartedActivity().getComponent().getClassName());

		// Adding writes the journey to the file and disables Add.
		trains.findViewById(R.id.add_button).performClick();
		assertEquals(1, savedJourneys().size());
		assertFalse(trains.findViewById(R.id.add_button).isEnabled());

		trains.findViewById(R.id.remove_button).performClick();
		// Removal takes effect only after the dialog's positive button; the file then holds an
		// empty list and Add is enabled again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(savedJourneys().isEmpty());
		assertTrue(trains.findViewById(R.id.add_button).isEnabled());

		// Reverse swaps origin and destination and reloads in the background, so settle runs
		// before the screen is read again.
		trains.findViewById(R.id.reverse_button).performClick();
		settle();
		assertEquals("Town Hall", text(screen = trains.getWindow().getDecorView(), R.id.depart_station));
		assertEquals("Hornsby", text(screen, R.id.destination));
	}

	@Test
	public void atMostSixJourneysAndRemovalWaitsForTheConfirmation() {
		BaseActivity.journeys = new ArrayList<Journey>();
		for (String stop : new String[] {"Chatswood", "North_Sydney", "Wynyard", "Town_Hall", "Hornsby"}) {
			BaseActivity.journeys.add(journey("Central", "North Shore Line", stop, "North Shore Line"));
		}
		BaseActivity.journeys.add(journey("Hornsby", "North Shore Line", "Central", "North Shore Line"));
		Trains trains = openTrains(journey("Central", "Airport Line", "Mascot", "Airport Line"));
		// With six journeys already saved, Add stays disabled for a seventh.
		assertFalse(trains.findViewById(R.id.add_button).isEnabled());

		// Back to five, the test opens the first of them; the negative button must leave all five
		// in place.
		BaseActivity.journeys.remove(5);
		BaseActivity.trainsJourney = BaseActivity.journeys.get(0);
		trains = start(Trains.class, null);
		trains.findViewById(R.id.remove_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertEquals(5, BaseActivity.journeys.size());
	}

	@Test
	public void withoutAJourneyTheOptionsOpenOnce() {
		SydneyRail home = startApp();
		home.findViewById(R.id.trains_button).performClick();
		Intent opened = shadowOf(home).getNextStartedActivity();
		org.robolectric.android.controller.ActivityController<Trains> trains = launch(Trains.class, opened);
		// Without a journey, Trains opens TrainsOptions by itself; after pause and resume it does
		// not open it a second time.
		assertEquals(TrainsOptions.class.getName(), shadowOf(trains.get()).getNextStartedActivity().getComponent().getClassName());
		trains.pause().resume();
		assertNull(shadowOf(trains.get()).getNextStartedActivity());
		assertFalse(trains.get().findViewById(R.id.following_trains_button).isEnabled());
		// The menu, like the buttons, offers only New Train.
		RoboMenu menu = new RoboMenu();
		trains.get().onPrepareOptionsMenu(menu);
		assertEquals(1, menu.size());
		assertEquals("New Train", menu.getItem(0).getTitle().toString());
	}

	@Test
	public void followingTrainsReverseAndDetails() {
		Trains trains = openTrains(journey("Hornsby", "North Shore Line", "Central", "North Shore Line"));
		trains.findViewById(R.id.following_trains_button).performClick();
		FollowingTrains following = next(trains, FollowingTrains.class);
		assertEquals("Hornsby to Central", text(following.getWindow().getDecorView(), R.id.start_to_dest));
		ListView list = (ListView) following.findViewById(R.id.trains);
		int count = list.getAdapter().getCount();
		assertTrue(count > 10);
		View first = row(list, 0);
		assertEquals("18", text(first, R.id.time));
		assertEquals("Central", text(first, R.id.destination));
		assertEquals("North Shore Line", text(first, R.id.line));
		// Arrival at Central is 10:50, twenty minutes after the 10:30 departure.
		assertEquals("10:50", text(first, R.id.trains_entry_arrival_time));

		// Tapping by arrival time opens TrainDetails on the first train, whose previous button is
		// disabled.
		tap(list, "10:50");
		TrainDetails details = next(following, TrainDetails.class);
		assertEquals("10:30", text(details.getWindow().getDecorView(), R.id.depart_time));
		assertFalse(details.findViewById(R.id.prev_train_button).isEnabled());
		details.findViewById(R.id.next_train_button).performClick();
		assertTrue(details.findViewById(R.id.prev_train_button).isEnabled());
		// After Next, the shown departure minute equals that of followingTrains index 1.
		assertEquals(BaseActivity.trainsJourney.followingTrains.get(1).time.getTime().getMinutes(),
				Integer.parseInt(text(details.getWindow().getDecorView(), R.id.depart_time).split(":")[1]));
		// Opening at index count - 1, the last train, disables Next and enables Previous.
		TrainDetails last = start(TrainDetails.class, new Intent(context, TrainDetails.class).putExtra("selectedTrain", count - 1));
		assertFalse(last.findViewById(R.id.next_train_button).isEnabled());
		assertTrue(last.findViewById(R.id.prev_train_button).isEnabled());

		// After reversing, the list is rebuilt for Central to Hornsby, and its first row again
		// arrives at 10:50.
		following.findViewById(R.id.reverse_button).performClick();
		settle();
		assertEquals("Central to Hornsby", text(following.getWindow().getDecorView(), R.id.start_to_dest));
		assertEquals("10:50", text(row((ListView) following.findViewById(R.id.trains), 0), R.id.trains_entry_arrival_time));

		RoboMenu menu = new RoboMenu();
		following.onPrepareOptionsMenu(menu);
		// Modify Widget is absent for this journey, and Next Train finishes the screen.
		assertNull(menu.findMenuItem("Modify Widget"));
		following.onOptionsItemSelected(menu.findMenuItem("Next Train"));
		assertTrue(following.isFinishing());
	}
}
