/*
 * Lists the upcoming trains for the shared trainsJourney and keeps the list current as trains
 * depart. onResume calls performResume, which either binds the loaded trains to the list and
 * starts a per-minute timer, or shows a loading layout and runs LoadTrain; the background result
 * goes through onDataFetched, which stores the trains on the journey and calls performResume
 * again, so the second pass takes the display branch. Each timer tick ends in onTimerTick, which
 * drops departed trains through the base class and redraws the rows. Reversing flips the journey
 * and clears its trains, which forces a fresh load. When opened from a widget, a menu entry lets
 * the user pick new stations for that widget.
 */
package com.solvavik.sydney_rail;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvavik.sydney_rail.data_types.Journey;
import com.solvavik.sydney_rail.data_types.Stop;
import com.solvavik.sydney_rail.data_types.Train;
import com.solvavik.util.Constants;
import com.solvavik.util.ObjectSerializer;
import com.solvavik.util.TrainTimerTicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;

/**
 * Shows the following trains for the current journey.
 * The trains that have past are removed as the time advances.
 */
public class FollowingTrains extends BaseActivity {
    /**
     * Created in the display branch of performResume and replaced on every pass through it;
     * onTimerTick and setExpandableList assume it is already set.
     */
    TrainsListAdapter trainsListAdapter;
    int widgetID = -1;  //Id of widget to update once final station has been selected. Negative if no widget
	
	@Override
	 public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.following_trains);

	        Intent intent = getIntent();
	        Bundle extras = intent.getExtras();
	        // If the launching intent has no extras, getExtras returns null and the call throws;
	        // the empty catch then leaves widgetID at -1, meaning no widget.
	        try {
	        	widgetID = extras.getInt(Constants.WIDGET_ID, -1);
	  		} catch (Exception e){	      
	  		}
	    }
	 @Override
	 public void onResume() {
		    super.onResume();
		    // The base onResume runs first so the database is opened before performResume may
		    // query it.
		    performResume();


	    }    
	 
	 @Override 
	 public void onPause(){
		 super.onPause();		 
	 }
	 
	 private void performResume(){
	        // Nothing is shown without a journey; the activity closes instead.
	        if(trainsJourney != null){
        		//Has the trains list has been loaded for the journey   
	            if(trainsJourney.followingTrains != null && trainsJourney.trainsLoaded){
		           	ListView trains=(ListView)findViewById(R.id.trains);
		           	trains.setOnItemClickListener(new TrainClickListener());
	
		           	this.setImageButton(R.id.reverse_button, new ReverseButtonListener(), true);
	
		           	trainsListAdapter = new TrainsListAdapter();
		           	trains.setAdapter(trainsListAdapter);
		           	 //Update start to dest text view
		           	 TextView startToDest = (TextView)findViewById(R.id.start_to_dest);
		           	 startToDest.setText(trainsJourney.getStart().getDisplayableName() + " to " + trainsJourney.getDestination().getDisplayableName());			            
	
		             //Set the time to time ticker
		             /*Starts the ticker at the beginning of the next minute*/
		             onTimerTick();		     
		             Calendar cal = Calendar.getInstance();
		             cal.add(Calendar.MINUTE, 1);
		             // With the minute advanced and seconds zeroed, a call at 10:14:37 gives a
		             // first tick near 10:15:00; later ticks follow at the fixed rate.
		             // BaseActivity.onPause cancels this timer, so each resume starts a new one.
		             cal.set(Calendar.SECOND, 0);
		             timer = new Timer();
		             timer.scheduleAtFixedRate(new TrainTimerTicker(handler), cal.getTime(),
		            		 Constants.TIMER_TICK_AMT);		             
	            } else{
                  		dbHelper.openDataBase(useExternal);
		           		setContentView(R.layout.loading);	
		           		// The loading layout replaces the list until onDataFetched restores it.
		           		new LoadTrain().execute();
	            }
	        }
	        else finish(); //No journey to display trains for

	    }
	 public boolean onPrepareOptionsMenu(Menu menu) {
	        super.onPrepareOptionsMenu(menu);
	        // The menu is rebuilt on every open, so the optional entries follow the current
	        // widgetID and showSetStation.
	        menu.clear();		
	        menu.add("Next Train");
	        if(widgetID > -1)menu.add("Modify Widget");
	        if(showSetStation)menu.add("New Train");
	        
	        
	        return true;
	    }   
	    public boolean onOptionsItemSelected(MenuItem item) {		    	
	    	String selectedItem =item.getTitle().toString();    	
	    	// Items are matched by their title text, so these strings must stay identical to the
	    	// ones added in onPrepareOptionsMenu.
	    	if(selectedItem.equals("Next Train")){
				finish();
		    } else if(selectedItem.equals("New Train")){
		    	Intent i = new Intent(this, TrainsOptions.class);
				startActivity(i);
		    } else if(selectedItem.equals("Modify Widget")){
		    	Intent i = new Intent(this, TrainsOptions.class);
		    	// The result comes back in onActivityResult; its request code is not checked
		    	// there.
		    	startActivityForResult(i, 1);   	

		    }    	    	
	        return false;
	    }
	    
	    private void setExpandableList(){
	        trainsListAdapter.notifyDataSetChanged();
	    }

	    public boolean onTimerTick(){
	    	boolean changed = super.onTimerTick();	        
	    	setExpandableList();

	    	return changed;
	 	}
	    
		public void onActivityResult( int requestCode, int resultCode, Intent data ) {
			super.onActivityResult(requestCode, resultCode, data);
			if (data != null){
			Bundle dataBundle = data.getExtras();				
				if(dataBundle != null){
					// Only a confirmed selection with extras is saved; a cancelled picker or a
					// missing bundle changes nothing.
					if(resultCode == Activity.RESULT_OK){ 	
						//Process selected options
						String startStationName = dataBundle.getString(Constants.START_STATION_NAME);
						ArrayList<String> startStationLine = dataBundle.getStringArrayList(Constants.START_STATION_LINES);
						String endStationName = dataBundle.getString(Constants.END_STATION_NAME);
						ArrayList<String> endStationLine = dataBundle.getStringArrayList(Constants.END_STATION_LINES);
		    			SharedPreferences settings = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		    			SharedPreferences.Editor editor = settings.edit();
		    			// Keys are prefixed with widgetID so each widget keeps its own stations.
		    			// For widget 7, the key starts with "7com.solvavik...".
		    			editor.putString(widgetID + Constants.START_STATION_NAME, startStationName);
		    			editor.putString(widgetID + Constants.START_STATION_LINES, ObjectSerializer.serialize(startStationLine));
		    			editor.putString(widgetID + Constants.END_STATION_NAME, endStationName);
		    			editor.putString(widgetID + Constants.END_STATION_LINES, ObjectSerializer.serialize(endStationLine));
		    			// Commit the edits!
		    			editor.commit();
		    			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		    			//Update the widget
		    			Widget widget = new Widget();
		    			// Refreshes only this widget, by calling the provider's update directly
		    			// with its id.
		    			widget.onUpdate(this, appWidgetManager, new int[]{widgetID});
		    			
		    		}
				}
			}
		}
	    
	    /**
	     * Re-lays out the UI with the fetched trains and displays them
	     */
	    public void onDataFetched(List<Train> trains) {      
	     	setContentView(R.layout.following_trains);
	     	// Marking the journey loaded makes the next performResume take the display branch
	     	// instead of loading again.
	     	trainsJourney.followingTrains = trains;
	    	trainsJourney.trainsLoaded = true;
	    	if (trains == null){
	    		// A null result becomes an empty list so the adapter and tick handling can still
	    		// use followingTrains.
	    		trainsJourney.followingTrains = new ArrayList<Train>();
	    		Toast.makeText(getApplicationContext(), "A Database error has occured, report this to me with the stations selected. Thankyou", Toast.LENGTH_SHORT).show();
	    	} else {
	    		Log.d(Constants.PACKAGE_NAME, "Trains Fetched: " + trains.size());
	    	}
	 		performResume();
	     }
	    
	    /**
	     * Flips the trains journey and clears the followingTrains list
	     */
	    public void reverseTrain(){
	    	trainsJourney.flipJourney();
	    	saveJourneysList();
	    	// timer is always set here, because the reverse button is only wired in the display
	    	// branch, after the timer has been created.
	    	timer.cancel();
            timer.purge();
            // Clearing the trains sends performResume down the loading branch, so trains for the
            // reversed direction are fetched.
            trainsJourney.followingTrains = null;
            performResume();
	    }



	    //Called when an train is clicked
	    public class TrainClickListener implements AdapterView.OnItemClickListener {
	    	

	    	@Override
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            Intent i = new Intent(FollowingTrains.this, TrainDetails.class);
	            // Passes the row position, which is also the index into
	            // trainsJourney.followingTrains.
	            i.putExtra("selectedTrain", position);
	            startActivity(i);
	    	}

	    }
		
		public class ReverseButtonListener implements View.OnClickListener {
	    	@Override            
	    	public void onClick(View v) {     

	            reverseTrain();

	    	}         
	    }
	    
	    /**
	     * Caches a row's child views in its tag, so a recycled row does not look them up again.
	     */
	    public static class ViewHolder{
	    	public TextView time;
	    	public TextView minsLabel;
	    	public TextView dest;
	    	public TextView line;
	     	public TextView arriveArrives;
	     	public TextView arriveStation;
	     	public TextView arriveTime;
	     	public TextView arriveBy;
	    }
	    
	    public class TrainsListAdapter extends BaseAdapter{

			@Override
			public int getCount() {
				// Returns zero rows while no journey or train list exists, so the list can be
				// bound before loading ends.
				if((trainsJourney != null) && (trainsJourney.followingTrains != null))return trainsJourney.followingTrains.size();
				else return 0;
			}

			@Override
			public Object getItem(int position) {
				return trainsJourney.followingTrains.get(position);			
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				 ViewHolder holder;

				 LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				 if (convertView == null) {
					 convertView = mInflater.inflate(R.layout.trains_entry, null);
					 holder = new ViewHolder();
					 holder.time = (TextView)convertView.findViewById(R.id.time);
					 holder.minsLabel = (TextView)convertView.findViewById(R.id.mins_label);
					 holder.dest = (TextView)convertView.findViewById(R.id.destination);
					 holder.line = (TextView)convertView.findViewById(R.id.line);
					//Find textviews
					 holder.arriveArrives = (TextView)convertView.findViewById(R.id.trains_entry_arrival_arrives_at);
					 holder.arriveStation = (TextView)convertView.findViewById(R.id.trains_entry_arrival_station);
					 holder.arriveTime = (TextView)convertView.findViewById(R.id.trains_entry_arrival_time);
					 holder.arriveBy = (TextView)convertView.findViewById(R.id.trains_entry_arrival_by);

					 convertView.setTag(holder);
				 } else {
					 holder = (ViewHolder)convertView.getTag();
				 }
					 Calendar cal = Calendar.getInstance();
					
					 // Guards against a list that shrank after the view asked for the row; once
					 // the list is empty the position becomes -1 and the row shows the past-train
					 // message.
					 if(position > trainsJourney.followingTrains.size()) position = trainsJourney.followingTrains.size()-1;
					 if(position < 0){
	                     holder.dest.setText("Train has past. Please press back and make another selection.");
					 }else{
	                     int minsTillNext = Journey.getTimeDifference(trainsJourney.followingTrains.get(position).time, cal);
	                     String timeStr = "";
	                     // Trains within the next hour show minutes, with 0 and 60 included;
	                     // others show the departure clock time. For example, a train 12 minutes
	                     // away shows "12" "mins", and one 75 minutes away, leaving at 14:05,
	                     // shows "14:05" with no label.
	                     if( minsTillNext <= 60 && minsTillNext >= 0)timeStr = Integer.toString(minsTillNext);
	                     else{                                
	                             Date nextTrainDate = trainsJourney.followingTrains.get(position).time.getTime();
	                             timeStr = nextTrainDate.getHours() + ":" + String.format("%02d",nextTrainDate.getMinutes());
	                     }
	                     String minsLabel = "";
	                     // Only a plain minute count gets the "mins" label; a clock time already
	                     // contains a colon.
	                     if(!timeStr.contains(":")){
	                  	   minsLabel ="mins";
	                     }
	                     holder.time.setText(timeStr);
	                     holder.minsLabel.setText(minsLabel);
	                     //Show the last stop, or say it terminates
	                     if(trainsJourney.followingTrains.get(position).stops.size() > 0) {
	                    	 holder.dest.setText(trainsJourney.followingTrains.get(position).stops.get(trainsJourney.followingTrains.get(position).stops.size() - 1).getStation().getDisplayableName());
	                     } else {
	                    	 holder.dest.setText("Terminates");
	                      }

	                      // The raw line name is used for the colour lookup, which matches
	                      // lowercase substrings; for example "Inner_West" is shown as "Inner
	                      // West" and matches "inner", giving the inner west colour.
	                      holder.line.setText(trainsJourney.followingTrains.get(position).line.replace("_", " ")); //Format line 

	                      //Select the background colour
	                      holder.line.setBackgroundResource(FollowingTrains.lineColourPicker(trainsJourney.followingTrains.get(position).line));

	                      //Set the endStation name
					     holder.arriveStation.setText(trainsJourney.getDestination().getDisplayableName());
	                      // Matches by displayable name. If several stops match, the last one's
	                      // time is shown; with none, no time.
	                      holder.arriveTime.setText("");
	                      // The matching stop's time is formatted the same way as a departure
	                      // clock time, hours unpadded and minutes padded to two digits.
	                      for(Stop s : trainsJourney.followingTrains.get(position).stops){
	                    	  if(trainsJourney.getDestination().getDisplayableName().equals(s.getStation().getDisplayableName())){

	                                 Date arriveTimeDate = s.getTime().getTime();
	                                 String arriveTimeString = arriveTimeDate.getHours() + ":" + String.format("%02d",arriveTimeDate.getMinutes());
	                                 holder.arriveTime.setText(arriveTimeString);
	                     }  
	                      }
	                    
					 }

					return convertView;
			}
				        
	    }
	    
	    private class LoadTrain extends AsyncTask<Object, Void, List<Train>> {
	    	    	
	    	public LoadTrain(){	    		
	    		// Registering in loadingTasks lets BaseActivity.onDestroy cancel the load if the
	    		// activity is destroyed before it finishes.
	    		loadingTasks.add(this);	    				
	    	}
	    	@Override
	    	protected List<Train> doInBackground(Object... params) {        	
	    		// Queries from the current time, so only trains after the moment of loading are
	    		// returned.
	    		return dbHelper.getNextTrainsForJourney(trainsJourney, Calendar.getInstance());    		
	        }
	        @Override
	        protected void onPostExecute(List<Train> trains){    
	        	// onPostExecute runs on the UI thread, so onDataFetched can change the layout
	        	// directly.
	        	onDataFetched(trains);
	        }
	    }
	    
	  }
