/*
 * The app's tests extend this base. Before each test it points the database folder at the app's,
 * clears the static state that BaseActivity shares between screens, routes AsyncTask work onto a
 * paused executor and sets the local clock. Activities are built through launch, which records
 * them so stopActivities can end them afterwards. Each launch calls settle, so queued background
 * work and main-thread messages have run before the test looks at the screen. The other helpers
 * build stations, journeys and times, read views and pick list rows by their text.
 */
package com.solvavik.sydney_rail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solvavik.sydney_rail.data_types.Journey;
import com.solvavik.sydney_rail.data_types.Station;
import com.solvavik.util.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * What every test of the app shares: the host's part (the database folder, the app's static state
 * reset), background work that runs when a test says so, and a local clock set to a known time of day.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RailTestCase {
	protected Context context;
	protected PausedExecutorService background;
	/**
	 * Controllers built by launch, in start order, so that teardown can end each one.
	 */
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@Before
	public void resetApp() {
		context = RuntimeEnvironment.getApplication();
		Constants.DB_PATH_DEFAULT = context.getDatabasePath("x").getParent() + "/";
		// Static fields outlive a single test, so each is put back to its starting value;
		// otherwise the journeys or database helper left by one test would reach the next.
		BaseActivity.journeys = null;
		BaseActivity.trainsJourney = null;
		BaseActivity.dbHelper = null;
		BaseActivity.handler = null;
		BaseActivity.updateCallback = null;
		BaseActivity.useExternal = false;
		BaseActivity.showSetStation = true;
		background = new PausedExecutorService();
		// AsyncTask work now waits on background until settle runs it, so tests decide when
		// loading finishes.
		ShadowPausedAsyncTask.overrideExecutor(background);
		setLocalTime(10, 12);
	}

	/** Ends what is still running, which stops the activities' train timers and re-arms Trains. */
	@After
	public void stopActivities() {
		for (ActivityController<?> controller : started) {
			// Screens that a test already destroyed are skipped; the rest go through pause, stop
			// and destroy in lifecycle order.
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
	}

	/** Makes the local clock read hour:minute and 30 seconds now (at 10:12 the next train from the first stop of each line leaves at the same time on every day). */
	protected static void setLocalTime(int hour, int minute) {
		long day = 24 * 3600 * 1000L;
		// Takes the target time of day plus 30 seconds, minus the current UTC time of day, reduced
		// by a day. Java's % keeps the sign, so the result lies between -24 h and +24 h.
		long offset = ((hour * 60 + minute) * 60000L + 30000 - System.currentTimeMillis() % day) % day;
		// Maps the offset into -12 h to +12 h. For 10:12 at 23:00 UTC: 36,750,000 - 82,800,000 =
		// -46,050,000; adding 86,400,000 and 43,200,000 gives 83,550,000, and less 43,200,000 that
		// is 40,350,000 ms, or +11:12:30, which turns 23:00 into 10:12:30.
		offset = (offset + day + day / 2) % day - day / 2;
		// This zone has no daylight saving, so the offset holds for the whole run.
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "Rail"));
	}

	/** Runs the queued background work and the main looper until nothing is left. */
	protected void settle() {
		// Runs at least once even with an empty queue, because the main looper may hold work too.
		// Main-thread callbacks can queue more background work, so the loop repeats until the
		// queue is empty and gives up after 100 rounds.
		for (int round = 0; round == 0 || background.hasQueuedTasks(); round++) {
			if (round == 100) {
				throw new AssertionError("background work does not end");
			}
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Starts the launcher activity, extracts the database and shows the main screen. */
	protected SydneyRail startApp() {
		return start(SydneyRail.class, null);
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		return launch(type, intent).get();
	}

	protected <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
		// setup takes the activity through create, start and resume and makes it visible.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		started.add(controller);
		settle();
		return controller;
	}

	/** Takes the activity that the caller started for a result, lets pick act in it, and hands its result back. */
	protected <T extends Activity> T answer(ActivityController<? extends Activity> caller, Class<T> type, java.util.function.Consumer<T> pick) {
		ShadowActivity shadow = shadowOf(caller.get());
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		// The caller is paused while the called screen runs and gets its result before it resumes,
		// the order Android uses.
		caller.pause();
		T called = start(type, request.intent);
		pick.accept(called);
		// The result goes back under the same request intent, so the caller sees the request code
		// it used.
		shadow.receiveResult(request.intent, shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
		caller.resume();
		settle();
		return called;
	}

	/** Taps the row of a list whose text matches. */
	protected static void tap(ListView list, String rowText) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(list, i);
			// A row matches when one whole line of its text equals rowText; the first match wins,
			// and its position is also passed as the id.
			if (Arrays.asList(Launch.texts(row).split("\n")).contains(rowText)) {
				list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + rowText);
	}

	/** Opens the activity that the given one started last. */
	protected <T extends Activity> T next(Activity from, Class<T> type) {
		Intent started = shadowOf(from).getNextStartedActivity();
		return start(type, started);
	}

	protected static Station station(String name, String... lines) {
		// The lines are copied into an ArrayList so that the station's list can be changed.
		return new Station(name, new ArrayList<String>(Arrays.asList(lines)));
	}

	protected static Journey journey(String from, String fromLine, String to, String toLine) {
		return new Journey(station(from, fromLine), station(to, toLine));
	}

	protected static Calendar at(int year, int month, int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		// clear zeroes the seconds and milliseconds; month counts from zero, so 11 is December.
		calendar.clear();
		calendar.set(year, month, day, hour, minute);
		return calendar;
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The row view that a list shows at the given position. */
	protected static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** A long-press menu item on the given row of a list. */
	protected static RoboMenuItem contextItem(String title, final int position) {
		RoboMenuItem item = new RoboMenuItem() {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				// Hands the menu handler a target with no view, where position and id are both the
				// row position.
				return new android.widget.AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
		item.setTitle(title);
		return item;
	}
}
