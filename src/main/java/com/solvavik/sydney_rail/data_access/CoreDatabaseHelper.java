package com.solvavik.sydney_rail.data_access;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.solvavik.sydney_rail.R;
import com.solvavik.sydney_rail.data_types.Journey;
import com.solvavik.sydney_rail.data_types.Station;
import com.solvavik.sydney_rail.data_types.Stop;
import com.solvavik.sydney_rail.data_types.Train;
import com.solvavik.sydney_rail.data_types.TrainComparator;
import com.solvavik.util.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * @class CoreDatabaseHelper.java
 * This is the main database class which interfaces with the 
 * SQLLite DB.
 * 
 * Where necessary, the class uses caching to improve efficiency
 */
public class CoreDatabaseHelper extends SQLiteOpenHelper {
	/* The resources used to read the raw database files */
	private Resources resources = null;
	/* Database name, by default is set to be the constants defined DB construct in Constants.java */
	private static String DB_NAME = Constants.DB_NAME_DEFAULT;
	/* the path to the application's DB location, by default is set to construct in Constants.java */
	private String DB_PATH = Constants.DB_PATH_DEFAULT;
	/* the DB object */
	private SQLiteDatabase myDataBase; 
	/* map that will be used to convert a number to the day of the week */
	private Map<Integer, String> dayOfTheWeek = new HashMap<Integer, String>();
	/* a map used to handle the names of stations depending on the position of the current station*/
	private Map<String, ArrayList<String>> stopsAfterCurrentStop = new HashMap<String, ArrayList<String>>();
	/* Caching, used to cache the direction name and id pair */
	private HashMap<String, Integer> directionNameIdMap;
	/* Caching, used to cache the line and direction pair */
	private HashMap<Integer, String> lineNameDirectionIdMap;
	/* Caching, used to cache the stop and position pair */
	private HashMap<String, Integer> stopPositionsMap;
	/* used to access if the database is open */
	private boolean isOpen = false;
	/**
	 * This is the constructor of the CoreDatabaseHelper class, 
	 * @param context from the view
	 */
	public CoreDatabaseHelper(Context context) {
		// Version 1 with empty onCreate and onUpgrade, because the schema and data come from the
		// raw files and not from SQL run here.
		super(context, DB_NAME, null, 1);
		resources = context.getResources();
		initialiseMap();
	}
	/**
	 * This function initialises the values in the dayOfTheWeek HashMap
	 */
	private void initialiseMap(){
		// Keys follow Calendar.DAY_OF_WEEK, where Sunday is 1 and Saturday is 7. The names are the
		// lower-case prefixes of the timetable table names.
		dayOfTheWeek.put(new Integer(1), "sunday");
		dayOfTheWeek.put(new Integer(2), "monday");
		dayOfTheWeek.put(new Integer(3), "tuesday");
		dayOfTheWeek.put(new Integer(4), "wednesday");
		dayOfTheWeek.put(new Integer(5), "thursday");
		dayOfTheWeek.put(new Integer(6), "friday");
		dayOfTheWeek.put(new Integer(7), "saturday");
	}
	/**
	 * @return if the database is open
	 */
	public boolean isOpen(){
		return isOpen;
	}
	/**
	 * This is a function which will create an empty database on the system 
	 * and rewrite it with your own database.
	 * @param saveToSd - a boolean flag to define if the database is to be saved to the SD card, 
	 * if this is true this database will be stored in the sdcard, if it is false the database
	 * will be saved in a local path in the phones memory.
	 * */
	public void createDataBase(boolean saveToSd) throws IOException{		 
		boolean dbExist = checkDataBase(saveToSd);
		Log.i("CheckDB", dbExist+"");
		// An existing database is always overwritten with the bundled copy, so the data on the
		// device matches the raw resources. It is closed first, so no connection reads the file
		// while it is rewritten.
		if(dbExist){
			//Overwrite the existing DB
			openDataBase(saveToSd);
			close();
			copyDataBase(saveToSd);
		}else{
			//By calling this method an empty database will be created into the system
			this.getReadableDatabase();
			try {
				copyDataBase(saveToSd);
			} catch (IOException e) {
				e.printStackTrace();
				//Stop application if DB cannot be copied
				throw new Error("Error copying database");	
			}
		}
	}
	private String getExternalDBDirectory(){
		StringBuilder sdcardString = new StringBuilder();
		sdcardString.setLength(0);
		sdcardString.append(Environment.getExternalStorageDirectory()).append(File.separator).append(Constants.DB_PATH_SD);
		File dbPathDir =  new File( sdcardString.toString());
		// The folder on external storage is created if absent. The method returns the path of the
		// database file inside it, not the folder.
		dbPathDir.mkdirs();
		sdcardString.setLength(0);
		sdcardString.append(dbPathDir.getAbsolutePath()).append(File.separator);
		String myPath = sdcardString.toString() + DB_NAME;
		return myPath;
	}
	/**
	 * Check if the database already exist to avoid re-copying the file each 
	 * time you open the application.
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase(boolean checkSd){
		SQLiteDatabase checkDB = null;
		try{
			String myPath = DB_PATH + DB_NAME;
			if(checkSd){
				myPath = getExternalDBDirectory();
			}
			// Opening read-only fails with SQLiteException when the file is absent or not a
			// database, which counts as not existing.
			checkDB = SQLiteDatabase.openDatabase(myPath, null, (SQLiteDatabase.OPEN_READONLY));
		}catch(SQLiteException e){
			//database doesn't exist yet.
		}
		if(checkDB != null){
			checkDB.close();
		}
		return checkDB != null ? true : false;
	}
	/**
	 * Copies the database from the raw resource parts to the just created empty database in the
	 * system folder, from where it can be accessed and handled.
	 * This is done by transferring bytestream.
	 * @param checkSd
	 * */
	private void copyDataBase(boolean checkSd) throws IOException{
		String myPath = DB_PATH + DB_NAME;
		if(checkSd){
			myPath = getExternalDBDirectory();
		}

		//Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(myPath);
		//transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		// The database file is the five raw parts written back to back in the order aa, ab, ac,
		// ad, ae; changing the order or skipping a part yields a different file.
		InputStream myInput = resources.openRawResource(R.raw.linesdbaa);
		int length;
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
			myOutput.flush();
		}
		myInput.close();
		myInput = resources.openRawResource(R.raw.linesdbab);
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
			myOutput.flush();
		}
		myInput.close();
		myInput = resources.openRawResource(R.raw.linesdbac);
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
			myOutput.flush();
		}
		myInput.close();
		myInput = resources.openRawResource(R.raw.linesdbad);
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
			myOutput.flush();
		}
		myInput.close();
		myInput = resources.openRawResource(R.raw.linesdbae);
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
			myOutput.flush();
		}
		myInput.close();
		//Close the streams
		myOutput.flush();
		myOutput.close();
	}	
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	/**
	 *@throws SQLException 
	 */
	public void openDataBase(boolean checkSd) throws SQLException{
		// An open helper is not reopened. To switch between the SD card and local storage, call
		// close() first.
		if(!isOpen){
			if(myDataBase != null && myDataBase.isOpen()){
				myDataBase.close();
			}
			if(checkSd){
				String myPath = getExternalDBDirectory();
				// Both locations are opened read-only; this class only queries the data.
				myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
			}else{
				//Open the database
				String myPath = DB_PATH + DB_NAME;
				myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
			}

			this.isOpen = true;
		}
	}
	public void removeDatabase(boolean checkSd){
		if(isOpen){
			close();
		}
		String myPath = DB_PATH + DB_NAME;
		if(checkSd){
			myPath = getExternalDBDirectory();
		}
		try{
			// The file is truncated to zero length rather than deleted, and any failure is only
			// logged.
			OutputStream myOutput = new FileOutputStream(myPath);
			byte[] buffer = new byte[0];
			myOutput.write(buffer);
			myOutput.flush();
			myOutput.close();
		}catch(Exception e){
			Log.e("SydneyRail", "DB Removal Failed", e);
		}
	}
	@Override
	public synchronized void close() {
		// Clearing the flag lets a later openDataBase open the file again.
		this.isOpen  = false;
		if(myDataBase != null){
			myDataBase.close();
		}
		super.close();
	}
	/**
	 * Grabs all of the lines and returns 
	 * @return the list of all lines
	 */
	public List<String> getAllLine(){
		List<String> line = new ArrayList<String>();
		String query = "Select name from Line";
		Cursor result = myDataBase.rawQuery(query, null);
		result.moveToFirst();
		while(!result.isAfterLast()){
			line.add(result.getString(0));
			result.moveToNext();
		}
		// Sorting is done here rather than in the query, so the order is Java string order.
		Collections.sort(line);
		result.close();
		return line;
	}
	/**
	 * this function will take in a direction given it's id
	 * and return the name of the line for which it 
	 * belongs
	 *  
	 * @param directionId
	 * @return the line name for the direction
	 */
	private String getLineForDirection(int directionId){
		/*
		 * check the cache for the result
		 */
		if(lineNameDirectionIdMap != null){
			try{
				// A null from the cache is a miss and falls through to the query.
				String lineNameFromMap = lineNameDirectionIdMap.get(directionId);
				if(lineNameFromMap != null){
					return lineNameFromMap;
				}
			}catch(Exception e){
			}
		}
		//query to actually get the line name for
		String query = "Select L.name from Direction d, Line l where l.id = d.lineId and d.id = ?"; 
		String[] args = {new Integer(directionId).toString()};
		Cursor result = myDataBase.rawQuery(query, args);
		result.moveToFirst();
		String lineName = result.getString(0);
		result.close();
		/*
		 * place the result into the cache
		 */
		if(lineNameDirectionIdMap == null){
			// The first lookup creates the cache holding that one result.
			lineNameDirectionIdMap = new HashMap<Integer, String>();
			lineNameDirectionIdMap.put(directionId, lineName);
		}else{
			try{
				String lineNameFromMap = lineNameDirectionIdMap.get(directionId);
			}catch(Exception e){
				lineNameDirectionIdMap.put(directionId, lineName);
			}
		}
		return lineName;
	}
	/**
	 * Select all of the directions for a given line
	 * @param line to find the directions for
	 * @return the list of directions
	 */
	public List<String> getDirectionsForLine(String line){
		List<String> directions = new ArrayList<String>();
		String query = "Select Direction.name from Direction, Line where Line.name = ? and lineId = Line.id";
		String[] args = {line};
		Cursor result = myDataBase.rawQuery(query, args);
		result.moveToFirst();
		while(!result.isAfterLast()){
			directions.add(result.getString(0));
			result.moveToNext();
		}
		Collections.sort(directions);
		result.close();
		return directions;
	}
	/**
	 * This function will find the timetable for a given direction
	 * on a given date combination. 
	 * 
	 * @param myDirection- the direction to query
	 * @param date
	 * @return the stops of the direction followed by the times of each train
	 */
	public List<List<String>> getTimetable(String myDirection, Calendar date){
		List<List<String>> results = new ArrayList<List<String>>();
		String direction = myDirection.replace(' ', '_').replace(",","");
		int day_of_week = date.get(Calendar.DAY_OF_WEEK);
		String[] args = {dayOfTheWeek.get(day_of_week) +"_"+direction};
		// The table name is the lower-case day name, an underscore and the direction with spaces
		// turned into underscores and commas removed. Monday (2) and "A B, C" give "monday_A_B_C".
		// The name is concatenated into the SQL because a table name cannot be a bound argument.
		String query = "SELECT * from " +args[0]+";";
		Cursor result = myDataBase.rawQuery(query, null);
		result.moveToFirst();
		ArrayList<String> stations = getStopsForDirection(direction);
		int numberOfStation = stations.size();
		results.add(stations);
		while(!result.isAfterLast()){
			ArrayList<String> trainTimes = new ArrayList<String>();
			// Each row is read as the leading column plus one column per stop, so the row width
			// must match the stop count of the direction.
			for(int i = 0; i < numberOfStation+1; i++){
				trainTimes.add(result.getString(i));
			}
			results.add(trainTimes);		
			result.moveToNext();
		}
		result.close();		
		return results;
	}	
	/**
	 * The function that returns to you a list of trains
	 * 		 
	 * @param currentStop - the station where the user wants to travel from
	 * @param direction - the direction the user wishes to head in
	 * @param directionId - the id of the direction
	 * @param date - the current date in calendar
	 * @param limit- the number of results the user wishes to obtain.
	 * 			If 0 is entered it gives all the trains.
	 * @param checkPreviousDay - whether to also add trains of the previous day's timetable
	 * 
	 * @return the list of next trains
	 */
	public List<Train> getNextTrains(String currentStop, String direction, int directionId, Calendar date, int limit, boolean checkPreviousDay){	
		String line = getLineForDirection(directionId);
		direction = direction.replace(' ','_').replace(",", "");
		List<Train> trains = new ArrayList<Train>();
		int day_of_week = date.get(Calendar.DAY_OF_WEEK);
		String[] args = {dayOfTheWeek.get(day_of_week) +"_"+direction};
		String query = "SELECT * from " + args[0]+" ORDER BY id ASC;";
		Cursor result = null;
		try{
			result = myDataBase.rawQuery(query, null);
			result.moveToFirst();
			int postionOfCurrentStop = getPostionOfCurrentStop(currentStop, direction, directionId);
			// A timetable row has one leading column before the stop columns, so the time at stop
			// position p is in column p + 1; position 3 reads column 4.
			String trainTime = result.getString(postionOfCurrentStop+1);
			// This scan stops at the first row whose time is after the query time. Rows before it
			// are passed over, and rows after it are taken by the next loop without rechecking the
			// time.
			while(!result.isAfterLast()){
				trainTime = result.getString(postionOfCurrentStop+1);
				// "---" marks a train that does not stop at this station; such rows are skipped.
				if(trainTime.equals("---")){
					result.moveToNext();
					continue;
				}
				Calendar time = getTimeFromResult(trainTime, date);
				//Skip the trains that leave before the query time
				if(time.after(date)){
					break;
				}else{
					result.moveToNext();
				}
			}
			// A limit of 0 means no limit.
			while(!result.isAfterLast() && ( trains.size() < limit || limit == 0)){
				trainTime = result.getString(postionOfCurrentStop+1);
				if(trainTime.equals("---")){
					result.moveToNext();
					continue;
				}
				Train train = new Train();
				ArrayList<Stop> stops = getStopsAfterCurrent(direction, postionOfCurrentStop, result, date);
				train.line = line;
				train.time = getTimeFromResult(trainTime, date);
				train.stops = stops;
				trains.add(train);
				result.moveToNext();
			}
			result.close();
			/*
			 * Handling midnight service cut off time:
			 * trains of the previous day's timetable may still run after the query time
			 */
			if(checkPreviousDay){
				List<Train> extendedTrains= getNextTrainsFromPrevDay(currentStop, direction, directionId, date, line, 
																		postionOfCurrentStop);
				trains.addAll(extendedTrains);
			}
			return trains;
		}catch(SQLiteException e){
			e.printStackTrace();
			String error = e.getMessage();
			if(result != null){
				result.close();
			}
			// A message containing "no such table" means this direction has no timetable for the
			// day; it falls through to return the list built so far, which is empty because the
			// query failed first.
			if(error == null || !error.contains("no such table")){
				return new ArrayList<Train>();
			}
		}catch(Exception e ){
			e.printStackTrace();
			if(result != null){
				result.close();
			}
			return new ArrayList<Train>();
		}
		return trains;
	}
	/**
	 * Finds the trains of the previous day's timetable that still run after the given time
	 * 
	 * @param currentStop
	 * @param direction
	 * @param directionId
	 * @param date
	 * @param line
	 * @param postionOfCurrentStop
	 * @return the trains from the previous day
	 */
	public List<Train> getNextTrainsFromPrevDay(String currentStop, String direction,
											int directionId, Calendar date,
											String line, int postionOfCurrentStop ){
		// The previous day's rows are timed on the previous day, so its trains after midnight
		// land on the query day and are compared with the query time.
		Calendar previousDay = (Calendar) date.clone();
		previousDay.add(Calendar.DAY_OF_MONTH, -1);
		direction = direction.replace(' ','_').replace(",", "");
		List<Train> trains = new ArrayList<Train>();
		int day_of_week = previousDay.get(Calendar.DAY_OF_WEEK);
		String[] args = {dayOfTheWeek.get(day_of_week) +"_"+direction};
		// Descending order reads the latest trains of the previous day first, so the loop can stop
		// at the first one that is not after the query time.
		String query = "SELECT * from " + args[0]+" ORDER BY id DESC;";
		Cursor result = null;
		try{
			result = myDataBase.rawQuery(query, null);
			result.moveToFirst();
			while(!result.isAfterLast()){
				String trainTime = result.getString(postionOfCurrentStop+1);
				if(trainTime.equals("---")){
					result.moveToNext();
					continue;
				}
				Calendar time = getTimeFromResult(trainTime, previousDay);
				//Stop once the previous day's trains no longer run after the query time
				if(!time.after(date)){
					break;
				}
				Train train = new Train();
				ArrayList<Stop> stops = getStopsAfterCurrent(direction, postionOfCurrentStop, 
																	result, previousDay);
				train.line = line;
				train.time = time;
				train.stops = stops;
				trains.add(train);
				result.moveToNext();
			}
			result.close();
		}catch(Exception e){
			if(result != null){
				result.close();
			}
			return trains;			
		}
		return trains;
	}
	private List<Train> getTrainsFromPreviousDay(String currentStop, String direction, int directionId, Calendar date){
		return null;
	}
	/**
	 * Convert output from the SQL query and add date to them
	 * @param trainTime - the time of the train
	 * @param date according to which it is needed to be modified
	 * @return the time of the train on the given date
	 */
	private Calendar getTimeFromResult(String trainTime, Calendar date){
		// Times are stored as hour and minute separated by a dot, so "14.05" gives 14:05 on the
		// given date.
		String[] split = trainTime.split("\\.");					
		//Create a new calendar object for the particular date
		Calendar time = Calendar.getInstance();
		/*
		 * Some times have an extra character after the minute,
		 * it is stripped if the minute cannot be parsed
		 */
		try{
			// Year, month and day come from the date argument, so the result lands on the query
			// day whatever the current clock says.
			time.set(date.get(Calendar.YEAR), 
					date.get(Calendar.MONTH), 
					date.get(Calendar.DAY_OF_MONTH), 
					new Integer(split[0]), 
					new Integer(split[1]));
		}catch(NumberFormatException e){
			// When the minute does not parse, its last character is dropped and the rest parsed
			// again; a second failure propagates to the caller.
			time.set(date.get(Calendar.YEAR), 
					date.get(Calendar.MONTH), 
					date.get(Calendar.DAY_OF_MONTH), 
					new Integer(split[0]), 
					new Integer(split[1].substring(0, split[1].length()-1)));		
		}		
		//Check if its timing is actually for the next day
		if( (new Integer(split[0]) >= 0 && new Integer(split[0]) < 3) ||
				(new Integer(split[0]) == 2 && new Integer(split[1]) < 30) ){
			//Hours in range of 00 - 3 (exclusive of 3) are considered the next day
			time.add(Calendar.DAY_OF_MONTH, 1);
		}
		return time;
	}
	private ArrayList<Stop> getStopsAfterCurrent(String direction, int postionOfCurrentStop, Cursor result,
													Calendar date ){
		ArrayList<String> stopNames = new ArrayList<String>();
		// The cache key joins the direction and the stop position, so "West_Line" and 3 give
		// "West_Line3".
		String key = new String(direction+postionOfCurrentStop);
		if(!stopsAfterCurrentStop.containsKey(key)){
			String query = "SELECT stopName FROM Stops_Direction where directionId = ? AND positionInDirection > ? ORDER BY positionInDirection ASC;";
			String[] args = {new Integer(getIdForDirectionName(direction)).toString(),
								new Integer(postionOfCurrentStop).toString()};
			Cursor tempResult = myDataBase.rawQuery(query, args);
			tempResult.moveToFirst();
			while(!tempResult.isAfterLast()){
				stopNames.add(tempResult.getString(0));
				tempResult.moveToNext();
			}
			tempResult.close();
			stopsAfterCurrentStop.put(key, stopNames);
		}else{
			stopNames = stopsAfterCurrentStop.get(new String(direction+postionOfCurrentStop));
		}
		ArrayList<Stop> stops = new ArrayList<Stop>();
		for(int i = 0; i < stopNames.size(); i++){
			String stopName = stopNames.get(i);
			// The i-th stop after the current one is at position p + 1 + i, which is column p + 2
			// + i; with p = 3 the first later stop is column 5.
			int columnIndex = postionOfCurrentStop+i+2;
			try{
				String trainTime = result.getString(columnIndex);
				// Stops this train does not serve are left out, so the list can be shorter than
				// the stop names.
				if(trainTime.equals("---")){
					continue;
				}
				stops.add(new Stop(
									new Station(stopName),
									getTimeFromResult(trainTime, date))
						);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return stops;
	}
	
	/**
	 * Given a direction and the index of the current stop, this will find the last stop of the direction,
	 * with the time taken from the column after the current stop in the given row
	 * 
	 * @param direction
	 * @param postionOfCurrentStop
	 * @param result
	 * @param date
	 * @return the stop, or null if none was found
	 */
	private Stop getLastStopForDirectionAtTime(String direction, int postionOfCurrentStop, Cursor result,
	Calendar date ){
		Stop stop = null;
		String queryForStopsAfter = "SELECT stopName FROM Stops_Direction where directionId = ? AND positionInDirection > ? ORDER BY positionInDirection DESC LIMIT 1;";
		String[] args = {new Integer(getIdForDirectionName(direction)).toString(),
							new Integer(postionOfCurrentStop).toString()};
		Cursor tempResult = myDataBase.rawQuery(queryForStopsAfter, args);
		tempResult.moveToFirst();
		if(!tempResult.isAfterLast()){
			String stopName = tempResult.getString(0);
			int columnIndex = postionOfCurrentStop+2;
			try{
				String trainTime = result.getString(columnIndex);
				if(!trainTime.equals("---")){
					stop = new Stop(
										new Station(stopName),
										getTimeFromResult(trainTime, date)
					);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			tempResult.moveToNext();
		}
		tempResult.close();
		return  stop;
	}
	
	/**
	 * gets and returns the stops for a given direction
	 * 
	 * @param direction
	 * @return the stops in order of their position
	 */
	public ArrayList<String> getStopsForDirection(String direction){
		// The direction may arrive with spaces or underscores; both forms lead to the same
		// table-style name.
		direction = direction.replace(' ','_').replace(",", "");
		ArrayList<String> stops = new ArrayList<String>();
		String query ="SELECT stopName FROM Stops_Direction where directionId = ? ORDER BY positionInDirection ASC;";
		String[] args = {new Integer(getIdForDirectionName(direction)).toString()};
		Cursor tempResult = myDataBase.rawQuery(query, args);
		tempResult.moveToFirst();
		while(!tempResult.isAfterLast()){
			stops.add(tempResult.getString(0));
			tempResult.moveToNext();
		}
		tempResult.close();
		return stops;
	}
	
	/**
	 * returns an alphabetical list of all sorted station
	 * 
	 * @param direction
	 * @return
	 */
	public ArrayList<String> getSortedStopsForDirection(String direction){
		ArrayList<String> stops = getStopsForDirection(direction);
		Collections.sort(stops);
		return stops;
	}
	/**
	 * Returns your station objects for all of the stations
	 * @return the list of all sorted stations
	 */
	public List<Station> getAllStations(){
		List<Station> stations =  new ArrayList<Station>();
		// The TreeMap keeps the stations in name order and groups all the lines each station is
		// on.
		Map<String, ArrayList<String>> stationsLine =  new TreeMap<String, ArrayList<String>>();
		String query ="SELECT DISTINCT s.stopName ,l.name  FROM Stops_Direction s join Direction d on s.directionID = d.id join Line l on l.id = d.lineId ORDER BY s.stopName";
		Cursor result = myDataBase.rawQuery(query, null);
		result.moveToFirst();
		while(!result.isAfterLast()){
			String stationName = result.getString(0);
			String lineName = result.getString(1);
			if(stationsLine.containsKey(stationName)){
				ArrayList<String> lines = stationsLine.get(stationName);
				lines.add(lineName);
			}else{
				ArrayList<String> line = new ArrayList<String>();
				line.add(lineName);
				stationsLine.put(stationName, line);
			}
			result.moveToNext();
		}
		result.close();			
		Iterator<Map.Entry<String, ArrayList<String>>> it = stationsLine.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, ArrayList<String>> pairs = it.next(); 
			Station newStation = new Station(pairs.getKey(),pairs.getValue());
			stations.add(newStation);			
		}		
		return stations;
	}
	private int getPostionOfCurrentStop(String currentStop, String direction, int directionId){
		String key = currentStop + direction + directionId;
		if(stopPositionsMap != null){
			try{
				Integer result = stopPositionsMap.get(key);
				if(result != null){
					return result;
				}
			}catch(Exception e){
			}
		}
		direction = direction.replace(' ','_').replace(",", "");
		String query =  "SELECT positionInDirection FROM Stops_Direction WHERE directionId = ? AND stopName = ?;";
		String[] args = {new Integer(directionId).toString(), 
				currentStop};
		Cursor result = myDataBase.rawQuery(query, args);
		result.moveToFirst();
		int columnIndex = result.getInt(0);
		result.close();
		if(stopPositionsMap == null){
			stopPositionsMap = new HashMap<String,Integer>();
			stopPositionsMap.put(key, columnIndex);
		}else{
			try{
				Integer res = stopPositionsMap.get(key);
			}catch(Exception e){
				stopPositionsMap.put(key, columnIndex);
			}
		}
		return columnIndex;
	}
	private int getIdForDirectionName(String directionName){
		// Underscores are turned back into spaces so a table-style direction name matches
		// Direction.name.
		directionName = directionName.replace('_', ' ').replace(",", "");
		if(directionName == null){
			return 0;
		}
		/*
		 * check the cache for the result
		 */
		if(directionNameIdMap != null){
			try{
				// A missing key unboxes null and throws; this is caught and treated as a cache
				// miss, so the query below runs.
				int id =  directionNameIdMap.get(directionName);
				// Only positive ids are taken from the cache.
				if(id > 0){
					return id;
				}
			}catch(Exception e){
			}
		}
		//query to actually get the id of the direction
		String query =  "SELECT id FROM Direction WHERE name = ?;";
		String[] args = { directionName};
		Cursor result = myDataBase.rawQuery(query, args);
		if(result.getCount() == 0){
			// A stored name with a comma matches only once its commas are removed too.
			result.close();
			result = myDataBase.rawQuery("SELECT id FROM Direction WHERE REPLACE(name, ',', '') = ?;", args);
		}
		result.moveToFirst();
		int id= result.getInt(0);
		result.close();
		/*
		 * add item to the cache
		 */
		if(directionNameIdMap == null){
			directionNameIdMap = new HashMap<String,Integer>();
			directionNameIdMap.put(directionName, id);
		}else{
			try{
				int anId = directionNameIdMap.get(directionName).intValue();
			}catch(Exception e){
				directionNameIdMap.put(directionName, id);
			}
		}
		return id;
	}

	/**
	 * this will select a list of all stations on a line 
	 * defined by a string parameter
	 * 
	 * @param line
	 * Returns a list of stations on this line
	 */
	
	public List<Station> getAllStationsForLine(String line) {
		ArrayList<Station> stations = new ArrayList<Station>();
		List<String> directions = getDirectionsForLine(line);
		if(directions.size() > 0){
			// Only the first direction, in alphabetical order, supplies the stations. A line with
			// no directions gives an empty list.
			List<String> stationNames = this.getSortedStopsForDirection(directions.get(0));
			for(String stationName : stationNames ){
				stations.add(new Station(stationName, line));
			}
			return stations;
		}
		return stations;
	}



	/**
	 * given two locations 
	 * find all stations that lie on a direction through each of them
	 * @param station
	 * @param destinationStation
	 * @return
	 */
	private List<String> getOverlappingStation(String station,
			String destinationStation) {
		//Create a mapping of each station with a count of how many times that station occurs
		Map<String, Integer> stations =  new HashMap<String, Integer>();
		String query = "SELECT DISTINCT stopName FROM Stops_Direction WHERE directionId in ( SELECT directionId FROM Stops_Direction WHERE stopName = ?)";
		String[] args = { station };
		Cursor result = myDataBase.rawQuery(query, args);
		result.moveToFirst();
		while(!result.isAfterLast()){
			// Each query uses DISTINCT, so a name gains at most one count per query. A count of 2
			// means the station lies on directions through both stations.
			stations.put(result.getString(0), new Integer(1));
			result.moveToNext();
		}
		args[0] = destinationStation;
		result = myDataBase.rawQuery(query, args);
		result.moveToFirst();
		while(!result.isAfterLast()){
			String stationName = result.getString(0);
			if(stations.containsKey(stationName)){
				Integer cnt = stations.get(stationName);
				cnt = cnt + 1;
				stations.put(stationName, cnt);
			}else{
				stations.put(result.getString(0), new Integer(1));
			}
			result.moveToNext();
		}
		List<String> overlapStations = new ArrayList<String>();
		Iterator it = stations.entrySet().iterator();
		//Find stations that occur twice
        while (it.hasNext()) {
            Map.Entry<String, Integer> pairs = (Map.Entry<String, Integer>)it.next();
            if(pairs.getValue() > 1){
            	overlapStations.add(pairs.getKey());
            }
        }
		return overlapStations;
	}


	/*
	 * Finds every direction that passes the start station before the destination,
	 * collects the next trains of those directions and keeps the ones that
	 * stop at the destination, sorted by time
	 */
	public List<Train> getNextTrainsForJourney(Journey journey, Calendar date, int stops){
		boolean checkPreviousDay = false;
		// Between 00:00 and 04:59 the previous day's timetable is searched too, since trains
		// listed for that day may still run after midnight.
		if(date.get(Calendar.HOUR_OF_DAY) >= 0 && date.get(Calendar.HOUR_OF_DAY) <= 4){
			checkPreviousDay = true;
		}
  		String start = journey.getStart().getName();
		String end = journey.getDestination().getName();
		ArrayList<Train> resultTrains = new ArrayList<Train>();
		//Obtain all directions from the a to b
		Map<Integer, String> directionIdNamePair =  new TreeMap<Integer, String>();
		// Only directions in which the start comes before the destination are kept, so every train
		// found travels from start toward end.
		String query = "SELECT DISTINCT d.id , d.name FROM direction d , stops_direction s WHERE s.directionId = d.id and s.directionId in (SELECT DISTINCT s1.directionId FROM stops_Direction s1, stops_direction s2 WHERE s1.stopName = ? AND s2.stopName = ? AND s1.directionId = s2.directionId AND s1.positionInDirection < s2.positionInDirection);";
		String[] args = {start, end};
		Cursor result = null;
		try{
			result = myDataBase.rawQuery(query, args);
			result.moveToFirst();
			while(!result.isAfterLast()){
				Integer directionId = result.getInt(0);
				String directionName = result.getString(1);
				directionIdNamePair.put(directionId, directionName);
				result.moveToNext();
			}
			//Collect the next trains of every matching direction
			List<Train> trains = new ArrayList<Train>();
			Iterator it = directionIdNamePair.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<Integer, String> pair = (Map.Entry<Integer, String>)it.next();
				// Each direction returns up to stops trains. The merged list is only cut to stops
				// after sorting, so the earliest trains across all directions win.
				trains.addAll(getNextTrains(start, pair.getValue(), pair.getKey(), date, stops, checkPreviousDay));
			}
			//Keep the trains that stop at the destination and have not left yet
			for(Train train : trains ){
				// A train is kept only if the destination is among its later stops and it has not
				// left before the query time.
				if(train.contains(end)){
					if(!train.time.before(date)){
						resultTrains.add(train);
					}
				}
			}
			Log.d(Constants.PACKAGE_NAME, trains.size()+"\t" + resultTrains.size());
			Collections.sort(resultTrains, new TrainComparator());
			// A stops value of 0 keeps every train.
			if(stops != 0){
				while(resultTrains.size() > stops){
					resultTrains.remove(resultTrains.size()-1);
				}
			}
			result.close();
		}catch(SQLiteException e){
			e.printStackTrace();
			String error = e.getMessage();
			if(result != null){
				result.close();
			}
			if(error == null || !error.contains("no such table")){
				return new ArrayList<Train>();
			}
		}
		return resultTrains;
	}
}
