/*
 * Main screen for the chosen journey: shows the next train's departure, line and full stop list,
 * and lets the user save the journey to the trains list or remove it, reverse it, view the
 * following trains or pick a new journey. If the journey's trains are not loaded yet,
 * performResume shows a loading layout and fetches them from dbHelper on an AsyncTask.
 * onDataFetched stores the result on the journey and calls performResume again, which this time
 * draws the screen, starts a timer aligned to the next minute and sets the buttons. With no
 * journey at all, it opens TrainsOptions once for each lifetime of this activity, tracked by a
 * static flag. Buttons and menu items call the same action methods.
 */
package com.solvavik.sydney_rail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvavik.sydney_rail.data_types.Journey;
import com.solvavik.sydney_rail.data_types.Stop;
import com.solvavik.sydney_rail.data_types.Train;
import com.solvavik.util.Constants;
import com.solvavik.util.TrainTimerTicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;

public class Trains extends BaseActivity{
	/**
	 * Static, so it is shared by all instances: cleared after TrainsOptions is opened
	 * automatically, and set again in onDestroy.
	 */
	private static boolean attemptForceSetStation = true;

	
	private StationsListAdapter stationsListAdapter;
	
	@Override
	 public void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   setContentView(R.layout.trains);
	}
	
	@Override
	public void onResume() {		
		super.onResume();
		performResume();		
	}
	
	private void performResume() {
		if(trainsJourney != null) {
			// Loading path: the database is opened and the loading layout shown, and this method
			// runs again from onDataFetched once the trains arrive.
			if(trainsJourney.followingTrains == null || !trainsJourney.trainsLoaded) {				
				dbHelper.openDataBase(useExternal);
				setContentView(R.layout.loading);
				new LoadTrain().execute((Object[]) null);
			} else {	
				// Draws at once; the timer's first tick waits for the next whole minute.
				onTimerTick();
				
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.MINUTE, 1);
				cal.set(Calendar.SECOND, 0);
				
				timer= new Timer();
				timer.scheduleAtFixedRate(new TrainTimerTicker(handler), cal.getTime(), Constants.TIMER_TICK_AMT);
				
				// A saved journey enables only remove; an unsaved one enables only add while fewer
				// than Constants.MAX_JOURNEYS are saved; with a full list both are off. With no
				// saved list yet, add is on.
				if(journeys != null) {
					if(journeys.contains(trainsJourney)) {
						setImageButton(R.id.add_button, new AddButtonListener(), false);
						setImageButton(R.id.remove_button, new RemoveButtonListener(), true);
					} else if(journeys.size()<Constants.MAX_JOURNEYS) {
						setImageButton(R.id.add_button, new AddButtonListener(), true);
						setImageButton(R.id.remove_button, new RemoveButtonListener(), false);
					} else {
						setImageButton(R.id.add_button, new AddButtonListener(), false);
						setImageButton(R.id.remove_button, new RemoveButtonListener(), false);						
					}
				} else {
					setImageButton(R.id.add_button, new AddButtonListener(), true);
					setImageButton(R.id.remove_button, new RemoveButtonListener(), false);
				}
				
				setImageButton(R.id.following_trains_button, new FollowingTrainsButtonListener(), true);
				setImageButton(R.id.reverse_button, new ReverseButtonListener(), true);
				if(showSetStation) {
					setImageButton(R.id.new_button, new NewButtonListener(), true);
				} else {
					setImageButton(R.id.new_button, new NewButtonListener(), false);
				}
			}
		} else {
			// Opens TrainsOptions only the first time; after that the user must press New.
			if(attemptForceSetStation) {
				Intent i = new Intent(this, TrainsOptions.class);
				startActivity(i);
				
				attemptForceSetStation = false;
			}
			
			// With no journey, only the New button is active.
			setImageButton(R.id.add_button, new AddButtonListener(), false);
			setImageButton(R.id.remove_button, new RemoveButtonListener(), false);
			setImageButton(R.id.following_trains_button, new FollowingTrainsButtonListener(), false);
			setImageButton(R.id.reverse_button, new ReverseButtonListener(), false);
			setImageButton(R.id.new_button, new NewButtonListener(), true);
		}
	}
	
	@Override
	public void onDestroy() {		
		// Lets the next instance of this screen open TrainsOptions automatically again.
		attemptForceSetStation = true;
		super.onDestroy();
	}

	/*
	 * Menu stuff
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The menu is rebuilt on every open, and each title must match the strings tested in
		// onOptionsItemSelected.
		menu.clear();
		// With no journey chosen, only New Train is offered, as on the buttons.
		if(trainsJourney == null) {
			menu.add("New Train");
			return true;
		}
		// Same three-way choice as the add/remove buttons; a full list offers neither item.
		if(journeys != null) {
			if(journeys.contains(trainsJourney)) {
				menu.add("Remove From Trains List");
			} else if(journeys.size()<Constants.MAX_JOURNEYS) {
				menu.add("Add to Trains List");
			} 
		} else {
			menu.add("Add to Trains List");
		}
		
		menu.add("Following Trains");
		if(showSetStation) {
			menu.add("New Train");
		}
		menu.add("Reverse Direction");
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String selectedItem = item.getTitle().toString();
		if(selectedItem.equals("Following Trains")) {
			followingTrains();
		} else if(selectedItem.equals("New Train")) {
			newTrain();
		} else if(selectedItem.equals("Reverse Direction")) {
			reverseTrain();
		} else if(selectedItem.equals("Add to Trains List")) {
			addTrain();
		} else if(selectedItem.equals("Remove From Trains List")) {
			removeTrain();
		}
		// Returns false for every item, after running the matching action.
		return false;
	}
	/*
	 * Menu Stuff
	 */
	
	

	/*
	 * Grunt Work
	 */
	
	private void setListAdapter(){
		ListView listView = (ListView) this.findViewById(R.id.stations);
        listView.setAdapter(stationsListAdapter);
	}
	
	@Override
	public boolean onTimerTick() {
		boolean changed = super.onTimerTick();
		performTrainInfoUpdate();
		return changed;
	}
	
	
	private void performTrainInfoUpdate() {
		TextView minsLabel = (TextView) this.findViewById(R.id.mins_label);
		TextView toLabel = (TextView) this.findViewById(R.id.to_label);
		
		TextView time = (TextView) this.findViewById(R.id.time);
		
		TextView line = (TextView) this.findViewById(R.id.line);
		
		TextView origin = (TextView) this.findViewById(R.id.origin);
		TextView destination = (TextView) this.findViewById(R.id.destination);
		
		TextView departsStation = (TextView) this.findViewById(R.id.depart_station);
		TextView departsTime = (TextView) this.findViewById(R.id.depart_time);
		
		// Labels are cleared first, so with no journey or a negative time they stay empty.
		toLabel.setText("");
		minsLabel.setText("");
		
		if(trainsJourney != null) {
			departsStation.setText(trainsJourney.getStart().getDisplayableName());
			// A negative value skips the display branch and leaves the fields as they were, apart
			// from the cleared labels.
			int timeTillTrain = trainsJourney.getTimeTillNextTrain();
					
			if(timeTillTrain >= 0) {				
				toLabel.setText("to");
				
				Train nextTrain = trainsJourney.getNextTrain();
				Date nextTrainDepartureDate = nextTrain.time.getTime();	   
				Date nextTrainArrivalDate = null;
				// If several stops match the destination name, the last one wins.
				for(Stop stop : nextTrain.stops) {
					if(stop.getStation().getDisplayableName().equals(trainsJourney.getDestination().getDisplayableName())) {
						nextTrainArrivalDate = stop.getTime().getTime();
					}
				}
				
				String arrivesTimeStr = "";
				if(nextTrainArrivalDate != null) {
					arrivesTimeStr = nextTrainArrivalDate.getHours() + ":" + String.format("%02d", nextTrainArrivalDate.getMinutes());
				}
				// Example: 9:05 gives "9:05"; the minutes are always two digits.
				String departsTimeStr = nextTrainDepartureDate.getHours() + ":" + String.format("%02d", nextTrainDepartureDate.getMinutes());
				departsTime.setText(departsTimeStr);
				
				// Example: 75 shows the clock time with no label; 45 shows "45" with "mins".
				if(timeTillTrain > 60) {
					minsLabel.setText("");
					time.setText(departsTimeStr);
				} else {
					minsLabel.setText("mins");
					time.setText(Integer.toString(timeTillTrain));
				}
				
				line.setText(nextTrain.line.replace("_", " "));
				line.setBackgroundResource(lineColourPicker(nextTrain.line));
				
				origin.setText(trainsJourney.getStart().getDisplayableName());
				destination.setText(trainsJourney.getDestination().getDisplayableName());
				
				
				// The stop list is rebuilt only when there is a next train to show.
				stationsListAdapter = new StationsListAdapter();
		        setListAdapter();	        
			} else if(trainsJourney.followingTrains != null && trainsJourney.followingTrains.size() == 0) {
				destination.setText("No Trains");
				line.setText("Until 4AM");
			}
		}
	}
	
	
	
	private class LoadTrain extends AsyncTask  {	
		public LoadTrain() {
			// Registered with loadingTasks as it is built, in the base class's list.
			loadingTasks.add(this);
		}
		
		protected List<Train> doInBackground(Object... params) {			
			// Runs off the UI thread, querying trains for this journey from the current time.
			return dbHelper.getNextTrainsForJourney(trainsJourney, Calendar.getInstance());        
		}

		protected void onPostExecute(Object object) {
			// onPostExecute runs on the UI thread; the result is cast back to the list that
			// doInBackground returned.
			onDataFetched((List<Train>)object);
		}
	}
	
	public void onDataFetched(List<Train> trains) {
		// Puts back the trains layout in place of the loading one before performResume looks up
		// its views.
		setContentView(R.layout.trains);
		trainsJourney.followingTrains = trains;
		// Marking the journey loaded, even after a failure, sends the next performResume down the
		// display path instead of fetching again.
		trainsJourney.trainsLoaded = true;
		
		// A null result is treated as a failure: the list becomes empty and the user is told.
		if(trains == null) {
			trainsJourney.followingTrains = new ArrayList<Train>();
			Toast.makeText(getApplicationContext(), "A Database error has occured, report this to me with the stations selected. Thankyou", Toast.LENGTH_SHORT).show();
		} else {
			Log.d(Constants.PACKAGE_NAME, "Trains Fetched: "+trains.size());
		}
		
		// This second pass takes the display branch, since the trains are now marked loaded.
		performResume();
	}
	
	public class StationsListAdapter extends BaseAdapter{
		List<Stop> stops;
		int colour;
		public StationsListAdapter() {
			// Shows the first following train's stops; with no trains, the list is empty and the
			// colour comes from an empty line name.
			if(trainsJourney.followingTrains.size() > 0) {
				stops = trainsJourney.followingTrains.get(0).stops;
				colour = lineColourPicker(trainsJourney.getNextTrain().line);
			} else {
				stops = new ArrayList<Stop>();
				colour = lineColourPicker("");
			}
		}
		
		@Override
		public int getCount() {
			return stops.size();
		}

		@Override
		public Object getItem(int position) {
			return stops.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); //get Activity's runtime inflating capabilities
			ViewHolder holder;
			// Each row view is inflated once and its holder kept in the tag for reuse.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.station_entry, null);
				holder = new ViewHolder();
				holder.stationName = (TextView) convertView.findViewById(R.id.station_name);
				holder.stationTime = (TextView) convertView.findViewById(R.id.station_time);
				holder.layout = (LinearLayout) convertView.findViewById(R.id.station_layout);
				
				convertView.setTag(holder);
			} else {
				// convertView has previously been inflated.
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.stationName.setText(
					stops.get(position).getStation().getDisplayableName()
			);
			
			Date nextTrainArrivalDate = stops.get(position).getTime().getTime();	   
			
			// Shows "N/A" when the stop's time gives no date.
			String arrivesTimeStr = "N/A";
			if(nextTrainArrivalDate != null) {
				arrivesTimeStr = nextTrainArrivalDate.getHours() + ":" + String.format("%02d", nextTrainArrivalDate.getMinutes());
			}
			holder.stationTime.setText(arrivesTimeStr);
			
			// Resets the defaults before highlighting, because recycled rows may keep the previous
			// row's bold and dark styling.
			holder.stationTime.setTypeface(Typeface.DEFAULT);
			holder.stationName.setTypeface(Typeface.DEFAULT);
			holder.layout.setBackgroundResource(android.R.color.white);
			if(trainsJourney.getStart().equals(stops.get(position).getStation())) {
				holder.stationTime.setTypeface(Typeface.DEFAULT_BOLD);
				holder.stationName.setTypeface(Typeface.DEFAULT_BOLD);
				holder.layout.setBackgroundResource(R.color.table_bg_dark);
			}
            if(trainsJourney.getDestination().equals(stops.get(position).getStation())) {
            	holder.stationTime.setTypeface(Typeface.DEFAULT_BOLD);
				holder.stationName.setTypeface(Typeface.DEFAULT_BOLD);
				holder.layout.setBackgroundResource(R.color.table_bg_dark);
			}
            
            
			return convertView;
		}

	}
	
	/**
	 * Static, so it holds no link to the activity; it caches one row's three views.
	 */
	public static class ViewHolder {
		public TextView stationName;
		public TextView stationTime;
		public LinearLayout layout;
	}
	
	public void addTrain() {
		if(journeys == null) {
			journeys = new ArrayList<Journey>();
		}
		
		boolean contains = false;
		// Duplicates are found by matching start and destination names with TextUtils.equals,
		// which also treats two nulls as equal.
		for(Journey journey : journeys) {
			if( TextUtils.equals(journey.getStart().getName(), trainsJourney.getStart().getName()) &&
					TextUtils.equals(journey.getDestination().getName(), trainsJourney.getDestination().getName())) {
				contains = true;
			}
		}
		
		if(!contains) { 
			if(trainsJourney != null) {
				journeys.add(trainsJourney);
			} else {
				Log.d(Constants.PACKAGE_NAME, "Attempted to add null Trains Journey");
			}
		}
		// The list is saved, the toast shown and the buttons switched even when the journey was
		// already present.
		saveJourneysList();
		
		Toast.makeText(getApplicationContext(), "Added to Trains List", Toast.LENGTH_SHORT).show();
		setImageButton(R.id.add_button, new AddButtonListener(), false);
		setImageButton(R.id.remove_button, new RemoveButtonListener(), true);
	}
	
	public void createConfirmationRemoval() {
		// Removal runs only from the positive button; Cancel has no listener, so it just closes
		// the dialog.
		new AlertDialog.Builder(this)
		.setMessage("Please confirm the removal of the selected Train Ticker.")
		.setTitle("Remove Train")
		.setPositiveButton("Remove", new ConfirmRemoveButtonListener())
		.setNegativeButton("Cancel", null)
		.show();
	}
	
	public void removeTrain() {
		// List.remove matches by equals, so only an equal journey is dropped.
		journeys.remove(trainsJourney);
		saveJourneysList();
		
		Toast.makeText(getApplicationContext(), "Removed from Trains List", Toast.LENGTH_SHORT).show();
		setImageButton(R.id.add_button, new AddButtonListener(), true);
		setImageButton(R.id.remove_button, new RemoveButtonListener(), false);
	}
	
	public void reverseTrain() {
		trainsJourney.flipJourney();
		saveJourneysList();
		// The running timer is stopped, because performResume starts a new one once the reversed
		// trains load; without this the old timer would keep ticking.
		timer.cancel();
		timer.purge();
		// Clearing the trains sends performResume down the loading path, so trains are fetched for
		// the reversed direction.
		trainsJourney.followingTrains = null;
		performResume();
	}
	
	public void followingTrains() {
		Intent i = new Intent(this, FollowingTrains.class);
		startActivity(i);
	}
	
	public void newTrain() {
		Intent i = new Intent(this, TrainsOptions.class);
		startActivity(i);
	}
	
	/*
	 * Listeners
	 */
	public class ConfirmRemoveButtonListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Which button was pressed is ignored, since this listener is set only on the Remove
			// button.
			removeTrain();
		}
	}
	
	public class AddButtonListener implements View.OnClickListener{		
		@Override
		public void onClick(View v) {
			addTrain();
		}
	}
	
	public class RemoveButtonListener implements View.OnClickListener{		
		@Override
		public void onClick(View v) {
			// The Remove button asks for confirmation first; the menu item calls removeTrain
			// directly.
			createConfirmationRemoval();
		}
	}
	
	public class ReverseButtonListener implements View.OnClickListener{		
		@Override
		public void onClick(View v) {
			reverseTrain();
		}
	}
	
	public class FollowingTrainsButtonListener implements View.OnClickListener{		
		@Override
		public void onClick(View v) {
			followingTrains();
		}
	}
	
	public class NewButtonListener implements View.OnClickListener{		
		@Override
		public void onClick(View v) {
			newTrain();
		}
	}

}
