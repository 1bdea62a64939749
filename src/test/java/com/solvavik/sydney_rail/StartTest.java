/*
 * Checks the two start paths of the SydneyRail home screen. On a first start it shows a loading
 * view while the database is extracted as background work. Once that work runs, it shows the menu
 * buttons, stores the current database revision and leaves a non-empty database file. On a later
 * start no extraction is queued and the screen comes up at once.
 */
package com.solvavik.sydney_rail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.solvavik.util.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class StartTest extends RailTestCase {
	@Test
	public void firstStartExtractsTheDatabaseThenShowsTheMainScreen() {
		SydneyRail home = Robolectric.buildActivity(SydneyRail.class).setup().get();
		assertTrue(text(home.getWindow().getDecorView(), R.id.loading).startsWith("Extracting Database."));
		// The menu buttons are absent until extraction finishes, so trains_button is still null
		// here.
		assertNull(home.findViewById(R.id.trains_button));

		settle();
		for (int id : new int[] {R.id.time_table_button, R.id.maps_button, R.id.trains_button, R.id.trackwork_button, R.id.settings_button}) {
			assertNotNull(home.findViewById(id));
		}
		SharedPreferences preferences = context.getSharedPreferences(Constants.PREFS_NAME, 0);
		assertEquals(Constants.CURRENT_DB_REVISION, preferences.getString(Constants.DB_REVISION, ""));
		assertTrue(new File(Constants.DB_PATH_DEFAULT + Constants.DB_NAME_DEFAULT).length() > 0);
		// No journey saved yet: the placeholder ticker.
		assertEquals("No journey saved", text(home.findViewById(R.id.main_train_tickers_empty_holder), R.id.origin));
	}

	@Test
	public void laterStartsSkipTheExtraction() {
		startApp();
		// The helper is closed so the later isOpen check shows that the new start reopened it.
		BaseActivity.dbHelper.close();

		SydneyRail home = Robolectric.buildActivity(SydneyRail.class).setup().get();
		// No queued background work means the second start did not begin another extraction.
		assertFalse(background.hasQueuedTasks());
		assertNotNull(home.findViewById(R.id.trains_button));
		assertTrue(BaseActivity.dbHelper.isOpen());
	}
}
