/*
 * Runs ServiceStatus and Trackwork against the local OperatorSite server, which is started before
 * each test and stopped after it. Each test fills the server with status rows or trackwork groups
 * before opening a screen. Each screen is then checked for its rows and colours, the file it saves
 * and its button to the other screen. With the server stopped, each screen must show the
 * connectivity dialog and then the saved list.
 */
package com.solvavik.sydney_rail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ObjectInputStream;
import java.util.List;

import stubs.OperatorSite;

/** Service status and trackwork, read from the stand-in of the operator's site. */
public class WebPagesTest extends RailTestCase {
	private OperatorSite site;

	@Before
	public void startSite() throws Exception {
		// Port 80 is the default HTTP port, so URLs without an explicit port reach this server.
		site = new OperatorSite(80);
	}

	@After
	public void stopSite() {
		// Stopping after each test frees port 80 for the next test's server.
		site.stop();
	}

	/** With the site stopped, opens the screen and closes its connectivity dialog: the rows of the saved list. */
	private int savedRowsOffline(Class<? extends BaseActivity> screen, int list) {
		// With the server down, only data saved by the earlier online visit can fill the list, so
		// the returned count shows what was stored.
		site.stop();
		BaseActivity offline = start(screen, null);
		assertEquals("Internet Connectivity", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		return ((ListView) offline.findViewById(list)).getAdapter().getCount();
	}

	private static int background(View view) {
		// getCreatedFromResId gives the resource id the background drawable was built from, so
		// colours are compared as resource ids, not pixel values.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void serviceStatusListsTheLinesWithTheirStatus() throws Exception {
		site.status("North Shore Line", "Good Service");
		site.status("Airport Line", "Minor Delays");
		site.status("Bankstown Line", "Major Delays & Cancellations");
		SydneyRail home = startApp();
		home.findViewById(R.id.trackwork_button).performClick();
		ServiceStatus status = next(home, ServiceStatus.class);

		ListView list = (ListView) status.findViewById(R.id.service_status_list);
		assertEquals(3, list.getAdapter().getCount());
		View good = row(list, 0);
		assertEquals("North Shore Line", text(good, R.id.service_status_entry_line));
		assertEquals(R.color.north_shore_western_line, background(good.findViewById(R.id.service_status_entry_line)));
		assertEquals(R.color.good_status_bg, background(good.findViewById(R.id.service_status_status_list)));
		TextView minor = (TextView) row(list, 1).findViewById(R.id.service_status_status_list);
		// The minor delays row keeps the good background and is marked only by red text, while the
		// major delays row below gets the bad background.
		assertEquals(R.color.good_status_bg, background(minor));
		assertEquals(Color.RED, minor.getCurrentTextColor());
		TextView bad = (TextView) row(list, 2).findViewById(R.id.service_status_status_list);
		assertEquals("Major Delays & Cancellations", bad.getText().toString());
		assertEquals(R.color.bad_status_bg, background(bad));
		// Reads back the serialized list the screen wrote to this file; three entries show every
		// row was saved for offline use.
		assertEquals(3, ((List<?>) new ObjectInputStream(context.openFileInput("com.appdev.sydney_rail.service_status")).readObject()).size());

		status.findViewById(R.id.service_status_trackwork_button).performClick();
		// The trackwork button must start Trackwork; the intent is read from the started-activity
		// queue without running the new screen.
		assertEquals(Trackwork.class.getName(), shadowOf(status).getNextStartedActivity().getComponent().getClassName());

		// Offline: the connectivity dialog, then the saved status.
		assertEquals(3, savedRowsOffline(ServiceStatus.class, R.id.service_status_list));
	}

	@Test
	public void anEmptyServiceStatusPage() {
		startApp();
		ServiceStatus status = start(ServiceStatus.class, null);
		// With no rows handed to the server the status table body is empty, and the header reports
		// that.
		assertEquals("No Service Updates Found", text(status.getWindow().getDecorView(), R.id.service_status_header));
	}

	@Test
	public void trackworkListsTheGroupsAndShowsTheSavedListOffline() {
		site.trackwork("Bankstown", "Saturday 19 December 10.00pm", "Monday 21 December 4.00am", "Buses replace trains between Bankstown and Sydenham.");
		site.trackwork("Bankstown", "Saturday 9 January 11.30pm", "Sunday 10 January 3.00am", "Trains run every 30 minutes.");
		site.trackwork("North Shore", "Friday 25 December 9.00pm", "Saturday 26 December 6.00am", "Buses replace trains.");
		site.trackwork("North Shore", "Sunday 27 December 12.00am", "Sunday 27 December 12.30pm", "Trains run every hour.");
		startApp();
		Trackwork trackwork = start(Trackwork.class, null);
		ListView list = (ListView) trackwork.findViewById(R.id.trackwork_list);
		// Four entries under two line names give two rows, one per line, in the order each line
		// was first added.
		assertEquals(2, list.getAdapter().getCount());
		String bankstown = Launch.texts(row(list, 0));
		assertTrue(bankstown, bankstown.startsWith("Bankstown\n"));
		// Times are rewritten from the page's 12-hour form into 24-hour time, so 10.00pm becomes
		// 22:00 and 4.00am becomes 04:00.
		assertTrue(bankstown, bankstown.contains(" 19 Dec 22:00 to "));
		assertTrue(bankstown, bankstown.contains(" 21 Dec 04:00\nBuses replace trains between Bankstown and Sydenham.\n"));
		assertTrue(bankstown, bankstown.contains(" 09 Jan 23:30 to "));
		assertEquals("North Shore", text(row(list, 1), R.id.trackwork_entry_line));
		// Twelve o'clock: 12.00am is midnight and 12.30pm half past noon, on the same day.
		String northShore = Launch.texts(row(list, 1));
		assertTrue(northShore, northShore.contains(" 27 Dec 00:00 to ") && northShore.contains(" 27 Dec 12:30\n"));

		trackwork.findViewById(R.id.trackwork_service_status_button).performClick();
		// The status button finishes Trackwork instead of starting another screen.
		assertTrue(trackwork.isFinishing());

		assertEquals(2, savedRowsOffline(Trackwork.class, R.id.trackwork_list));
	}

	@Test
	public void anEmptyTrackworkPage() {
		startApp();
		Trackwork trackwork = start(Trackwork.class, null);
		assertEquals("No Trackwork Found", text(trackwork.getWindow().getDecorView(), R.id.trackwork_header));
	}
}
