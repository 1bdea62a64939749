/*
 * Main screen activity: it makes sure the train database on the device matches the expected
 * revision, and then shows the navigation buttons and a list of saved journeys with each one's
 * next departure. When the stored revision differs or opening fails, ExtractDatabase copies the
 * database in the background, stores the revision only on success, and calls
 * onExtractDatabaseComplete, which builds the main layout and runs performResume. performResume
 * starts at most one LoadLimitedTrain per pass, and each result re-enters it, so journeys load one
 * by one before the list adapter, context menu and minute-aligned timer are set up. The journeys
 * list, dbHelper, useExternal, extractDatabaseComplete, timer and loadingTasks are inherited
 * fields shared by the activity and its tasks.
 */
package com.solvavik.sydney_rail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvavik.sydney_rail.data_access.DataBaseHelper;
import com.solvavik.sydney_rail.data_types.Journey;
import com.solvavik.sydney_rail.data_types.Train;
import com.solvavik.util.Constants;
import com.solvavik.util.TrainTimerTicker;
import com.solvavik.util.UpdateCallback;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;

public class SydneyRail extends BaseActivity 
{
	/**
	 * Stays null until the first performResume that reaches the list, which creates it once;
	 * performTrainInfoUpdate checks for null before refreshing.
	 */
	TrainTickerListAdapter tickerAdapter;
		
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	Calendar cal = Calendar.getInstance();
		Date date = cal.getTime();
		Date expiry1 = new Date(2010,9,10);
		if (!date.after(expiry1))
			date.before(expiry1);
		
    	SharedPreferences settings = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
    	// The stored revision decides below whether the database must be extracted before anything
    	// else is shown.
    	String dbRevision = settings.getString(Constants.DB_REVISION, "");
    	
    	// These three are assigned before super.onCreate runs; the Handler passes its messages to
    	// the UpdateCallback built for this activity.
    	useExternal = settings.getBoolean(Constants.USE_EXTERNAL, false);
    	updateCallback = new UpdateCallback(this);
    	handler = new Handler(updateCallback);
    	
        super.onCreate(savedInstanceState);
        dbHelper = new DataBaseHelper(this);
        
        try 
    	{
        	// On a mismatch the loading layout replaces the screen and onCreate ends here; the
        	// rest of setup happens in onExtractDatabaseComplete.
        	if (!dbRevision.equals(Constants.CURRENT_DB_REVISION))
        	{
        		doDbReplace();
        		return;
        	}
       	} 
        catch (Exception ioe) 
        {
        	// An error here is only logged, and startup goes on to try opening the existing
        	// database.
        	ioe.printStackTrace();
        }
        
        try
        {
        	dbHelper.openDataBase(useExternal);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        	// A database that fails to open is extracted again, just as on a revision mismatch.
        	try 
        	{
        		doDbReplace();
        		return;
        	} 
        	catch (Exception ioe) 
        	{
        		ioe.printStackTrace();
        		return;
        	}
        }
        
        // Reached only when the database opened, so the buttons can be wired at once.
        setContentView(R.layout.main);
        setupButtons();
    }
    
    /**
     * Starts the copy and shows the loading layout. The flag is cleared after execute, but
     * onPostExecute runs on the UI thread and cannot run before this method returns, so
     * performResume stays a no-op until the copy finishes.
     */
    public void doDbReplace()
    {
    	Log.d(Constants.PACKAGE_NAME,"db replace");
    	//extract database
        new ExtractDatabase().execute((Object[]) null);
        extractDatabaseComplete = false;
        //display loading screen
        setContentView(R.layout.loading);
        TextView loadingText = (TextView) findViewById(R.id.loading);
        loadingText.setText("Extracting Database.\nTo move the Database to the SD Card, look in Settings");
    }
    
    /**
     * Called from ExtractDatabase.onPostExecute whether or not the copy succeeded. The flag is set
     * first, because performResume returns at once without it.
     */
    public void onExtractDatabaseComplete() 
    {
    	extractDatabaseComplete = true;
    	//open the database
    	dbHelper.openDataBase(useExternal);
    	
        setContentView(R.layout.main);
        setupButtons();
        
        performResume();
    }
    
    /**
     * Must run after setContentView(R.layout.main), because findViewById looks the five buttons up
     * in that layout; each one starts a different screen.
     */
    private void setupButtons()
    {
    	setupImageViewButton(R.id.time_table_button, new TimeTableClickListener());
        setupImageViewButton(R.id.maps_button, new MapsClickListener());
        setupImageViewButton(R.id.trains_button, new TrainsClickListener());
        setupImageViewButton(R.id.trackwork_button, new ServiceStatusClickListener());
        setupImageViewButton(R.id.settings_button, new SettingsClickListener());
    }

    @Override
    public void onResume()
    {
    	super.onResume();
    	// While an extraction is pending this returns at once; onExtractDatabaseComplete makes the
    	// same call later.
    	performResume();
    }
    
    @Override
    public void onDestroy()
    {
		dbHelper.close();
		super.onDestroy();
    }
    
    /**
     * All three items carry the id of the long-pressed view, so onContextItemSelected tells them
     * apart by title.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	menu.setHeaderTitle("Journey Options");
    	menu.add(0, v.getId(), 0, "View");
		menu.add(0, v.getId(), 0, "Remove");
		menu.add(0, v.getId(), 0, "Set as My Train/Widget");
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
    	AdapterView.AdapterContextMenuInfo info;
    	try
    	{
    		// Menus not raised from an adapter view carry a different info type; false leaves the
    		// selection for other handlers.
    		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	}
    	catch (ClassCastException e)
    	{
    		return false;
    	}
    	// getItemId returns the position unchanged, so this is the row's index into journeys.
    	int position = (int) tickerAdapter.getItemId(info.position);
    	
    	if (item.getTitle() == "View")
    	{
    		onTrainTickerClick(position);
    	}
    	else if (item.getTitle() == "Set as My Train/Widget")
    	{
    		setMyTrainIndex(position);
    	}
    	else if (item.getTitle() == "Remove")
    	{
    		// Removing shifts later journeys down one place, so a My Train index at or after the
    		// removed row moves back one, floored at 0. Example: A,B,C with My Train 2 (C);
    		// removing 1 leaves A,C and the index becomes 1. Removing My Train itself moves the
    		// index to the journey before it.
    		journeys.remove(position);
    		int journeyIndex = getMyTrainIndex();
    		if (journeyIndex >= position)
    		{
    			journeyIndex--;
    			if (journeyIndex < 0)
    			{
    				journeyIndex = 0;
    			}
    			setMyTrainIndex(journeyIndex);
    		}
    		// The list is redrawn, then the shortened journeys list is saved.
    		tickerAdapter.notifyDataSetChanged();
    		saveJourneysList();
    	}
    	else
    	{
    		return false;
    	}
    	
		return true;
    }
    
    /**
     * Builds the ticker list once the database is ready, loading saved journeys first when none
     * are in memory.
     */
    private void performResume()
    {
    	//if not complete, then return
    	if (!extractDatabaseComplete) return;
    	
    	if (journeys != null)
    	{
    		for (Journey journey : journeys) 
    		{
        		if (journey == null) continue;
        		
        		//If listing load it
        		if (journey.followingTrains == null)
        		{
        			dbHelper.openDataBase(useExternal);
        			addLoadingScreen();
        			// Returns after starting a single load. The remaining steps run when
        			// onLoadLimitedTrainDataFetched calls back into performResume, so each pass
        			// loads at most one journey. A load that a tick started is not started again.
        			if (!journey.loadingStarted)
        				new LoadLimitedTrain(journey).execute((Object[]) null);
        			return;
        		}
        		else
        		{
        			// For a journey that already has trains, a tick runs now; it refreshes the
        			// rows and may start loads for journeys still without trains.
        			onTimerTick();
        			
        			if (journey.followingTrains.size() == 0)
        			{
        				Log.d(Constants.PACKAGE_NAME, "empty");
        			}
        		}
    		}
    		
    		// The placeholder is cleared first and refilled with an empty ticker only when there
    		// are no journeys.
    		LinearLayout mainTrainsTickerEmptyHolder = (LinearLayout) findViewById(R.id.main_train_tickers_empty_holder);
    		mainTrainsTickerEmptyHolder.removeAllViews();
    		
    		if (journeys.size() == 0)
    		{
    			LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	    	RelativeLayout emptyTrainsTicker = (RelativeLayout) mInflater.inflate(R.layout.main_train_ticker, null);
 
    			mainTrainsTickerEmptyHolder.addView(emptyTrainsTicker);
    		}
    		
    		ListView journeysView = (ListView) findViewById(R.id.main_train_tickers);
			// Long-press on a row opens the Journey Options menu built in onCreateContextMenu.
			registerForContextMenu(journeysView);
			
        	// The adapter and click listener are attached only once; later passes only refresh the
        	// rows.
        	if (tickerAdapter == null)
        	{
        		tickerAdapter = new TrainTickerListAdapter();
        		
        		journeysView.setAdapter(tickerAdapter);
        		journeysView.setOnItemClickListener(new TrainTickerClickListener());
        	}
        	performTrainInfoUpdate();
        	
            // The first tick lands on the start of the next minute: at 10:41:37 it runs at
            // 10:42:00 with the current milliseconds kept, then every TIMER_TICK_AMT milliseconds.
            // Any earlier timer is cancelled so repeated resumes do not stack timers.
            Calendar cal = Calendar.getInstance();
            
    		cal.add(Calendar.MINUTE, 1);
    		cal.set(Calendar.SECOND, 0);    		

    		if (timer!=null)
    			timer.cancel();
			timer = new Timer();
			timer.scheduleAtFixedRate(new TrainTimerTicker(handler), cal.getTime(), Constants.TIMER_TICK_AMT);
    	}
    	else
    	{
    		//check for saved journeys
    		if (loadJourneys())
    		{
    			//success
    			performResume();
    		}
    		else
    		{
    			//failure
        		LinearLayout mainTrainsTickerEmptyHolder = (LinearLayout) findViewById(R.id.main_train_tickers_empty_holder);
        		// No saved journeys could be loaded, so only the empty ticker placeholder is
        		// shown.
        		mainTrainsTickerEmptyHolder.removeAllViews();
        		
        		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		
    			RelativeLayout emptyTrainsTicker = (RelativeLayout) mInflater.inflate(R.layout.main_train_ticker, null);
        		mainTrainsTickerEmptyHolder.addView(emptyTrainsTicker);
    		}
    	}
    }
    
    /**
     * Replaces the placeholder with a loading message in black; clearLoadingScreen empties it
     * again when a load result arrives.
     */
    private void addLoadingScreen()
    {
    	LinearLayout mainTrainsTickerEmptyHolder = (LinearLayout) findViewById(R.id.main_train_tickers_empty_holder);
		mainTrainsTickerEmptyHolder.removeAllViews();
		
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		LinearLayout emptyTrainsTicker = (LinearLayout) mInflater.inflate(R.layout.loading, null);
		TextView loadingText = (TextView) emptyTrainsTicker.findViewById(R.id.loading);
        loadingText.setText("Loading Train Tickers");
        loadingText.setTextColor(Color.BLACK);
		
		mainTrainsTickerEmptyHolder.addView(emptyTrainsTicker);
    }
    
    private void clearLoadingScreen()
    {
    	LinearLayout mainTrainsTickerEmptyHolder = (LinearLayout) findViewById(R.id.main_train_tickers_empty_holder);
		mainTrainsTickerEmptyHolder.removeAllViews();
    }
    
    private void setupImageViewButton(int buttonId, View.OnClickListener listener)
    {
    	// The cast requires each of these ids to be an ImageButton in the current layout.
    	ImageButton button = (ImageButton) findViewById(buttonId);
        button.setOnClickListener(listener);
    }
    
    /**
     * For each journey that is not already loading and has no trains, one load is started and
     * marked. A tick therefore never starts a second task for the same journey until its result
     * clears loadingStarted. noTrainsLoadingCount counts these attempts, and after NO_TRAINS_TRIES
     * of them the journey is not loaded again.
     */
    @Override
	public boolean onTimerTick()
    {
    	// The inherited result is returned unchanged; the loads started below do not affect it.
    	boolean changed = super.onTimerTick();
    	
    	//start loading trains for journeys that have none
    	for (Journey journey : journeys) 
		{
			if (!journey.loadingStarted)
    		{
				if (((journey.followingTrains == null) || (journey.followingTrains.size() <= 0)) && journey.noTrainsLoadingCount < Constants.NO_TRAINS_TRIES)
				{
					new LoadLimitedTrain(journey).execute((Object[]) null);
					journey.loadingStarted = true;
					journey.noTrainsLoadingCount++;
				}
				// Logged for every journey not already loading, whether or not a task was started
				// for it.
				Log.d(Constants.PACKAGE_NAME,"New Task");
    		}
		}
    	
    	// Redraws the rows, so getView recomputes each journey's time until its next train.
    	performTrainInfoUpdate();
    	return changed;
	}
    
    private void performTrainInfoUpdate()
    {
    	if (tickerAdapter != null){
    		tickerAdapter.notifyDataSetChanged();
    	}
    }
    
    /**
     * Clearing loadingStarted lets a later tick retry a journey whose result list came back empty,
     * up to NO_TRAINS_TRIES times.
     */
    public void onLoadLimitedTrainDataFetched(Journey journey, List<Train> result)
    {
    	journey.followingTrains = result;
    	// An empty result is stored as an empty list, not null, so performResume moves on to the
    	// next journey instead of loading this one again.
    	journey.trainsLoaded = false;
    	journey.loadingStarted = false;
    	
    	clearLoadingScreen();
    	// Continues with the next journey still lacking trains, or finishes setting up the list
    	// once every journey has a result.
    	performResume();
    }
    
    public void onTrainTickerClick(int position)
    {
    		// Sets the inherited trainsJourney and showSetStation before starting Trains;
    		// TrainsClickListener sets them the other way, with no journey and showSetStation
    		// true.
    		trainsJourney = journeys.get(position);
    		showSetStation = false;
    		
    	    Intent i = new Intent(this, Trains.class);
    		startActivity(i);
    }
    
    //This async task extracts the Database from the APK
    public class ExtractDatabase extends AsyncTask 
    {
    	@Override 
    	protected Object doInBackground(Object... params) 
    	{
    		SharedPreferences settings = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
        	try 
        	{
        		// Runs off the UI thread; the helper is closed here and reopened by
        		// onExtractDatabaseComplete on the UI thread.
        		dbHelper.createDataBase(useExternal);
        		Log.d("SydneyRail","Created DB");
        		dbHelper.close();
        	} 
        	catch (IOException e) 
        	{
        		// Only an IOException is caught here.
        		e.printStackTrace();
        		// The revision is stored only after a complete copy, so the next start extracts again.
        		return null;
        	}
			SharedPreferences.Editor editor = settings.edit();
			// commit writes the new revision synchronously on this background thread.
			editor.putString(Constants.DB_REVISION,Constants.CURRENT_DB_REVISION);
			editor.commit();
			
        	return null;
        }
    	
        @Override
        public void onPostExecute(Object result) 
        {
        	// doInBackground returns null on both success and failure, so this runs in either
        	// case.
        	SydneyRail.this.onExtractDatabaseComplete();
        }
    }
    
    private class MapsClickListener implements View.OnClickListener
    {
		public void onClick(View v) 
		{
			Intent i = new Intent(SydneyRail.this, Maps.class);
    	    startActivity(i);
		}
    }
    
    private class TimeTableClickListener implements View.OnClickListener
    {
		public void onClick(View v) 
		{
			Intent i = new Intent(SydneyRail.this, TimeTable.class);
    	    startActivity(i);
		}	 
    }
    
    private class ServiceStatusClickListener implements View.OnClickListener
    {
		public void onClick(View v) 
		{
			Intent i = new Intent(SydneyRail.this, ServiceStatus.class);
    	    startActivity(i);
		}	 
    }
    
    private class TrainsClickListener implements View.OnClickListener
    {
		public void onClick(View v) 
		{
			Intent i = new Intent(SydneyRail.this, Trains.class);
			// Opens Trains without a journey so the station can be chosen there.
			showSetStation = true;
			trainsJourney = null;
    	    startActivity(i);
		}	 
    }
    
    private class SettingsClickListener implements View.OnClickListener
    {
		public void onClick(View v) 
		{
			Intent i = new Intent(SydneyRail.this, Settings.class);
    	    startActivity(i);
		}	 
    }
    
    /**
     * Binds rows straight to the inherited journeys list; getItemId returns the position, which
     * onContextItemSelected uses as a journeys index.
     */
    private class TrainTickerListAdapter extends BaseAdapter 
	{
		public int getCount()
		{
			// A null list shows no rows rather than failing.
			return (journeys == null) ? 0 : journeys.size();
		}

		public Object getItem(int position) 
		{
			return journeys.get(position);
		}

		public long getItemId(int position) 
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
	        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
	        TrainTickerViewHolder holder;
	        //inflate a new view only when there is none to reuse
	        if (convertView == null)
	        {
	            convertView = mInflater.inflate(R.layout.main_train_ticker, null);
	            
	            holder = new TrainTickerViewHolder();
	            
	            holder.time = (TextView) convertView.findViewById(R.id.time);
	            holder.minsLabel = (TextView) convertView.findViewById(R.id.mins_label);
	            holder.dest = (TextView) convertView.findViewById(R.id.destination);
	            holder.origin = (TextView) convertView.findViewById(R.id.origin);
	            holder.line = (TextView) convertView.findViewById(R.id.line);
	            holder.toLabel = (TextView) convertView.findViewById(R.id.to_label);
	           
	            convertView.setTag(holder);
	        }
	        //Reuse the holder stored in the view's tag
	        else
	        	holder = (TrainTickerViewHolder)convertView.getTag();
	        
	        Journey journey = journeys.get(position);
	        
			// A recycled row still shows the previous journey's text and line colour, so every
			// field is reset before being filled.
			holder.toLabel.setText("");
	        holder.dest.setText("");
	        holder.line.setText("");
	        holder.minsLabel.setText("");
	        holder.origin.setText("");
	        holder.time.setText("");
	        holder.line.setBackgroundResource(R.color.no_line);
	        
			// Values above 60 show the next train's clock time, 0 to 60 show a count with a mins
			// label, and a negative value leaves the row blank unless the no-trains case below
			// applies. Example: 75 shows something like 9:05, 45 shows 45 mins.
			int timeTillTrain = journey.getTimeTillNextTrain();
	        if (timeTillTrain >= 0)
	        {				
				holder.toLabel.setText("to");
				
				if (timeTillTrain > 60)
				{
					holder.minsLabel.setText("");
					Date ndate = journey.getNextTrain().time.getTime();
					// The hour is not padded and the minute is padded to two digits, giving 9:05
					// rather than 09:5.
					holder.time.setText(""+ndate.getHours()+":"+String.format("%02d", ndate.getMinutes()));
				}
				else
				{
					holder.minsLabel.setText("mins");
					holder.time.setText(Integer.toString(timeTillTrain));
				}
				
				// Underscores in the line name become spaces, and lineColourPicker chooses the
				// line's background colour.
				holder.line.setText(journey.getNextTrain().line.replace("_", " "));
				holder.line.setBackgroundResource(lineColourPicker(journey.getNextTrain().line));
				holder.dest.setText(journey.getDestination().getDisplayableName());
				holder.origin.setText(journey.getStart().getDisplayableName());
	        }
	        else if ((journey.followingTrains != null) && (journey.followingTrains.size() == 0))
	        {
	        	holder.dest.setText("No Direct Trains");
	        	holder.line.setText("Until 4AM");
	        }
	        
	        return convertView;
		}
	}
    
    /**
     * Caches the six TextViews of a row in its tag, so a reused row skips the findViewById
     * lookups.
     */
    public class TrainTickerViewHolder {
	    public TextView time;
	    public TextView dest;
	    public TextView origin;
	    public TextView line;
	    public TextView minsLabel;
	    public TextView toLabel;
	}
	
    public class TrainTickerClickListener implements AdapterView.OnItemClickListener 
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
	    	// Passes the row position, which matches the journeys index.
	    	SydneyRail.this.onTrainTickerClick(position);
		}	
	}
    
    private class LoadLimitedTrain extends AsyncTask 
    {
    	Journey journey;
    	
    	public LoadLimitedTrain(Journey journey) {
    		this.journey = journey;
    		// Each task registers itself in the inherited loadingTasks list as it is constructed.
    		loadingTasks.add(this);
		}
    	
    	@Override 
    	protected Object doInBackground(Object... params) 
    	{
    		// Runs off the UI thread and asks for up to TRAINS_RESULTS trains for this journey
    		// from the current time.
    		return dbHelper.getNextTrainsForJourney(journey,Calendar.getInstance(),Constants.TRAINS_RESULTS);
    	}
    	
        @Override
        protected void onPostExecute(Object result) {
        	// Runs on the UI thread, where the result is stored on the journey and the list
        	// updated.
        	SydneyRail.this.onLoadLimitedTrainDataFetched(journey, (List<Train>) result);
        }
    }
}
