/*
 * Home-screen widget provider that shows, for each widget instance, the next train of a journey
 * saved for that widget. An alarm started in onEnabled broadcasts SYDNEY_RAIL_WIDGET_UPDATE once a
 * minute, and onReceive then refreshes every widget of this provider. onUpdate refreshes the ids
 * the system passes. updateAppWidget reads the widget's stations from shared preferences, asks the
 * database for the following trains, and pushes views with the time, line, line colour and a tap
 * action. The static fields are shared by every call in the process.
 */
package com.solvavik.sydney_rail;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.solvavik.sydney_rail.data_access.DataBaseHelper;
import com.solvavik.sydney_rail.data_types.Journey;
import com.solvavik.sydney_rail.data_types.Station;
import com.solvavik.sydney_rail.data_types.Train;
import com.solvavik.util.Constants;
import com.solvavik.util.ObjectSerializer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Widget extends AppWidgetProvider {
	private static final String LOG_TAG = "ExampleWidget";

	/**
	 * Custom broadcast action. createClockTickIntent sends it and onReceive checks for it, both
	 * through this field.
	 */
	public static String SYDNEY_RAIL_WIDGET_UPDATE =
		"com.solvavik.sydney_rail.SYDNEY_RAIL_WIDGET_UPDATE";
	
	/**
	 * Overwritten by each updateAppWidget call, so it holds the journey of the widget updated
	 * last.
	 */
	public static Journey trainsJourney;
	public static List<Journey> journeys = new ArrayList<Journey>();
	
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Other broadcasts, including the standard widget updates, are handled by super, which
        // dispatches them to onUpdate, onEnabled and onDisabled.
        if (SYDNEY_RAIL_WIDGET_UPDATE.equals(intent.getAction())) {
            Log.d(Constants.PACKAGE_NAME, "Clock update");
            ComponentName thisAppWidget = new ComponentName(
                context.getPackageName(), getClass().getName());
            AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(thisAppWidget);
            for (int appWidgetID: ids) {
                updateAppWidget(context, appWidgetManager, appWidgetID);
            }
            return;
        }
    }

	private PendingIntent createClockTickIntent(Context context) {
        Intent intent = new Intent(SYDNEY_RAIL_WIDGET_UPDATE);
        // The same action and request code 0 make each call return an equal PendingIntent. So
        // cancel in onDisabled matches the alarm set in onEnabled, and FLAG_UPDATE_CURRENT reuses
        // the existing one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d(LOG_TAG,
            "Widget Provider disabled. Turning off timer");

        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createClockTickIntent(context));
    }
    
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d(LOG_TAG,
            "Widget Provider enabled. Starting timer to update widget every second");

        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        
        Calendar calendar = Calendar.getInstance();
        
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The first tick comes one second from now.
        calendar.add(Calendar.SECOND, 1);
        
       	// Repeats every 60000 ms, one minute. RTC does not wake the device, so a tick due during
       	// sleep is delivered on wake.
       	alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
            60000, createClockTickIntent(context));
    }

    
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Perform this loop procedure for each App Widget that belongs to this provider
		final int N = appWidgetIds.length;
	    for (int i = 0; i < N; i++) {
	    	int appWidgetId = appWidgetIds[i];

	    	// Each widget is wrapped separately, so one failing update is logged and the rest
	    	// still run. The onReceive path has no such guard.
	    	try{
	        	updateAppWidget(context, appWidgetManager, appWidgetId);
	    	}
	    	catch(Exception e){
	    		Log.e(LOG_TAG, "Widget update failed", e);
	    	}
	    }
	}
	
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId) {
		
		// A new helper is opened on each call and closed at the end.
		DataBaseHelper mydbHelper= new DataBaseHelper(context);
	    SharedPreferences settings = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		boolean useExternalSetting = settings.getBoolean(Constants.USE_EXTERNAL, false);

		// Whether the external database is used comes from the USE_EXTERNAL preference, which is
		// false when unset.
		mydbHelper.openDataBase(useExternalSetting);
		
		// Keys are prefixed with the widget id. For widget 7 the key is
		// "7com.solvavik.sydney_rail.START_STATION_NAME". Line lists are stored as serialized
		// strings.
		String startStationName = settings.getString(appWidgetId+Constants.START_STATION_NAME, null);
		String startStationLineRaw = settings.getString(appWidgetId+Constants.START_STATION_LINES, null);
		String endStationName = settings.getString(appWidgetId+Constants.END_STATION_NAME, null);
		String endStationLineRaw = settings.getString(appWidgetId+Constants.END_STATION_LINES, null);
		
		
		@SuppressWarnings("unchecked")
		List<String> startStationLine =  (ArrayList<String>) ObjectSerializer.deserialize(startStationLineRaw);
		
		@SuppressWarnings("unchecked")
		List<String> endStationLine =  (ArrayList<String>)ObjectSerializer.deserialize(endStationLineRaw);
		
    	// If any of the four values is missing, nothing is pushed and the widget keeps what it
    	// showed before.
    	if (!(startStationName == null || startStationLine == null || endStationName == null || endStationLine == null)){
    		
    		trainsJourney = new Journey(new Station(startStationName, startStationLine), new Station(endStationName, endStationLine));
    		
    		trainsJourney.followingTrains = mydbHelper.getNextTrainsForJourney(trainsJourney, Calendar.getInstance());
    		trainsJourney.trainsLoaded = true;
    		// When the query returns null the journey gets an empty list, but no views are pushed,
    		// so the widget keeps its earlier content.
    		if (trainsJourney.followingTrains == null){
    			trainsJourney.followingTrains = new ArrayList<Train>();
    		} else {
    			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.main_train_ticker);
    			
    			//Opens the following trains screen when the widget is pressed
    			Intent intent = new Intent(context, FollowingTrainsStarter.class);
    			intent.putExtra(Constants.WIDGET_ID, appWidgetId);
    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			// Using the widget id as the request code gives each widget its own PendingIntent.
    			// Otherwise FLAG_UPDATE_CURRENT would overwrite one widget's WIDGET_ID extra with
    			// another's.
    			PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    			updateViews.setOnClickPendingIntent(R.id.widget_button, pendingIntent);
    			
    			updateViews.setTextViewText(R.id.origin, trainsJourney.getStart().getDisplayableName());
    			updateViews.setTextViewText(R.id.destination, trainsJourney.getDestination().getDisplayableName());
    			
    			Train train = trainsJourney.getNextTrain();
    			if (train != null){
    				updateViews.setTextViewText(R.id.time, Integer.toString(trainsJourney.getTimeTillNextTrain()));

    				String line = train.line;
    				updateViews.setTextViewText(R.id.line, line);
    				
    				//Update widget colour
    				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ) {
        				int lineColour = BaseActivity.lineColourPicker(line);
        				
    					// The background is set by calling setBackgroundResource by name on the
    					// remote view, with the resource that lineColourPicker returns for the
    					// line.
    					updateViews.setInt(R.id.line, "setBackgroundResource", lineColour);

    				}
    				
    			} else {
    				// With no next train, the time is blanked and the line label shows fixed text,
    				// coloured by whatever lineColourPicker returns for that text.
    				updateViews.setTextViewText(R.id.time, ""); 
    				
    				String line = "No Trains until 4AM";
    				updateViews.setTextViewText(R.id.line, line);

    				//Update widget colour
    				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ) {
        				int lineColour = BaseActivity.lineColourPicker(line);
        				
    					updateViews.setInt(R.id.line, "setBackgroundResource", lineColour);
    				}
    				
    			}
    			
    			
    			appWidgetManager.updateAppWidget(appWidgetId, updateViews);
    		}
    	}
		
		
		mydbHelper.close();
		
		
	}
	
    private static boolean loadJourneys(Context context){
		try (FileInputStream fis = context.openFileInput(Constants.JOURNEYS);
			ObjectInputStream in = new ObjectInputStream(fis)) {
			journeys = (List<Journey>) in.readObject();
			if (journeys != null){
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
	
    /**
     * Reads a stored Integer and returns one less, so a stored 3 gives 2. Any read failure returns
     * -1, which is also the result for a stored 0.
     */
    public static int getMyTrainIndex(Context context){
		try (FileInputStream fis = context.openFileInput(Constants.MY_TRAIN_INDEX);
	        ObjectInputStream in = new ObjectInputStream(fis)) {
	        Integer index = (Integer) in.readObject();
	        
	        Log.d(Constants.PACKAGE_NAME, "GetTrain "+(index-1));
	        return index-1;
	        
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
        return -1;
    }
	
}
