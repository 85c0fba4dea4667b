package com.raltarel.bellman;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;

import java.util.Calendar;

/**
 * Plays one chime per start. It holds a partial wake lock from onCreate to onDestroy, so the CPU
 * stays awake while it vibrates and speaks.
 */
public class Chime_service extends Service {
	PowerManager.WakeLock wl;

	private final String ACTION_CHIME = "com.raltarel.bellman.CHIME";
	private final String ACTION_STOP_CHIME = "com.raltarel.bellman.STOPCHIME";
    private SpeakTime speaktime;
	private Context mContext;

    protected static long preTime = 0;


	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	
	@Override
	public void onCreate() {
		mContext = getApplicationContext();
		// get a PowerManager object to lock the CPU.
		PowerManager pm;
		pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"Chime_service");
		wl.acquire();
		super.onCreate();
	}
	
	@Override
    public void onDestroy(){
        super.onDestroy();
        wl.release();
    }
	
	private void ServiceStart(final String action){
		// contains is used because the action carries a suffix. The stop action does not contain
		// the chime action string, so it never enters this branch.
		if(action.contains(ACTION_CHIME))
		{
			
			// ignore repeated chime requests arriving too close together
			long curTime = System.currentTimeMillis();
			// preTime is static and is updated even when a request is dropped. Any request within
			// 100000 ms (100 s) of the previous one is ignored, and stops the service unless a
			// chime is speaking.
			long diffTime = curTime - preTime;
			preTime = curTime;
			if(diffTime < 100000){
				if(speaktime == null)
					stopSelf();
				return;
			}

			// action carries "...@<chime number>#<vibrate mode>"
			int indexofAT = action.indexOf('@')+1;
			int index = action.indexOf('#')+1;
			final int iChimeNum = Integer.valueOf(action.substring(indexofAT, index-1));
			index = Integer.valueOf(action.substring(index));
			boolean bVibrate=false;
			// Mode 1 never vibrates and 0 always does. Modes 2 and 5 vibrate when the ringer is
			// silent or vibrate-only (mode 0 or 1), and 3 when it is normal. Modes 4 and 5 also
			// vibrate while bPhoneActivating is set.
			if(index!=1){
				switch (index){
					case 0: bVibrate = true;
						break;
					case 2:
					case 3:
					case 4:
					case 5:
						AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
						if((index==2 || index==5) && am.getRingerMode() <=1)
							bVibrate = true;
						if(index==3 && am.getRingerMode() > 1)
							bVibrate = true;
						if((index==4 || index==5) && Shake_detect_service.bPhoneActivating)
							bVibrate = true;
						break;
				}
				if(bVibrate)
					new Thread(){
						public void run(){
                            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            // Repeat index 1 loops the pattern until cancel. The 2500 ms sleep
                            // allows one 2 s pulse.
                            long[] pattern = {0,2000,500};
                            v.vibrate(pattern,1);
                            try {
                                sleep(2500);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            // vibrate time
                            Calendar CurrentDate = Calendar.getInstance();
                            // The minute is read after the 2.5 s pause. On the hour, 500 ms pulses
                            // run for hour mod 12 seconds, e.g. 15:00 gives 3 pulses. Otherwise
                            // there are minute/15 pulses of 200 ms, e.g. :30 gives two pulses in
                            // 1400 ms.
                            if (CurrentDate.get(Calendar.MINUTE)==0 ){
                                int iHours = CurrentDate.get(Calendar.HOUR_OF_DAY) % 12 ==0 ? 12 : CurrentDate.get(Calendar.HOUR_OF_DAY) % 12;
                                long[] pattern1 = {0, 500,500};
                                v.vibrate(pattern1, 1);
                                try {
                                    sleep(iHours * 1000);
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }
                            } else {
                                int iTimes = CurrentDate.get(Calendar.MINUTE) /15;
                                long[] pattern2 = {0,200,500};
                                v.vibrate(pattern2,1);
                                try {
                                    sleep(iTimes * 700);
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            v.cancel();
						}
					}.start();
			}
			// Speech is skipped while bPhoneActivating is set, and the service stops at once.
			// Otherwise the speech thread stops it after speaking. speaktime is set before the
			// thread starts, so a stop request can always reach it.
			if(!Shake_detect_service.bPhoneActivating){
				speaktime = new SpeakTime(getApplicationContext());
				new Thread(){
					public void run(){
						speaktime.speaktimebegin(SpeakTime.CHIME, iChimeNum);
						stopSelf();
					}
				}.start();
			}
			else
				stopSelf();
		}
		
		// With nothing speaking there is nothing to wait for, so the service stops.
		if(action.equals(ACTION_STOP_CHIME)){
			if(speaktime!=null)
				speaktime.stop();
			else
				stopSelf();
		}
	}
	
	
	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		if(intent != null) {
            String action = intent.getAction();
            if(action != null) {
                ServiceStart(action);
            }
        }
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
            String action = intent.getAction();
            if(action != null) {
                ServiceStart(action);
            }
        }
        // START_STICKY restarts with a null intent, which is ignored above.
        return START_STICKY;
    }
}
