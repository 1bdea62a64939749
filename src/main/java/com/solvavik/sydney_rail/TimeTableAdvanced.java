/*
 * Lets the user pick a line, one of that line's directions and a weekday, then opens TimeTableView
 * for the whole of that day. The line spinner is filled from dbHelper when the screen is built,
 * and choosing a line reloads both the direction spinner and the directions field. The search
 * button turns spinner positions back into values through the lines and directions fields, so
 * those lists must keep the same order as the spinner entries built from them.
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
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeTableAdvanced extends BaseActivity {

	/**
	 * Filled by generateLineSpinner; index i holds the text shown at line spinner position i.
	 */
	List<String> lines;
	/**
	 * Replaced on each line selection by generateDirectionSpinner, in the same order as the
	 * direction spinner's entries.
	 */
	List<String> directions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_table_advanced);

		Button searchButton = (Button) findViewById(R.id.time_table_view);
		searchButton.setOnClickListener(new SearchClickListener());

		Spinner lineSpinner = (Spinner) findViewById(R.id.time_table_line);
		String[] titles = { "name" };
		int[] layoutElem = { R.id.spinner_item_name };
		// SimpleAdapter copies each map's "name" value into the spinner_item_name view of
		// spinner_layout; every generate method below builds maps with that key.
		SpinnerAdapter adapter = new SimpleAdapter(getApplicationContext(),
				generateLineSpinner(), R.layout.spinner_layout, titles,
				layoutElem);
		lineSpinner.setAdapter(adapter);
		// A spinner reports its first selection once laid out, so this listener also fills the
		// direction spinner for the first line without user action.
		lineSpinner
				.setOnItemSelectedListener(new LineSpinnerSelectedListener());

		Spinner daySpinner = (Spinner) findViewById(R.id.time_table_day);
		adapter = new SimpleAdapter(getApplicationContext(),
				generateDaySpinner(), R.layout.spinner_layout, titles,
				layoutElem);
		daySpinner.setAdapter(adapter);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// This runs each time the menu is shown, so clearing first keeps "Simple" from being added
		// again; onOptionsItemSelected matches that same title text.
		menu.clear();
		menu.add("Simple");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getTitle().toString().equals("Simple"))
			finish();
		return false;
	}

	public class LineSpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			Spinner directionSpinner = (Spinner) findViewById(R.id.time_table_direction);
			String[] titles = { "name" };
			int[] layoutElem = { R.id.spinner_item_name };
			SpinnerAdapter adapter = new SimpleAdapter(getApplicationContext(),
					generateDirectionSpinner(lines.get(position)),
					R.layout.spinner_layout, titles, layoutElem);
			directionSpinner.setAdapter(adapter);
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	public class SearchClickListener implements View.OnClickListener {
		public void onClick(View v) {
			Spinner lineSpinner = (Spinner) findViewById(R.id.time_table_line);
			Spinner directionSpinner = (Spinner) findViewById(R.id.time_table_direction);
			Spinner daySpinner = (Spinner) findViewById(R.id.time_table_day);
			// The positions index the lists built with the spinners; TimeTableView's loader then
			// reads the direction, day, hour and minute fields.
			selectedLineTT = lines.get(lineSpinner.getSelectedItemPosition());
			selectedDirectionTT = directions.get(directionSpinner.getSelectedItemPosition());
			// The day list starts at Monday (0) and Calendar at Sunday (1): Monday is 2, Sunday 1.
			selectedDayTT = (daySpinner.getSelectedItemPosition() + 1) % 7 + 1;
			// The whole day, from its first train.
			selectedHourTT = "00";
			selectedMinuteTT = "00";
			Intent i = new Intent(TimeTableAdvanced.this, TimeTableView.class);
			startActivity(i);
		}
	}

	/**
	 * Builds seven entries, Monday at position 0 to Sunday at 6, the order the day formula in
	 * SearchClickListener expects; for Saturday, position 5 gives (5 + 1) % 7 + 1 = 7.
	 */
	public List<Map<String, String>> generateDaySpinner() {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();

		String[] days = new String[] { "Monday", "Tuesday", "Wednesday",
				"Thursday", "Friday", "Saturday", "Sunday" };
		for (String day : days) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", day);

			result.add(map);
		}

		return result;
	}

	public List<Map<String, String>> generateLineSpinner() {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();

		lines = dbHelper.getAllLine();
		for (String line : lines) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", line);

			result.add(map);
		}

		return result;
	}

	public List<Map<String, String>> generateDirectionSpinner(String line) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();

		// Overwrites the directions field, so after a new line is picked the search uses that
		// line's directions.
		directions = dbHelper.getDirectionsForLine(line);
		for (String direction : directions) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", direction);

			result.add(map);
		}

		return result;
	}
}
