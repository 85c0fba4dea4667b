/*
 * Edits one shake task whose settings live in "ChimeSettings" under keys prefixed with its slot
 * name, such as "Shake2StartHour". onCreate picks the slot, either the first free one or the
 * "TaskName" extra, then loads each value into a field and its preference widget. Title, count and
 * enable edits arrive through onSharedPreferenceChanged while the screen is resumed. The time
 * span, weekdays, volume and sensitivity sit in public static fields that other classes can reach,
 * and onResume redraws the time span from them. On pause, values differing from storage are
 * written only if OK was pressed.
 */
package com.raltarel.bellman;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.view.View;
import android.widget.Button;

public class ShakeSettings extends PreferenceActivity implements 
								SharedPreferences.OnSharedPreferenceChangeListener {

	private final String SharedPreferenceName = "ChimeSettings";

	private Preference WeeklyDaysPref;
	PreferenceScreen ShakeSettingsPref = null;

	private String msShakeName;
	private boolean mbShakeSensorEnabled;

	/**
	 * These are static, so they outlive this activity and are overwritten each time onCreate loads
	 * a task.
	 */
	public static int miStartHour;
	public static int miStartMinute;
	public static int miEndHour;
	public static int miEndMinute;
	private int miShakeTimes;

	public static int miWeekdays;
	public static int miVolume;
	public static int miSensitivityProgress;
	private SharedPreferences settings = null;
	private String sShakeNum;
	private SharedPreferences.Editor editor = null;
	/**
	 * Set only by the OK button; onPause saves only when it is true.
	 */
	private boolean bOk = false;
	private UpdateDisplay ud;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.shakesettings);
		this.setContentView(R.layout.itemsettings);
		getWindow().setBackgroundDrawableResource(R.drawable.shape4); 
		getListView().setBackgroundColor(0) ; 
		getListView().setCacheColorHint(0); 

		// Get the app's shared preferences
		settings = getSharedPreferences(SharedPreferenceName,Context.MODE_PRIVATE);
		editor = settings.edit();    	
		Bundle bunde = getIntent().getExtras();
		// Without extras a new task is being created.
		if (null==bunde){
			// find the first free or removed shake slot
			int i=0;
			// Starts at Shake1 and stops at the first slot with no name or marked "@removed%".
			// Example: Shake1 is named and Shake2 is "@removed%", so the slot becomes "Shake2".
			do {
				i++;
				sShakeNum = settings.getString("Shake"+i, "");
			}while (!(sShakeNum.equals("") || sShakeNum.equals("@removed%")));  
			sShakeNum = "Shake" + i;
		} else{
			sShakeNum = bunde.getString("TaskName");
		}

		EditTextPreference ChimeNamePref = (EditTextPreference) findPreference("ShakeTitle");
		// An unnamed slot shows its slot name as the title.
		msShakeName = settings.getString(sShakeNum, sShakeNum);
		if (msShakeName.equals("@removed%") ||msShakeName.equals("")){
			msShakeName = sShakeNum;
		}
		ChimeNamePref.setSummary(msShakeName);
		ChimeNamePref.setText(msShakeName);
		this.setTitle(getString(R.string.liststring1) +"-" + msShakeName);
		mbShakeSensorEnabled = settings.getBoolean(sShakeNum+"Enable", false);
		// A new task starts enabled even though nothing is stored yet.
		if (!mbShakeSensorEnabled && null == bunde) {
			//a new shake task is enabled by default
			mbShakeSensorEnabled = true;
		}
		CheckBoxPreference ShakeEnablePref = (CheckBoxPreference)findPreference("ShakeSensorEnabled");
		ShakeEnablePref.setChecked(mbShakeSensorEnabled);

		//ShakeTimespanPref
		Preference ShakeTimespanPref = findPreference("ShakeTimespan");
		// These defaults match those in UpdateParams, so values left at their defaults are not
		// written back.
		miStartHour = settings.getInt(sShakeNum+"StartHour", 5);
		miStartMinute = settings.getInt(sShakeNum+"StartMinute", 0);
		miEndHour = settings.getInt(sShakeNum+"EndHour", 22);
		miEndMinute = settings.getInt(sShakeNum+"EndMinute", 0);
		boolean b12Hour = settings.getBoolean("isTwelve", false);
		// Receives the inverse of the stored "isTwelve" flag.
		ud = new UpdateDisplay(getApplicationContext(),!b12Hour);
		ShakeTimespanPref.setTitle(Html.fromHtml(getString(R.string.from) +" "
				+ ud.assembly(miStartHour, miStartMinute) + 
				" "+getString(R.string.to) +" " + ud.assembly(miEndHour, miEndMinute)));

		ShakeTimespanPref.setOnPreferenceClickListener(new TimePickerPreferenceClickListener(
				getApplicationContext(), !b12Hour));

		//Weekly
		WeeklyDaysPref = findPreference("Weekly");
		miWeekdays = settings.getInt(sShakeNum+"Weekdays", 127);
		CheckboxsPreferenceClickListener UpdateWeekdays = 
			new CheckboxsPreferenceClickListener(WeeklyDaysPref,1);
		UpdateWeekdays.RefreshWeekdays();

		WeeklyDaysPref.setOnPreferenceClickListener(UpdateWeekdays);

		Preference SensitivityPref = findPreference("Sensitivity");
		miSensitivityProgress = settings.getInt(sShakeNum+"Sensitivity", 50);
		SensitivityPref.setSummary(miSensitivityProgress+"%");
		SensitivityPref.setOnPreferenceClickListener(new slidebarpreflistener());

		//ShakeTimesPref
		ListPreference ShakeTimesPref = (ListPreference) findPreference("ShakeTimes");

		miShakeTimes = settings.getInt(sShakeNum+"ShakeTimes", 1);
		
		// The stored count starts at 1 while list indexes start at 0, so count 1 selects index 0.
		ShakeTimesPref.setValueIndex(miShakeTimes-1);
		ShakeTimesPref.setSummary(ShakeTimesPref.getEntry());

		Preference VolumePref = findPreference("ShakeVolume");
		miVolume = settings.getInt(sShakeNum+"Volume", 75);
		// A volume of -1 is shown as the system volume label instead of a percentage.
		VolumePref.setSummary(miVolume == -1 ? getString(R.string.system_vol) : miVolume+"%");
		VolumePref.setOnPreferenceClickListener(new slidebarpreflistener());


		Button OkBtn = (Button) findViewById(R.id.ok_btn);
		OkBtn.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		    	  bOk = true;
		    	  finish();
		      }         
		});    

		Button CancelBtn = (Button) findViewById(R.id.cancel_btn);
		CancelBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){    	
				finish();
			}
		});  	
	}	
	/**
	 * Registered only between onResume and onPause, so edits are tracked only while the screen is
	 * visible.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {  

		Preference pref = findPreference(key);  
		if (key.equals("ShakeTitle")) {
			EditTextPreference EditorPref = (EditTextPreference) pref;
			String sShakeName = EditorPref.getText();
			EditorPref.setSummary(sShakeName);
			msShakeName = sShakeName;
		}    	
		if (key.equals("ShakeTimes")) {	
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
			// The selected value is parsed and increased by one; for example "2" gives 3, the same
			// offset onCreate reverses.
			miShakeTimes = (Integer.parseInt(listPref.getValue())+1);
		}       	
		if (key.equals("ShakeSensorEnabled")){
			CheckBoxPreference CheckBoxPref = (CheckBoxPreference)pref;
			mbShakeSensorEnabled = CheckBoxPref.isChecked();
		} 
	}
	@Override
	protected void onResume() {
		super.onResume();

		// Rebuilt on every resume, because the static times may have changed while another screen
		// was on top.
		Preference ShakeTimespanPref = findPreference("ShakeTimespan");
		ShakeTimespanPref.setTitle(Html.fromHtml(getString(R.string.from) +" "
				+ ud.assembly(miStartHour, miStartMinute) + 
				" "+getString(R.string.to) +" " + ud.assembly(miEndHour, miEndMinute)));
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Compares each field with its stored value, using the same defaults as onCreate, and puts
	 * only the keys that differ.
	 */
	private void UpdateParams(){
		boolean isChanged = false;
		if (msShakeName != settings.getString(sShakeNum, "")) {
			isChanged = true;
			editor.putString(sShakeNum, msShakeName);
		}
		if (mbShakeSensorEnabled != settings.getBoolean(sShakeNum+"Enable", false)) {
			isChanged = true;
			editor.putBoolean(sShakeNum+"Enable", mbShakeSensorEnabled);
		}
		if (miStartHour != settings.getInt(sShakeNum+"StartHour", 5)) {
			isChanged = true;
			editor.putInt(sShakeNum+"StartHour", miStartHour);
		}
		if (miStartMinute != settings.getInt(sShakeNum+"StartMinute", 0)) {
			isChanged = true;
			editor.putInt(sShakeNum+"StartMinute", miStartMinute);
		}
		if (miEndHour != settings.getInt(sShakeNum+"EndHour", 22)) {
			isChanged = true;
			editor.putInt(sShakeNum+"EndHour", miEndHour);
		}
		if (miEndMinute != settings.getInt(sShakeNum+"EndMinute", 0)) {
			isChanged = true;
			editor.putInt(sShakeNum+"EndMinute", miEndMinute);
		}
		if (miWeekdays != settings.getInt(sShakeNum+"Weekdays", 127)){
			isChanged = true;
			editor.putInt(sShakeNum+"Weekdays", miWeekdays);
		}
		if (miVolume != settings.getInt(sShakeNum+"Volume", 75)){
			isChanged = true;
			editor.putInt(sShakeNum+"Volume", miVolume);
		}
		if (miSensitivityProgress != settings.getInt(sShakeNum+"Sensitivity", 50)){
			isChanged = true;
			editor.putInt(sShakeNum+"Sensitivity", miSensitivityProgress);
		}
		if (miShakeTimes != settings.getInt(sShakeNum+"ShakeTimes", 1)){
			isChanged = true;
			editor.putInt(sShakeNum+"ShakeTimes", miShakeTimes);
		}
		// A single commit covers all changed keys; nothing is written when nothing differs.
		if (isChanged) editor.commit();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Stops listening before saving, so the listener does not react while the screen is
		// paused.
		getPreferenceScreen().getSharedPreferences()
		.unregisterOnSharedPreferenceChangeListener(this);
		// Cancel and back leave bOk false, so leaving those ways discards every edit.
		if (bOk) UpdateParams();
	}
}
