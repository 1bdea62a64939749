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

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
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

	@Before
	public void resetApp() {
		context = RuntimeEnvironment.getApplication();
		Constants.DB_PATH_DEFAULT = context.getDatabasePath("x").getParent() + "/";
		BaseActivity.journeys = null;
		BaseActivity.trainsJourney = null;
		BaseActivity.dbHelper = null;
		BaseActivity.handler = null;
		BaseActivity.updateCallback = null;
		BaseActivity.useExternal = false;
		BaseActivity.showSetStation = true;
		background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		setLocalTime(10, 2);
	}

	/** Makes the local clock read hour:minute now (at 10:02 the next train from a line's first stop is at 10:30 every day). */
	protected static void setLocalTime(int hour, int minute) {
		long now = System.currentTimeMillis();
		long minutesUtc = (now / 60000) % (24 * 60);
		long offset = ((hour * 60 + minute - minutesUtc) % (24 * 60) + 24 * 60 + 12 * 60) % (24 * 60) - 12 * 60;
		TimeZone.setDefault(new SimpleTimeZone((int) (offset * 60000), "Rail"));
	}

	/** Runs the queued background work and the main looper until nothing is left. */
	protected void settle() {
		do {
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.hasQueuedTasks());
	}

	/** Starts the launcher activity, extracts the database and shows the main screen. */
	protected SydneyRail startApp() {
		SydneyRail home = Robolectric.buildActivity(SydneyRail.class).setup().get();
		settle();
		return home;
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		settle();
		return controller.get();
	}

	/** Opens the activity that the given one started last. */
	protected <T extends Activity> T next(Activity from, Class<T> type) {
		Intent started = shadowOf(from).getNextStartedActivity();
		return start(type, started);
	}

	protected static Station station(String name, String... lines) {
		return new Station(name, new java.util.ArrayList<String>(Arrays.asList(lines)));
	}

	protected static Journey journey(String from, String fromLine, String to, String toLine) {
		return new Journey(station(from, fromLine), station(to, toLine));
	}

	protected static Calendar at(int year, int month, int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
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
}
