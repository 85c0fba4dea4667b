/*
 * Runs one alarm at a time: it rings, vibrates, shows notifications and drives the AlarmWindow
 * activity. Intents arrive through onStart or onStartCommand and are routed by ServiceStart to
 * start, stop, snooze or halt handlers. AlarmStart reads the alarm's flag word and schedules the
 * next occurrence. It then launches a sound thread and a vibrate thread. These threads share the
 * volatile iState and sAlarmKeyName with the handlers: snooze and stop change iState, and the
 * threads poll it to pause, resume or end. Short waits are done on mBinder's monitor.
 */
package com.raltarel.bellman;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.Vibrator;

import java.util.Calendar;

public class AlarmService extends Service {

	static final String CS_ALARM_START = "com.raltarel.bellman.AlarmStart";
	static final String CS_ALARM_STOP = "com.raltarel.bellman.AlarmStop";
	static final String CS_ALARM_SNOOZE = "com.raltarel.bellman.AlarmSnooze";
	static final String CS_ALARM_SNOOZEN = "com.raltarel.bellman.AlarmSnoozeN";
	static final String CS_ALARM_COUNTDOWN = "com.raltarel.bellman.countdown";
	static final String CS_ALARM_RESUME = "com.raltarel.bellman.resume";
	static final String CS_ALARM_HALT = "com.raltarel.bellman.alarmhalt";
	static final String CS_ALARM_DISSNOOZE = "com.raltarel.bellman.dis_snooze";
	final int COUNTDOWN_FLAG   = 0x10;
	/**
	 * Flag masks for the alarm's "_Miscellaneous" value; bits 12 and up hold the loop mode.
	 */
	final int REPEAT_FLAG    = 7;
	final int DISPLAY_FLAG = 0x20;
	final int SPEAKTIME_FLAG = 0x40;
	final int VIBRATE_FLAG   = 0x80;
	final int ACTIVED_ALARM = 0x100;
	int iMiscellaneous;
	private SpeakTime speaktime;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	private Context mContext;
	private int miSnoozeDuration;
	private boolean bRingtone;
	private boolean bCountdown;
	private boolean bDisplay;
	private boolean bSpeaktime;
	private boolean bVibrate;
	private Thread sound_thr;
	private Thread vibrate_thr;
	private long SnoozeTime; 
	private long endTime; 
	private int iLoop_mode;

	final private String SharedPreferenceName = "ChimeSettings";
	final String ACTION_STOP_CHIME = "com.raltarel.bellman.STOPCHIME";
	@Override
	public void onCreate() {
		mContext = getApplicationContext();
		settings = mContext.getSharedPreferences(SharedPreferenceName, MODE_PRIVATE);
		editor = settings.edit();
		speaktime = new SpeakTime(getApplicationContext());
	}	
	private void ServiceStart(String actionName,String AlarmKeyName)
	{
		if (actionName != null)
		{
			// Actions are matched with contains because notification intents carry the action
			// followed by the key name. A SnoozeN action also contains the Snooze action, so
			// AlarmSnooze runs first and the SnoozeN block then cancels the notification and sets
			// iState to 5.
			if (actionName.contains(AlarmService.CS_ALARM_START)){
				AlarmStart(AlarmKeyName);
			}
			if (actionName.contains(AlarmService.CS_ALARM_STOP)){	
				AlarmStop(AlarmKeyName);
			}
			if (actionName.contains(AlarmService.CS_ALARM_SNOOZE))
			{
				AlarmSnooze(AlarmKeyName);
			}

			if (actionName.contains(AlarmService.CS_ALARM_SNOOZEN))
			{
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager mNM = (NotificationManager) getSystemService(ns);
				// The notification id is the number parsed from the key name after its first five
				// characters; notify and cancel must use the same id.
				mNM.cancel(Integer.parseInt(AlarmKeyName.substring(5)));
				iState = 5;
				sAlarmKeyName = null;
			}

			if (actionName.contains(AlarmService.CS_ALARM_HALT))
			{
				// The window is only told to halt when it is visible; the held key is cleared in
				// either case.
				if (AlarmWindow.bVisiable)
					IntentAlarmWindow(AlarmService.CS_ALARM_HALT, sAlarmKeyName); 
				sAlarmKeyName = null;
			}

			if (actionName.contains(ACTION_STOP_CHIME))
			{
				if (speaktime != null)
					speaktime.stop();
			}
		}
	}
	
	
	@Override
	public void onStart(Intent intent, int startId) {
		if (intent!=null)
		{
			String AlarmKeyName = intent.getStringExtra("AlarmKeyName");
			final String actionName = intent.getAction();
			ServiceStart(actionName,AlarmKeyName);
		}
	}
	@Override
	public int  onStartCommand(Intent intent, int flags, int startId){
		if (intent != null)
		{
			String AlarmKeyName = intent.getStringExtra("AlarmKeyName");
			final String actionName = intent.getAction();
			ServiceStart(actionName,AlarmKeyName);
		}
		return START_STICKY;
	}


	private void AlarmHalt(String AlarmKeyName ) {		
		showNotification(AlarmKeyName, AlarmService.CS_ALARM_HALT);
	}
	private void AlarmSnooze(String AlarmKeyName )
	{
		if (speaktime != null)
			speaktime.stop();
		// iState 2 makes both worker threads stop ringing and wait out the snooze period.
		iState =2;

		showNotification(AlarmKeyName, AlarmService.CS_ALARM_SNOOZEN);			
	}
	private void AlarmStop(String AlarmKeyName )
	{
		if (speaktime != null)
			speaktime.stop();
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNM2 = (NotificationManager) getSystemService(ns);
		mNM2.cancel(Integer.parseInt(AlarmKeyName.substring(5)));
		// iState 5 ends the worker loops without their finishing step, which runs only when iState
		// is below 2.
		iState = 5;
		sAlarmKeyName = null;

	}
	private void AlarmStart(String AlarmKeyName )
	{
		// A still-held alarm that used the window is halted before its key is replaced by the new
		// one.
		if (sAlarmKeyName !=null && (bDisplay || iLoop_mode >=6))
		{
			AlarmHalt(sAlarmKeyName);
		}
		sAlarmKeyName = AlarmKeyName;
		iMiscellaneous = settings.getInt(sAlarmKeyName+"_Miscellaneous", 0xB079);
		// Example: a value of 0x7000 and above gives loop mode 7, which indexes iRing_times and
		// means 120 seconds of ringing.
		iLoop_mode= iMiscellaneous >>12;
		bVibrate = (iMiscellaneous & VIBRATE_FLAG)!=0;
		bDisplay = (iMiscellaneous & DISPLAY_FLAG)!=0;
		bRingtone =settings.getString(sAlarmKeyName+"_Prelude", "music").equals("silent")? false:true;
		bSpeaktime =  (iMiscellaneous & SPEAKTIME_FLAG)!=0;
		bCountdown = (iMiscellaneous & COUNTDOWN_FLAG)!=0;
		miSnoozeDuration = settings.getInt(AlarmKeyName+"_Duration", 1); 
		// The stored step becomes milliseconds in 5-minute units: a stored 1 gives (1+1)*5*60*1000
		// = 600000 ms, or 10 minutes.
		miSnoozeDuration = (miSnoozeDuration+1)*5*60*1000;

		if (bDisplay || iLoop_mode >=6 )
		{
			showNotification(AlarmKeyName, AlarmService.CS_ALARM_START);
			IntentAlarmWindow(AlarmService.CS_ALARM_START, AlarmKeyName);
		}

		final int Alarmindex = Integer.parseInt(AlarmKeyName.substring(5));


		// A null result means there is no further occurrence, so the active bit is cleared and
		// saved instead of sending a new alarm.
		Calendar SpecifiedCalendar = AlarmListActivity.SetAlarm(Alarmindex, settings, true);

		if (SpecifiedCalendar != null) {
			AlarmListActivity.SendAlarm(mContext, SpecifiedCalendar,Alarmindex);
		} else {
			iMiscellaneous &= ~ACTIVED_ALARM;
			editor.putInt(AlarmKeyName+"_Miscellaneous", iMiscellaneous);
			editor.commit();
		}


		// wake up windows
		iState = 0;
		int check = 0;
			// Waits up to 20 × 50 ms = 1 second for the window to become visible before starting
			// sound.
			if (bDisplay || iLoop_mode >=6 )
			{
				while(!AlarmWindow.bVisiable && check<20)
				{
					waiter(50);
					check++;
				}		    
			}

			// Threads left over from a previous alarm are stopped by setting iState to 5, and are
			// given up to 100 × 30 ms = 3 seconds to exit. iState is then reset to 0 for the new
			// threads.
			if ((sound_thr!=null && sound_thr.isAlive()) ||
					(vibrate_thr!=null && vibrate_thr.isAlive()))
			{
				iState = 5;
				check = 0;
				if (speaktime !=null)
					speaktime.stop();
				while(((sound_thr!=null && sound_thr.isAlive()) ||(vibrate_thr!=null && vibrate_thr.isAlive())) && check <100)
				{
					waiter(30);
					check++;
				}		    
				iState = 0;
			}
			if (bRingtone || bSpeaktime || bCountdown)
			{
				// No sound thread is started while the shake-detection service reports the phone
				// as active; vibration still starts.
				if (!Shake_detect_service.bPhoneActivating)
				{
					sound_thr = new Thread(null, mSoundTask,"AlarmService");
					sound_thr.start();
				}
			}

			if (bVibrate)
			{
				vibrate_thr = new Thread(null, mVibrateTask,"AlarmService");
				vibrate_thr.start();
			}


	}
	private void waiter(long mms)
	{
		// Pauses for up to mms milliseconds on mBinder's monitor and ignores any interruption.
		synchronized(mBinder) {
			try{
				mBinder.wait(mms);
			}catch(Exception e){}
		}	
	}
	/**
	 * States used by the threads: 0 ringing, 1 resumed after snooze, 2 snoozing, 4 finished, 5
	 * stopped. Loops continue only while the value is below 4.
	 */
	volatile int iState = 0;
	private volatile String sAlarmKeyName = null;
	private void showNotification(String AlarmKeyName, String action) {

		final String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNM = (NotificationManager) getSystemService(ns);

		CharSequence text = AlarmKeyName;
		Notification notification = new Notification(R.drawable.alarmclock, text,
				System.currentTimeMillis());

		final String AlarmTitle = settings.getString(AlarmKeyName, " ");
		Class<?> cls = AlarmService.class;
		if (action.equals(AlarmService.CS_ALARM_START))
		{
			cls = AlarmWindow.class;			
		} 
		// Appending the key name to the action keeps the pending intents of different alarms
		// apart.
		Intent i = new Intent(action + AlarmKeyName, 
				Uri.parse(action + AlarmKeyName), this, cls);		
		i.putExtra("AlarmKeyName", AlarmKeyName);
		Calendar SpecifiedCalendar = Calendar.getInstance();
		SpecifiedCalendar.setTimeInMillis(System.currentTimeMillis());
		SpecifiedCalendar.add(Calendar.MILLISECOND,miSnoozeDuration);	

		PendingIntent contentIntent;
		String sNotiText;

		if (action.equals(AlarmService.CS_ALARM_START))
		{
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
			contentIntent = PendingIntent.getActivity(this, 0, i, 0);
			sNotiText = AlarmTitle;
		}
		else
		{
			// Snooze and halt notifications route back to this service and disappear once tapped.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			contentIntent = PendingIntent.getService(this, 0, i, 0);
			if (action.equals(AlarmService.CS_ALARM_SNOOZEN))
			{
				// The shown time is now plus the snooze length, for example 07:00 plus 600000 ms
				// shows 7:10.
				sNotiText = AlarmTitle + ": "
				+ getString(R.string.snooze_text)+SpecifiedCalendar.get(Calendar.HOUR_OF_DAY)+":"
				+String.format("%02d", SpecifiedCalendar.get(Calendar.MINUTE))+
				getString(R.string.snooze_cancel);
			}
			else
			{
				sNotiText = AlarmTitle+" "+getString(R.string.halt_text);
			}
		}

		notification.setLatestEventInfo(this, getString(R.string.alarm),
				sNotiText, contentIntent);

		mNM.notify(Integer.parseInt(AlarmKeyName.substring(5)), notification);
	}
	Runnable mSoundTask = new Runnable() {
		public void run() {	    	              
			int iType = SpeakTime.ALARM;
			// The plain ALARM type is kept when speech and ringtone are both on, and also when
			// both are off.
			if (bSpeaktime && !bRingtone)iType = SpeakTime.ALARM_NO_PRELUDE;
			if (!bSpeaktime && bRingtone)iType = SpeakTime.ALARM_NO_SPEAKTIME;
			speaktime.restart();
			if (bCountdown)
			{
				// Counts down from 10 to 1, updating the window each step and padding each step to
				// about one second. Snooze or stop cuts the countdown short.
				for (int i = 10; i > 0 && iState < 4 ; i--)
				{			
					long startTime = System.currentTimeMillis();
					IntentAlarmWindow(CS_ALARM_COUNTDOWN+i, sAlarmKeyName);
					speaktime.speaktimebegin(i+100,0);
					synchronized(mBinder){
						try{
							// At least 1 ms, since a wait of 0 would never end.
							mBinder.wait(Math.max(1, 1000-(System.currentTimeMillis()-startTime)));
						}catch(Exception e){}
					}		    
				}
			}			
			int i=0;
			if (iLoop_mode >5)
			{
				// Modes above 5 ring for a time span; for mode 6, iRing_times gives 60 seconds.
				// Modes 0 to 5 ring a count of times instead, for example mode 2 rings 3 times.
				endTime = System.currentTimeMillis()+iRing_times[iLoop_mode]*1000;
			}
			while(((iLoop_mode >5)?(System.currentTimeMillis()<endTime):i< iRing_times[iLoop_mode]) && iState <4)
			{
				if (iLoop_mode <=5)
				{
					i++;
				}
				speaktime.speaktimebegin(iType,0);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (iState ==2)
				{
					SnoozeTime = System.currentTimeMillis()+miSnoozeDuration;
					speaktime.restart();
					while((System.currentTimeMillis()<SnoozeTime) && (iState ==2)
					)
					{
						synchronized(mBinder) {
							try{
								mBinder.wait(100);
							}catch(Exception e){}
						}	
					}	
					// If the snooze ran out without a stop, ringing restarts in full: the end time
					// or counter is reset and the window is told to resume.
					if (iState ==2)
					{
						iState =1;
						if (iLoop_mode >5)
						{
							endTime = System.currentTimeMillis()+iRing_times[iLoop_mode]*1000;
						}else{	i=0;}
						IntentAlarmWindow(CS_ALARM_RESUME, sAlarmKeyName);						
					}
				}
			}

			// Only a natural end (iState 0 or 1) marks the alarm finished. Alarms using the window
			// get a halt notification; others just release the key.
			if (iState < 2)
			{
				iState = 4;

				if (bDisplay || iLoop_mode >= 6 )
				{

					IntentAlarmWindow(CS_ALARM_DISSNOOZE, sAlarmKeyName); 	

					AlarmHalt(sAlarmKeyName);
				}
				else{
					sAlarmKeyName = null;
				}				
			}


		}
	};
	/**
	 * Loop-mode table: entries 0 to 5 are ring counts, entries 6 to 13 are seconds.
	 */
	final int [] iRing_times = {1,2,3,4,5,10,60,120,180,240,300,600,900,1200};

	Runnable mVibrateTask = new Runnable() {
		public void run() {     
			Vibrator v = (Vibrator) AlarmService.this.getSystemService(Context.VIBRATOR_SERVICE);			

			int i=0;
			if (iLoop_mode >5)
			{
				endTime = System.currentTimeMillis()+iRing_times[iLoop_mode]*1000;
			}
			while(((iLoop_mode >5)?(System.currentTimeMillis()<endTime):i< iRing_times[iLoop_mode]) && iState <4)
			{
				if (iLoop_mode <=5)
				{
					i++;
				}
				{
					v.vibrate(500);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (iState ==2)
					{
						SnoozeTime = System.currentTimeMillis()+miSnoozeDuration;
						while(System.currentTimeMillis()<SnoozeTime && iState ==2)
						{
							synchronized(mBinder) {
								try{
									mBinder.wait(100);
								}catch(Exception e){}
							}	
						}	
						if (iState ==2)
						{
							iState =1;
							if (iLoop_mode >5)
							{
								endTime = System.currentTimeMillis()+iRing_times[iLoop_mode]*1000;
							}else{	i=0;}

							IntentAlarmWindow(CS_ALARM_RESUME, sAlarmKeyName);					
						}
					}
				} 
			}
			// A running sound thread finishes the alarm itself, so ringing that starts after the
			// countdown is not cut off.
			if (iState < 2 && (sound_thr == null || !sound_thr.isAlive()))
			{
				iState = 4;
				if (bDisplay || iLoop_mode >= 6 )
				{
					IntentAlarmWindow(CS_ALARM_DISSNOOZE, sAlarmKeyName);
					AlarmHalt(sAlarmKeyName);
				}else {
					sAlarmKeyName = null;}
				v.cancel();
			}			
		}						 
	};
	private void IntentAlarmWindow(final String action, final String AlarmKeyName){

		// Resuming restores the start notification, which the snooze notification had replaced.
		if (action.equals(AlarmService.CS_ALARM_RESUME))
		{
			showNotification(AlarmKeyName, AlarmService.CS_ALARM_START);
		}

		Intent intent = new Intent(action, 
				Uri.parse(action), mContext, AlarmWindow.class);		
		intent.putExtra("AlarmKeyName", AlarmKeyName);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(intent);

	}

	/**
	 * Also serves as the shared monitor object for every timed wait in this service.
	 */
	private final IBinder mBinder = new Binder() {
		@Override protected boolean onTransact(int code, Parcel data, Parcel reply, 
				int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	};
	@Override 
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
