/*
 * Covers the widget from both ends: the setup screen that picks or creates a journey, and the
 * views the widget manager holds for each widget. It also covers the FollowingTrainsStarter a tap
 * opens and the repeating alarm the provider keeps while enabled. A widget's journey lives in
 * shared preferences under keys prefixed by its id, which widgetJourney writes directly when a
 * test needs one without the setup. Shown text is read from the view the shadow manager holds for
 * an id, so each check sees what the widget last drew.
 */
package com.solvavik.sydney_rail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.widget.ListView;

import com.solvavik.sydney_rail.data_types.Journey;
import com.solvavik.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

/** The home-screen widget (Widget), its configure screen (WidgetSetup) and FollowingTrainsStarter. */
public class WidgetTest extends RailTestCase {
	private ShadowAppWidgetManager widgets;

	@Before
	public void widgetHost() {
		// The shadow manager creates widget ids and keeps, for each id, a View of what was last
		// pushed to that widget.
		widgets = shadowOf(AppWidgetManager.getInstance(context));
	}

	private static Intent forWidget(int id) {
		// WidgetSetup reads its widget id from this standard extra, unlike the starter, which uses
		// its own extra name.
		return new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
	}

	/** What the widget shows: time, line, origin and destination. */
	private String shown(int id) {
		View view = widgets.getViewFor(id);
		// Joins time, line, origin and destination with single spaces, so "23 Airport Line Central
		// Mascot" reads in that order.
		return text(view, R.id.time) + " " + text(view, R.id.line) + " " + text(view, R.id.origin) + " " + text(view, R.id.destination);
	}

	/** Stores a widget's journey, as its setup does. */
	private void widgetJourney(int id, String from, String to, String line) {
		// Each key is the widget id followed by the Constants key, so every widget's journey is
		// stored separately. The line lists go in as serialized one-element ArrayLists, and commit
		// writes them before the next screen reads them.
		context.getSharedPreferences(Constants.PREFS_NAME, 0).edit()
				.putString(id + Constants.START_STATION_NAME, from)
				.putString(id + Constants.START_STATION_LINES, com.solvavik.util.ObjectSerializer.serialize(new ArrayList<String>(List.of(line))))
				.putString(id + Constants.END_STATION_NAME, to)
				.putString(id + Constants.END_STATION_LINES, com.solvavik.util.ObjectSerializer.serialize(new ArrayList<String>(List.of(line))))
				.commit();
	}

	/** Saves the journeys of the trains list, as the Trains screen does. */
	private void saveJourneys(SydneyRail home, Journey... saved) {
		// Replaces the static list and writes it through the home screen, the same path a saved
		// journey takes.
		BaseActivity.journeys = new ArrayList<Journey>(List.of(saved));
		home.saveJourneysList();
	}

	@Test
	public void aJourneyPickedInTheSetupShowsItsNextTrainAndOpensItsFollowingTrains() {
		SydneyRail home = startApp();
		saveJourneys(home, journey("Hornsby", "North Shore Line", "Central", "North Shore Line"),
				journey("Central", "Airport Line", "Mascot", "Airport Line"));
		int id = widgets.createWidget(Widget.class, R.layout.main_train_ticker);
		WidgetSetup setup = start(WidgetSetup.class, forWidget(id));
		ListView journeys = (ListView) setup.findViewById(R.id.train_tickers);
		assertEquals(2, journeys.getAdapter().getCount());
		// Tapping the Mascot row picks the second journey. The setup must then return RESULT_OK
		// with the widget id, as Android expects from a widget's configure activity.
		tap(journeys, "Mascot");
		assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
		assertEquals(id, shadowOf(setup).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals("23 Airport Line Central Mascot", shown(id));
		// The line field's background is the resource colour of the chosen journey's line.
		assertEquals(R.color.airport_line, shadowOf(widgets.getViewFor(id).findViewById(R.id.line).getBackground()).getCreatedFromResId());

		// The widget's button starts FollowingTrainsStarter outside any activity, so the intent
		// comes from the application's queue and carries the widget id in the starter's own extra.
		widgets.getViewFor(id).findViewById(R.id.widget_button).performClick();
		Intent opened = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FollowingTrainsStarter.class.getName(), opened.getComponent().getClassName());
		assertEquals(id, opened.getIntExtra("com.solvavik.sydney_rail.my_widget_id", -1));
		FollowingTrainsStarter starter = start(FollowingTrainsStarter.class, opened);
		// The starter finishes at once and hands over to FollowingTrains, which shows the widget's
		// journey and its next train.
		assertTrue(starter.isFinishing());
		FollowingTrains following = next(starter, FollowingTrains.class);
		assertEquals("Central to Mascot", text(following.getWindow().getDecorView(), R.id.start_to_dest));
		assertEquals("23", text(row((ListView) following.findViewById(R.id.trains), 0), R.id.time));
	}

	@Test
	public void aJourneyCreatedInTheSetupAndModifiedFromFollowingTrains() {
		// The first start of all: the setup extracts the database itself.
		int id = widgets.createWidget(Widget.class, R.layout.main_train_ticker);
		ActivityController<WidgetSetup> setup = launch(WidgetSetup.class, forWidget(id));
		setup.get().findViewById(R.id.create_journey_button).performClick();
		// The lambda fills the TrainsOptions screen the button opened and presses search. The
		// setup's RESULT_OK and the drawn widget then show that the choice came back to it.
		answer(setup, TrainsOptions.class, options -> {
			options.startStation = station("Hornsby", "North Shore Line");
			options.destinationStation = station("Town_Hall", "North Shore Line");
			options.findViewById(R.id.train_options_search).performClick();
		});
		assertEquals(Activity.RESULT_OK, shadowOf(setup.get()).getResultCode());
		// The station stored as Town_Hall is drawn as Town Hall.
		assertEquals("18 North Shore Line Hornsby Town Hall", shown(id));

		// FollowingTrains opened with the widget id offers Modify Widget. Picking it and answering
		// a new search redraws the same widget with the Bankstown journey.
		ActivityController<FollowingTrains> following = launch(FollowingTrains.class, new Intent().putExtra("com.solvavik.sydney_rail.my_widget_id", id));
		RoboMenu menu = new RoboMenu();
		following.get().onPrepareOptionsMenu(menu);
		assertNotNull(menu.findMenuItem("Modify Widget"));
		following.get().onOptionsItemSelected(menu.findMenuItem("Modify Widget"));
		answer(following, TrainsOptions.class, options -> {
			options.startStation = station("Bankstown", "Bankstown Line");
			options.destinationStation = station("Central", "Bankstown Line");
			options.findViewById(R.id.train_options_search).performClick();
		});
		assertEquals("28 Bankstown Line Bankstown Central", shown(id));
	}

	@Test
	public void theStarterExtractsTheDatabaseFirstAndSaysWhenTheWidgetHasNoJourney() {
		// Widget 7 has no stored journey. On a fresh install the starter still extracts the
		// database first, storing the current revision, then shows the No My Train dialog, whose
		// positive button ends it.
		FollowingTrainsStarter starter = start(FollowingTrainsStarter.class, new Intent().putExtra("com.solvavik.sydney_rail.my_widget_id", 7));
		assertEquals(Constants.CURRENT_DB_REVISION, context.getSharedPreferences(Constants.PREFS_NAME, 0).getString(Constants.DB_REVISION, ""));
		assertEquals("No My Train", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(starter.isFinishing());
	}

	@Test
	public void onTheFirstStartTheStarterOpensTheJourneyOnceAndEnds() {
		widgetJourney(8, "Hornsby", "Central", "North Shore Line");
		// Widget 8 has a stored journey, so the starter starts FollowingTrains and ends. The null
		// on the second read shows the journey was opened only once.
		FollowingTrainsStarter starter = start(FollowingTrainsStarter.class, new Intent().putExtra("com.solvavik.sydney_rail.my_widget_id", 8));
		assertTrue(starter.isFinishing());
		assertEquals(FollowingTrains.class.getName(), shadowOf(starter).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(starter).getNextStartedActivity());
	}

	@Test
	public void theRepeatingAlarmRedrawsEveryWidgetWhileEnabled() throws Exception {
		PackageManager packages = context.getPackageManager();
		// The receiver's provider metadata names an XML resource. The parser is advanced to the
		// appwidget-provider element so its configure attribute can be read; it must name
		// WidgetSetup so that adding the widget opens the setup.
		ActivityInfo receiver = packages.getReceiverInfo(new ComponentName(context, Widget.class), PackageManager.GET_META_DATA);
		XmlResourceParser info = context.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		while (info.getName() == null || !info.getName().equals("appwidget-provider")) {
			info.next();
		}
		assertEquals(WidgetSetup.class.getName(), info.getAttributeValue("http://schemas.android.com/apk/res/android", "configure"));
		// Exactly one receiver in the package answers APPWIDGET_UPDATE.
		assertEquals(1, packages.queryBroadcastReceivers(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName()), 0).size());

		SydneyRail home = startApp();
		int id = widgets.createWidget(Widget.class, R.layout.main_train_ticker);
		widgetJourney(id, "Central", "Bankstown", "Bankstown Line");

		// The provider is created and sent ENABLED by hand, as when the first widget is added. It
		// must schedule a repeating alarm every 60000 ms, which is one minute.
		Widget widget = new Widget();
		widget.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(60000, alarm.getIntervalMs());
		// Firing the alarm and settling redraws the widget from its stored journey, which gives
		// the 28 shown for the Bankstown trip.
		alarms.fireAlarm(alarm);
		settle();
		assertEquals("28 Bankstown Line Central Bankstown", shown(id));

		// DISABLED cancels the alarm, leaving none scheduled, while the home activity started
		// above keeps running.
		widget.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertFalse(home.isFinishing());
	}
}
