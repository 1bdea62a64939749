/*
 * Runs the app's screens under Robolectric without the test base class, so it sets the database
 * folder itself before the first activity is built. waitFor alternates short real sleeps, which
 * let background threads run, with idling the main looper, which runs what they posted. print and
 * texts then walk the view tree depth first and write each non-empty text on its own line. Service
 * status and trackwork are reached by building each activity from the intent that the previous
 * screen started.
 */
package com.solvavik.sydney_rail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solvavik.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.OperatorSite;

/**
 * The start: does what the device does for the app (its database folder) and starts SydneyRail as the
 * launcher would, lets the database extraction finish and prints what the main screen shows. Then it
 * hands the stand-in of the operator's site (stubs/) a few lines of data, presses Status and prints the
 * service status and trackwork screens.
 * Run it with: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		// Set before the first activity is built; the database file path is DB_PATH_DEFAULT
		// followed by DB_NAME_DEFAULT.
		Constants.DB_PATH_DEFAULT = RuntimeEnvironment.getApplication().getDatabasePath("x").getParent() + "/";
		SydneyRail home = Robolectric.buildActivity(SydneyRail.class).setup().get();
		waitFor(home);
		System.out.println("== Main screen");
		print(home.getWindow().getDecorView(), "");

		OperatorSite site = new OperatorSite(80);
		site.status("North Shore Line", "Good Service");
		site.status("Bankstown Line", "Minor Delays");
		site.trackwork("Airport", "Saturday 19 December 10.00pm", "Monday 21 December 4.00am", "Buses replace trains between Central and Wolli Creek.");
		// The trackwork button on the home screen starts ServiceStatus; its intent is taken from
		// the shadow and launched by hand.
		home.findViewById(R.id.trackwork_button).performClick();
		Activity status = Robolectric.buildActivity(ServiceStatus.class, shadowOf(home).getNextStartedActivity()).setup().get();
		waitFor(status);
		System.out.println("== Service Status");
		print(status.getWindow().getDecorView(), "");
		status.findViewById(R.id.service_status_trackwork_button).performClick();
		Activity trackwork = Robolectric.buildActivity(Trackwork.class, shadowOf(status).getNextStartedActivity()).setup().get();
		waitFor(trackwork);
		System.out.println("== Trackwork");
		print(trackwork.getWindow().getDecorView(), "");
		site.stop();
	}

	/** Lets the screen's background work finish: until then it shows the loading layout. */
	static void waitFor(Activity screen) throws InterruptedException {
		do {
			// A real sleep gives background threads time, and idle then runs what they posted to
			// the main thread. The loop ends only when no view with id loading remains.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		} while (screen.findViewById(R.id.loading) != null);
	}

	/** Prints every text on the screen, indented by depth, and each list's rows. */
	static void print(View view, String indent) {
		for (String line : texts(view).split("\n")) {
			System.out.println(indent + line);
		}
	}

	/** Every text that a view shows, a line each, with the rows of its lists. */
	static String texts(View view) {
		StringBuilder out = new StringBuilder();
		// Empty texts are skipped so that blank views add no lines.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			// List rows come from the adapter with no recycled view, so every row is printed even
			// if it was never laid out on screen.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				out.append(texts(list.getAdapter().getView(i, null, list)));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}
}
