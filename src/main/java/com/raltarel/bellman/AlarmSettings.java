/*
 * Edits one alarm's settings on a preference screen backed by the "ChimeSettings" shared
 * preferences file, keyed by an alarm key name from the launch intent or, when none is given, the
 * first free "AlarmN" slot. onCreate reads the stored values into fields, unpacks a packed int of
 * flags, repeat type and loop mode, and fills in the preference summaries. While the screen is
 * open, preference changes, the time/date dialog and the sound list dialog update those fields.
 * onPause writes the fields back and commits them only after the OK button has set bOk. Several of
 * the fields are static, so their values outlive a single screen instance.
 */
package com.raltarel.bellman;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;

import java.util.Calendar;

public class AlarmSettings extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {
	/**
	 * Masks for the packed "_Miscellaneous" int: bits 0 to 2 hold the repeat type, these masks
	 * select single flags, and the bits from 12 upward hold the loop mode.
	 */
	final int ENABLE_ALARM 		= 0x08;
	final int COUNTDOWN_FLAG	= 0x10;
	final int DISPLAY_FLAG 		= 0x20;
	final int SPEAKTIME_FLAG 	= 0x40;
	final int VIBRATE_FLAG 		= 0x80;
	final int ACTIVED_ALARM 	= 0x100;
	final int CHANGED_ALARM		= 0x200;
	
	static final String CS_CUS_TIME = "com.raltarel.bellman.customize";
	static final String ALARM_TIME = "com.raltarel.bellman.alarmtime";

	/**
	 * Set when a new alarm slot is created, when the time dialog returns, or when any watched
	 * preference changes; onPause stores it as CHANGED_ALARM. onCreate resets it because it is
	 * static.
	 */
	public static boolean AlarmbChanged; 		// Alarm Changed;

	/**
	 * Volume in percent, or -1 to show the system volume summary; onPause writes it back under
	 * "_Volume".
	 */
	public static int miAlarmVolume;
	public static boolean mbMutedInSilent;
	
    private final String SharedPreferenceName = "ChimeSettings";
    private String sAlarmKeyName;
    private String msAlarmName;

    private SharedPreferences settings;

    private Context mContext;
    private boolean mb12Hour;
    
    /**
     * Only the OK button sets this; onPause saves the fields only when it is true.
     */
    private boolean bOk = false;
    private boolean mbEnabled;      // Alarm Enabled;
    private boolean mbCountdown;	// Alarm Countdown;
    private boolean mbActivated;	// Alarm Activated;
  
    private Intent intent;
    
    /**
     * Sound name. "silent" counts as no sound when deciding whether volume is enabled, and a value
     * containing "/" is passed to SoundListDialog as a file on the SD card.
     */
    private static String msPrelude;
    private int miAlarmSnzDuration;// Alarm Snooze Duration.
    private boolean mbVibrate; 		// Alarm Vibrate Enabled;
    private boolean mbDisplay;		// Alarm Need Display;
    private boolean mbSpeaktime;	// Alarm Speak time; 
    private int miLoopMode;
    private int miRepeatType;
	/**
	 * Weekday bit mask used only by repeat type 1; it defaults to 255 when nothing is stored.
	 */
	private static int mAlarmWeekdays;	// Alarm the Days of weekdays
	private int mAlarmCusTimeUnit;         // Time Unit of custom;
	private int mAlarmCusinterval;         // Interval Time of custom;
	private int mAlarmCusTimes;            // Times of custom;
 
	/**
	 * Month comes from Calendar.MONTH, so it is zero-based.
	 */
	private static int mAlarmHour;					// Alarm Hour;
	private static int mAlarmMinute;                // Alarm Minute;
	private static int mAlarmYear;					// Alarm Year;
	private static int mAlarmMonth;					// Alarm Month;
	private static int mAlarmDayOfMonth;            // Alarm Daysofmonth;
	
    private Preference AlarmTimePref;
    private Preference PreludePref;
    private Preference AlarmVolumePref;
    private Editor editor;
    private UpdateDisplay ud;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.alarmsettings);
		setContentView(R.layout.itemsettings); 
		

		settings = getSharedPreferences(SharedPreferenceName, MODE_PRIVATE);
		editor = settings.edit();
		mb12Hour = settings.getBoolean("isTwelve", false);
		
		mContext = this.getApplicationContext();

		ud = new UpdateDisplay(this, !mb12Hour);
		
		AlarmbChanged = false;
		
        // With no extras, the loop tries "Alarm1", "Alarm2" and so on until a slot holds "@null@"
        // (absent) or "@removed%". For example, if Alarm1 and Alarm2 exist and Alarm3 is absent,
        // the key becomes "Alarm3". A new slot is marked changed at once.
        Bundle bunde = getIntent().getExtras();
        if (bunde == null) {
    		int ix=0;
	    	do {
	    		ix++;
	    		sAlarmKeyName = settings.getString("Alarm"+ix, "@null@");
	    	} while (!sAlarmKeyName.equals("@null@") && !sAlarmKeyName.equals("@removed%"));

	    	sAlarmKeyName = "Alarm" + ix;
    		AlarmbChanged = true;
        } else
        	sAlarmKeyName = bunde.getString("AlarmKeyName");
		// The current time supplies defaults for an alarm that has never been saved.
		int[] CurTime = CurrentTime(false);
        

        // Default: loop mode 11, speak time, display, countdown, enabled, repeat type 1.
        int iMiscellaneous = settings.getInt(sAlarmKeyName+"_Miscellaneous", ((11 << 12)+SPEAKTIME_FLAG+DISPLAY_FLAG+COUNTDOWN_FLAG+ENABLE_ALARM+1));

        // With the default 45177, which is 11<<12 plus 0x40, 0x20, 0x10, 0x08 and 1, this yields
        // loop mode 11, repeat type 1, and enabled, countdown, display and speak time on, with
        // vibrate and activated off.
        mbEnabled     = (iMiscellaneous & ENABLE_ALARM)!= 0;
        // No mask is applied, so every bit from 12 upward is read as loop mode.
        miLoopMode     = iMiscellaneous >> 12;
        miRepeatType  = iMiscellaneous & 0x07;
        mbCountdown   = (iMiscellaneous & COUNTDOWN_FLAG)!= 0;
        mbDisplay     = (iMiscellaneous & DISPLAY_FLAG )!= 0;
        mbSpeaktime   = (iMiscellaneous & SPEAKTIME_FLAG)!= 0;
        mbVibrate     = (iMiscellaneous & VIBRATE_FLAG)  != 0;
        mbActivated   = (iMiscellaneous & ACTIVED_ALARM) != 0;

		EditTextPreference AlarmNamePref = (EditTextPreference) findPreference("AlarmTitle");
		// The display name is stored under the bare key; absent or removed markers fall back to
		// the key itself.
		msAlarmName = settings.getString(sAlarmKeyName, sAlarmKeyName);
		if (msAlarmName.equals("@removed%") || msAlarmName.equals("@null@"))
			msAlarmName = sAlarmKeyName;
		AlarmNamePref.setSummary(msAlarmName);
		AlarmNamePref.setText(msAlarmName);
		setTitle(getString(R.string.setalarm) + "-"+msAlarmName);

        mAlarmHour = settings.getInt(sAlarmKeyName+"_Hour", CurTime[0]);
        mAlarmMinute = settings.getInt(sAlarmKeyName+"_Minute", CurTime[1]);

        mAlarmYear = settings.getInt(sAlarmKeyName+"_Year", CurTime[3]);
        mAlarmMonth = settings.getInt(sAlarmKeyName+"_Month",CurTime[4]);
        mAlarmDayOfMonth = settings.getInt(sAlarmKeyName+"_DayOfMonth",CurTime[5]);

        mAlarmCusTimeUnit = settings.getInt(sAlarmKeyName+"_TimeUnit", 0);
        mAlarmCusinterval = settings.getInt(sAlarmKeyName+"_Interval", 1);
        mAlarmCusTimes = settings.getInt(sAlarmKeyName+"_Times", 1);

		mAlarmWeekdays = settings.getInt(sAlarmKeyName+"_weekdays", 255);

		// A click opens AlarmTimeDateDlg with the current fields. The repeat type is used as the
		// request code, so onActivityResult knows which extras to read back.
		AlarmTimePref = findPreference("Alarm_time");
        AlarmTimePref.setOnPreferenceClickListener(
        		new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Bundle bunde = new Bundle();
						bunde.putInt("Hour", mAlarmHour);
						bunde.putInt("Minute", mAlarmMinute);
						bunde.putInt("RequestCode", miRepeatType);
						bunde.putBoolean("isTwelve", mb12Hour);
						// Type 1 sends only the weekdays. Type 4 sends its custom fields and then
						// falls into default, so it also sends the date. All other types send only
						// the date.
						switch (miRepeatType) {
						case 1: 
							bunde.putInt("Weekdays", mAlarmWeekdays);
							break;
						case 4: 
							bunde.putInt("TimeUnit", mAlarmCusTimeUnit);
							bunde.putInt("Interval", mAlarmCusinterval);
							bunde.putInt("Times", mAlarmCusTimes);
						default:
							bunde.putInt("Year", mAlarmYear);
		        			bunde.putInt("Month", mAlarmMonth);
		        			bunde.putInt("Day", mAlarmDayOfMonth);
							break;
						}
						
						Intent i = new Intent(CS_CUS_TIME,
								Uri.parse(CS_CUS_TIME),
								getApplicationContext(),
								AlarmTimeDateDlg.class);

				        i.putExtras(bunde);
				        // A repeat type read from the packed int is at most 7, so it never equals
				        // the sound dialog's request code 10.
				        startActivityForResult(i, miRepeatType);

						return true;
					}
        		}
        );
        
	
    	String sAlarmTime;
		// Each repeat type has its own assembly overload; the result is HTML, rendered through
		// Html.fromHtml.
		switch (miRepeatType) {							// update display
		case 1:
			sAlarmTime=ud.assembly(mAlarmMinute, mAlarmHour, mAlarmWeekdays);
			break;
		case 4:
			sAlarmTime=ud.assembly(mAlarmCusinterval,
					mAlarmCusTimeUnit,
					mAlarmCusTimes,
					mAlarmMinute, mAlarmHour,
					mAlarmDayOfMonth, mAlarmMonth, mAlarmYear);
			break;
		default:
			sAlarmTime=ud.assembly(miRepeatType,
					mAlarmMinute, mAlarmHour,
					mAlarmDayOfMonth, mAlarmMonth, mAlarmYear);
			break;
		}
		AlarmTimePref.setSummary(Html.fromHtml(sAlarmTime));
		AlarmTimePref.setEnabled(mbEnabled);
       
		CheckBoxPreference AlarmEnablePref = (CheckBoxPreference) findPreference("AlarmEnabled");
		AlarmEnablePref.setChecked(mbEnabled);
        
        ListPreference AlarmLoopModePref = (ListPreference) findPreference("Loop_mode");
        // The stored loop mode is used as a list index here, but the change handler parses the
        // value string instead. The two agree only if the list values are 0, 1, 2 and so on, in
        // order.
        AlarmLoopModePref.setValueIndex(miLoopMode);	
        AlarmLoopModePref.setSummary(AlarmLoopModePref.getEntry());
        AlarmLoopModePref.setEnabled(mbEnabled);
        
    	CheckBoxPreference DisplayEnablePref = (CheckBoxPreference) findPreference("Display");
        // Loop modes 6 and above force Display on and lock the checkbox; setting mbDisplay makes
        // onPause store it as on.
        if (miLoopMode < 6) {
            DisplayEnablePref.setChecked(mbDisplay);
            DisplayEnablePref.setEnabled(mbEnabled);
        } else {
            DisplayEnablePref.setChecked(true);
            DisplayEnablePref.setEnabled(false);
            mbDisplay = true;
        }
               
		ListPreference AlarmRepeatTypePref = (ListPreference) findPreference("Repeat_type");
		AlarmRepeatTypePref.setValueIndex(miRepeatType);
        AlarmRepeatTypePref.setSummary(AlarmRepeatTypePref.getEntry());
        AlarmRepeatTypePref.setOnPreferenceChangeListener(
			new onRepeatTypeChangeListener());
        AlarmRepeatTypePref.setEnabled(mbEnabled);
     
        CheckBoxPreference CountdownEnablePref = (CheckBoxPreference) findPreference("Countdown");
        CountdownEnablePref.setChecked(mbCountdown);
        CountdownEnablePref.setEnabled(mbEnabled);
        

        PreludePref = findPreference("Select_Ringtone");
        msPrelude = settings.getString(sAlarmKeyName+"_Prelude", "music");
        PreludePref.setSummary(Bellman.RefrashSummary(mContext, msPrelude));
        PreludePref.setOnPreferenceClickListener(
        	new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					boolean bSDcard = false;
	        		// A "/" in the name is taken as a file path rather than a built-in sound name.
	        		if (msPrelude.contains("/"))
	        			bSDcard = true;

					Bundle bunde = new Bundle();
					bunde.putBoolean("bSDcard", bSDcard);
					bunde.putString("SoundName", msPrelude);
					Intent intent = new Intent(AlarmSettings.this,
							SoundListDialog.class);
					intent.putExtras(bunde);
					// Request code 10 marks the sound dialog in onActivityResult.
					startActivityForResult(intent, 10);
					
					return true;
				}     	
		});
		PreludePref.setEnabled(mbEnabled);
        
        CheckBoxPreference SpeaktimeEnablePref = (CheckBoxPreference) findPreference("Speaktime");
        SpeaktimeEnablePref.setChecked(mbSpeaktime);
        SpeaktimeEnablePref.setEnabled(mbEnabled);
        
        CheckBoxPreference VibrateEnablePref = (CheckBoxPreference) findPreference("Vibrate");
        VibrateEnablePref.setChecked(mbVibrate);
        VibrateEnablePref.setEnabled(mbEnabled);
        
        AlarmVolumePref = findPreference("AlarmVolume");
		miAlarmVolume = settings.getInt(sAlarmKeyName+"_Volume",75);
		mbMutedInSilent = settings.getBoolean(sAlarmKeyName+"_AutoMuted",true);
		// If miAlarmVolume is "-1" then display summary of system volume.
		AlarmVolumePref.setSummary( (miAlarmVolume == -1)? getString(R.string.system_vol) : ""+miAlarmVolume + "%"+
				(mbMutedInSilent?"; "+mContext.getString(R.string.muted_in_silent):""));
		// Volume matters only when the alarm is enabled and something is audible: countdown,
		// spoken time, or a sound other than "silent".
		AlarmVolumePref.setEnabled( mbEnabled && (mbSpeaktime || mbCountdown || !msPrelude.equals("silent")) );
		AlarmVolumePref.setOnPreferenceClickListener(new slidebarpreflistener());
        
        ListPreference SnoozeDurationPref = (ListPreference) findPreference("SnoozeDuration");
        // The stored number is used directly as the list index; default index 1.
        miAlarmSnzDuration = settings.getInt(sAlarmKeyName+"_Duration", 1);// Snooze Duration list index, default is 1
        SnoozeDurationPref.setValueIndex(miAlarmSnzDuration);
        SnoozeDurationPref.setSummary(SnoozeDurationPref.getEntry());
        SnoozeDurationPref.setEnabled(mbEnabled);
     
        Button OkBtn = (Button) findViewById(R.id.ok_btn);
        OkBtn.setOnClickListener(
     	new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag must be set before finish() so that onPause sees it; Cancel only
				// finishes, so nothing is saved.
				bOk = true;
				finish();
			}
		});
        
        Button CancelBtn = (Button) findViewById(R.id.cancel_btn);
        CancelBtn.setOnClickListener(
        new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

        // The result is RESULT_OK with the key name under both extras, even when Cancel closes the
        // screen, because it is set here.
        intent = getIntent();
        intent.putExtra("AlarmKeyName", sAlarmKeyName);
        intent.putExtra("AlarmTitleName", sAlarmKeyName);
        setResult(RESULT_OK, intent);
	}

	/**
	 * Returns hour (0–23), minute, second, year, zero-based month, day of month and day of week at
	 * indices 0 to 6. With bCountdown, 15 seconds are added first, so 10:59:50 becomes 11:00:05
	 * and rolls the minute and hour.
	 */
	public static int[] CurrentTime(boolean bCountdown) {
		int[] CurTime = new int[7];
		
		Calendar CurrentDate = Calendar.getInstance();
		
		if (bCountdown)
			CurrentDate.add(Calendar.SECOND, 15);

		CurTime[0]=CurrentDate.get(Calendar.HOUR_OF_DAY);	// Current Time Hour;
		CurTime[1]=CurrentDate.get(Calendar.MINUTE);		// Current Time Minute;
		CurTime[2]=CurrentDate.get(Calendar.SECOND);		// Current Time Second;
		CurTime[3]=CurrentDate.get(Calendar.YEAR);			// Current Date Year;
		CurTime[4]=CurrentDate.get(Calendar.MONTH);			// Current Date Month;
		CurTime[5]=CurrentDate.get(Calendar.DAY_OF_MONTH);	// Current Date Day;
		CurTime[6]=CurrentDate.get(Calendar.DAY_OF_WEEK);	// Current day of week;
		
		return CurTime;
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Results other than RESULT_OK are ignored, so a cancelled dialog leaves the fields as
    	// they were.
    	if (resultCode == RESULT_OK) {  	

    		if (requestCode == 10) {
				Bundle bunde = data.getExtras();
				msPrelude = bunde.getString("SoundName");

                PreludePref.setSummary(Bellman.RefrashSummary(mContext, msPrelude));

				// A new sound can turn the volume setting on or off; for example, choosing
				// "silent" with countdown and speak time off disables it.
				AlarmVolumePref.setEnabled( mbCountdown || mbSpeaktime || !msPrelude.equals("silent") );
    		} else {
    	    	// Any other code comes from the time dialog and equals the repeat type it was
    	    	// launched with. Missing extras read as 0.
    	    	AlarmbChanged = true;

    	    	Bundle bunde = data.getExtras();

    	    	mAlarmHour  = bunde.getInt("Hour", 0);
    	    	mAlarmMinute  = bunde.getInt("Minute", 0);
    	    	switch (requestCode) {
    			case 1: 
    				mAlarmWeekdays = bunde.getInt("Weekdays", 0);
    				break;
    			// Like the launch switch, case 4 falls into default and also reads the date.
    			case 4: 
    				mAlarmCusTimeUnit = bunde.getInt("TimeUnit", 0);
    				mAlarmCusinterval = bunde.getInt("Interval", 0);
    				mAlarmCusTimes = bunde.getInt("Times", 0);
    			default:
    		    	mAlarmYear = bunde.getInt("Year", 0);
    		    	mAlarmMonth = bunde.getInt("Month", 0);
    		    	mAlarmDayOfMonth = bunde.getInt("Day", 0);
    				break;
    			}

    	    	String sAlarmTime;
    			switch (miRepeatType) {							// update display
    			case 1:
    				sAlarmTime = ud.assembly(mAlarmMinute,
    						mAlarmHour,
    						mAlarmWeekdays);
    				break;
    			case 4:
    				sAlarmTime = ud.assembly(mAlarmCusinterval,
    						mAlarmCusTimeUnit,
    						mAlarmCusTimes,
    						mAlarmMinute, mAlarmHour,
    						mAlarmDayOfMonth, mAlarmMonth, mAlarmYear);
    				break;
    			default:
    				sAlarmTime = ud.assembly(miRepeatType,
    						mAlarmMinute, mAlarmHour,
    						mAlarmDayOfMonth, mAlarmMonth, mAlarmYear);
    				break;
    			}

    			AlarmTimePref.setSummary(Html.fromHtml(sAlarmTime));
    		}
    	} 
    	
    }
    
	/**
	 * Enables or disables each dependent preference to match mbEnabled, and is called when
	 * AlarmEnabled toggles. The volume preference is handled by the caller.
	 */
	private void SwitchDependPrefs() {
     	ListPreference Pref = (ListPreference) findPreference("Loop_mode");
    	Pref.setEnabled(mbEnabled);
    	
 		ListPreference AlarmRepeatTypePref = (ListPreference) findPreference("Repeat_type");
 		AlarmRepeatTypePref.setEnabled(mbEnabled);
 		AlarmTimePref.setEnabled(mbEnabled);
 		
        CheckBoxPreference CountdownEnablePref = (CheckBoxPreference) findPreference("Countdown");
        CountdownEnablePref.setEnabled(mbEnabled);
        
        CheckBoxPreference DisplayEnablePref = (CheckBoxPreference) findPreference("Display");
        // Loop modes 6 and above keep Display locked on.
        DisplayEnablePref.setEnabled(mbEnabled && miLoopMode < 6);
        
        PreludePref.setEnabled(mbEnabled);
        
        CheckBoxPreference SpeaktimeEnablePref = (CheckBoxPreference) findPreference("Speaktime");
        SpeaktimeEnablePref.setEnabled(mbEnabled);
        
        CheckBoxPreference VibrateEnablePref = (CheckBoxPreference) findPreference("Vibrate");
        VibrateEnablePref.setEnabled(mbEnabled);
        
        ListPreference SnoozeDurationPref = (ListPreference) findPreference("SnoozeDuration");
        SnoozeDurationPref.setEnabled(mbEnabled);
	}



	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Each branch copies a widget's new value into a field; nothing is written to the alarm
		// keys until onPause.
		Preference pref = findPreference(key);
        if (key.equals("AlarmTitle")) {
        	EditTextPreference EditorPref = (EditTextPreference) pref;
        	String sAlarmName = EditorPref.getText();

        	EditorPref.setSummary(sAlarmName);
        	
    		msAlarmName = sAlarmName;
    		setTitle(getString(R.string.setalarm) + "-"+msAlarmName);
        }
 		
        // Volume enablement is recomputed only when enable, countdown or speak time change, using
        // the same rule as onCreate.
        boolean bVolumePrefChanged = false;
        if (key.equals("AlarmEnabled")) {
			CheckBoxPreference CheckboxPref = (CheckBoxPreference) pref;
			mbEnabled = CheckboxPref.isChecked();
			
        	SwitchDependPrefs();
        	bVolumePrefChanged = true;
        }
        
        if (key.equals("Countdown")) {
        	CheckBoxPreference CheckboxPref = (CheckBoxPreference) pref;
        	mbCountdown = CheckboxPref.isChecked();
        	bVolumePrefChanged = true;
        }
        if (key.equals("Speaktime")) {
        	CheckBoxPreference CheckboxPref = (CheckBoxPreference) pref;
        	mbSpeaktime = CheckboxPref.isChecked();
        	bVolumePrefChanged = true;
        }
        if (bVolumePrefChanged) {
        	AlarmVolumePref.setEnabled( mbEnabled && (mbCountdown || mbSpeaktime || !msPrelude.equals("silent")) );
        }
        if (key.equals("Vibrate")) {
        	CheckBoxPreference CheckboxPref = (CheckBoxPreference) pref;
    		mbVibrate = CheckboxPref.isChecked();
        }

        if (key.equals("Loop_mode")) {
        	ListPreference ListPref = (ListPreference) pref;
    		// The list value string must parse as an integer, or Integer.parseInt throws
    		// NumberFormatException.
    		int i = Integer.parseInt(ListPref.getValue());	
    		ListPref.setSummary(ListPref.getEntry());
    		miLoopMode = i;
    		
            CheckBoxPreference DisplayEnablePref = (CheckBoxPreference) findPreference("Display");
            // Crossing the mode-6 boundary unlocks or locks the Display checkbox; the checks avoid
            // redundant setEnabled calls.
            if (miLoopMode < 6) {
            	if (!DisplayEnablePref.isEnabled())
            		DisplayEnablePref.setEnabled(true);
            } else {
            	if (DisplayEnablePref.isEnabled())
            		DisplayEnablePref.setEnabled(false);
            }
        }
        if (key.equals("Display")) {
        	CheckBoxPreference CheckboxPref = (CheckBoxPreference) pref;
        	mbDisplay = CheckboxPref.isChecked();
        }

        if (key.equals("Repeat_type")) {
        	ListPreference ListPref = (ListPreference) pref;
        	// Only the field and summary change here; the time summary preview was already
        	// refreshed by onRepeatTypeChangeListener.
        	int i = Integer.parseInt(ListPref.getValue());
    		ListPref.setSummary(ListPref.getEntry());
        	miRepeatType = i;
        }

        if (key.equals("SnoozeDuration")) {
        	ListPreference ListPref = (ListPreference) pref;
        	ListPref.setSummary(ListPref.getEntry());
        	miAlarmSnzDuration = Integer.parseInt(ListPref.getValue());
        }
        
        // Every key reaching this listener marks the alarm changed, including keys with no branch
        // above.
        AlarmbChanged = true;
 	}


    @Override
	protected void onResume() {
    	super.onResume();
    	// Registration here and removal in onPause keep callbacks limited to while the screen is
    	// in the foreground.
    	getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
    	getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

    	// The name, time, packed flags, volume, sound and snooze index are always written; the
    	// repeat-type specific keys are written only for the current type.
    	if(bOk) {
        	// update the data to preferences
			editor.putString(sAlarmKeyName, msAlarmName);
		    // Type 1 stores only weekdays. Type 4 stores its custom fields and falls into default
		    // to store the date too. Keys of other types keep whatever they held before.
		    switch (miRepeatType) {
			case 1:
				editor.putInt(sAlarmKeyName+"_weekdays", mAlarmWeekdays);
				break;
			case 4:
				editor.putInt(sAlarmKeyName+"_TimeUnit", mAlarmCusTimeUnit);
				editor.putInt(sAlarmKeyName+"_Interval", mAlarmCusinterval);
				editor.putInt(sAlarmKeyName+"_Times", mAlarmCusTimes);
				
			default:
				editor.putInt(sAlarmKeyName+"_Year", mAlarmYear);
				editor.putInt(sAlarmKeyName+"_Month", mAlarmMonth);
				editor.putInt(sAlarmKeyName+"_DayOfMonth", mAlarmDayOfMonth);
				break;
			}
			editor.putInt(sAlarmKeyName+"_Hour", mAlarmHour);
			editor.putInt(sAlarmKeyName+"_Minute", mAlarmMinute);
			
			// The repeat type goes into the low bits unmasked. For example, repeat type 2 with
			// enabled and vibrate on and loop mode 3 packs to 2 + 0x08 + 0x80 + (3<<12) = 12426.
			int iMiscellaneous = miRepeatType;
	        if (mbEnabled) iMiscellaneous |= ENABLE_ALARM;
	        if (mbCountdown) iMiscellaneous |= COUNTDOWN_FLAG;
	        if (mbSpeaktime) iMiscellaneous |= SPEAKTIME_FLAG;
	        if (mbVibrate) iMiscellaneous |= VIBRATE_FLAG;
	        if (mbActivated) iMiscellaneous |= ACTIVED_ALARM;
	        if (AlarmbChanged) iMiscellaneous |= CHANGED_ALARM;
	        if (mbDisplay) iMiscellaneous |= DISPLAY_FLAG;
	        iMiscellaneous |= miLoopMode << 12;
			editor.putInt(sAlarmKeyName+"_Miscellaneous", iMiscellaneous);

			editor.putInt(sAlarmKeyName+"_Volume", miAlarmVolume);
			editor.putBoolean(sAlarmKeyName+"_AutoMuted", mbMutedInSilent);
			
			editor.putString(sAlarmKeyName+"_Prelude", msPrelude);
			editor.putInt(sAlarmKeyName+"_Duration", miAlarmSnzDuration);
			
			// commit() writes synchronously before onPause returns.
			editor.commit();
    	} 
	}
	
	/**
	 * Refreshes the time summary for the repeat type the user just picked, before miRepeatType
	 * changes. Type 1 shows the weekday form and all others the date form. Returning true lets the
	 * list accept the value.
	 */
	class onRepeatTypeChangeListener implements OnPreferenceChangeListener  {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
	    	String sAlarmTime;
			final int iRepeatType = Integer.parseInt(newValue.toString());

			if (iRepeatType == 1) {
				sAlarmTime=ud.assembly(mAlarmMinute, mAlarmHour, mAlarmWeekdays);
			} else {
				sAlarmTime=ud.assembly(iRepeatType, mAlarmMinute, mAlarmHour,
						mAlarmDayOfMonth, mAlarmMonth, mAlarmYear);
			}
			AlarmTimePref.setSummary(Html.fromHtml(sAlarmTime));
		return true;
		}
	}
	
}
