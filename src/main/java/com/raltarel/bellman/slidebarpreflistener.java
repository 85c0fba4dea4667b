/*
 * Shows a dialog when a preference is clicked, letting the user set a volume (keys ShakeVolume,
 * ChimeVolume, AlarmVolume) or a shake sensitivity with a seek bar. The starting value is read
 * from static fields on ShakeSettings, AlarmSettings or ChimeSettings. OK writes the chosen value
 * back to those fields, and for ShakeVolume and Sensitivity also into the "ChimeSettings" shared
 * preferences, then updates the preference summary. A value of -1 means the system volume is used.
 * On a volume dialog, releasing the bar plays a bell sample on a background thread, after stopping
 * any earlier test through the shared volatile flag.
 */
package com.raltarel.bellman;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

public class slidebarpreflistener implements Preference.OnPreferenceClickListener {

	Context mContext;
	private SeekBar SlideBar;
	private TextView ShowPercentage;
	/**
	 * iProgressValue is the value loaded when the dialog opens and the one saved on OK, with -1
	 * meaning system volume; volume is the latest bar position, read by the test-sound thread.
	 */
	private int iProgressValue, volume;
	private CheckBox System_vol, Muted_in_silent;
	private final String SharedPreferenceName="ChimeSettings";
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	private String sSettingsKeyName;
	private boolean bMutedInSilent;
	/**
	 * Volatile so the playing thread sees a stop request set from the UI thread.
	 */
	private volatile boolean bToStopTest;
	/**
	 * The most recent test-sound thread; null until the first test starts.
	 */
	private Thread sound_thr=null;

	@Override
	public boolean onPreferenceClick(Preference preference) {
		mContext = preference.getContext();
		settings = mContext.getSharedPreferences(SharedPreferenceName, Context.MODE_PRIVATE);
		// A fresh editor is taken on each click; nothing is written until the OK handler commits
		// it.
		editor = settings.edit();
		LayoutInflater factory = LayoutInflater.from(mContext);
        View LayoutView;

        sSettingsKeyName = preference.getKey();
        int iTitleID;

        // 根据preference key决定用哪个layout
        if (0 == sSettingsKeyName.compareTo("ShakeVolume")
        		|| 0 == sSettingsKeyName.compareTo("ChimeVolume")
        		|| 0 == sSettingsKeyName.compareTo("AlarmVolume")) {
        	// volume control layout
        	iTitleID = R.string.volume;

        	// Use volume control layout
        	LayoutView = factory.inflate(R.layout.volume, null);

        	System_vol = (CheckBox)LayoutView .findViewById(R.id.system_vol);
        	SlideBar = (SeekBar) LayoutView.findViewById(R.id.volumeBar);
        	Muted_in_silent = (CheckBox)LayoutView.findViewById(R.id.muted_silent);

        	if (0 == sSettingsKeyName.compareTo("ShakeVolume"))
        	{
        		iProgressValue = ShakeSettings.miVolume;
        		// ShakeVolume has no muted-in-silent option, so the box is hidden and
        		// bMutedInSilent is not loaded here.
        		Muted_in_silent.setVisibility(View.INVISIBLE);
        	}
    		// Compares the preference key directly; in this branch it still equals
    		// sSettingsKeyName.
    		if (0 == preference.getKey().compareTo("AlarmVolume")) {
    			iProgressValue = AlarmSettings.miAlarmVolume;
    			bMutedInSilent = AlarmSettings.mbMutedInSilent;
    		}
    		if (0 == preference.getKey().compareTo("ChimeVolume")) {
    			iProgressValue = ChimeSettings.miChimeVolume;
    			bMutedInSilent = ChimeSettings.mbMutedInSilent;
    		}
    		Muted_in_silent.setChecked(bMutedInSilent);

        	// onclick event for system_vol and Muted_in_silent in volume layout
			System_vol.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					boolean bChecked = System_vol.isChecked();
					SlideBar.setEnabled(!bChecked);
					Muted_in_silent.setEnabled(!bChecked);
				}});
			Muted_in_silent.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					bMutedInSilent = Muted_in_silent.isChecked();
				}
			});

			// check system_vol when the volume is -1
			if (iProgressValue == -1) {
				// With -1 the bar and the muted box are disabled, so only the system-volume choice
				// applies.
				SlideBar.setEnabled(false);
				System_vol.setChecked(true);
				Muted_in_silent.setEnabled(false);
			}
			else {
				System_vol.setChecked(false);
			}
        }
        else {
        	// sensitivity control layout
        	System_vol = null;
    		// The key is replaced with "Sensitivity", so the OK handler stores under that name
    		// whatever the preference's own key is.
    		sSettingsKeyName = "Sensitivity";
    		iProgressValue = ShakeSettings.miSensitivityProgress;
    		iTitleID = R.string.sensitivity;

    		// Use sensitivity control layout
        	LayoutView = factory.inflate(R.layout.sensitivity, null);
        	SlideBar = (SeekBar) LayoutView.findViewById(R.id.sensitivityBar);
        }

        // Set default slide bar location
        if (iProgressValue >= 0)
        	SlideBar.setProgress(iProgressValue);

        ShowPercentage = (TextView) LayoutView.findViewById(R.id.percentage);
		// Example: ChimeVolume at 40 with muted set shows "40%; " followed by the muted-in-silent
		// text.
		ShowPercentage.setText(String.valueOf(iProgressValue) + "%" + 
    			(bMutedInSilent ? "; " + mContext.getString(R.string.muted_in_silent) : ""));

		// Set on SeekBar change listener
        SlideBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				// The live label shows only the percentage, without the muted suffix.
				ShowPercentage.setText(String.valueOf(arg1) + "%");
				volume = arg1;
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				// System_vol is null only in the sensitivity dialog, which plays no test sound.
				if(System_vol != null) {
					// Stops the previous test before starting another, so only one plays; this
					// blocks the UI thread until the old thread ends.
					StopTestSound(sound_thr);
					sound_thr = new Thread(null,mSoundTask,"Test sound");
					// The flag is cleared only after the old thread has ended; left set, the new
					// thread would stop its sound straight away.
					bToStopTest = false;
					sound_thr.start();
				}
			}
		});

        // Set dialog and wait for confirm
        AlertDialog dlg = new AlertDialog.Builder(mContext)
         .setTitle(iTitleID)
         .setView(LayoutView)
         .setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener(){
        	 // A checked system box saves -1; otherwise the bar's current position is saved.
        	 public void onClick(DialogInterface dialog, int whichButton){
        		// update iProgressValue
        		if (System_vol != null && System_vol.isChecked() == true)
        			iProgressValue = -1;
        		else
        			iProgressValue = SlideBar.getProgress();

        		// write back to static variables
        		if (0 == sSettingsKeyName.compareTo("ShakeVolume")) {
        			ShakeSettings.miVolume = iProgressValue;
        			editor.putInt("ShakeVolume", iProgressValue);
        		}
        		else if (0 == sSettingsKeyName.compareTo("Sensitivity")) {
        			ShakeSettings.miSensitivityProgress = iProgressValue;
        			editor.putInt("Sensitivity", iProgressValue);
        		}
        		// Alarm and chime values update only the static fields and are not put into the
        		// editor.
        		if (0 == preference.getKey().compareTo("AlarmVolume")) {
        			AlarmSettings.miAlarmVolume = iProgressValue;
        			AlarmSettings.mbMutedInSilent = bMutedInSilent;
        		}
        		if (0 == preference.getKey().compareTo("ChimeVolume")) {
        			ChimeSettings.miChimeVolume = iProgressValue;
        			ChimeSettings.mbMutedInSilent = bMutedInSilent;
        		}
        		if (iProgressValue == -1)
        			preference.setSummary(R.string.system_vol);
        		else
        			preference.setSummary(String.valueOf(iProgressValue) + "%" + 
        				(bMutedInSilent ? "; " + mContext.getString(R.string.muted_in_silent) : ""));
        		// commit writes the shared preferences synchronously before the dialog closes.
        		editor.commit();
            }
        })
         .setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener(){
        	 public void onClick(DialogInterface dialog, int whichButton){
        	 }
        })
        .create();
        dlg.show();

		// Returning false leaves the click unconsumed.
		return false;
	}

	// 写成Thread模式是为了能让预览声音的功能在另外一个线程中运行。
	// 而SeekBar的事件必须在主线程中运行。
	private void SoundTest() {
		AudioManager mAudioManager = (AudioManager) mContext
		.getSystemService(Context.AUDIO_SERVICE);
		int max, sysVol;
		max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		sysVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Scales the percentage to the stream's range with integer division, e.g. max 15 and
		// volume 40 give 600 / 100 = 6.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume * max / 100,0);
		// MediaPlayer.create 里面的create做了prepare()这个步骤，create 得到的MediaPlayer状态已经是prepared状态，后面直接可以start mediaplayer
		int id = mContext.getResources().getIdentifier("bell", "raw", mContext.getPackageName());
		// getIdentifier returns 0 when no raw resource named bell exists, and then nothing is
		// played.
		if (id != 0) {
			MediaPlayer mp = MediaPlayer.create(mContext, id);
			if (mp != null) {
				mp.start();
				// 播放中轮询停止标志
				while (mp.isPlaying())
				{
					// Polls the stop flag while playing; after stop, isPlaying turns false and the
					// loop ends.
					if (bToStopTest)
						mp.stop();
				}
				mp.release();
			}
			// Puts the music stream back to the volume it had before the test.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, sysVol, 0);
		}
	}
	
	private void StopTestSound(Thread snd_thr) {
		if (snd_thr != null) {
			// Raises the stop flag, then spins until that thread's loop ends and it exits.
			bToStopTest = true;
			// 等待thread结束
			while ( snd_thr.isAlive() == true) {}
		}
	}

	/**
	 * Wraps SoundTest so it can run on its own thread.
	 */
	Runnable mSoundTask = new Runnable() { public void run() { SoundTest();}};

}
