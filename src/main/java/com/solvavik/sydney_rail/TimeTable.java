/*
 * Query form for a timetable lookup: spinners for line, direction, hour, minute and day are filled
 * from the database and fixed ranges, with defaults from the current time moved up to the next
 * minute step. Each generator fills a List<String> in the same order as its spinner rows, so a
 * selected position indexes straight into it. Choosing a line rebuilds the direction spinner from
 * the database. The search button copies the choices into inherited selected fields and starts
 * TimeTableView, and the options menu opens TimeTableAdvanced.
 */
package com.solvavik.sydney_rail;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.solvavik.util.Constants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeTable extends BaseActivity {
	/**
	 * Each list matches its spinner's rows one to one; the generate methods refill them.
	 */
	List<String> hours;
	List<String> minutes;
	List<String> lines;
	List<String> directions;
	List<String> days;

	/**
	 * Sunday comes first, so an index is Calendar.DAY_OF_WEEK minus 1.
	 */
	String[] daysRaw = { "Sunday", "Monday", "Tuesday", "Wednesday",
			"Thursday", "Friday", "Saturday" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_table);

		Button searchButton = (Button) findViewById(R.id.time_table_view);
		searchButton.setOnClickListener(new SearchClickListener());

		// Get an adapter
		Spinner lineSpinner = (Spinner) findViewById(R.id.time_table_line);
		// The "name" key of every row map is shown in the spinner_item_name view; all spinners
		// here share this mapping.
		String from[] = { "name" };
		int to[] = { R.id.spinner_item_name };
		SimpleAdapter adapterLine = new SimpleAdapter(
				getApplicationContext(), generateLineSpinner(),
				R.layout.spinner_layout, from, to);
		lineSpinner.setAdapter(adapterLine);
		// The direction spinner is filled only from this listener, once a line is selected.
		lineSpinner.setOnItemSelectedListener(new LineSpinnerSelectedListener());

		// Get an adapter
		Spinner hourSpinner = (Spinner) findViewById(R.id.time_table_time_hour);
		SimpleAdapter adapterHour = new SimpleAdapter(
				getApplicationContext(), generateHourSpinner(),
				R.layout.spinner_layout, from, to);
		hourSpinner.setAdapter(adapterHour);

		// Get an adapter
		Spinner minuteSpinner = (Spinner) findViewById(R.id.time_table_time_minute);
		SimpleAdapter adapterMinute = new SimpleAdapter(
				getApplicationContext(), generateMinuteSpinner(),
				R.layout.spinner_layout, from, to);
		minuteSpinner.setAdapter(adapterMinute);

		// Get an adapter
		Spinner daySpinner = (Spinner) findViewById(R.id.time_table_day);
		SimpleAdapter adapterDay = new SimpleAdapter(
				getApplicationContext(), generateDaySpinner(),
				R.layout.spinner_layout, from, to);
		daySpinner.setAdapter(adapterDay);

		// Setup Defaults
		Calendar cal = Calendar.getInstance();
		int curHour = cal.get(Calendar.HOUR_OF_DAY);
		int curMnute = cal.get(Calendar.MINUTE);
		int curDay = cal.get(Calendar.DAY_OF_WEEK);

		// The hour list starts at 00, so hour 14 is also index 14. Tuesday, which Calendar numbers
		// 3, becomes day index 2.
		hourSpinner.setSelection(curHour);
		daySpinner.setSelection(curDay - 1);

		// Select Nearest minute 5
		for (int i = 0; i < minutes.size(); i++) {
			String minuteStr = minutes.get(i);
			int minute = Integer.parseInt(minuteStr);
			if (minute > curMnute) {
				minuteSpinner.setSelection(i);
				break;
			}
			// No later minute in this hour: minute 00 of the next hour, which at 23 is tomorrow.
			if (i == minutes.size() - 1) {
				if (curHour < 23)
					hourSpinner.setSelection(curHour + 1);
				else {
					hourSpinner.setSelection(0);
					// At hour 23 the time wraps to 00 of the next day: Saturday is 7, and 7 % 7
					// gives index 0, Sunday.
					daySpinner.setSelection(curDay % 7);
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The menu is cleared and rebuilt each time it is shown, so it only ever holds Advanced.
		menu.clear();
		menu.add("Advanced");
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item is recognised by its title, the only one the menu holds.
		if (item.getTitle().toString().equals("Advanced")) {
			Intent i = new Intent(TimeTable.this, TimeTableAdvanced.class);
			startActivity(i);
		}
		return false;
	}

	public List<Map<String, String>> generateLineSpinner() {

		List<Map<String, String>> data = new ArrayList<Map<String, String>>();

		// The line list comes from the database when a helper exists.
		if (dbHelper != null)
			lines = dbHelper.getAllLine();

		for (String s : lines) {
			Map<String, String> item = new HashMap<String, String>();

			item.put("name", s);

			data.add(item);
		}

		return data;
	}

	public List<Map<String, String>> generateDirectionSpinner(
			String line) {

		List<Map<String, String>> data = new ArrayList<Map<String, String>>();

		// Replaced on each line selection; the search reads whichever list was built last.
		directions = dbHelper.getDirectionsForLine(line);

		for (String s : directions) {
			Map<String, String> item = new HashMap<String, String>();

			item.put("name", s);

			data.add(item);
		}

		return data;
	}

	public List<Map<String, String>> generateHourSpinner() {

		List<Map<String, String>> data = new ArrayList<Map<String, String>>();

		hours = new ArrayList<String>();

		// One row per hour with two-digit labels, starting at 00.
		for (int i = 0; i < Constants.MAX_HOURS_DAY; i++) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("name", String.format("%02d", i));
			data.add(item);
			hours.add(String.format("%02d", i));
		}

		return data;
	}

	public List<Map<String, String>> generateMinuteSpinner() {

		List<Map<String, String>> data = new ArrayList<Map<String, String>>();

		minutes = new ArrayList<String>();

		// Steps from 0 by MINUTES_JUMP; with a step of 15 the rows are 00, 15, 30, 45.
		for (int i = 0; i < Constants.MAX_MINUTES_HOUR; i += Constants.MINUTES_JUMP) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("name", String.format("%02d", i));
			data.add(item);
			minutes.add(String.format("%02d", i));
		}

		return data;
	}

	public List<Map<String, String>> generateDaySpinner() {

		List<Map<String, String>> data = new ArrayList<Map<String, String>>();

		days = new ArrayList<String>();

		for (String s : daysRaw) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("name", s);
			data.add(item);
			days.add(s);
		}

		return data;
	}

	public class LineSpinnerSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
				int position, long id) {

			// Update the direction
			Spinner directionSpinner = (Spinner) findViewById(R.id.time_table_direction);
			String from[] = { "name" };
			int to[] = { R.id.spinner_item_name };
			SimpleAdapter adapterDirection = new SimpleAdapter(
					getApplicationContext(), generateDirectionSpinner(lines
							.get(position)), R.layout.spinner_layout, from,
					to);
			directionSpinner.setAdapter(adapterDirection);

		}

		public void onNothingSelected(AdapterView<?> parentView) {

		}

	}

	public class SearchClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// Grab all the things
			Spinner lineSpinner = (Spinner) findViewById(R.id.time_table_line);
			Spinner directionSpinner = (Spinner) findViewById(R.id.time_table_direction);
			// Spinner positions index into the matching lists built by the generate methods.
			selectedLineTT = lines.get(lineSpinner.getSelectedItemPosition());
			selectedDirectionTT = directions.get(directionSpinner
					.getSelectedItemPosition());

			Spinner inH = (Spinner) findViewById(R.id.time_table_time_hour);
			Spinner inM = (Spinner) findViewById(R.id.time_table_time_minute);
			Spinner inD = (Spinner) findViewById(R.id.time_table_day);

			selectedHourTT = hours.get(inH.getSelectedItemPosition());
			selectedMinuteTT = minutes.get(inM.getSelectedItemPosition());
			// Adding 1 maps the position back to Calendar's day numbering, where Sunday is 1.
			selectedDayTT = inD.getSelectedItemPosition() + 1;

			Intent i = new Intent(TimeTable.this, TimeTableView.class);
			startActivity(i);
		}
	}
}
