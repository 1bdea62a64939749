/*
 * A TimerTask that, each time it runs, queues a TIMER_TICK message on the given Handler to arrive
 * 30 seconds later.
 */
package com.solvavik.util;

import android.os.Handler;
import android.os.Message;

import java.util.TimerTask;

public class TrainTimerTicker extends TimerTask {
	private Handler handler;
	public TrainTimerTicker (Handler handler) {
		this.handler = handler;
	}
	@Override
	public void run() {
		// Send the tick message after the tick delay
		handler.sendMessageDelayed(Message.obtain(handler, Constants.TIMER_TICK), Constants.TIMER_TICK_AMT);
	}

}
