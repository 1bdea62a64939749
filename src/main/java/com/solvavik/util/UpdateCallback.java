/*
 * A Handler callback that sends scroll, zoom and timer-tick messages to the current activity,
 * returning true only for those three codes.
 */
package com.solvavik.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solvavik.sydney_rail.BaseActivity;

import java.util.HashMap;

public class UpdateCallback implements Handler.Callback {
	private BaseActivity activity;
	public UpdateCallback(BaseActivity activity) {
		this.activity = activity;
	}

	/**
	 * The activity is read when each message is handled, so messages queued before the swap also
	 * go to the new activity.
	 */
	public void changeActivity(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean handleMessage(Message msg) {
		Log.d(Constants.PACKAGE_NAME,Integer.toString(msg.what));
		boolean ret = false;
		if (msg.what == Constants.SCROLL_MAP) {
			//Update position
			activity.onScrollMap((HashMap<String, Float>) msg.obj);
			ret = true;
		} else if(msg.what == Constants.ZOOM_MAP) {
			activity.onZoomMap();
			ret = true;
		} else if(msg.what == Constants.TIMER_TICK) {
			activity.onTimerTick();
			ret = true;
		}
		return ret;

	}
}
