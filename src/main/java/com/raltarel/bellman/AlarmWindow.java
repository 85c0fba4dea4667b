/*
 * Shows a ringing alarm over the lock screen with snooze and dismiss buttons, each of which sends
 * its action and the alarm's key name to AlarmService and then closes the window. Later intents
 * delivered to the open window can disable snooze, switch to another alarm, update a countdown
 * text or close the window for a matching alarm. The keyguard lock and the visibility flag are
 * static, so they are shared by every instance.
 */
package com.raltarel.bellman;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class AlarmWindow extends Activity {
	
	/**
	 * Null means no keyguard disable is held; being static lets one disable cover every instance
	 * until focus is lost.
	 */
	private static KeyguardManager.KeyguardLock lock  = null;
	/**
	 * True between onStart and onStop, and readable from other classes to tell whether the window
	 * is showing.
	 */
	public static boolean bVisiable = false;
	
	private Button SnoozeBtn;
	private String sAlarmKeyName;
	private final String SharedPreferenceName = "ChimeSettings";
	
	private SharedPreferences settings;
	
	boolean bStartToChime;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String action = intent.getAction();

		boolean bFromHistory = ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);

		// Reopened from recent tasks, the window does not ring again; it closes and opens the main
		// Bellman screen instead.
		if (bFromHistory) {
			
			finish(); 
			Intent i = new Intent();
	        i.setClass(this, Bellman.class);
	        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        startActivity(i);
			
		} else {
			// A countdown intent arriving at creation just closes the window; countdown text is
			// only updated on a window that is already open.
			if (action.contains("com.raltarel.bellman.countdown")) {
				finish();
			} else {
				setContentView(R.layout.alarm_window);

				SnoozeBtn = (Button)findViewById(R.id.snooze_btn);
				Button DismissBtn = (Button)findViewById(R.id.dismiss_btn);
				
				sAlarmKeyName = intent.getStringExtra("AlarmKeyName");
				// Only the first window to get here disables the keyguard; later ones reuse the
				// held lock.
				if (lock == null) {
					// Disable the keyguard
					KeyguardManager km = (KeyguardManager) 
					getSystemService(Context.KEYGUARD_SERVICE);			
					lock = km.newKeyguardLock("keyguard");
					lock.disableKeyguard();
				}

				// Show the window over the keyguard and dismiss it
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

				settings =  getSharedPreferences(SharedPreferenceName, 0);
				
				TextView AlsrmTitle = (TextView)findViewById(R.id.alarmtitle);
				// Shows the name stored under the alarm's key, or the key itself when none is
				// stored.
				AlsrmTitle.setText(settings.getString(sAlarmKeyName, sAlarmKeyName));
				
				SnoozeBtn.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						Context context = getApplicationContext();
						Intent i = new Intent("com.raltarel.bellman.AlarmSnooze", 
								Uri.parse("com.raltarel.bellman.AlarmSnooze"), 
								context, AlarmService.class);
						i.putExtra("AlarmKeyName", sAlarmKeyName);
						context.startService(i);
						finish();
					}

				});

				DismissBtn.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						Context context = getApplicationContext();
						Intent i = new Intent("com.raltarel.bellman.AlarmStop", 
							Uri.parse("com.raltarel.bellman.AlarmStop"), context, AlarmService.class);
						i.putExtra("AlarmKeyName", sAlarmKeyName);
						context.startService(i);
						finish();				
					}
				});
			}
		}

	}

	protected void onStart() {
		bVisiable = true;
		super.onStart();
	}

	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		
    	String action = intent.getAction();
    	// Actions are matched with contains and each test runs on its own, so a single action
    	// string can trigger more than one branch.
    	if (action.contains("com.raltarel.bellman.dis_snooze")) {
    		SnoozeBtn.setEnabled(false);
    	}
    	
    	if (action.contains("com.raltarel.bellman.AlarmStart")) {
    		sAlarmKeyName = intent.getStringExtra("AlarmKeyName");
			TextView AlsrmTitle = (TextView)findViewById(R.id.alarmtitle);
			AlsrmTitle.setText(settings.getString(sAlarmKeyName, sAlarmKeyName));
    	}

    	// The remaining time is appended to the countdown action
    	if (action.contains("com.raltarel.bellman.countdown")) {
    		// The text after the prefix is shown as is; e.g.
    		// "com.raltarel.bellman.countdown4:59" shows "4:59".
    		int iLen = "com.raltarel.bellman.countdown".length();
    		String i = action.substring(iLen);
    		TextView tt = ((TextView) findViewById(R.id.countdown));
    		if (tt != null) {
    			tt.setText(i);		
    		}
    	}
    	
    	if (action.contains("com.raltarel.bellman.alarmhalt")) {
    		String sAlarmKeyName1 = intent.getStringExtra("AlarmKeyName");
    		// A halt for a different alarm is ignored; only the alarm shown here closes the
    		// window.
    		if (sAlarmKeyName1.equals(sAlarmKeyName)) {
    			finish();
    		}
    	}
	}

	protected void onStop() {
		bVisiable = false;
		super.onStop();
	}

	protected void onPause() {
		super.onPause();
		// Drops focus from the snooze button when the window is paused.
		SnoozeBtn.clearFocus();
	}

	public void onWindowFocusChanged(boolean bFocused) {
		if (!bFocused) {
			if (lock != null) {
				// The keyguard is restored as soon as the window loses focus, and lock is cleared
				// so the next window disables it again.
				lock.reenableKeyguard();
				lock = null;
			}
		}
	}	

}
