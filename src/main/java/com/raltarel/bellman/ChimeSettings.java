/*
 * Edits and saves one chime, whose settings live in the "ChimeSettings" preference file under keys
 * prefixed with a slot name such as "Chime3". onCreate picks the slot, either the first free one
 * or the one named by the "TaskName" extra, loads its values into fields and shows them. Widget
 * changes reach the fields through onSharedPreferenceChanged, and prelude sounds picked in
 * SoundListDialog reach them through onActivityResult. Only the OK button sets bOk, and only then
 * does onPause write the changed fields back through UpdateParams. SetNextChime is a separate
 * static helper that schedules a broadcast to Chime at the next quarter hour.
 */
package com.raltarel.bellman;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.Html;
import android.view.View;
import android.widget.Button;

import java.util.Calendar;

/**
 * The change listener is registered in onResume and removed in onPause, so widget edits are
 * tracked only while the screen is in front.
 */
public class ChimeSettings extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The per-chime store. editor is created from it once in onCreate, and UpdateParams commits
     * that editor's batched writes.
     */
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;

    // Declare the 'Weekly days' preference.
    private Preference WeeklyDaysPref;

    // Declare the 'Prelude' preferences.
    private static String[] msPrelude = new String[4];
    private CheckboxsPreferenceClickListener UpdateWeekdays;
    private CheckBoxPreference ChimeEnablePref;
    private boolean mbChimeEnabled;
    private final String SharedPreferenceName = "ChimeSettings";
    private Preference[] PreludePref = new Preference[4];
    private String msChimeName;
    /**
     * The slot key, such as "Chime3". It prefixes every per-chime key, and the value stored under
     * the bare key is the chime's display name.
     */
    private String sChimeNum;
    private UpdateDisplay ud;
    private int miEveryTimes;
    /**
     * These fields are public static, so code outside this class can set them. UpdateParams saves
     * whatever they hold when OK is pressed. The time span defaults to 5:00–22:00.
     */
    public static int miStartHour, miStartMinute;
    public static int miEndHour, miEndMinute;
    /**
     * Bit mask loaded with default 127, which is binary 1111111.
     */
    public static int miWeekdays;
    /**
     * Percentage; -1 shows the system-volume text instead of a number.
     */
    public static int miChimeVolume;
    public static boolean mbMutedInSilent;
    private int miReportTime;
    private int miVibrate;
    private static Context mContext;
    /**
     * Set only by the OK button. Cancel, Back or leaving for the sound dialog all pause with this
     * false, so nothing is saved then.
     */
    private boolean bOk=false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.chimesettings);
        setContentView(R.layout.itemsettings);
        getWindow().setBackgroundDrawableResource(R.drawable.shape3);
        getListView().setBackgroundColor(0);
        getListView().setCacheColorHint(0);
        // Get the stored chime settings.
        settings = getSharedPreferences(SharedPreferenceName, 0);
        editor = settings.edit();
        mContext = getApplicationContext();

        Bundle bunde = getIntent().getExtras();
        if (bunde == null) {	// no task given: a new chime is being added
	// scan all possible chimes for the first free slot
	int i = 0;
	// Slots are probed from 1 upward until a name is empty or "@removed%". Example: if Chime1 is
	// "Morning" and Chime2 is "@removed%", the loop stops at i=2 and slot "Chime2" is reused.
	do {
	    i++;
	    sChimeNum = settings.getString("Chime" + i,"");
	} while (!sChimeNum.equals("") && !sChimeNum.equals("@removed%"));
	// add the new chime
	sChimeNum = "Chime" + i;
        } else
            sChimeNum = bunde.getString("TaskName");

        

        EditTextPreference ChimeNamePref = (EditTextPreference) findPreference("ChimeTitle");
        // A removed or never-named slot falls back to showing its slot key as the name.
        msChimeName = settings.getString(sChimeNum, sChimeNum);
        if (msChimeName.equals("@removed%")||msChimeName.equals(""))
            msChimeName = sChimeNum;
        ChimeNamePref.setSummary(msChimeName);
        ChimeNamePref.setText(msChimeName);
        setTitle((getString(R.string.liststring2)) + "-" + msChimeName);

        // Enabled preference.
        mbChimeEnabled = settings.getBoolean(sChimeNum + "Enable", false);
        if (!mbChimeEnabled && bunde==null)		// After tapping "add alarm", set "enable" to true by default
        mbChimeEnabled = true;
        ChimeEnablePref = (CheckBoxPreference) findPreference("ChimeEnabled");
        ChimeEnablePref.setChecked(mbChimeEnabled);

        Preference ChimeTimespanPref = findPreference("ChimeTimespan");
        miStartHour = settings.getInt(sChimeNum + "StartHour", 5);
        miStartMinute = settings.getInt(sChimeNum + "StartMinute", 0);
        miEndHour = settings.getInt(sChimeNum + "EndHour", 22);
        miEndMinute = settings.getInt(sChimeNum + "EndMinute", 0);
        // isTwelve is a global key, not prefixed with the slot, so the clock format applies to
        // every chime.
        boolean b12hour = settings.getBoolean("isTwelve", false);
        ud = new UpdateDisplay(getApplicationContext(), !b12hour);
        ChimeTimespanPref.setTitle(Html.fromHtml(getString(R.string.from)
                + " " + ud.assembly(miStartHour, miStartMinute) + " "
                + getString(R.string.to) + " "
                + ud.assembly(miEndHour, miEndMinute)));
        TimePickerPreferenceClickListener PickTimeListener;
        ChimeTimespanPref
                .setOnPreferenceClickListener(PickTimeListener = new TimePickerPreferenceClickListener(
                        mContext, !b12hour));
        ListPreference EveryTimesPref = (ListPreference) findPreference("Every");
        // Stored as a list index and applied with setValueIndex. The change handler instead parses
        // the entry's value string with Integer.parseInt.
        miEveryTimes = settings.getInt(sChimeNum + "Every", 0);
        EveryTimesPref.setValueIndex(miEveryTimes);
        EveryTimesPref.setTitle(getString(R.string.every)
                + EveryTimesPref.getEntry());
        WeeklyDaysPref = findPreference("Weekly");
        miWeekdays = settings.getInt(sChimeNum + "Weekdays", 127);
        UpdateWeekdays = new CheckboxsPreferenceClickListener(WeeklyDaysPref, 0);
        UpdateWeekdays.RefreshWeekdays();
        // Preference Click listener
        WeeklyDaysPref.setOnPreferenceClickListener(UpdateWeekdays);
        
        
        Preference ChimeVolumePref = findPreference("ChimeVolume");
        // Example: 75 with auto-mute on gives the summary "75%; " followed by the muted-in-silent
        // text.
        miChimeVolume = settings.getInt(sChimeNum + "Volume", 75);
        mbMutedInSilent = settings.getBoolean(sChimeNum + "AutoMuted", true);
        ChimeVolumePref.setSummary(miChimeVolume == -1 ? getString(R.string.system_vol) 
        		: "" + miChimeVolume + "%" 
        		+ (mbMutedInSilent ? ("; "+mContext.getString(R.string.muted_in_silent)) : "") );
        ChimeVolumePref
                .setOnPreferenceClickListener(new slidebarpreflistener());        
        

        // Voice Bell items
        ListPreference VoiceBellPref = (ListPreference) findPreference("report_time");
        // Index into the report_time list, default 1. Index 2 means preludes are not used, so all
        // prelude slots are hidden.
        miReportTime = settings.getInt(sChimeNum + "ReportTime", 1);
        VoiceBellPref.setValueIndex(miReportTime);
        VoiceBellPref.setSummary(VoiceBellPref.getEntry());        

        // Vibrate item
        ListPreference VibratePref = (ListPreference) findPreference("vibrate");
        miVibrate = settings.getInt(sChimeNum + "Vibrate", 1);
        VibratePref.setValueIndex(miVibrate);
        VibratePref.setSummary(VibratePref.getEntry());

        // Prelude item
        PreferenceCategory PreludeCategory = (PreferenceCategory) findPreference("Prelude");
        // Prelude keys step by 15: "Prelude0", "Prelude15", "Prelude30", "Prelude45". Slot 0 is
        // always shown, slot 2 when Every is above 0, and slots 1 and 3 only when Every is 2.
        // Report time 2 hides them all, as the change handler does.
        for (int which = 0; which < 4; which++) {
            // Slot i uses key "Prelude" + i*15. The same suffix is used for the stored per-chime
            // key, whose default is "music".
            PreludePref[which] = findPreference("Prelude"
                    + which * 15);
            msPrelude[which] = settings.getString(sChimeNum + "Prelude"
                    + which * 15, "music");
            boolean bEnable = false;
            switch (which) {
            case 0:
                bEnable = true;
                break;
            case 2:
                bEnable = (miEveryTimes > 0) ? true : false;
                break;
            default:
                bEnable = (miEveryTimes == 2) ? true : false;
            }
            PreludePref[which].setSummary(Bellman.RefrashSummary(mContext, msPrelude[which]));
            // Removed preferences are still kept in PreludePref, so SwitchPreludes and the
            // report_time handler can add them back later.
            if (!bEnable || miReportTime == 2)
                PreludeCategory.removePreference(PreludePref[which]);

            // The listener is attached even to removed slots, so a slot that is re-added still
            // opens the sound list.
            PreludePref[which]
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            String PrefKey = preference.getKey();
                            int i = 0;
                            // Maps the clicked key back to its slot index, which becomes the
                            // request code. Only the four prelude preferences carry this listener,
                            // so a match is always found before i reaches 4.
                            for (; i < 4; i++) {
                                if (PrefKey.equals("Prelude" + i * 15))
                                    break;
                            }
                            boolean bSDcard = false;
                            // A stored value containing a slash is sent with bSDcard true. Other
                            // values, such as the default "music", are sent with false.
                            if (msPrelude[i].contains("/"))
                                bSDcard = true;
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("bSDcard", bSDcard);
                            bundle.putString("SoundName", msPrelude[i]);
                            Intent intent = new Intent(ChimeSettings.this,
                                    com.raltarel.bellman.SoundListDialog.class);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, i);
                            return true;
                        }

                    });
        }
        
        

        // set the OK buttong function
        Button OkBtn = (Button) findViewById(R.id.ok_btn);
        OkBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View viewParam) {
            	bOk=true;
                finish();
            }
        });
        // set the Cancel buttong function
        Button CancelBtn = (Button) findViewById(R.id.cancel_btn);
        CancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View viewParam) {
                  finish();
            }
        });

    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String newfilename;
        // On cancel the slot keeps its old sound. A chosen sound lives only in msPrelude until OK
        // makes onPause save it.
        if (resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            msPrelude[requestCode] = 
            		newfilename = bundle.getString("SoundName");
            PreludePref[requestCode].setSummary(Bellman.RefrashSummary(mContext, newfilename));
        }

    }

    /**
     * Slot 0 is left as it is. Every values other than 0, 1 and 2 match no case and change
     * nothing. Callers skip this method when report time is 2.
     */
    private void SwitchPreludes() {

        PreferenceCategory PreludeCategory = (PreferenceCategory) findPreference("Prelude");

        // Report time 2 only reports the chime, without preludes
        if (miReportTime != 2)
            switch (miEveryTimes) {
            case 0:
                PreludeCategory.removePreference(PreludePref[1]);
                PreludeCategory.removePreference(PreludePref[2]);
                PreludeCategory.removePreference(PreludePref[3]);
                break;
            case 1:
                PreludeCategory.removePreference(PreludePref[1]);
                PreludeCategory.addPreference(PreludePref[2]);
                PreludeCategory.removePreference(PreludePref[3]);
                break;
            case 2:
                PreludeCategory.addPreference(PreludePref[1]);
                PreludeCategory.addPreference(PreludePref[2]);
                PreludeCategory.addPreference(PreludePref[3]);
                break;
            }

    }

    /**
     * Widget edits land in the screen's preference store under plain keys such as "Every". This
     * handler copies them into the fields that UpdateParams saves under slot-prefixed keys.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPref,
            String key) {
        // If one of the settings has changed, update the corresponding
        // field and refresh its title or summary.
        Preference pref = findPreference(key);
        // Deliberately not chained with the branches below; the keys are distinct, so at most one
        // branch matches.
        if (key.equals("ChimeTitle")) {
            EditTextPreference EditorPref = (EditTextPreference) pref;
            String sChimeName = EditorPref.getText();
            EditorPref.setSummary(sChimeName);
            msChimeName = sChimeName;
        }
        if (key.equals("ChimeEnabled")) {
            CheckBoxPreference CheckBoxPref = (CheckBoxPreference) pref;
            mbChimeEnabled = CheckBoxPref.isChecked();
        } else if (key.equals("Every")) {
            ListPreference listPref = (ListPreference) pref;
            pref.setTitle(getString(R.string.every) + listPref.getEntry());
            // When report time is 2 the preludes stay hidden, so the slot layout is only rebuilt
            // for report times 0 and 1.
            miEveryTimes = Integer.parseInt(listPref.getValue());
            if (miReportTime <= 1)
                SwitchPreludes();
        } else if (key.equals("report_time")) {
            ListPreference listPref = (ListPreference) pref;
            // Stored as the index of the chosen value, matching how onCreate applies it with
            // setValueIndex.
            miReportTime = listPref.findIndexOfValue(listPref.getValue());
            listPref.setSummary(listPref.getEntry());
            PreferenceCategory PreludeCategory = (PreferenceCategory) findPreference("Prelude");
            if (miReportTime == 2) {
                PreludeCategory.removePreference(PreludePref[0]);
                PreludeCategory.removePreference(PreludePref[1]);
                PreludeCategory.removePreference(PreludePref[2]);
                PreludeCategory.removePreference(PreludePref[3]);
            } else {
                // Slot 0 is restored first, then SwitchPreludes restores slots 1–3 according to
                // the current Every value.
                PreludeCategory.addPreference(PreludePref[0]);
                SwitchPreludes();
            }
        } else if (key.equals("vibrate")) {
            ListPreference listPref = (ListPreference) pref;
            // Parsed from the value string, whereas onCreate applies the saved number as an index
            // with setValueIndex.
            miVibrate = Integer.parseInt(listPref.getValue());
            listPref.setSummary(listPref.getEntry());
        }
    }


    /**
     * Always moves strictly forward to the next quarter. Examples: 10:07 gives 10:15, exactly
     * 10:15 gives 10:30, and 10:52 gives 11:00. At 23:50 the hour becomes 24, which the lenient
     * Calendar rolls over to 00:00 on the next day.
     */
    public static void SetNextChime(Context context) {
        Calendar c = Calendar.getInstance();

        // move to the next quarter hour
        int icurrentMin = c.get(Calendar.MINUTE);
        if (icurrentMin < 15 || (icurrentMin >= 30 && icurrentMin < 45))
            if (icurrentMin < 15)
                c.set(Calendar.MINUTE, 15);
            else
                c.set(Calendar.MINUTE, 45);
        else if (icurrentMin < 30)
            c.set(Calendar.MINUTE, 30);
        else {
            c.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY) + 1);
            c.set(Calendar.MINUTE, 0);
        }
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        // Request code 0 and the same action and data produce the same PendingIntent on every
        // call. With FLAG_UPDATE_CURRENT, AlarmManager.set then replaces any earlier alarm rather
        // than adding another.
        Intent intent = new Intent("com.raltarel.bellman.CHIME", 
				Uri.parse("com.raltarel.bellman.CHIME"),
				context, Chime.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context
                .getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP fires on wall-clock time and wakes the device.
        am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), sender);

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume from the static start and end fields, so a time span changed
        // while the screen was covered shows up here.
        Preference ChimeTimespanPref = findPreference("ChimeTimespan");
        ChimeTimespanPref.setTitle(Html.fromHtml(getString(R.string.from)
                + " " + ud.assembly(miStartHour, miStartMinute) + " "
                + getString(R.string.to) + " "
                + ud.assembly(miEndHour, miEndMinute)));
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }


	/**
	 * Each field is compared with its stored value using the same defaults as onCreate, and only
	 * the values that differ are written. The writes are batched in one editor and committed once.
	 */
	private void UpdateParams() {
		
		boolean bChanged = false;

        // write only the values that differ from the stored ones
        if (msChimeName!= settings.getString(sChimeNum, "")){
    		bChanged = true;
            editor.putString(sChimeNum, msChimeName);
        }
        if (miEveryTimes != settings.getInt(sChimeNum + "Every", 0)){
    		bChanged = true;
            editor.putInt(sChimeNum + "Every", miEveryTimes);
        }
        if (mbChimeEnabled != settings.getBoolean(sChimeNum
                + "Enable", false)){
    		bChanged = true;
            editor.putBoolean(sChimeNum + "Enable", mbChimeEnabled);
        }
        if (miStartHour != settings.getInt(sChimeNum + "StartHour",
                5)) {
    		bChanged = true;
            editor.putInt(sChimeNum + "StartHour", miStartHour);
        }
        if (miStartMinute != settings.getInt(sChimeNum
                + "StartMinute", 0)){
    		bChanged = true;
            editor.putInt(sChimeNum + "StartMinute", miStartMinute);
        }
        if (miEndHour != settings.getInt(sChimeNum + "EndHour", 22)){
    		bChanged = true;
            editor.putInt(sChimeNum + "EndHour", miEndHour);
        }
        if (miEndMinute != settings.getInt(sChimeNum + "EndMinute",
                0)){
    		bChanged = true;
            editor.putInt(sChimeNum + "EndMinute", miEndMinute);
        }
        if (miReportTime != settings.getInt(sChimeNum + "ReportTime",
                1)){
    		bChanged = true;
            editor.putInt(sChimeNum + "ReportTime", miReportTime);
        }
        if (miWeekdays != settings.getInt(sChimeNum + "Weekdays",
                127)) {
    		bChanged = true;
            editor.putInt(sChimeNum + "Weekdays", miWeekdays);
        }
        if (miChimeVolume != settings.getInt(sChimeNum + "Volume",
                75)){
    		bChanged = true;
            editor.putInt(sChimeNum + "Volume", miChimeVolume);
        }
        if(mbMutedInSilent != settings.getBoolean(sChimeNum + "AutoMuted", true )){
    		bChanged = true;
    		editor.putBoolean(sChimeNum + "AutoMuted", mbMutedInSilent);        	
        }
        if (miVibrate != settings.getInt(sChimeNum + "Vibrate", 1)){
    		bChanged = true;
            editor.putInt(sChimeNum + "Vibrate", miVibrate);
        }
        // Uses the same "music" default as onCreate, so an untouched slot is not written.
        for (int i = 0; i < 4; i++) {
        	if(!msPrelude[i].equals(settings.getString(sChimeNum + "Prelude"
                + i * 15, "music"))){
        		bChanged = true;
                editor.putString(sChimeNum + "Prelude" + i * 15, msPrelude[i]);
        	}
        }
        
    	// commit writes synchronously; when nothing changed the file is not touched.
    	if(bChanged)
    		editor.commit();
	}    


    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);

    	// Runs after finish() from the OK button. Every other pause leaves the stored chime as it
    	// was.
    	if(bOk)
    		UpdateParams();
    }

}
