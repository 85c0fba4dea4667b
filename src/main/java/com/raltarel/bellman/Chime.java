/*
 * Turns system and app broadcasts into service or activity starts. Headset plug and media-button
 * events become commands for Shake_detect_service. Screen on/off records the screen state and
 * starts shake detection for the first active shake schedule. The chime action starts
 * Chime_service for the first matching chime schedule, reschedules through
 * ChimeSettings.SetNextChime, and may trigger a shake auto-switch. Boot completion can open
 * Bellman. Schedules are numbered preference entries ("Chime1", "Shake1", ...) scanned from 1
 * until an empty name; disabled entries and those marked "@removed%" are skipped.
 */
package com.raltarel.bellman;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class Chime extends BroadcastReceiver {

	/**
	 * Static, so the value outlives one onReceive call: it starts true, each screen on/off
	 * broadcast overwrites it, and the chime branch reads it.
	 */
	public static boolean wasScreenOn = true;

	/**
	 * Reassigned at the start of every onReceive; the helper methods read this field, so they work
	 * only after that assignment.
	 */
	private SharedPreferences settings;

	private final String SharedPreferenceName = "ChimeSettings";
	private final String ACTION_CHIME=
		"com.raltarel.bellman.CHIME";
	private final String ACTION_IMMEDIATE_CHIME=
		"com.raltarel.bellman.IMMEDIATECHIME";
	private final String ACTION_MEDIA_NEXT = 
		"com.raltarel.bellman.MEDIA_NEXT";
	private final String ACTION_MEDIA_PREVIOUS = 
		"com.raltarel.bellman.MEDIA_PREVIOUS";
	private final String ACTION_MEDIA_STOP = 
		"com.raltarel.bellman.MEDIA_STOP";
	private final String ACTION_HEADSET_PLUG0 = 
		"com.raltarel.bellman.HEADSET0";
	private final String ACTION_HEADSET_PLUG1 = 
		"com.raltarel.bellman.HEADSET1";
		
    @Override
	public void onReceive(Context context, Intent intent) {
	    Intent intentService;

    	settings = context.getSharedPreferences(SharedPreferenceName, 0);
    	String actionName = intent.getAction();
    	if (actionName==null) return;
    	
    	// Forwarded only from Froyo on and while "Headset_control" is on (default true); a "state"
    	// extra of 1 selects HEADSET1, any other value or a missing extra selects HEADSET0.
    	if ((Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO ) && actionName.equals(Intent.ACTION_HEADSET_PLUG) && settings.getBoolean("Headset_control", true)) {
	    	if (intent.getIntExtra("state", 0)==1) {
	    		intentService = new Intent(ACTION_HEADSET_PLUG1, 
	    	        Uri.parse(ACTION_HEADSET_PLUG1),
	    	        context, Shake_detect_service.class);
	    	} else {
	    		intentService = new Intent(ACTION_HEADSET_PLUG0, 
	    	        Uri.parse(ACTION_HEADSET_PLUG0),
	    	        context, Shake_detect_service.class);
	    	}
			context.startService(intentService);
    	}
    	
    	if (actionName.equals(Intent.ACTION_MEDIA_BUTTON) && settings.getBoolean("Headset_control", true)) {
    		long downtime;
    		
     		// Before Froyo the media-button broadcast is aborted so lower-priority receivers of
     		// the ordered broadcast do not also handle it.
     		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) abortBroadcast();

    		KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
    		int action = key.getAction();
    		int keycode = key.getKeyCode();
    		downtime = key.getEventTime();
    		
    		// Only key release acts, so one press and release sends one command; key codes other
    		// than the four below leave intentService null and nothing starts.
    		if (KeyEvent.ACTION_UP == action) {
    			intentService = null;
    			if (KeyEvent.KEYCODE_MEDIA_NEXT == keycode) {
    	    		intentService = new Intent(ACTION_MEDIA_NEXT, 
    	    		        Uri.parse(ACTION_MEDIA_NEXT),
    	    		        context, Shake_detect_service.class);
  				}
    			if (KeyEvent.KEYCODE_HEADSETHOOK == keycode) {
    	    		intentService = new Intent(ACTION_IMMEDIATE_CHIME, 
    	    		        Uri.parse(ACTION_IMMEDIATE_CHIME),
    	    		        context, Shake_detect_service.class);
    	    		// The release event's time is what travels under the "downtime" extra.
    	    		intentService.putExtra( "downtime",   downtime );
  				}
    			if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == keycode) {
    	    		intentService = new Intent(ACTION_MEDIA_PREVIOUS, 
    	    		        Uri.parse(ACTION_MEDIA_PREVIOUS),
    	    		        context, Shake_detect_service.class);
  				}
    			if (KeyEvent.KEYCODE_MEDIA_STOP == keycode) {
    	    		intentService = new Intent(ACTION_MEDIA_STOP, 
    	    		        Uri.parse(ACTION_MEDIA_STOP),
    	    		        context, Shake_detect_service.class);
  				}
    			if (null != intentService) context.startService(intentService);
    		}
     	}

    	if (actionName.equals(Intent.ACTION_SCREEN_OFF) ||
    	        actionName.equals(Intent.ACTION_SCREEN_ON)) {
    		
    		wasScreenOn = actionName.equals(Intent.ACTION_SCREEN_ON);
    		int AllowedShake;
    		AllowedShake = isShakeAllowed();
    		if(AllowedShake>0) {
    	        // The action carries the schedule index, e.g. "Shake2" when the second shake
    	        // schedule is active, while the data Uri is the same for all.
    	        intentService = new Intent("Shake"+AllowedShake, 
    	        Uri.parse("Shake"),
    	        context, Shake_detect_service.class);
    			context.startService(intentService);
    		}
    	}
		
    	if (actionName.equals(ACTION_CHIME)) {
        	int iChimeAllowed;
        	Intent intentChime;
        	
        	iChimeAllowed = isAllowed(context);
        	if (iChimeAllowed>0) {
            	// Vibration defaults to 1 and is packed into the action, e.g. schedule 3 with
            	// vibrate 0 gives "com.raltarel.bellman.CHIME@3#0".
            	int iVibrate = settings.getInt("Chime"+iChimeAllowed+"Vibrate", 1);
        	    intentChime = new Intent(ACTION_CHIME+"@"+iChimeAllowed+"#"+iVibrate, 
		        Uri.parse(ACTION_CHIME),
		        context, Chime_service.class);
        		context.startService(intentChime);
        	}
    		// The next chime is scheduled on every tick, whether or not this one sounded.
    		ChimeSettings.SetNextChime(context);
    		// Auto-switch is checked only while the last screen broadcast was screen-off.
    		if (wasScreenOn == false) {
    			int iShakeSwitch = isTimeOfShakeSwitch();
    			if (iShakeSwitch>0) {
    	    		Intent intentSwitch = new Intent("AutoSwitch"+iShakeSwitch, 
    	        		        Uri.parse("AutoSwitch"),
    	    		        context, Shake_detect_service.class);
    	    		context.startService(intentSwitch);  			
    			}
    		}
    	}
    	
	    if (actionName.equals(android.content.Intent.ACTION_BOOT_COMPLETED)) {
    		boolean bAutostart;

    		bAutostart = settings.getBoolean("Autostart", true);
    		if (bAutostart) ActivateMainWindow(context);
    	}

	}

	/**
	 * Requests up to 30 running tasks but inspects only the first, the foreground one; returns
	 * false when its base activity class name contains Bellman's name, and true otherwise,
	 * including for an empty list.
	 */
	boolean bNotTop(Context context) {
		final int intGetTastCounter = 30;
		boolean bNotRunningTop = true;

		ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> mRunningTasks = mActivityManager.getRunningTasks(intGetTastCounter);
		Iterator<ActivityManager.RunningTaskInfo> iterator = mRunningTasks.iterator();
		if (iterator.hasNext()) {
			ActivityManager.RunningTaskInfo amTask = iterator.next();
			if (amTask.baseActivity.getClassName().contains(Bellman.class.getName())) {
				bNotRunningTop = false;
			}
		}
		return bNotRunningTop;
	}
	
	void ActivateMainWindow(Context context) {
		Intent intentMainAct = null;
		
		intentMainAct = new Intent(Intent.ACTION_BOOT_COMPLETED, 
		        Uri.parse(Intent.ACTION_BOOT_COMPLETED),
		        context, Bellman.class);
		// A receiver context has no activity task, so the new-task flag is needed to start an
		// activity from here.
		intentMainAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intentMainAct);
	}

	// Times are compared as HHMM; a span whose start is not before its end wraps past midnight
	boolean isInSpan(int StartHour, int StartMinute, int EndHour, int EndMinute) {
		Calendar c;
		int iStartTime, iEndTime, iCurTime;
		int iCurrentHour;
		int iCurrentMinute;
		boolean bRet;
	
		bRet = false;
		c = Calendar.getInstance();
		
		iStartTime = StartHour * 100 + StartMinute;
		iEndTime   = EndHour   * 100 + EndMinute;
		c.setTimeInMillis(System.currentTimeMillis());
		iCurrentHour   = c.get(Calendar.HOUR_OF_DAY);
		iCurrentMinute = c.get(Calendar.MINUTE);
		if ((iCurrentHour<12)&&(c.get(Calendar.AM_PM)==Calendar.PM)) {
			iCurrentHour += 12;
		}
		iCurTime = iCurrentHour * 100 + iCurrentMinute;
		// Both ends are inclusive. For 22:00–06:00, start 2200 > end 600 takes the wrap branch, so
		// 23:30 (2330) and 05:00 (500) match and 12:00 does not. Equal start and end also wrap,
		// and every time matches.
		if (iStartTime < iEndTime) {
			if ((iCurTime >= iStartTime) &&
				(iCurTime <= iEndTime)) {
				bRet = true;	
			}
		} else {
			if ((iCurTime >= iStartTime) ||
				(iCurTime <= iEndTime)) {
				bRet = true;
			} 
		}
		return bRet;
	}

	/**
	 * Acts only at minute 0: returns i*10+1 when the hour equals the start hour of the first
	 * enabled schedule for today, i*10 when it equals the end hour, else 0. Schedule 2 starting at
	 * 5 gives 21 at 05:00. Configured minutes are ignored here.
	 */
	int isTimeOfShakeSwitch() {
		Calendar c;
    	int i;
    	int iRet;
    	
    	iRet = 0;
		c = Calendar.getInstance();
		if (c.get(Calendar.MINUTE)==0) {
	    	for (i=1;
	    		!settings.getString("Shake"+i, "").equals("");
	    		i++) {
	    		if (settings.getBoolean("Shake"+i+"Enable", false) && !settings.getString("Shake"+i, "").equals("@removed%")) {
	    			// Monday is bit 0, Sunday bit 6
	    			int iWeekDay = c.get(Calendar.DAY_OF_WEEK) - 2;
	    			// DAY_OF_WEEK is Sunday=1..Saturday=7, so Monday maps to 0, Saturday to 5, and
	    			// Sunday's -1 becomes 6; Wednesday (4) gives 2, mask bit 4. The default mask
	    			// 127 allows all seven days.
	    			if (iWeekDay < 0) iWeekDay = 6;
	    			int iPoint = 1 << iWeekDay;
	    			if ((settings.getInt("Shake"+i+"Weekdays", 127) & iPoint) != 0) {
	    				int iStartHour, iEndHour;
	    				iStartHour = settings.getInt("Shake"+i+"StartHour",5);
	    				iEndHour   = settings.getInt("Shake"+i+"EndHour",22);
	    				if (c.get(Calendar.HOUR_OF_DAY) == iStartHour) {
	    					iRet = i*10+1;
	    					break;
	    				} else if (c.get(Calendar.HOUR_OF_DAY) == iEndHour) {
	    	    			iRet = i*10;
	    					break;
	    				}
	    			}
	    		}
	    	}
		}
    	return iRet;	
	}
	
	/**
	 * Returns the index of the first enabled shake schedule whose weekday bit and time span
	 * (default 05:00–22:00) include now, or 0 when none does.
	 */
	int isShakeAllowed() {
		Calendar c;
    	int i;
    	int iRet;
    	
    	iRet = 0;
		c = Calendar.getInstance();
    	for (i=1;
    		!settings.getString("Shake"+i, "").equals("");
    		i++) {
    		if (settings.getBoolean("Shake"+i+"Enable", false) && !settings.getString("Shake"+i, "").equals("@removed%")) {
    			int iWeekDay = c.get(Calendar.DAY_OF_WEEK) - 2;
    			if (iWeekDay < 0) iWeekDay = 6;
    			int iPoint = 1 << iWeekDay;
    			if ((settings.getInt("Shake"+i+"Weekdays", 127) & iPoint) != 0) {
    				int iStartHour, iEndHour, iStartMinute, iEndMinute;
    				iStartHour   = settings.getInt("Shake"+i+"StartHour",5);
    				iStartMinute = settings.getInt("Shake"+i+"StartMinute",0);
    				iEndHour     = settings.getInt("Shake"+i+"EndHour",22);
    				iEndMinute   = settings.getInt("Shake"+i+"EndMinute",0);
    				if (isInSpan(iStartHour, iStartMinute, iEndHour, iEndMinute)) {
    					iRet = i;
    					break;
    				}    
    			}
    		}
    	}
    	return iRet;	
	}

	/**
	 * A schedule matches when the current minute fits its "Every" value and its weekday and span
	 * include now; the first match wins and 0 means no chime.
	 */
	int isAllowed(Context context) {
		Calendar c;
	    int i;
	    int iRet;
	    long now;
		
    	iRet = 0;
		c = Calendar.getInstance();
		now = System.currentTimeMillis();
		c.setTimeInMillis(now);
	    for (i=1;
		!settings.getString("Chime"+i, "").equals("");
		i++) {
			if (settings.getBoolean("Chime"+i+"Enable", false) && !settings.getString("Chime"+i, "").equals("@removed%")) {
				int iEveryTime = settings.getInt("Chime"+i+"Every", 0);
				// Values 0, 1 and 2 need the minute to be divisible by 60, 30 and 15. At 10:45
				// only a 15-minute schedule qualifies; any other value never matches.
				switch (iEveryTime) {
					case 0: // hourly
						if (c.get(Calendar.MINUTE)==0) {
							iRet = i;
						}
						break;
					case 1:	// 30 min
						if (c.get(Calendar.MINUTE)%30==0) {
							iRet = i;
						}
						break;
					case 2: // 15 min
						if (c.get(Calendar.MINUTE)%15==0) {
							iRet = i;
						}
						break;
				}
				
				if (iRet>0) {
					int iWeekDay = c.get(Calendar.DAY_OF_WEEK) - 2;
					if (iWeekDay < 0) iWeekDay = 6;
					int iPoint = 1 << iWeekDay;
					if ((settings.getInt("Chime"+i+"Weekdays", 127) & iPoint) != 0) {
						int iStartHour, iEndHour, iStartMinute, iEndMinute;
						iStartHour   = settings.getInt("Chime"+i+"StartHour",5);
						iStartMinute = settings.getInt("Chime"+i+"StartMinute",0);
						iEndHour     = settings.getInt("Chime"+i+"EndHour",22);
						iEndMinute   = settings.getInt("Chime"+i+"EndMinute",0);
						if (!isInSpan(iStartHour, iStartMinute, iEndHour, iEndMinute)) {
							// Clearing iRet lets the loop try the next schedule instead of
							// returning one outside its window.
							iRet = 0;
						}
					} else {
						iRet = 0;
					}
					if (iRet>0) {
						break;
					}
				}	
			}
		}
	    	
		return iRet;
	}
}
