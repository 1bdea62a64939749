/*
 * Shows the timetable for the direction and weekday held in the selected…TT fields. Each resume
 * shows the loading layout and starts LoadTimeTable, which asks dbHelper for the table off the
 * main thread. onDataFetched then lists station names down one side, puts one Gallery item per
 * train, and scrolls to the first train that reaches the selected hour and minute. Pausing cancels
 * the task, and a cancelled AsyncTask does not call onPostExecute, so onDataFetched is not run for
 * a paused screen.
 */
package com.solvavik.sydney_rail;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

public class TimeTableView extends BaseActivity {
	AsyncTask loadingTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The task restarts on every resume because onPause cancels it; the loading layout stays
		// until onDataFetched replaces it.
		setContentView(R.layout.loading);
		loadingTask = new LoadTimeTable();
		loadingTask.execute((Object[]) null);
	}

	@Override
	public void onPause() {
		if (loadingTask != null)
			loadingTask.cancel(true);
		super.onPause();
	}

	public static class TrainViewHolder {
		public LinearLayout times;
	}

	public class TimeViewHolder {
		public TextView time;
	}

	public class StationNameViewHolder {
		TextView stationName;
	}

	public class TimeTableListAdapter extends BaseAdapter {
		List<List<String>> timeTable;

		public TimeTableListAdapter(List<List<String>> timeTable) {
			this.timeTable = timeTable;
		}

		public int getCount() {
			return timeTable.size();
		}

		public Object getItem(int position) {
			return timeTable.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TrainViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.time_table_train_entry, null);
				holder = new TrainViewHolder();
				holder.times = (LinearLayout) convertView.findViewById(R.id.time_table_train_times);
				convertView.setTag(holder);
			} else {
				holder = (TrainViewHolder) convertView.getTag();
			}

			List<String> train = timeTable.get(position);
			// Recycled views still hold the previous train's cells, which would pile up without
			// this.
			holder.times.removeAllViews();
			// Index 0 of each train is not shown; cells start at index 1.
			for (int j = 1; j < train.size(); j++) {
				String time = train.get(j);

				View newTime = mInflater.inflate(
						R.layout.time_table_time_entry, null);
				TimeViewHolder timeHolder = new TimeViewHolder();
				timeHolder.time = (TextView) newTime
						.findViewById(R.id.time_table_time);
				newTime.setTag(timeHolder);
				timeHolder.time.setText(time);
				// Even indexes get the dark background; since station i is darkened when i is odd,
				// train entry j = i + 1 shares the shading of station i.
				if (j % 2 == 0) {
					timeHolder.time.setBackgroundResource(R.color.table_bg_dark);
				}

				holder.times.addView(newTime);
			}

			return convertView;
		}
	}

	private class LoadTimeTable extends AsyncTask {
		public LoadTimeTable() {
			loadingTasks.add(this);
		}

		@Override
		protected Object doInBackground(Object... params) {
			Calendar cal = Calendar.getInstance();
			// Keeps the current week and moves the date to the chosen weekday, given as a Calendar
			// constant such as Calendar.MONDAY = 2.
			cal.set(Calendar.DAY_OF_WEEK, selectedDayTT);
			List<List<String>> timeTable = dbHelper.getTimetable(
					selectedDirectionTT, cal);
			return timeTable;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			onDataFetched((List<List<String>>) result);
		}
	}

	public void onDataFetched(List<List<String>> timeTableData) {
		setContentView(R.layout.time_table_view);

		// Row 0 of the result holds station names and is removed, so the remaining rows index
		// trains from 0 as the adapter and the loop below expect.
		List<String> stationNames = timeTableData.get(0);
		timeTableData.remove(0);
		LinearLayout stations = (LinearLayout) findViewById(R.id.stations);
		Gallery timeTable = (Gallery) findViewById(R.id.time_table);
		TimeTableListAdapter adapter = new TimeTableListAdapter(timeTableData);
		timeTable.setAdapter(adapter);

		int selectedHour = Integer.parseInt(selectedHourTT);
		int selectedMinute = Integer.parseInt(selectedMinuteTT);
		// If no train qualifies, the selection stays at the first train.
		int trainSelected = 0;
		int i = 0;
		// Select the first train that arrives at or after the chosen time
		for (i = 0; i < timeTableData.size(); i++) {
			try {
				List<String> train = timeTableData.get(i);
				// Only the train's last time is checked; a value like "14.05" splits into hour 14
				// and minute 5. Entries without a dot are skipped, and a parse failure is logged
				// and the loop moves on.
				String time = train.get(train.size() - 1);
				if (time.contains(".")) {
					String[] timeElements = time.split("\\.");
					String hourStr = timeElements[0];
					String minuteStr = timeElements[1];

					int hour = Integer.parseInt(hourStr);
					int minute = Integer.parseInt(minuteStr);

					if (hour > selectedHour
							|| (hour == selectedHour && minute >= selectedMinute)) {
						trainSelected = i;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// When only the station row came back, the list is empty here and 0 < 0 skips
		// setSelection.
		if(trainSelected < timeTableData.size()) {
			timeTable.setSelection(trainSelected);
		}

		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (i = 0; i < stationNames.size(); i++) {
			String stationName = stationNames.get(i);

			View station = mInflater.inflate(
					R.layout.time_table_station_entry, null);
			StationNameViewHolder holder = new StationNameViewHolder();
			holder.stationName = (TextView) station
					.findViewById(R.id.station_name);
			station.setTag(holder);
			// Underscores in stored names become spaces, so "A_B" shows as "A B".
			holder.stationName.setText(stationName.replace("_", " "));
			if (i % 2 == 1) {
				holder.stationName.setBackgroundResource(R.color.table_bg_dark);
			}
			stations.addView(station);
		}
	}
}
