/*
 * A test screen that closes itself in one of three ways, chosen by the EXTRA_STOP_TYPE int extra:
 * after the default 30 seconds, after a number of milliseconds the caller gives, or when
 * BROADCAST_ACTION_STOP arrives. onCreate picks the mode. Both timed modes go through
 * createStopTimer, whose java.util.Timer lowers the shared timeout field by 1000 on each tick and
 * then, on the UI thread, updates the label or finishes. onDestroy cancels the timer and
 * unregisters the receiver, whichever of the two was set up.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.TunekastReceiver;

import java.util.Timer;
import java.util.TimerTask;

public class BlankActivityForBackgroundTests extends Activity {
	
	//In milliseconds. Default value 30 000ms = 30 sec.
	public static final int DEFAULT_STOP_TIMEOUT = 30000;
	public static final String EXTRA_STOP_TIMEOUT = "EXTRA_STOP_TIMEOUT"; 
	public static final String EXTRA_STOP_TYPE = "EXTRA_STOP_TYPE";
	public static final String BROADCAST_ACTION_STOP = "com.mirabex.KNTHAM.BROADCAST_ACTION_STOP";
	
	//By default  activity will stop after 30000ms = 30 sec.)
	public static final int STOP_TYPE_BY_DEFAULT_TIMEOUT = 0;
	public static final int STOP_TYPE_BY_TIMEOUT = 1;
	public static final int STOP_TYPE_BY_BROADCAST = 2;
	
	private TextView titleTextView;
	private TextView callTypeTextView;
	private TextView additionalTextView; 
	
	private Timer timer;
	private TunekastReceiver stopReceiver;
	private long timeout;
	
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blank_for_background_tests);
		
		titleTextView = (TextView) findViewById(R.id.title_text);
		callTypeTextView = (TextView) findViewById(R.id.call_type_text);
		additionalTextView = (TextView) findViewById(R.id.additional_text_view);
		
		final Intent incomingIntent = getIntent();
		// A missing or unknown EXTRA_STOP_TYPE falls to the default branch, so an intent with no
		// extras still finishes after 30 seconds.
		final int action = incomingIntent.getIntExtra(EXTRA_STOP_TYPE, STOP_TYPE_BY_DEFAULT_TIMEOUT);
		
		switch (action) {
			case STOP_TYPE_BY_TIMEOUT: {
				// Without EXTRA_STOP_TIMEOUT this is -1. The labels show 0 sec because of integer
				// division, and the first tick takes the value to -1001, so the activity finishes
				// after about one second.
				final int timeout = incomingIntent.getIntExtra(EXTRA_STOP_TIMEOUT, -1);
				
				callTypeTextView.setText("Called for timer ("+timeout/(1000)+")");
				additionalTextView.setText("Activity will stop after : "+ timeout/(1000) + " sec");
				
				createStopTimer(timeout);				
				break;
			}
			// No timer is started for this stop type: the activity finishes on BROADCAST_ACTION_STOP.
			case STOP_TYPE_BY_BROADCAST: {
				stopReceiver = new TunekastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						finish();
					}
				};
				stopReceiver.registerReceiver(this, new IntentFilter(BROADCAST_ACTION_STOP));
				break;
			}		
			case STOP_TYPE_BY_DEFAULT_TIMEOUT:
			default:
				callTypeTextView.setText("Called for default timer ("+DEFAULT_STOP_TIMEOUT/(1000)+")");
				additionalTextView.setText("Activity will stop after : "+ DEFAULT_STOP_TIMEOUT/(1000) + " sec");
				
				createStopTimer(DEFAULT_STOP_TIMEOUT);				
				break;
		}
	}

	@Override
	protected void onDestroy() {
		cancelTimer();
		if (stopReceiver != null) {
			stopReceiver.unregisterReceiver(this);
		}
		super.onDestroy();
	}

	/**
	 * Timer.cancel also ends the timer's thread. Setting the field to null lets createStopTimer
	 * and onDestroy both call this without cancelling twice.
	 */
	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	   
	private void createStopTimer(final long timeBeforeStop) {
		// Any earlier timer is cancelled first, so calling this again restarts the countdown
		// instead of running two tasks on the same timeout field.
		cancelTimer();
		
		timeout = timeBeforeStop;
		
		timer = new Timer("BlankActivityForBackgroundTimer");
		
		// Ticks start 1 sec after scheduling and repeat every 1 sec on the Timer's own thread, so
		// view changes and finish() go through runOnUiThread. With 30000 the label counts 29 down
		// to 1 sec, and the 30th tick reaches 0, ends the countdown and finishes.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				timeout -= 1000;
				
				// The 500 threshold handles requests that are not whole seconds. With 2500, the
				// first tick shows 1 sec and the second tick, at 500, finishes.
				if (timeout <= 500) {
					// This stops only this task. The Timer thread stays alive until cancelTimer
					// runs in onDestroy.
					cancel();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							CustomToast.showToast(getApplicationContext(), "Stop blank activity -> go foraground");
							finish();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							additionalTextView.setText("Activity will stop after : "+ timeout/ (1000) + " sec");
						}
					});
				}
			}
		}, 1000, 1000);
	}
}
