/*
 * Drives the settings list through Robolectric. Each test reaches Settings from the home screen,
 * picks an entry by its label and answers the latest alert dialog. It then checks the dialog text,
 * the started intent, the stored data or where the database lives. The helpers keep no state of
 * their own. The tests read and overwrite the static fields BaseActivity.journeys, dbHelper and
 * useExternal, so the order of steps inside each test matters.
 */
package com.solvavik.sydney_rail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.solvavik.sydney_rail.data_types.Journey;
import com.solvavik.util.Constants;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The Settings screen: About, Version, Email Me, Clear Data and Move Database to SD. */
public class SettingsTest extends RailTestCase {
	/**
	 * Clicks the home screen's settings button and takes the activity that click started, typed as
	 * Settings.
	 */
	private Settings openSettings(SydneyRail home) {
		home.findViewById(R.id.settings_button).performClick();
		return next(home, Settings.class);
	}

	private static void choose(Settings settings, String item) {
		tap((ListView) settings.findViewById(R.id.settings_list), item);
	}

	/**
	 * Clicks the given button of the most recent alert dialog. settle is called after the click so
	 * the checks that follow see what the click did.
	 */
	private void answerDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		settle();
	}

	@Test
	public void aboutVersionAndEmail() {
		Settings settings = openSettings(startApp());
		choose(settings, "About");
		assertEquals("About", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Sydney Rail\nNext trains"));
		choose(settings, "Version");
		// The whole message is compared, trailing newline included, so any change to the version
		// or revision wording breaks this check.
		assertEquals("Program version 1.0\nData revision 20131019h\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		choose(settings, "Email Me");
		// Email Me wraps the send intent in a chooser, so the send intent is read from the
		// chooser's EXTRA_INTENT extra, not from the started intent itself.
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("feedback@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("SydneyRail App Comment", email.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void clearDataEmptiesJourneysStationsAndHistoryOnceConfirmed() {
		SydneyRail home = startApp();
		// Seeds one saved journey through the static list, and below a station pair and one
		// history item, so Clear Data has something of each kind to remove.
		BaseActivity.journeys = new ArrayList<Journey>(List.of(journey("Hornsby", "North Shore Line", "Central", "North Shore Line")));
		home.saveJourneysList();
		TrainsOptions options = start(TrainsOptions.class, null);
		options.startStation = station("Hornsby", "North Shore Line");
		options.destinationStation = station("Central", "North Shore Line");
		options.journeyHistory.add(new com.solvavik.sydney_rail.data_types.JourneyHistoryItem(options.startStation, options.destinationStation));
		options.saveStations();

		Settings settings = openSettings(home);
		choose(settings, "Clear Data");
		// A negative answer must leave everything in place: a freshly started TrainsOptions still
		// loads the one history item.
		answerDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, start(TrainsOptions.class, null).journeyHistory.size());

		choose(settings, "Clear Data");
		// After the positive answer every store is checked through newly started activities, not
		// the ones that saved. The result therefore reflects what is stored: no history, no
		// stations, a null static journeys list and loadJourneys returning false.
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		TrainsOptions cleared = start(TrainsOptions.class, null);
		assertTrue(cleared.journeyHistory.isEmpty());
		assertNull(cleared.startStation);
		assertNull(cleared.destinationStation);
		assertNull(BaseActivity.journeys);
		assertFalse(cleared.loadJourneys());
		SydneyRail restarted = startApp();
		// A restarted home screen has one child in the empty holder, the placeholder shown when no
		// journey is saved.
		assertEquals(1, ((android.widget.LinearLayout) restarted.findViewById(R.id.main_train_tickers_empty_holder)).getChildCount());
	}

	@Test
	public void theDatabaseMovedToSdIsUsedAlsoAfterARestart() {
		Settings settings = openSettings(startApp());
		choose(settings, "Move Database to SD");
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(settings.isFinishing());
		// The moved file is expected under the external storage directory at
		// DB_PATH_SD/DB_NAME_DEFAULT. A non-zero length shows data was copied, and the query that
		// follows shows the helper still answers.
		File external = new File(Environment.getExternalStorageDirectory(), Constants.DB_PATH_SD + "/" + Constants.DB_NAME_DEFAULT);
		assertTrue(external.length() > 0);
		Journey journey = journey("Hornsby", "North Shore Line", "Central", "North Shore Line");
		assertFalse(BaseActivity.dbHelper.getNextTrainsForJourney(journey, at(2026, 11, 14, 10, 2)).isEmpty());

		// A restart reads the setting and opens the database on the SD card.
		BaseActivity.dbHelper.close();
		// Clearing dbHelper and useExternal mimics a process restart. If useExternal is true after
		// startApp, it can only have come from the saved preference.
		BaseActivity.dbHelper = null;
		BaseActivity.useExternal = false;
		// Seeds the journeys list so the home ticker has a row whose time is read from the
		// reopened database.
		BaseActivity.journeys = new ArrayList<Journey>(List.of(journey));
		SydneyRail home = startApp();
		assertTrue(BaseActivity.useExternal);
		assertEquals("18", text(row((ListView) home.findViewById(R.id.main_train_tickers), 0), R.id.time));
	}

	@Test
	public void aMoveThatFailsKeepsTheDatabaseInThePhone() {
		Settings settings = openSettings(startApp());
		// A folder stands where the database file would go on the card.
		assertTrue(new File(Environment.getExternalStorageDirectory(), Constants.DB_PATH_SD + "/" + Constants.DB_NAME_DEFAULT).mkdirs());
		choose(settings, "Move Database to SD");
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(settings.isFinishing());
		assertEquals("The Database could not be moved to the SD card", ShadowToast.getTextOfLatestToast());
		// A failed move leaves both the static flag and the stored preference false. The
		// preference is read with a default of true, so a missing key fails the check instead of
		// passing it.
		assertFalse(BaseActivity.useExternal);
		assertFalse(context.getSharedPreferences(Constants.PREFS_NAME, 0).getBoolean(Constants.USE_EXTERNAL, true));
		Journey journey = journey("Hornsby", "North Shore Line", "Central", "North Shore Line");
		assertFalse(BaseActivity.dbHelper.getNextTrainsForJourney(journey, at(2026, 11, 14, 10, 2)).isEmpty());
	}
}
