package com.solvavik.sydney_rail;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.solvavik.sydney_rail.data_access.DataBaseHelper;
import com.solvavik.sydney_rail.data_types.Journey;
import com.solvavik.util.Constants;
import com.solvavik.util.UpdateCallback;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

/**Base Activity providing a standard interface for all activities for internal use
 * </p>
 * Base class extends Activity, around which all the other Sydney Rail Activities should be based
 * as they provide base functionality.
 */
public class BaseActivity extends Activity {
	//Handler shared between activities (global so that state can be kept between swapping activities)
    public static Handler handler;
    //Stores journeys between activities 
    public static List<Journey> journeys;	
	//Holds the current journey being processed
	public static Journey trainsJourney;
    /**When true, enables selection of Set Train option */
    public static boolean showSetStation = true;	
	/**Controls database access mechanism to the 'on device' or an 'external pre-generated' db*/
    public static boolean useExternal = false;
	/**
	 * Tasks add themselves here when constructed and are all cancelled in onDestroy, so onCreate
	 * must run before any task is created.
	 */
	public List<AsyncTask> loadingTasks;	
	/**
	 * Gates onResume: the shared database is only opened or created while this is true.
	 */
	public boolean extractDatabaseComplete = true; //Has database been copied to the phone storage
	/**
	 * Static, so one helper is shared by every activity and survives switching between them.
	 */
	public static DataBaseHelper dbHelper; //Database helper
	public Timer timer; //Timer used to set the train time change
	
	/**Callback notified when the activity is resumed*/
	public static UpdateCallback updateCallback;
	/**String used for temporary storage of selected train line for time table*/
	public static String selectedLineTT;	
	/**String used for temporary storage of selected train hour for time table*/
	public static String selectedHourTT;
	/**Temporary storage of selected train day for time table*/	
	public static int selectedDayTT;
	/**String used for temporary storage of selected train minute for time table*/	
	public static String selectedMinuteTT;
	/**String used for temporary storage of selected train direction for time table*/	
	public static String selectedDirectionTT;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    loadingTasks = new ArrayList<AsyncTask>();	                
    }	
	
	@Override
	 public void onResume() {
		//open the database on resume
		if(extractDatabaseComplete){
			// The helper is opened only if closed and created only once. Subclasses call
			// super.onResume first, so the database is ready before their own resume work.
			if (dbHelper != null){
				if (!dbHelper.isOpen()){	
			    	Log.i("SydneyRail", "Base Activity useExternal: " + useExternal);			    	
					dbHelper.openDataBase(useExternal);			
				}
			} else {			
			    // Built with the first resumed activity as its context.
			    dbHelper = new DataBaseHelper(this);
				dbHelper.openDataBase(useExternal);			
			}	
    	}
    	// After this, the activity finishes itself unless a static updateCallback is set. That
    	// callback is handed this activity.
    	super.onResume();
    	/*Close the activity if there is no callback to notify*/
      	if(updateCallback != null)
      		updateCallback.changeActivity(this);	
      	else
      		finish();
	 }
	 
	 @Override 
	 public void onPause(){
        // Pending timer ticks are dropped so none are handled while paused.
        if(handler!=null && handler.hasMessages(Constants.TIMER_TICK))
            handler.removeMessages(Constants.TIMER_TICK);
        // A cancelled Timer cannot be rescheduled, so subclasses must create a new one on resume.
        if(timer != null){
            timer.cancel();
            timer.purge();
        }
        super.onPause();
	 }
	 
	    @Override
	    public void onDestroy() 
	    {
	    	// cancel(true) also interrupts a task already running its background work.
	    	for(AsyncTask task : this.loadingTasks) task.cancel(true);
	        super.onDestroy();
	    }

	 /**
      * Sets the click listener and enabled state of an image button.
      */
     public void setImageButton(int id, View.OnClickListener listener, boolean enable){
         // The id must name an ImageButton in the current content view, or the cast or the calls
         // fail.
         ImageButton button = (ImageButton)findViewById(id);
         button.setOnClickListener(listener);
         button.setEnabled(enable);
     }
     /**
      * Sets the click listener and enabled state of a button.
      */
     public void setButton(int id, View.OnClickListener listener, boolean enable){
         Button button = (Button)findViewById(id);
         button.setOnClickListener(listener);
         button.setEnabled(enable);
     }

     /**
      * Called when Map is scrolled
      */
     public void onScrollMap(HashMap<String, Float> obj){}

     /**Called when Zoom buttons are triggered*/
     public void onZoomMap(){}


     /**
     * Called on each timer tick, removes the trains that have passed
     * @return true if any train was removed
     */
    public boolean onTimerTick(){
        boolean changed = false;
        if(journeys != null){
            for(Journey journey : journeys){
                // Drops departed trains from the head while the time is negative. The loop stops
                // once the list is empty or null, so it cannot spin on an exhausted list.
                while(journey.getTimeTillNextTrain() < 0){
                    if(journey.followingTrains != null){
                        if(journey.followingTrains.size() > 0 ){
                            journey.followingTrains.remove(0);
                            changed = true;
                        } else if(journey.followingTrains.size() == 0) break;
                    }   else break;
                }
            }
        }
        // trainsJourney is trimmed separately because it need not be one of the entries in
        // journeys.
        if(trainsJourney != null){
            while(trainsJourney.getTimeTillNextTrain() < 0){
                if(trainsJourney.followingTrains != null){
                    if(trainsJourney.followingTrains.size() > 0 ){
                        trainsJourney.followingTrains.remove(0);
                        changed = true;
                    } else if(trainsJourney.followingTrains.size() == 0) break;
                }   else break;
            }
        }
        return changed;
    }
    
    /**
     * Colour picker for train lines
     */
    public static int lineColourPicker(String line){
        // Kept when no keyword below matches.
        int colourBackground = R.color.no_line;

        // line must not be null; it is lower-cased before every check.
        Log.d(Constants.PACKAGE_NAME, line.toLowerCase());

        // The first substring match wins, so order matters: "southern highlands" must hit
        // "highlands" before the bare "south" check at the end.
        if(line.toLowerCase().contains("airport")){
            colourBackground = R.color.airport_line;
        } else if(line.toLowerCase().contains("illawarra")){
            colourBackground = R.color.illawarra_line;
        } else if(line.toLowerCase().contains("bankstown")){
            colourBackground = R.color.bankstown_line;
        } else if(line.toLowerCase().contains("inner")){
            colourBackground = R.color.inner_west_line;
        } else if(line.toLowerCase().contains("cumberland")){
            colourBackground = R.color.cumberland_line;
        } else if(line.toLowerCase().contains("shore")){
            colourBackground = R.color.north_shore_western_line;
        } else if(line.toLowerCase().contains("western")){
            colourBackground = R.color.north_shore_western_line;
        } else if(line.toLowerCase().contains("carlingford")){
            colourBackground = R.color.carlingford_line;
        } else if(line.toLowerCase().contains("olympic")){
            colourBackground = R.color.olympic_line;
        }  else if(line.toLowerCase().contains("northern")){
            colourBackground = R.color.northern_line;
        } else if(line.toLowerCase().contains("newcastle")){
            colourBackground = R.color.newcastle_line;
        } else if(line.toLowerCase().contains("coast")){
            colourBackground = R.color.south_coast_line;
        } else if(line.toLowerCase().contains("highlands")){
            colourBackground = R.color.southern_highlands_line;
        } else if(line.toLowerCase().contains("blue")){
            colourBackground = R.color.blue_mountains_line;
        } else if(line.toLowerCase().contains("hunter")){
            colourBackground = R.color.hunter_line;
        } else if(line.toLowerCase().contains("south")){
            colourBackground = R.color.south_line;
        }

        Log.d(Constants.PACKAGE_NAME, "chosen: " + colourBackground + "\tnone: 2131165194");

        return colourBackground;
    }
    
    
    /**
     * Save the journeys list to local file.
     */
    public void saveJourneysList(){
        // MODE_PRIVATE replaces the file on each save. The whole list is written as one
        // object, so Journey and everything it holds must be Serializable.
        try (FileOutputStream fos = getApplicationContext().openFileOutput(Constants.JOURNEYS, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos)) {
            os.writeObject(journeys);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Save the current train index to local file.
     */
    public void setMyTrainIndex(Integer index){
        // Out-of-range indices are silently ignored. journeys must already be non-null.
        if(index >= 0 && index < journeys.size()){
            try (FileOutputStream fos = getApplicationContext().openFileOutput(Constants.MY_TRAIN_INDEX, Context.MODE_PRIVATE);
                ObjectOutputStream os = new ObjectOutputStream(fos)) {
                // Stored one higher than the index, e.g. index 0 is written as 1. getMyTrainIndex
                // subtracts it back.
                os.writeObject(index+1);
                os.flush();
                fos.flush();
                Log.i("SetTrain", "" + index);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Read the journeys list from local file. Return false if error
     */
    protected boolean loadJourneys(){

        try (FileInputStream fis = getApplicationContext().openFileInput(Constants.JOURNEYS);
            ObjectInputStream is = new ObjectInputStream(fis)) {
            // If reading throws, journeys keeps its previous value. If the file holds null,
            // journeys becomes null and false is returned.
            journeys = (List<Journey>) is.readObject();
            if(journeys != null){
                return true;
            } else {
                return false;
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
     * Get the current train index from local file. Return -1 on error.
     * Stored value is 1 more than output, if -1, you may need to call setMyTrainIndex()
     */
    public int getMyTrainIndex(){
        try (FileInputStream fis = getApplicationContext().openFileInput(Constants.MY_TRAIN_INDEX);
            ObjectInputStream is = new ObjectInputStream(fis)) {
            Integer i = (Integer)is.readObject();

            Log.d(Constants.PACKAGE_NAME, "GetTrain " + (i-1));

            // A stored 3 yields 2. A missing or unreadable file falls through to -1.
            return i-1;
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
