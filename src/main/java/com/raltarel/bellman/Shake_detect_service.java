/*
 * Runs in the background to speak the time on demand, mainly from shakes while the screen is off.
 * Start intents drive it through onStartCommand or onStart into GotoStart. There they become
 * music-app command broadcasts, headset media-button registration, a press/double-press timer, or
 * a shake-detection switch. SwitchShakeSensor registers the accelerometer listener and holds a
 * partial wake lock, and the listener counts back-and-forth shakes before calling SpeakTime on a
 * new thread. A Chime receiver, registered in onCreate, gets screen, time, headset and
 * media-button broadcasts, and a call-state listener stops chiming when a call goes off-hook;
 * onDestroy undoes each of these registrations.
 */
package com.raltarel.bellman;

import java.util.List;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class Shake_detect_service extends Service 
{
	/**
	 * Running sum of the directions of strong X moves, +1 for positive speed and -1 for negative;
	 * it returns to 0 after one move each way.
	 */
	private static int fangxiangleiji = 0;
	/**
	 * Back-and-forth shakes counted so far toward mShakeTimes; reset after speaking or when a
	 * shake sequence restarts.
	 */
	private static int icountTimes = 0;
	private static int mShakeTimes;
	/**
	 * Previous accepted X reading; updated on every accepted sample, not only on strong ones.
	 */
	private float last_x;
	private float x;
	
	private Context mContext;
	private final String ACTION_STOP_CHIME = "com.raltarel.bellman.STOPCHIME";
	private final String ACTION_IMMEDIATE_CHIME = "com.raltarel.bellman.IMMEDIATECHIME";
	private final String ACTION_MEDIA_NEXT = "com.raltarel.bellman.MEDIA_NEXT";
	private final String ACTION_MEDIA_PREVIOUS = "com.raltarel.bellman.MEDIA_PREVIOUS";
	private final String ACTION_MEDIA_STOP = "com.raltarel.bellman.MEDIA_STOP";
	private final String ACTION_HEADSET_PLUG0 = "com.raltarel.bellman.HEADSET0";
	private final String ACTION_HEADSET_PLUG1 = "com.raltarel.bellman.HEADSET1";
	private final String ACTION_HEADSET_UNREG = "com.raltarel.bellman.HEADSET_UNREG";
	private final String ACTION_HEADSET_REG = "com.raltarel.bellman.HEADSET_REG";
	
	/**
	 * Static so that whichever path releases the wake lock clears the flag, keeping acquire and
	 * release paired.
	 */
	private static boolean bPMacquired = false;
	
	private SensorManager mSensorManager01 = null;  
	/**
	 * Starting at -1 lets the first sample pass the 100 ms gap check; its huge diffTime makes that
	 * first speed near zero.
	 */
	private long lastUpdate = -1;
	private long lastDetectedTime = 0;
	/**
	 * Time of the last shake-triggered speech, used for the 5 second quiet period.
	 */
	private long lastSpeakTime = 0;
	/**
	 * Overwritten on each successful registration as sensitivity*10+1000, so the default
	 * sensitivity 50 gives 1500.
	 */
	private static int SHAKE_THRESHOLD = 4000;
	private String ShakeName;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	private final String SharedPreferenceName = "ChimeSettings";
	
	private BroadcastReceiver mReceiver;
	private Intent RegisteredReceiver;

	
	private HeadsetManager mHeadsetManager;
	private TeleListener mTeleListener;
	
	/**
	 * True from off-hook until idle; public static so it can be read without a service instance.
	 */
	public static boolean bPhoneActivating;

	/**
	 * Created only when a sensor manager exists, so every use sits behind the bPMacquired flag.
	 */
	private PowerManager.WakeLock wl = null;
	
	/**
	 * Event downtime of the press that started the current countdown; set to 0 after a double
	 * press so a third press starts a new one.
	 */
	private long keydowntime;
	private Thread lastingtime = null;
	private boolean bStopThread;
	// toggles music playback after 500 ms unless cancelled by a second key press
	Runnable LastTime = new Runnable(){
		public void run(){
			long starttime = System.currentTimeMillis();

			// Polls every 10 ms so a bStopThread set by a second press is seen well before the 500
			// ms ends.
			while(System.currentTimeMillis() - starttime < 500){
    			try {
					Thread.sleep(10);
				}
    			catch (InterruptedException e) {
					e.printStackTrace();
				}
    			
    			if(bStopThread)
    				break;
    		}
			
			if(!bStopThread){
				// If the stock playback service isn't running, launches the music app and spins
				// until that service appears, so the toggle broadcast has a receiver.
				if (!IsMusicRuning()) {
					Intent iMusic = getPackageManager().getLaunchIntentForPackage("com.android.music");

					if (iMusic != null) {
						startActivity(iMusic);

						while (!IsMusicRuning()) {
						}
					}
				}
				Intent i = new Intent("com.android.music.musicservicecommand.togglepause");
		        i.putExtra("command", "togglepause");
		        mContext.sendBroadcast(i); 
			}
		}
	};


			
	public void onCreate(){
			settings = getSharedPreferences(SharedPreferenceName, MODE_PRIVATE);
			mContext = this.getApplicationContext();

			editor = settings.edit();
						
			// Without a sensor manager no wake lock is made and the missing support is saved for
			// other screens to read.
			mSensorManager01 =  (SensorManager) getSystemService(SENSOR_SERVICE);  
			if(mSensorManager01 != null){
				wl = ((PowerManager)mContext.getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Shake_detect_service");
			}else{
				editor.putBoolean("ShakeSensorSupported",false);
				editor.commit();
			}
			
			IntentFilter filter = new IntentFilter(Intent.ACTION_DATE_CHANGED);
			filter.addAction(Intent.ACTION_TIME_CHANGED);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			filter.addAction(Intent.ACTION_MEDIA_BUTTON);
			
			mReceiver = new Chime();
			RegisteredReceiver = this.registerReceiver(mReceiver, filter);
			
			// Audio focus and media-button registration used by HeadsetManager exist only from
			// Froyo (API 8) on, so the manager is built only there.
			if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO){
				mHeadsetManager = new HeadsetManager();
				
				// Headset control defaults to on when the setting was never saved.
				if(settings.getBoolean("Headset_control", true))
					mHeadsetManager.RegHeadsetEventReceiver();
			}
			
			TelephonyManager mTelephonyMgr;
			mTelephonyMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
			
			// receive call status change event
			mTelephonyMgr.listen(mTeleListener = new TeleListener(), PhoneStateListener.LISTEN_CALL_STATE);
			bPhoneActivating = false;			
			
			super.onCreate();
	}
	
	
	/**
	 * Runs SpeakTime off the calling thread so neither the sensor callback nor the start handler
	 * blocks while the time is spoken; TaskNum is 0 for key presses and the shake number for
	 * shakes.
	 */
	private void ImmediateSpeakTime(final int TaskNum){
		new Thread(){
			public void run(){
				SpeakTime speaktime = new SpeakTime(getApplicationContext());
				speaktime.speaktimebegin(0, TaskNum);
			}
		}.start();
	}
	

	/**
	 * Scans all running services for the stock music playback service by class name.
	 */
	private boolean IsMusicRuning(){
		boolean bMusicRuning = false;
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);      
		List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
		
		for (ActivityManager.RunningServiceInfo info : list){      
			if ("com.android.music.MediaPlaybackService".equals(info.service.getClassName())){
				bMusicRuning = true;
			}
		}
		return bMusicRuning;
	}
	
		
	@Override  
	public IBinder onBind(Intent intent){
		return null;  
	}  
	
	private void GotoStart(Intent intent){

		String actionName = null;
		
		actionName = intent.getAction();
		
		if(actionName != null){
			// On Froyo+ headset actions are handled here and return. On older versions they fall
			// through to SwitchShakeSensor, which ignores them because they contain neither
			// "AutoSwitch" nor "Shake".
			if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO){
				if(actionName.equals(ACTION_HEADSET_PLUG0)
						|| actionName.equals(ACTION_HEADSET_UNREG)){
	
					mHeadsetManager.UnregHeadsetEventReceiver();
					return;
				}else if(actionName.equals(ACTION_HEADSET_PLUG1)
						|| actionName.equals(ACTION_HEADSET_REG)){
				
					if(settings.getBoolean("Headset_control", true))
						mHeadsetManager.RegHeadsetEventReceiver();
					
					return;
				}
			}
			
			if(actionName.equals(ACTION_MEDIA_NEXT))
			{
				Intent i = new Intent("com.android.music.musicservicecommand.next");
				i.putExtra("command", "next");
				mContext.sendBroadcast(i);
				
			}else if(actionName.equals(ACTION_MEDIA_PREVIOUS))
			{
				Intent i = new Intent("com.android.music.musicservicecommand.previous");
				i.putExtra("command", "previous");
				mContext.sendBroadcast(i);
				
			}else if(actionName.equals(ACTION_MEDIA_STOP))
			{
				Intent i = new Intent("com.android.music.musicservicecommand.stop");
				i.putExtra("command", "stop");
				mContext.sendBroadcast(i);
					
			}else if(actionName.equals(ACTION_IMMEDIATE_CHIME))
			{
				// Example: a press at downtime 10000 with keydowntime 0 gives 10000 > 1000, so the
				// 500 ms toggle countdown starts. A press at 10600 gives 600 and cancels it and
				// speaks the time instead. A press at 12000 would start a new countdown.
				long downtime = intent.getLongExtra("downtime", 0);
				if((downtime - keydowntime) > 1000){
					keydowntime = downtime;
					if((lastingtime != null)){
						if(lastingtime.isAlive()){
							bStopThread = true;
							lastingtime = null;
						}
					}
					lastingtime = new Thread (null, LastTime, "LastTime");
					bStopThread = false;
					lastingtime.start();
				}
				else{ 
					keydowntime = 0;
					if((lastingtime != null)){
						if(lastingtime.isAlive()){
							bStopThread = true;
							lastingtime = null;
						}
					}
					ImmediateSpeakTime(0);
					
				}
			}
			else
			{
				// Any other action is taken as a shake-switch command.
				SwitchShakeSensor(actionName);
			}
		}
	}//end of GotoStart

	
	/**
	 * Older-platform entry point; both start callbacks share GotoStart.
	 */
	public void onStart(Intent intent, int StartId){
		if(intent != null)
			GotoStart(intent);

	}

	public int onStartCommand(Intent intent, int flags, int startId){

		if(intent != null)
			GotoStart(intent);
			
		// A sticky service may be restarted with a null intent, which is why both callbacks check
		// for null.
		return START_STICKY;
	}

	
	// "AutoSwitch<n>": tens digit selects the shake task, units digit 0 turns detection off, 1 turns it on
	private void SwitchShakeSensor(String actionName){
		
		if(mSensorManager01 != null){
			int iNum;
			if(actionName.contains("AutoSwitch")){
				// substring(10) drops the 10-character "AutoSwitch" prefix; "AutoSwitch21" gives
				// iNum 21, ShakeName "Shake2", and units digit 1 means on.
				iNum = Integer.parseInt(actionName.substring(10));
				ShakeName = "Shake" + ( iNum/10);
			}
			else
			{
				// A plain name such as "Shake3" is treated as iNum 0, which means turn detection
				// on.
				iNum = 0;
				ShakeName = actionName;
				if(!ShakeName.contains("Shake"))
					return;
			}
			
			// Detection stops while Chime reports the screen on, or on an explicit off command;
			// the wake lock is released only if this service holds it.
			if(Chime.wasScreenOn || ((iNum > 0) && ((iNum%10) == 0))){
				mSensorManager01.unregisterListener(mSensorListener, SensorManager.SENSOR_ACCELEROMETER);
				if(bPMacquired){
					bPMacquired = false;
					wl.release();
				}
			}
			else if(!Chime.wasScreenOn && ((iNum == 0) || ((iNum%10) == 1)))
			{
				// Unregistering first keeps repeated on commands from stacking registrations.
				mSensorManager01.unregisterListener(mSensorListener, SensorManager.SENSOR_ACCELEROMETER);
				if(mSensorManager01.registerListener(mSensorListener,  
						SensorManager.SENSOR_ACCELEROMETER , SensorManager.SENSOR_DELAY_FASTEST)){
					
					if(!bPMacquired){
						wl.acquire();
						bPMacquired = true;
					}
						
					// A larger sensitivity setting raises the threshold: 0 gives 1000 and 100
					// gives 2000.
					SHAKE_THRESHOLD =  (settings.getInt(ShakeName + "Sensitivity", 50))*10 + 1000;
					mShakeTimes = settings.getInt(ShakeName + "ShakeTimes", 1);
				}		
			}
			
		}
	}
	

	  
	private final SensorListener mSensorListener = new SensorListener() {  
			public void onAccuracyChanged(int sensor, int accuracy) {   
			}  
			
			public void onSensorChanged(int sensor, float[] values) {        	
				long curTime;
				
				if (sensor == SensorManager.SENSOR_ACCELEROMETER) {  
					curTime = System.currentTimeMillis();  
					
					// ignore shakes for 5 seconds after the time was spoken
					if ((curTime - lastUpdate) > 100 && (curTime - lastSpeakTime) > 5000) {  
						// diffTime is always over 100 ms here, because the check above filters
						// shorter gaps.
						long diffTime = curTime - lastUpdate;  
						lastUpdate = curTime;  
						
						x = values[SensorManager.DATA_X];  
						
						// Speed is the X change per ms scaled by 10000; a change of 15 over 100 ms
						// gives 1500, just reaching the default threshold.
						float speed = ((x - last_x)/ diffTime) * 10000;  
						
						if (Math.abs(speed) > SHAKE_THRESHOLD) {  
							
							// A new sequence starts if the last strong move is over 3 s old or two
							// strong moves went the same way (sum ±2); the current move is then
							// counted from zero.
							if(((curTime - lastDetectedTime) > 3000) || (Math.abs(fangxiangleiji) >= 2))
							{
								fangxiangleiji = 0;
								icountTimes = 0;
							}
							
							lastDetectedTime = curTime;
							if(speed > 0){
								fangxiangleiji ++;
							}else
								fangxiangleiji --;
				
							// a back-and-forth movement counts as one shake
							if(fangxiangleiji == 0)
							{
								icountTimes++;
								
								// With mShakeTimes 2, two full back-and-forth pairs are needed,
								// each strong move within 3 s of the previous one.
								if(icountTimes == mShakeTimes)
								{
										lastSpeakTime = curTime;
										// substring(5) drops "Shake" to get the task number passed
										// to SpeakTime.
										ImmediateSpeakTime( Integer.parseInt(ShakeName.substring(5)) );
										icountTimes = 0;
								}
							}

						}
						
						last_x = x;  
						
					}
				}
			}

	};//end of mSensorListener


	/**
	 * Makes Chime the media-button receiver and asks for transient, duckable music focus after a 1
	 * second delay on its own thread; it registers again when focus is lost for good.
	 */
	class HeadsetManager{

		private Thread DelayRegWait = null;

        private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener(){
            public void onAudioFocusChange(int focusChange){
               switch(focusChange){
               // Permanent focus loss restarts the delayed registration so the headset buttons
               // come back here.
               case AudioManager.AUDIOFOCUS_LOSS:
            	   RegHeadsetEventReceiver();
                 break;
               }
            }
        };

		Runnable DelayRegTime = new Runnable(){
			public void run(){
				long starttime = System.currentTimeMillis();
				
				while(System.currentTimeMillis() - starttime < 1000){
	    			try {
						Thread.sleep(10);
					}
	    			catch (InterruptedException e) {
						e.printStackTrace();
					}
	    		}
				
				if(mAudioManager != null){
					mAudioManager.registerMediaButtonEventReceiver(mbCN);
					int result = mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC,
	               			AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
			        if( result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED){  
			        	Log.d("requestAudioFocus", "fail!");
			        }
				}
			}
		};//end of DelayRegTime

		/**
		 * Uses the outer mContext, so the manager must be built after onCreate sets it, as it is.
		 */
		private AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		private ComponentName mbCN = new ComponentName(getPackageName(), Chime.class.getName());
		
		/**
		 * Each call starts a new delayed registration; an earlier thread still waiting is not
		 * stopped, only its reference is dropped.
		 */
		public void RegHeadsetEventReceiver(){
			if((DelayRegWait != null)){
				if(DelayRegWait.isAlive())
					DelayRegWait = null;
			}
			
			DelayRegWait = new Thread (null, DelayRegTime, "DelayRegMediaKey");
			DelayRegWait.start();
			
		}

		/**
		 * Undoes both parts of the registration: the media-button receiver and the audio focus
		 * request.
		 */
		private void UnregHeadsetEventReceiver(){
			if(mAudioManager != null)
				mAudioManager.unregisterMediaButtonEventReceiver(mbCN);
			if(mAudioFocusListener != null)
				mAudioManager.abandonAudioFocus(mAudioFocusListener);
		}
		
	}//end of HeadsetManager

	
	public void onDestroy(){
		if(wl != null && bPMacquired){
			wl.release();
			bPMacquired = false;
		}
		
		// Same version gate as in onCreate, since mHeadsetManager exists only there.
		if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO){
			mHeadsetManager.UnregHeadsetEventReceiver();
		}

		if(RegisteredReceiver != null)
			unregisterReceiver(mReceiver);
		
		// Unregistering without a sensor argument removes the listener from every sensor.
		if(mSensorManager01 != null)
			mSensorManager01.unregisterListener(mSensorListener);

		((TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE))
			.listen(mTeleListener, PhoneStateListener.LISTEN_NONE);

		super.onDestroy();
	}//end of onDestroy()
	

	/**
	 * Tracks call state; going off-hook marks the phone busy and sends the stop action to both
	 * Chime_service and AlarmService so nothing chimes during a call.
	 */
	class TeleListener extends PhoneStateListener {
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			//phone state
			switch(state)
			{	
			// Returning to idle allows chiming again.
			case TelephonyManager.CALL_STATE_IDLE: 
				bPhoneActivating = false;
				break; 
			case TelephonyManager.CALL_STATE_OFFHOOK:	
				bPhoneActivating = true;
			
				Intent i = new Intent(ACTION_STOP_CHIME,Uri.parse(ACTION_STOP_CHIME),mContext,Chime_service.class);
				mContext.startService(i);
				i = new Intent(ACTION_STOP_CHIME,Uri.parse(ACTION_STOP_CHIME),mContext,AlarmService.class);
				mContext.startService(i);

				break; 
			case TelephonyManager.CALL_STATE_RINGING: 
				break; 
			default: 
				break; 
			} 			
			
		}// end of onCallStateChanged
	}//end of TeleListener
			
}
