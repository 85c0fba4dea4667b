package com.raltarel.bellman;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

/**
 * Hosts four tabs: chime, shake, alarm and options. On the first creation in this process it also
 * schedules the next chime and starts the shake service.
 */
public class  Bellman extends TabActivity{
	
	private SharedPreferences settings;
	private final String SharedPreferenceName = "ChimeSettings";	
	
	/**
	 * Static, so it lives only as long as the process. Once set, later creations of this activity
	 * skip the one-time startup block below.
	 */
	public static boolean bStarted = false;
	public static boolean bSensorSupported = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost tabHost = getTabHost(); // The activity TabHost
		TabSpec spec; // Resusable TabSpec for each tab
		Intent intent; // Reusable Intent for each tab
		settings = getSharedPreferences(SharedPreferenceName, 0);
		
		int IconID;

		// The tab icon is lit only when at least one chime item is enabled.
		if (ItemAvailable(false))
			IconID = R.drawable.chime1;
		else
			IconID = R.drawable.chime0;
		
		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent("ChimeList",
				Uri.parse("It is a chime list."), this, TaskListActivity.class);
		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost
		.newTabSpec("Chime")
		.setIndicator(getString(R.string.liststring2), getResources().getDrawable(IconID))
		.setContent(intent);
		tabHost.addTab(spec);

		if (ItemAvailable(true))
			IconID = R.drawable.shake1;
		else
			IconID = R.drawable.shake0;
		
		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent("ShakeList",
				Uri.parse("It is a shake list."), this, TaskListActivity.class);
		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost
				.newTabSpec("Shake")
				.setIndicator(getString(R.string.liststring1), getResources().getDrawable(IconID))
				.setContent(intent);
		tabHost.addTab(spec);
		
		// This runs before bStarted is set below, so the first creation in the process passes true
		// here.
		if (AlarmListActivity.Alarms(getApplicationContext(), settings, !bStarted))
			IconID = R.drawable.alarm1;
		else
			IconID = R.drawable.alarm0;
		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, AlarmListActivity.class);
		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost
				.newTabSpec("Alarm")
				.setIndicator(getString(R.string.liststring3), getResources().getDrawable(IconID))
				.setContent(intent);
		tabHost.addTab(spec);

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, BellmanOptions.class);
		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost
				.newTabSpec("Common_options")
				.setIndicator(getString(R.string.liststring8), getResources().getDrawable(R.drawable.options))
				.setContent(intent);
		tabHost.addTab(spec);
		
		if (!bStarted) {
			Context context = getApplicationContext();
			ChimeSettings.SetNextChime(context);
			bStarted = true;
	        SensorManager Manager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	        // Without an accelerometer the shake service is never started and bSensorSupported
	        // stays false for the rest of the process.
	        if (Manager == null || Manager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() <= 0) {
	        	bSensorSupported = false;
	        }
	        else {
				Intent i = new Intent(context, Shake_detect_service.class);
				startService(i);
	        }
		}
	
		final Intent onCreateIntent = getIntent();
		if (onCreateIntent != null) {
			String action = onCreateIntent.getAction();
			if (action != null) {
				if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
					// A boot launch only needs the startup work above, so the activity closes at
					// once. Reopening from recent tasks delivers the same intent with this flag
					// set, and then the activity stays open.
					if ((onCreateIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0)
						finish();
				}		
			}
		}
	}

	/**
	 * Scans Chime1, Chime2, … (or Shake1, …) and stops at the first key whose string is empty or
	 * missing. It returns true if any item scanned, removed ones aside, has "<name>Enable" set.
	 * With Chime1 disabled and Chime2 enabled it returns true. If Chime2 is empty, Chime3 is never
	 * read.
	 */
	boolean ItemAvailable(boolean bShake) {
		boolean bRet = false;
		int i = 1;
		String ItemKeyName, ItemName;
		
		if (bShake)
			ItemKeyName = "Shake";
		else
			ItemKeyName = "Chime";

		ItemName = ItemKeyName + i;
		boolean bItemStatus = settings.getBoolean(ItemName + "Enable", false);
		for(;!(settings.getString(ItemName, "")).equals("");) {
			if (bItemStatus && !settings.getString(ItemName, "").equals("@removed%")) {
				bRet = true;
				break;
			}
			i++;
			ItemName = ItemKeyName + i;
			bItemStatus = settings.getBoolean(ItemName + "Enable", false);
		}

		return bRet;
	}

	/**
	 * A value containing "/" is returned unchanged. Any other value is looked up in
	 * sounds_list_values and replaced by the entry at the same index in sounds_list, so the two
	 * arrays must stay in the same order.
	 */
	public static String RefrashSummary(Context context, String msPrelude) {
		String sRet = msPrelude;
		if (!sRet.contains("/")) {
			int i;
	    	String[] items = context.getResources().getStringArray(R.array.sounds_list_values);
	    	for(i=0;i<items.length;i++)
	    		if (items[i].equals(sRet)) break;
	    	String[] temp = context.getResources().getStringArray(R.array.sounds_list);
	    	sRet = temp[i];
		}
		return sRet;
	}
}
