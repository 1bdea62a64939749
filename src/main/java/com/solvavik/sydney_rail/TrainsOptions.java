/*
 * Lets the user pick a start and destination station, or reuse a past journey from a list, and
 * returns the chosen pair to the calling activity as its result. Station picks come back through
 * onActivityResult from SelectStation, and the lines of a picked station travel through the static
 * field SelectStation.lines, which the click listeners set before launching it. The last chosen
 * stations and the journey history are kept in private files with Java serialization. onCreate
 * restores them, and every search, history tap, removal or clear rewrites the history file. A
 * search and a history tap both move the journey to the top of the history, save, put the names
 * and line lists into the result bundle under Constants keys, and finish.
 */
package com.solvavik.sydney_rail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvavik.sydney_rail.data_types.Journey;
import com.solvavik.sydney_rail.data_types.JourneyHistoryItem;
import com.solvavik.sydney_rail.data_types.Station;
import com.solvavik.util.Constants;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class TrainsOptions extends BaseActivity {
	
	/**
	 * Current start station. It is null until one is restored or picked, and the destination
	 * button does nothing while it is null.
	 */
	Station startStation;
	Station destinationStation;
	/**
	 * Lines of the start station, copied in onResume and handed to SelectStation through its
	 * static field when a destination is picked.
	 */
	List<String> lines;
	List<String> stations;
	List<String> directions;
	/**
	 * Past journeys, newest first. The list view reads this list directly through
	 * journeyHistoryAdapter, so each change must be followed by notifyDataSetChanged.
	 */
	List<JourneyHistoryItem> journeyHistory;
	JourneyHistoryAdapter journeyHistoryAdapter;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trains_options);
        
        // loadJourneys leaves both stations null unless both files are read and hold non-null
        // stations.
        loadJourneys();
        
        // On a fresh instance the list is null here, so it is read from file. A failed read, or a
        // file holding null, falls back to an empty list, so later code never sees null.
        if (journeyHistory == null){
        	if (!loadJourneysHistory()){
        		journeyHistory = new ArrayList<JourneyHistoryItem>();
        	}
        }
        
        ListView journeyHistoryListView = (ListView) findViewById(R.id.journeys_history);
        
        journeyHistoryAdapter = new JourneyHistoryAdapter();
        
        journeyHistoryListView.setAdapter(journeyHistoryAdapter);
        journeyHistoryListView.setOnItemClickListener(new JourneyHistoryItemClickListener());
        
        
        // Long-pressing a row opens the View and Remove menu built in onCreateContextMenu.
        registerForContextMenu(journeyHistoryListView);
        
        LinearLayout startButton = (LinearLayout) findViewById(R.id.train_options_start);
        LinearLayout destinationButton = (LinearLayout) findViewById(R.id.train_options_destination);

        
        startButton.setOnClickListener(new StartClickListener());
        destinationButton.setOnClickListener(new DestinationClickListener());

        
        Button doneButton = (Button) findViewById(R.id.train_options_search);
        
        doneButton.setOnClickListener(new SearchClickListener());
        

    }
    
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
    	super.onPrepareOptionsMenu(menu);
    	
    	// Clearing first keeps "Clear History" from being added again each time the menu is
    	// prepared.
    	menu.clear();
    	menu.add("Clear History");
    	
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	// The item is matched by its title, so this text must equal the one added in
    	// onPrepareOptionsMenu.
    	if (item.getTitle().toString().equals("Clear History")){
    		journeyHistory.clear();
    		journeyHistoryAdapter.notifyDataSetChanged();
    		
    		saveJourneyHistory();
    	}
    	
    	return false;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 

    	super.onCreateContextMenu(menu, v, menuInfo);
    	menu.setHeaderTitle("History Journey Options");
    	// Both items carry the list view's id, so onContextItemSelected tells them apart by title
    	// alone.
    	menu.add(0, v.getId(), 0, "View");
    	menu.add(0, v.getId(), 0, "Remove");

    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	 AdapterView.AdapterContextMenuInfo info;
    	 
    	 try {  
    		 info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	 } catch (ClassCastException e) {
    		 // If the menu object can't be cast, return  
    		 return false; 
    	 }
    	// Retrieve the item that was clicked on  
    	int userJourneyIndex = (int) journeyHistoryAdapter.getItemId(info.position);
 	
	 	// The adapter's item id is the row position, so userJourneyIndex indexes journeyHistory
	 	// directly. For the third row it is 2.
	 	if (item.getTitle() == "View"){
	 		
	 		// The journey is used and returned as a tap on its row does.
	 		new JourneyHistoryItemClickListener().onItemClick(null, null, userJourneyIndex, userJourneyIndex);
	 		
	 	} else if (item.getTitle() == "Remove"){
	 		
	 		// The int overload removes by position. The adapter and the file are then brought in
	 		// line with the list.
	 		journeyHistory.remove(userJourneyIndex);
	 		journeyHistoryAdapter.notifyDataSetChanged();
	 		
	 		saveJourneyHistory();
	 		
	 	} else {
	 		return false;
	 	}
    	 
	    return true;
    }
    
    
    /**
     * Reads the whole history list from the JOURNEYS_HISTORY file. It returns true only when a
     * non-null list was read. A missing file, an I/O error or an unknown class prints the trace
     * and returns false.
     */
    private boolean loadJourneysHistory(){
		try (FileInputStream fis = getApplicationContext().openFileInput(Constants.JOURNEYS_HISTORY);
			ObjectInputStream in = new ObjectInputStream(fis)) {
			// Unchecked cast. The file holds whatever saveJourneyHistory or saveStations last
			// wrote.
			journeyHistory = (List<JourneyHistoryItem>) in.readObject();
			if (journeyHistory != null){
				return true;
			}
	        
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
        return false;
    }
    
    
    @Override
    public void onResume(){
    	super.onResume();
    	
    	TextView startStationName = (TextView) findViewById(R.id.train_options_start_station);
        TextView destinationStationName = (TextView) findViewById(R.id.train_options_destination_station);

    	
        // Labels are refreshed from the fields on every resume, so restored or newly picked
        // stations show. Underscores in stored names become spaces, for example "Town_Hall" shows
        // as "Town Hall".
        if (startStation != null){
	        startStationName.setText(startStation.getName().replace("_", " "));
	        // lines is only refreshed here, and DestinationClickListener sends this value to
	        // SelectStation.
	        lines = startStation.getLines();
        }
        
        if (destinationStation != null){
            destinationStationName.setText(destinationStation.getName().replace("_", " "));
        }
        
        
        
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// A cancelled pick, or a result without extras, leaves both stations as they were.
    	if (data != null){
    		Bundle dataBundle = data.getExtras();
    		if (dataBundle != null && resultCode == RESULT_OK){
    			
    			String stationName = dataBundle.getString(SelectStation.stationNameKey);
    			
    	        // START_STATION_SEARCH and DESTINATION_STATION_SEARCH are the request codes sent by
    	        // StartClickListener and DestinationClickListener. SelectStation.lines holds the lines of the station
    	        // just picked.
    	        if (requestCode == SelectStation.START_STATION_SEARCH) {
    		    	TextView startStationName = (TextView) findViewById(R.id.train_options_start_station);

    		    	startStationName.setText(stationName.replace("_", " "));
    				// The new start takes its lines from the static field that SelectStation
    				// filled for the station just picked.
    				startStation = new Station(stationName, SelectStation.lines);

    				// A destination that shares no line with the new start is dropped and its
    				// label reset. For example, start lines [A, B] and destination lines [C] give
    				// no overlap, so the destination is cleared.
    				if(destinationStation != null){
    					boolean stationsLineOverlap = false;
    					
    					for (String startStationLine : startStation.getLines()){
    						for (String destStationLine : destinationStation.getLines()){
    							if (startStationLine.equals(destStationLine)){
    								stationsLineOverlap = true;
    							}
    						}
    					}
    					if (!stationsLineOverlap){
    						destinationStation = null;
    						TextView destinationStationName = (TextView) findViewById(R.id.train_options_destination_station);
        					destinationStationName.setText("Press to Select Station");
    					}
        			}
    		    	
    		    } else if(requestCode == SelectStation.DESTINATION_STATION_SEARCH) {
    		    	TextView destinationStationName = (TextView) findViewById(R.id.train_options_destination_station);
    		    	
    		    	destinationStationName.setText(stationName.replace("_", " "));
    				// A destination is stored as picked, with no line check on this path.
    				destinationStation = new Station(stationName, SelectStation.lines);
    		    }
    		    
    		}
    		
    	}
    }
    
    public class StartClickListener implements View.OnClickListener {
        public void onClick(View v) {

        	Intent i = new Intent(TrainsOptions.this, SelectStation.class);
    		// Clearing the shared static before launching leaves no lines from an earlier pick in
    		// it.
    		SelectStation.lines = null;

    		i.putExtra("requestCode", SelectStation.START_STATION_SEARCH);
			startActivityForResult(i, SelectStation.START_STATION_SEARCH);
        }
    }
    
    public class DestinationClickListener implements View.OnClickListener {
        public void onClick(View v) {

        	// Does nothing until a start station is chosen. The start must have at least one line,
        	// because get(0) is sent under stationLinesKey.
        	if (startStation != null){
        		
        		Intent i = new Intent(TrainsOptions.this, SelectStation.class);
				i.putExtra("requestCode", SelectStation.DESTINATION_STATION_SEARCH);
				i.putExtra(SelectStation.stationNameKey, startStation.getName());
				// Only the first line of the start station is sent under this key.
				i.putExtra(SelectStation.stationLinesKey, startStation.getLines().get(0));
				
	        	// Hands the start station's lines to SelectStation through its static field before
	        	// it starts.
	        	SelectStation.lines = lines;
	        	
	        	startActivityForResult(i, SelectStation.DESTINATION_STATION_SEARCH);
	        	
        	}
        }
    }
    
    public class SearchClickListener implements View.OnClickListener {
        public void onClick(View v) {
        	
        	// Nothing happens when a station is missing or both names are the same.
        	if (startStation == null || destinationStation == null || startStation.getName().equals(destinationStation.getName())){
        		
        	} else {
        		
        		//If either station name starts with a space, both names must start with the same character.
        		if (((startStation.getDisplayableName().charAt(0) == ' ') || (destinationStation.getDisplayableName().charAt(0) == ' ')) && (startStation.getDisplayableName().charAt(0) != destinationStation.getDisplayableName().charAt(0))){
        			displayWarning();
        		} else {
        			//we are good, we have a valid journey and can now search go ahead and set trainsJourney
        			
        			trainsJourney = new Journey(startStation, destinationStation);
        			
        			// Entries equal to the new pair under Station.equals are gathered first and
        			// removed after the loop. Removing inside the for-each loop would throw
        			// ConcurrentModificationException.
        			ArrayList<JourneyHistoryItem> journeysToRemove = new ArrayList<JourneyHistoryItem>();
        			for (JourneyHistoryItem journey : journeyHistory){
        				if (journey.origin.equals(startStation) && journey.destination.equals(destinationStation)){
        					journeysToRemove.add(journey);
        				}
        			}
        			for (JourneyHistoryItem journey : journeysToRemove){
        				journeyHistory.remove(journey);
        			}
        			
        			// After the removal, the journey appears once, at the top, so the history
        			// stays newest first without duplicates.
        			journeyHistory.add(0, new JourneyHistoryItem(startStation, destinationStation));
    				
        			// saveStations writes the history file as well, and saveJourneyHistory then
        			// writes it again with the same list.
        			saveStations();
        			saveJourneyHistory();
        			
        			
        			//Return the selected stations as the result of this activity
        			Intent data = new Intent();
        			Bundle dataBundle = new Bundle();
        			
        			dataBundle.putString(Constants.START_STATION_NAME, startStation.getName());
        			// The lists are copied into ArrayList because putStringArrayList takes an
        			// ArrayList.
        			dataBundle.putStringArrayList(Constants.START_STATION_LINES, new ArrayList<String>(startStation.getLines()));
        			dataBundle.putString(Constants.END_STATION_NAME, destinationStation.getName());
        			dataBundle.putStringArrayList(Constants.END_STATION_LINES, new ArrayList<String>(destinationStation.getLines()));
        			
    				data.putExtras(dataBundle);
        			
        			// The caller receives the four Constants keys: the name and the line list of
        			// each station.
        			setResult(RESULT_OK,data);
        			
        			finish();
        		}
        	}
        }
    }
    
    /**
     * Reads journeyHistory directly, with no copy, so counts and rows always follow the live list.
     */
    public class JourneyHistoryAdapter extends BaseAdapter {

    	@Override
    	public int getCount() {
    		return journeyHistory.size();
    	}
    	
		@Override
		public JourneyHistoryItem getItem(int position) {
			return journeyHistory.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row keeps its holder in its tag, so findViewById runs only once for each
			// inflated row.
			View row = convertView;
			JourneyHistoryViewHolder holder = null;
			LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			if(row == null)
			{
				row = mInflater.inflate(R.layout.journeys_history, null);
				
				holder = new JourneyHistoryViewHolder();
				holder.origin = (TextView)row.findViewById(R.id.origin);
				holder.destination = (TextView)row.findViewById(R.id.destination);
				
				
				row.setTag(holder);
			}
			else
			{
				holder = (JourneyHistoryViewHolder)row.getTag();
			}
			
			JourneyHistoryItem journey = getItem(position); 
			
			holder.origin.setText(journey.origin.getDisplayableName());
			holder.destination.setText(journey.destination.getDisplayableName());
			
			
			
			
			return row;
		}
    }
    
    /**
     * Holds the two text views of one history row so a recycled row need not look them up again.
     */
    public static class JourneyHistoryViewHolder{
    	public TextView origin;
    	public TextView destination;
    }
    
    /**
     * Serves both row taps and the context menu's View item. The View item passes the position in
     * both number arguments and null views, and only position is read.
     */
    public class JourneyHistoryItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {						
			Station start = journeyHistory.get(position).origin;
			Station end = journeyHistory.get(position).destination; 
			
			trainsJourney = new Journey(start, end);
			
			// Same de-duplication as in SearchClickListener: matching entries are collected, then
			// removed, then the journey is re-added at the top.
			ArrayList<JourneyHistoryItem> journeysToRemove = new ArrayList<JourneyHistoryItem>();
			for (JourneyHistoryItem journey : journeyHistory){
				if (journey.origin.equals(start) && journey.destination.equals(end)){
					journeysToRemove.add(journey);
				}
			}
			for (JourneyHistoryItem journey : journeysToRemove){
				journeyHistory.remove(journey);
			}
			
			journeyHistory.add(0, new JourneyHistoryItem(start, end));
			
			saveStations();
			saveJourneyHistory();
			
			Intent data = new Intent();
			Bundle dataBundle = new Bundle();
			
			dataBundle.putString(Constants.START_STATION_NAME, start.getName());
			dataBundle.putStringArrayList(Constants.START_STATION_LINES, new ArrayList<String>(start.getLines()));
			dataBundle.putString(Constants.END_STATION_NAME, end.getName());
			dataBundle.putStringArrayList(Constants.END_STATION_LINES, new ArrayList<String>(end.getLines()));
			
			data.putExtras(dataBundle);
			
			setResult(RESULT_OK,data);
			
			finish();
		}
    }
    
    /**
     * Writes the destination, the start and the history, each to its own private file, replacing
     * what was there. An exception on one file prints the trace and skips the files after it. A
     * null station is written as null, which later makes loadJourneys fail.
     */
    public void saveStations(){
		FileOutputStream fos;
        ObjectOutputStream out;
        try {
			// MODE_PRIVATE truncates the file, so each save replaces the last one instead of
			// appending.
			fos = getApplicationContext().openFileOutput(Constants.SELECTED_DEST_STATION, Context.MODE_PRIVATE);
			out = new ObjectOutputStream(fos);
	        out.writeObject(destinationStation);
	        out.close();
	
	        fos = getApplicationContext().openFileOutput(Constants.SELECTED_START_STATION, Context.MODE_PRIVATE);
	        out = new ObjectOutputStream(fos);
	        out.writeObject(startStation);
	        out.close();
	        
	        fos = getApplicationContext().openFileOutput(Constants.JOURNEYS_HISTORY, Context.MODE_PRIVATE);
	        out = new ObjectOutputStream(fos);
	        out.writeObject(journeyHistory);
	        out.close();
	        
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        

    }
    
    /**
     * Rewrites only the history file, with the current list. On failure it prints the trace and
     * keeps the in-memory list.
     */
    public void saveJourneyHistory(){
		FileOutputStream fos;
        ObjectOutputStream out;
        try {
			fos = getApplicationContext().openFileOutput(Constants.JOURNEYS_HISTORY, Context.MODE_PRIVATE);
	        out = new ObjectOutputStream(fos);
	        out.writeObject(journeyHistory);
	        out.close();
	        
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        

    }
    
    /**
     * Reads the start, then the destination. It returns true only if both are non-null. Any other
     * outcome, including one saved null, leaves both fields null.
     */
    @Override
    public boolean loadJourneys(){
    	
    	FileInputStream fis;
		try {
			startStation = null;
			destinationStation = null;
			
			fis = getApplicationContext().openFileInput(Constants.SELECTED_START_STATION);
	        ObjectInputStream in = new ObjectInputStream(fis);
	        startStation = (Station) in.readObject();
	        in.close();
	        
	        fis = getApplicationContext().openFileInput(Constants.SELECTED_DEST_STATION);
	        in = new ObjectInputStream(fis);
	        destinationStation = (Station) in.readObject();
	        in.close();
	        
	        
	        if (startStation != null && destinationStation != null){
	        	return true;
	        }

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		startStation = null;
		destinationStation = null;
        return false;
    }
    
    
    /**
     * Shown when the search check on leading spaces fails. The OK button only dismisses the
     * dialog, and the activity stays open.
     */
    public void displayWarning() {
    	new AlertDialog.Builder(this)
        	.setMessage("There is currently a problem with the Northern Line Stations (May affect other lines).\n\nIf you have seen two " +
        			"of the same station in the stations list, try selecting the other one.\n\nWe are currently looking into a fix for this issue.")
    	    .setTitle("Northern Line Warning")
    	    .setPositiveButton("OK", null)
    	    .show();
    		
    }
    
}
