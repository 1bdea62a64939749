/*
 * Walks the timetable screens by choosing spinner entries by their displayed name, opening
 * TimeTableView and reading its station column and its gallery of trains. It also checks how the
 * form rounds its default time and which map image Maps loads for each screen size. The spinner
 * adapters hold maps keyed by "name", which both choose and selected rely on.
 */
package com.solvavik.sydney_rail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The timetable (TimeTable, TimeTableAdvanced, TimeTableView) and the map (Maps). */
public class TimetableMapTest extends RailTestCase {
	/**
	 * Searches the spinner's adapter for the entry whose "name" equals item, selects it and
	 * settles, so whatever the selection triggers has run before the next choice. An unknown item
	 * fails the test rather than silently keeping the old selection.
	 */
	private void choose(BaseActivity screen, int spinner, String item) {
		Spinner view = (Spinner) screen.findViewById(spinner);
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			if (item.equals(((Map<?, ?>) view.getAdapter().getItem(i)).get("name"))) {
				view.setSelection(i);
				settle();
				return;
			}
		}
		throw new AssertionError("no " + item);
	}

	/**
	 * Collects the station_name text of each child of the stations column, in order from top to
	 * bottom.
	 */
	private static List<String> stationColumn(TimeTableView view) {
		LinearLayout stations = (LinearLayout) view.findViewById(R.id.stations);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < stations.getChildCount(); i++) {
			names.add(text(stations.getChildAt(i), R.id.station_name));
		}
		return names;
	}

	@Test
	public void theTimetableOfALineDirectionDayAndTime() {
		SydneyRail home = startApp();
		home.findViewById(R.id.time_table_button).performClick();
		TimeTable table = next(home, TimeTable.class);
		choose(table, R.id.time_table_line, "Bankstown Line");
		Spinner direction = (Spinner) table.findViewById(R.id.time_table_direction);
		assertEquals(2, direction.getAdapter().getCount());
		choose(table, R.id.time_table_direction, "Central to Bankstown");
		choose(table, R.id.time_table_day, "Saturday");
		choose(table, R.id.time_table_time_hour, "12");
		choose(table, R.id.time_table_time_minute, "00");
		table.findViewById(R.id.time_table_view).performClick();

		TimeTableView view = next(table, TimeTableView.class);
		assertEquals(List.of("Central", "Sydenham", "Marrickville", "Dulwich Hill", "Campsie", "Bankstown"), stationColumn(view));
		Gallery trains = (Gallery) view.findViewById(R.id.time_table);
		assertEquals(21, trains.getAdapter().getCount());
		// Saturday's trains reach Bankstown at 5.00, 6.00, ...: 12.00 is the eighth.
		assertEquals(7, trains.getSelectedItemPosition());
		// The selected column lists the train's times down the station column, so it begins with
		// its departure from Central and then Sydenham.
		assertTrue(Launch.texts(trains.getAdapter().getView(7, null, trains)).startsWith("11.40\n11.44\n"));
	}

	private static String selected(TimeTable table, int spinner) {
		return (String) ((Map<?, ?>) ((Spinner) table.findViewById(spinner)).getSelectedItem()).get("name");
	}

	@Test
	public void theFormOpensAtTheNextFiveMinutes() {
		startApp();
		// The default time rounds up to the next multiple of five minutes, carrying into the hour:
		// 10:52 gives 10:55 and 10:57 gives 11:00.
		setLocalTime(10, 52);
		TimeTable table = start(TimeTable.class, null);
		assertEquals("10:55", selected(table, R.id.time_table_time_hour) + ":" + selected(table, R.id.time_table_time_minute));
		setLocalTime(10, 57);
		table = start(TimeTable.class, null);
		assertEquals("11:00", selected(table, R.id.time_table_time_hour) + ":" + selected(table, R.id.time_table_time_minute));
	}

	@Test
	public void theAdvancedTimetableShowsAWholeDay() {
		startApp();
		TimeTable table = start(TimeTable.class, null);
		// onPrepareOptionsMenu fills an empty RoboMenu, and selecting its first item opens
		// TimeTableAdvanced.
		RoboMenu menu = new RoboMenu();
		table.onPrepareOptionsMenu(menu);
		table.onOptionsItemSelected(menu.getItem(0));
		TimeTableAdvanced advanced = next(table, TimeTableAdvanced.class);
		choose(advanced, R.id.time_table_line, "Airport Line");
		choose(advanced, R.id.time_table_direction, "Wolli Creek to Central");
		choose(advanced, R.id.time_table_day, "Sunday");
		advanced.findViewById(R.id.time_table_view).performClick();

		TimeTableView view = next(advanced, TimeTableView.class);
		assertEquals("Wolli Creek", stationColumn(view).get(0));
		Gallery trains = (Gallery) view.findViewById(R.id.time_table);
		assertEquals(21, trains.getAdapter().getCount());
		// The advanced form takes no time, so the gallery opens at the day's first train, 4.35.
		assertEquals(0, trains.getSelectedItemPosition());
		assertTrue(Launch.texts(trains.getAdapter().getView(0, null, trains)).startsWith("4.35\n"));

		choose(advanced, R.id.time_table_day, "Monday");
		advanced.findViewById(R.id.time_table_view).performClick();
		// Monday's timetable for the same line and direction has 41 trains, against Sunday's 21.
		assertEquals(41, ((Gallery) next(advanced, TimeTableView.class).findViewById(R.id.time_table)).getAdapter().getCount());
	}

	private String mapShown() {
		startApp();
		WebView map = (WebView) start(Maps.class, null).findViewById(R.id.city_rail_map);
		// getLastLoadDataWithBaseURL returns the HTML that Maps passed to the WebView; the tests
		// look in it for the image URL.
		return shadowOf(map).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void theMapOnASmallScreen() throws Exception {
		// setQualifiers sets the emulated screen before Maps starts. A width of 320dp selects the
		// small image, and 480dp selects the full one.
		RuntimeEnvironment.setQualifiers("w320dp-h480dp-mdpi");
		assertTrue(mapShown().contains("file:///android_asset/city_rail_map_small.png"));
		// The referenced asset must also exist and be non-empty.
		assertTrue(context.getAssets().open("city_rail_map_small.png").available() > 0);
	}

	@Test
	public void theMapOnALargeScreen() throws Exception {
		RuntimeEnvironment.setQualifiers("w480dp-h800dp-mdpi");
		assertTrue(mapShown().contains("file:///android_asset/city_rail_map.png"));
		assertTrue(context.getAssets().open("city_rail_map.png").available() > 0);
	}
}
