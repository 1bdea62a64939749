/*
 * Launches the FollowingTrains screen for one widget, first copying the bundled database when the
 * stored revision is out of date. onCreate starts the copy on a background AsyncTask and shows a
 * loading view. onResume reads the widget id from the intent and, once the copy is known to be
 * complete, calls startFollowingTrains. That method opens the database, rebuilds the journey saved
 * for this widget in shared preferences and starts FollowingTrains, setting loaded so the starter
 * closes the database and finishes. If no journey is saved, a dialog is shown instead, and both
 * its OK button and cancelling it close the database and finish.
 */
package com.solvavik.sydney_rail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import com.solvavik.sydney_rail.data_access.DataBaseHelper;
import com.solvavik.sydney_rail.data_types.Journey;
import com.solvavik.sydney_rail.data_types.Station;
import com.solvavik.util.Constants;
import com.solvavik.util.ObjectSerializer;
import com.solvavik.util.UpdateCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class FollowingTrainsStarter extends BaseActivity {

	/**
	 * Replaced in onResume by the intent's WIDGET_ID extra, and used as a prefix on each
	 * preference key read in startFollowingTrains, so each widget keeps its own saved journey.
	 */
	int widgetID = -1;
	
	/**
	 * Set only once FollowingTrains has been started. onResume (or onExtractDatabaseComplete, after
	 * an extraction) then closes the database and finishes.
	 */
	boolean loaded = false;
	
	/**
	 * Cancelling the no-journey dialog, for example with the back key, ends the starter the same
	 * way as pressing OK.
	 */
	public class NoJourneySeletedCancelListener implements DialogInterface.OnCancelListener {

		public void onCancel(DialogInterface dialog) {
			
			dbHelper.close();
			FollowingTrainsStarter.this.finish();
		}
	}

	public class NoJourneySeletedConfirmListener implements DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int which) {
			dbHelper.close();
			FollowingTrainsStarter.this.finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Calendar cal = Calendar.getInstance();
		Date currentDate = cal.getTime();
		Date listDate = new Date(2010, 9, 10);
		boolean listActive = false;
		
		if(!currentDate.after(listDate)) {
			listActive = currentDate.before(listDate);
		}
		
		SharedPreferences settings=getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
		// The empty default makes a first launch, with no revision stored yet, count as out of
		// date and trigger an extraction.
		String lastExtractedVersion=settings.getString(Constants.DB_REVISION, "");		
		boolean useExternalSetting = settings.getBoolean(Constants.USE_EXTERNAL, false);
		
		useExternal = useExternalSetting;
		Log.i("SydneyRail", "useExternal: "+useExternal);
		
		// useExternal, updateCallback and handler are assigned before super.onCreate, so they are
		// already set when BaseActivity.onCreate runs.
		updateCallback = new UpdateCallback(this);
		handler = new Handler(updateCallback);
		
		super.onCreate(savedInstanceState);
		dbHelper=new DataBaseHelper(this);
		
		try {
			if(!lastExtractedVersion.equals(Constants.CURRENT_DB_REVISION))
			{
				Log.d(Constants.PACKAGE_NAME, "db replace");
				new ExtractDatabase().execute((Object[])null);
				
				// Cleared so that onResume does not call startFollowingTrains before the copy
				// finishes; onExtractDatabaseComplete sets it again.
				extractDatabaseComplete=false;
				setContentView(R.layout.loading);
				
				TextView loadStatus=(TextView)findViewById(R.id.loading);
				loadStatus.setText("Extracting Database");
			}
		} catch (Exception ioe) {
			
			ioe.printStackTrace();
		}
	}
	
	public void startFollowingTrains() {
		
		dbHelper.openDataBase(useExternal);
		Log.i("SydneyRail", "opened Database: "+dbHelper.isOpen());
		
		SharedPreferences settings = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
		
		
		// Settings
		String startStationName = settings.getString(widgetID+Constants.START_STATION_NAME, null);
		
		String startStationLineRaw = settings.getString(widgetID+Constants.START_STATION_LINES, null);
		
		String endStationName = settings.getString(widgetID+Constants.END_STATION_NAME, null);
		
		String endStationLineRaw = settings.getString(widgetID+Constants.END_STATION_LINES, null);
		
		// The lines of each station are stored as one serialized string and turned back into a
		// list here.
		ArrayList<String> startStationLine = (ArrayList<String>) ObjectSerializer.deserialize(startStationLineRaw);
		ArrayList<String> endStationLine = (ArrayList<String>) ObjectSerializer.deserialize(endStationLineRaw);
		
		// Any of the four values missing means no journey was saved under this widget id, so the
		// dialog is shown and the starter stays open until it is dismissed.
		if(startStationName==null || startStationLine==null || endStationName==null|| endStationLine==null)
		{
			noJourneyError();
		} else {
			
			
			// trainsJourney is inherited state and is set before startActivity; the intent itself
			// carries only the widget id.
			trainsJourney = new Journey(new Station(startStationName, startStationLine), new Station(endStationName, endStationLine));
			
			Intent trainsIntent = new Intent(this, FollowingTrains.class);
			trainsIntent.putExtra(Constants.WIDGET_ID, widgetID);
			
			startActivity(trainsIntent);
			
			loaded = true;
			
		}
	}
	
	@Override
	public void onResume() {
		
		final Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		// Bundle.getInt returns 0 when the extra is absent, so the preference keys would then be
		// read with a 0 prefix.
		widgetID = extras.getInt(Constants.WIDGET_ID);
		
		// This runs on every resume once the database is there, and also from
		// onExtractDatabaseComplete.
		if(extractDatabaseComplete)
			startFollowingTrains();
		
		super.onResume();
		
		if(loaded)
		{
			dbHelper.close();
			FollowingTrainsStarter.this.finish();
		}
		
	}
	
	public void noJourneyError() {
		new AlertDialog.Builder(this)
		.setMessage(
				"No My Train ticker has been set.\n"+
				"Press the back key and then \n"+
				"open SydneyRail app and long press on a train ticker to set.")
				.setTitle("No My Train").setPositiveButton("OK",
						new NoJourneySeletedConfirmListener()).setOnCancelListener(
								new NoJourneySeletedCancelListener()).show();		

	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	public class ExtractDatabase extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			SharedPreferences settings=getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
			
			try {
				// Runs off the UI thread, and the database is closed again after the copy;
				// startFollowingTrains reopens it on the main thread.
				dbHelper.createDataBase(useExternal);
				
				Log.i("SydneyRail", "Created DB");
				dbHelper.close();
			}catch(IOException e)
			{
				e.printStackTrace();
				// The revision is stored only after a complete copy, so the next launch extracts
				// again.
				return null;
			}
			
			SharedPreferences.Editor editor = settings.edit();
			// commit writes synchronously, so the new revision is stored before onPostExecute
			// runs.
			editor.putString(Constants.DB_REVISION, Constants.CURRENT_DB_REVISION);
			editor.commit();
			return null;
		}
		
		@Override
		public void onPostExecute(Object result)
		{
			// Runs on the UI thread, and is reached even when the copy threw, because
			// doInBackground returns null either way.
			onExtractDatabaseComplete();	
		}
		
	}
	
	public void onExtractDatabaseComplete() {
		extractDatabaseComplete=true;
		
		startFollowingTrains();
		// onResume has run already: as there, the starter ends once FollowingTrains is started.
		if(loaded)
		{
			dbHelper.close();
			finish();
		}
	}
}
