/*
 * Shared constants: string keys built on one prefix, the database location, name and revision, the
 * Handler message codes that UpdateCallback dispatches, and the numeric limits and sentinels used
 * for train and time values.
 */
package com.solvavik.util;

public class Constants {
	/**
	 * Most keys below are this prefix plus a suffix, e.g. JOURNEYS becomes
	 * "com.solvavik.sydney_rail.journeys".
	 */
	public final static String PACKAGE_NAME = "com.solvavik.sydney_rail";
	public final static String USE_EXTERNAL = PACKAGE_NAME + ".use_external";
	/**
	 * This field is not final, so any code can reassign it; with the prefix its starting value is
	 * "/data/data/com.solvavik.sydney_rail/databases/".
	 */
	public static String DB_PATH_DEFAULT = "/data/data/"+PACKAGE_NAME+"/databases/";
	public static String DB_PATH_SD = PACKAGE_NAME + ".databases";
	public static final String DB_REVISION = PACKAGE_NAME+".db_revision";
	public static final String JOURNEYS = PACKAGE_NAME+".journeys";
	public static final String JOURNEYS_HISTORY = PACKAGE_NAME+".journeys_history";
	public static final String TRACKWORK = PACKAGE_NAME+".trackwork";
	public static final String PREFS_NAME = PACKAGE_NAME + ".preferences";
	public static final String SERVICE_STATUS = PACKAGE_NAME + ".service_status";
	public static final String IS_WIDGET = PACKAGE_NAME + ".IS_WIDGET";
	public static final String WIDGET_ID = PACKAGE_NAME + ".my_widget_id";
	public static final String START_STATION_LINES = PACKAGE_NAME + ".START_STATION_LINES";
	public static final String START_STATION_NAME = PACKAGE_NAME + ".START_STATION_NAME";
	public static final String END_STATION_LINES = PACKAGE_NAME + ".END_STATION_LINES";
	public static final String END_STATION_NAME = PACKAGE_NAME + ".END_STATION_NAME";
	public static String DB_NAME_DEFAULT = "lines.db";
	/**
	 * UpdateCallback does not check for this code, so handleMessage returns false for it.
	 */
	public static final int KINETIC_MAP = 105;
	/**
	 * Unlike the prefixed keys above, these two are bare strings.
	 */
	public static final String TOTAL_X_KEY 	= "mTotalX";
	public static final String TOTAL_Y_KEY 	= "mTotalY";
	public static final String SELECTED_START_STATION = PACKAGE_NAME + ".selected_start";
	public static final String SELECTED_DEST_STATION = PACKAGE_NAME + ".selected_dest";
	public static final int SCROLL_MAP = 100;
	public static final int ZOOM_MAP = 110;
	public static final String MY_TRAIN_INDEX = PACKAGE_NAME + ".my_train_index";
	/**
	 * Integer.MIN_VALUE cannot clash with DEPARTED_TRAIN (-1) or with any value from MIN_TRAINS
	 * (0) upward.
	 */
	public static final int NO_TRAINS = Integer.MIN_VALUE;
	public static final int DEPARTED_TRAIN = -1;
	public static final int MIN_TRAINS = 0;
	public static final String CURRENT_DB_REVISION = "20131019h";
	public static final int MAX_HOURS_DAY = 24;
	public static final int MAX_MINUTES_HOUR = 60;
	public static final int MINUTES_JUMP = 5;
	public static final int MAX_JOURNEYS = 6;
	public static final int TRAINS_RESULTS = 10;
	public static final int NO_TRAINS_TRIES = 3;
	/**
	 * 30 * 1000 = 30000, the delay in milliseconds that TrainTimerTicker passes to
	 * sendMessageDelayed, which is 30 seconds.
	 */
	public static final int TIMER_TICK_AMT = 30 * 1000;
	/**
	 * This is the message code that UpdateCallback routes to onTimerTick.
	 */
	public static final int TIMER_TICK = 115;
}
