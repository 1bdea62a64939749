/*
 * Shows one train from the current journey's list of following trains, chosen by an index passed
 * in the launching intent, with its departure time or minutes to go in the header and every stop
 * in a list below. onResume turns the index into a Train and draws it at once. It then starts a
 * timer aligned to the next whole minute, and each tick comes back through onTimerTick to redraw.
 * The prev/next listeners move the index within the list's bounds and call setSelectedTrain again.
 * The screen closes itself when the journey or its train list is missing, when the index is past
 * the end, or once the train has departed.
 */
package com.solvavik.sydney_rail;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.solvavik.sydney_rail.data_types.Journey;
import com.solvavik.sydney_rail.data_types.Stop;
import com.solvavik.sydney_rail.data_types.Train;
import com.solvavik.util.Constants;
import com.solvavik.util.TrainTimerTicker;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;

public class TrainDetails extends BaseActivity{
	/**
	 * Position of the shown train in trainsJourney.followingTrains; set from the intent in
	 * onCreate and changed only by the prev/next listeners.
	 */
	int selectedTrainIndex;
	/**
	 * Train at selectedTrainIndex, assigned in setSelectedTrain; while it is null,
	 * performTrainInfoUpdate draws nothing.
	 */
	Train selectedTrain;

	private StationsListAdapter stationsListAdapter;
	
	@Override
	 public void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   setContentView(R.layout.train_details);
	   
	   // Bundle.getInt returns 0 when the key is absent, which selects the first train.
	   selectedTrainIndex = getIntent().getExtras().getInt("selectedTrain");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The index is checked against the list on every resume, not only once in onCreate, so it
		// is always measured against the list as it is now.
		setSelectedTrain();
		
		// Draws at once, because the timer's first tick waits for the next whole minute.
		onTimerTick();
		
		// Example: resuming at 10:41:37 gives a first tick at 10:42:00, then one every
		// Constants.TIMER_TICK_AMT milliseconds.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, 1);
		cal.set(Calendar.SECOND, 0);
		
		timer= new Timer();
		timer.scheduleAtFixedRate(new TrainTimerTicker(handler), cal.getTime(), Constants.TIMER_TICK_AMT);
	}
	
	public void setSelectedTrain() {
		if(trainsJourney == null) { finish(); return; }
		if(trainsJourney.followingTrains == null) { finish(); return; }
		
		// An index past the end of the list closes the screen instead of selecting a train.
		if(selectedTrainIndex < trainsJourney.followingTrains.size()) {
			selectedTrain = trainsJourney.followingTrains.get(selectedTrainIndex);
		} else {
			this.finish();
		}
		
		// Example with three trains: index 0 turns prev off and next on, index 2 turns prev on and
		// next off, and index 1 turns both on; the listeners also check bounds before moving.
		if(selectedTrainIndex==0) {
			setImageButton(R.id.prev_train_button, new PrevTrainButtonListener(), false);
			setImageButton(R.id.next_train_button, new NextTrainButtonListener(), true);
		} else if(selectedTrainIndex==trainsJourney.followingTrains.size()-1) {
			setImageButton(R.id.prev_train_button, new PrevTrainButtonListener(), true);
			setImageButton(R.id.next_train_button, new NextTrainButtonListener(), false);
		} else {
			setImageButton(R.id.prev_train_button, new PrevTrainButtonListener(), true);
			setImageButton(R.id.next_train_button, new NextTrainButtonListener(), true);
		}
		
		performTrainInfoUpdate();
	}
	
	/*
	 * Menu stuff
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// Clearing drops anything the superclass added, so this screen's menu holds only the one
		// item, rebuilt each time it opens.
		menu.clear();
		menu.add("Following Trains");
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String selectedItem = item.getTitle().toString();
		// Items are matched by title, so this text must equal the one added in
		// onPrepareOptionsMenu.
		if(selectedItem.equals("Following Trains")) {
			finish();
			return false;
		}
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
		// The base class's result is passed through unchanged; the train display is redrawn on
		// every tick.
		boolean changed = super.onTimerTick();
		performTrainInfoUpdate();
		return changed;
	}
	
	
	
	private void performTrainInfoUpdate() {
		if(selectedTrain != null) {
			TextView time = (TextView) this.findViewById(R.id.time);
			TextView minsLabel = (TextView) this.findViewById(R.id.mins_label);
			TextView toLabel = (TextView) this.findViewById(R.id.to_label);
	
			TextView line = (TextView) this.findViewById(R.id.line);
			
			TextView origin = (TextView) this.findViewById(R.id.origin);
			TextView destination = (TextView) this.findViewById(R.id.destination);
			
			TextView departsStation = (TextView) this.findViewById(R.id.depart_station);
			TextView departsTime = (TextView) this.findViewById(R.id.depart_time);
			
			toLabel.setText("");
			minsLabel.setText("");
			
			// A new adapter on every call makes the list follow selectedTrain after a prev/next
			// move.
			stationsListAdapter = new StationsListAdapter();
	        setListAdapter();
	        
			departsStation.setText(trainsJourney.getStart().getDisplayableName());
			int timeTillTrain = getTimeTillSelectedTrain();
					
			// A negative value means the train has left, so the screen closes.
			if(timeTillTrain >= 0) {				
				toLabel.setText("to");
				
				Date nextTrainDepartureDate = selectedTrain.time.getTime();	   
				Date nextTrainArrivalDate = null;
				// Matches the journey's destination by displayable name; if several stops match,
				// the last one wins.
				for(Stop stop : selectedTrain.stops) {
					if(stop.getStation().getDisplayableName().equals(trainsJourney.getDestination().getDisplayableName())) {
						nextTrainArrivalDate = stop.getTime().getTime();
					}
				}
				
				String arrivesTimeStr = "";
				if(nextTrainArrivalDate != null) {
					arrivesTimeStr = nextTrainArrivalDate.getHours() + ":" + String.format("%02d", nextTrainArrivalDate.getMinutes());
				}
				// Hours are unpadded and minutes are padded to two digits: 9:05 gives "9:05" and
				// 14:30 gives "14:30".
				String departsTimeStr = nextTrainDepartureDate.getHours() + ":" + String.format("%02d", nextTrainDepartureDate.getMinutes());
				departsTime.setText(departsTimeStr);
				
				// Example: 75 shows the clock time, such as "10:42", with no label; 60 shows "60"
				// with "mins".
				if(timeTillTrain > 60) {
					minsLabel.setText("");
					time.setText(departsTimeStr);
				} else {
					minsLabel.setText("mins");
					time.setText(Integer.toString(timeTillTrain));
				}
				
				line.setText(selectedTrain.line.replace("_", " "));
				// The colour is picked from the raw line name, before underscores are replaced.
				line.setBackgroundResource(lineColourPicker(selectedTrain.line));
				
				origin.setText(trainsJourney.getStart().getDisplayableName());
				destination.setText(trainsJourney.getDestination().getDisplayableName());
			} else {
				this.finish();
			}
		}
	}
	
	public int getTimeTillSelectedTrain() {
		Calendar cal = Calendar.getInstance();
		// The train's time is compared with the current moment through Journey.getTimeDifference.
		return Journey.getTimeDifference(selectedTrain.time, cal);		
	}
	
	public String getSelectedTrainDestination() {
		// Returns the last stop's name with underscores turned into spaces, or "Terminates" when
		// the train has no stops.
		return selectedTrain.stops.size() > 0 ? selectedTrain.stops.get(selectedTrain.stops.size()-1).getStation().getName().replace("_", " ") : "Terminates";
	}
	
	public class StationsListAdapter extends BaseAdapter{
		
		public List<Stop> stops;
		
		public StationsListAdapter() {
			// Holds the train's own list reference, not a copy.
			stops = selectedTrain.stops;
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
		
		public class ViewHolder {
			public TextView stationName;
			public TextView stationTime;
			public LinearLayout layout;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); //get Activity's runtime inflating capabilities
			ViewHolder holder;
			// Each row view is inflated once and its holder stored as the tag; a recycled view
			// reuses the holder and skips the findViewById lookups.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.station_entry, null);
				holder = new ViewHolder();
				holder.stationName = (TextView) convertView.findViewById(R.id.station_name);
				holder.stationTime = (TextView) convertView.findViewById(R.id.station_time);
				holder.layout = (LinearLayout) convertView.findViewById(R.id.station_layout);
				
				convertView.setTag(holder);
			} else {
				// convertView has previously been inflated.
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.stationName.setText(
					stops.get(position).getStation().getDisplayableName()
			);
			
			Date nextTrainArrivalDate = stops.get(position).getTime().getTime();	   
			
			String arrivesTimeStr = "N/A";
			if(nextTrainArrivalDate != null) {
				arrivesTimeStr = nextTrainArrivalDate.getHours() + ":" + String.format("%02d", nextTrainArrivalDate.getMinutes());
			}
			holder.stationTime.setText(arrivesTimeStr);
			
			// Resets to the defaults first, because a recycled view may still be bold and dark
			// from another row.
			holder.stationTime.setTypeface(Typeface.DEFAULT);
			holder.stationName.setTypeface(Typeface.DEFAULT);
			holder.layout.setBackgroundResource(android.R.color.white);
			// The start and destination rows are found by equals on the station objects, and both
			// get the bold, dark highlight.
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
	
	/*
	 * Listeners
	 */
	
	public class NextTrainButtonListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Stops at the last index, so a press there does nothing.
			if (selectedTrainIndex < trainsJourney.followingTrains.size()-1) {
				selectedTrainIndex++;
				setSelectedTrain();
				ViewFlipper vf = (ViewFlipper) findViewById(R.id.train_holder);
				vf.setAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.slide_left));
				vf.showPrevious();
			}
		}
	}

	
	public class PrevTrainButtonListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Stops at index 0, so a press there does nothing.
			if (selectedTrainIndex > 0) {
				selectedTrainIndex--;
				setSelectedTrain();
				ViewFlipper vf = (ViewFlipper) findViewById(R.id.train_holder);
				vf.setAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.slide_right));
				vf.showPrevious();
			}
		}
	}

}
