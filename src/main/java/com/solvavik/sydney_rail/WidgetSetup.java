/*
 * Configures one home-screen widget: it reads the widget ID from the launching intent, makes sure
 * the bundled database matches the current revision, then lists the saved journeys. If the stored
 * revision differs, an ExtractDatabase task copies the database while a loading layout is shown.
 * When it completes, onExtractDatabaseComplete restores the setup layout and runs
 * startWidgetConfig. Picking a listed journey, or building one through TrainsOptions, writes the
 * start and end station names and serialized line lists to shared preferences under keys prefixed
 * by the widget ID. It then returns RESULT_OK with that ID, updates that widget and finishes.
 */
package com.solvavik.sydney_rail;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.solvavik.sydney_rail.data_access.DataBaseHelper;
import com.solvavik.sydney_rail.data_types.Journey;
import com.solvavik.util.Constants;
import com.solvavik.util.ObjectSerializer;
import com.solvavik.util.UpdateCallback;

import java.io.IOException;
import java.util.ArrayList;

public class WidgetSetup extends BaseActivity
{
	/**
	 * Stays -1 until read from the launching intent, and prefixes every preference key this screen
	 * writes.
	 */
	int widgetID = -1;
	/**
	 * Created once, on the first call to startWidgetConfig.
	 */
	TrainTickerListAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_setup);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
		SharedPreferences getPrefs = this.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		// Defaults to an empty string when no revision is stored, so a first run never matches and
		// triggers extraction.
		String db_version = getPrefs.getString(Constants.DB_REVISION, "");
		
		useExternal = getPrefs.getBoolean(Constants.USE_EXTERNAL, false);
		Log.i("SydneyRail", "useExternal: " + useExternal);
		
		updateCallback = new UpdateCallback(this);
		handler = new Handler(updateCallback);
		
		super.onCreate(savedInstanceState);
		
		Button createCustomBtn  = (Button) findViewById(R.id.create_journey_button);
		createCustomBtn.setOnClickListener(new CustomTrainClickListner()); 
		dbHelper = new DataBaseHelper(this);
		
		try
		{	
			if(!db_version.equals(Constants.CURRENT_DB_REVISION))
			{
				Log.d(Constants.PACKAGE_NAME, "db replace");
				// onPostExecute runs on the main thread only after onCreate returns, so clearing
				// the flag after execute still happens before completion sets it back to true.
				new ExtractDatabase().execute((Object[]) null);
				extractDatabaseComplete = false;
				
				setContentView(R.layout.loading);
				
				TextView loading_text = (TextView) findViewById(R.id.loading);
				loading_text.setText("Extracting Database");
				// Skips startWidgetConfig, which runs once the database task finishes.
				return;
			}
			
		}
		catch(Exception ioe)
		{
			ioe.printStackTrace();
		}
		startWidgetConfig();
	}
	
	public void startWidgetConfig()
	{
	
		// The database must be open before loadJourneys fills the inherited journeys list that the
		// adapter reads.
		dbHelper.openDataBase(useExternal);
		Log.i("SydneyRail", "opened Database: "+dbHelper.isOpen());
		this.loadJourneys();
		
		ListView trainTickets = (ListView) findViewById(R.id.train_tickers);
		
		registerForContextMenu(trainTickets);
		
		// The adapter and its click listener are attached only on the first call.
		if(adapter == null)
		{
			adapter = new TrainTickerListAdapter();
			
			trainTickets.setAdapter(adapter);
			trainTickets.setOnItemClickListener(new TrainTickerClickListener());
		}
		
	}
	
	
	/**
	 * Called when a train ticket is pressed
	 * Updates the widget to the new displayed train line
	 * @param position - The position of the journey that was clicked
	 */
	private void onTrainTicketClicked(int position)
	{
		
		// List positions map straight to indexes in journeys, matching getItemId.
		Journey journey = journeys.get(position);
		
		SharedPreferences settings = this.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Keys join the widget ID to a constant, so widget 7 writes "7" + START_STATION_NAME, and
		// each widget keeps its own settings.
		editor.putString(widgetID+Constants.START_STATION_NAME, journey.getStart().getName());
		// The cast requires the station's line list to be an ArrayList.
		editor.putString(widgetID+Constants.START_STATION_LINES, ObjectSerializer.serialize((ArrayList<String>)journey.getStart().getLines()));
		editor.putString(widgetID+Constants.END_STATION_NAME, journey.getDestination().getName());
		editor.putString(widgetID+Constants.END_STATION_LINES, ObjectSerializer.serialize((ArrayList<String>)journey.getDestination().getLines()));
		editor.commit();
		
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		setResult(RESULT_OK, resultValue);
		
		// Updates just this widget ID before the activity closes.
		new Widget().onUpdate(this, AppWidgetManager.getInstance(this), new int[]{widgetID});
		finish();
	}
	
	
	public void onExtractDatabaseComplete()
	{
		extractDatabaseComplete = true;
		// The loading layout is still shown: put the setup screen back first.
		setContentView(R.layout.widget_setup);
		((Button) findViewById(R.id.create_journey_button)).setOnClickListener(new CustomTrainClickListner());
		startWidgetConfig();
	}

	public class CustomTrainClickListner implements View.OnClickListener 
	{
		@Override
		public void onClick(View v) 
		{
			Intent i = new Intent(WidgetSetup.this, TrainsOptions.class);
			// Request code 1 is not checked when the result comes back.
			startActivityForResult(i, 1);
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// With no data or no extras nothing happens and the screen stays open. With extras but a
		// result other than OK, no preferences are written, yet the activity still returns
		// RESULT_OK and finishes.
		if (data != null) 
		{
			Bundle extra = data.getExtras();
			if (extra != null) 
			{
				if (resultCode == RESULT_OK)
				{
					String startStationName = extra.getString(Constants.START_STATION_NAME);
					ArrayList<String> startStationLine = extra.getStringArrayList(Constants.START_STATION_LINES);
					String endStationName = extra.getString(Constants.END_STATION_NAME);
					ArrayList<String> endStationLine = extra.getStringArrayList(Constants.END_STATION_LINES);
					
					SharedPreferences settings = this.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(widgetID+Constants.START_STATION_NAME, startStationName);
					editor.putString(widgetID+Constants.START_STATION_LINES, ObjectSerializer.serialize(startStationLine));
					editor.putString(widgetID+Constants.END_STATION_NAME, endStationName);
					editor.putString(widgetID+Constants.END_STATION_LINES, ObjectSerializer.serialize(endStationLine));
					editor.commit();
				}
				
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
				setResult(RESULT_OK, resultValue);
				
				new Widget().onUpdate(this, AppWidgetManager.getInstance(this), new int[]{widgetID});
				finish();
			}
		}
	}
	
	public class ExtractDatabase extends AsyncTask
	{
		
		@Override
		protected Object doInBackground(Object... params) 
		{
			SharedPreferences settings = WidgetSetup.this.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
			
			try
			{
				// Copies the database, then closes the helper so startWidgetConfig can open it
				// again.
				dbHelper.createDataBase(useExternal);
				Log.i("SydneyRail", "Created DB");
				dbHelper.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// Returning early skips storing the revision.
				return null;
			}
			
			// The revision is stored only after a complete copy, so a failed extraction is
			// retried on the next launch.
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(Constants.DB_REVISION, Constants.CURRENT_DB_REVISION);
			editor.commit();
			
			return null;
		}
		
		
		@Override
		public void onPostExecute(Object result)
		{
			// Runs on the main thread after both success and failure, so the setup screen always
			// continues.
			onExtractDatabaseComplete();
		}
		
	}
	
	public class TrainTickerClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			onTrainTicketClicked(position);
		}
	}
	
	
	private class TrainTickerListAdapter extends BaseAdapter
	{

		@Override
		public int getCount() 
		{
			// A null journeys list counts as empty.
			return (journeys == null) ? 0 : journeys.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return journeys.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TrainTickerViewHolder holder;
			
			if(convertView == null)
			{
				// Inflated without a parent. The holder stored in the tag lets recycled rows skip
				// the findViewById lookups.
				convertView = mInflater.inflate(R.layout.widget_setup_list_item, null);
				
				holder = new TrainTickerViewHolder();
				
				holder.dest =  (TextView) convertView.findViewById(R.id.destination);
				holder.origin = (TextView) convertView.findViewById(R.id.origin);
				holder.line = (TextView) convertView.findViewById(R.id.line);
				holder.toLabel = (TextView) convertView.findViewById(R.id.to_label);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (TrainTickerViewHolder) convertView.getTag();
			}
			
			
			Journey journey = journeys.get(position);
			
			// Rows are recycled, so old text and colour are reset first. toLabel is only ever
			// cleared here.
			holder.toLabel.setText("");
			holder.origin.setText("");
			holder.line.setText("");
			
			holder.line.setBackgroundResource(R.color.no_line);
			
			// First line shared by the start and destination stations
			String line = null;
			for(String sourceLine: journey.getStart().getLines())
			{
				for(String destLine: journey.getDestination().getLines())
				{
					if(sourceLine.equals(destLine))
					{
						line = destLine;
						break;
					}
				}
				if(line != null)
				{
					break;
				}
			}
			
			if(line != null)
			{
				holder.line.setBackgroundResource(lineColourPicker(line));
				// Underscores become spaces, so "Foo_Bar" shows as "Foo Bar".
				holder.line.setText(line.replace("_", " "));
			}
			else
			{
				holder.line.setBackgroundResource(R.color.no_line);
			}
			holder.dest.setText(journey.getDestination().getDisplayableName());
			holder.origin.setText(journey.getStart().getDisplayableName());
			
			return convertView;
		}
		
	}
	
	public class TrainTickerViewHolder
	{
		public TextView dest;
		public TextView origin;
		public TextView line;
		public TextView toLabel;
	}
}
