/*
 * Shows a seven-checkbox weekday dialog for a chime or shake preference and stores the result as a
 * bitmask. The constructor takes a copy of the static mask from ChimeSettings or ShakeSettings,
 * chosen by type. OK rebuilds the mask from the boxes, writes it back to the same static field and
 * rewrites the preference summary; Cancel changes nothing.
 */
package com.raltarel.bellman;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;

/**
 * Edits a weekday bitmask in which bit i is checkbox weekday1 + i and label weekday1 + i. For
 * example, 65 sets bits 0 and 6.
 */
public class CheckboxsPreferenceClickListener implements Preference.OnPreferenceClickListener {

	private Context mContext;
	private int miWeekdays;
	/**
	 * 0 selects ChimeSettings; any other value selects ShakeSettings.
	 */
	private int iType;
	private Preference pref;
	
	CheckboxsPreferenceClickListener(Preference preference, int type) {
		mContext = preference.getContext();
		pref = preference;
		iType = type;
		if (iType == 0)
			miWeekdays = ChimeSettings.miWeekdays;
		else
			miWeekdays = ShakeSettings.miWeekdays;
	}
	
    public boolean onPreferenceClick(Preference preference) {
		LayoutInflater factory = LayoutInflater.from(mContext);
		final View WeekdaysView = factory.inflate(R.layout.weekdays, null);
		Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay();
		WeekdaysView.setMinimumWidth(display.getWidth() - 50);
		WeekdaysView.setMinimumHeight(display.getHeight());

		for(int i = 0; i < 7; i++) {
		 	// This assumes the weekday1..weekday7 ids, and the weekday name strings in
		 	// RefreshWeekdays, are consecutive resource ids.
		 	CheckBox WeekdayCheckbox = (CheckBox)WeekdaysView.findViewById(R.id.weekday1 + i);
		 	// Each box starts from the current mask, so a reopened dialog shows the last confirmed
		 	// choice.
		 	WeekdayCheckbox.setChecked((miWeekdays & (1 << i)) != 0);
		}
					
		AlertDialog dlg = new AlertDialog.Builder(mContext)
		.setTitle(R.string.repeat)
		.setView(WeekdaysView)
		.setPositiveButton(R.string.ok_btn, new
				DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					for(int i = 0; i < 7; i++) {
					 	CheckBox WeekdayCheckbox = (CheckBox)WeekdaysView.findViewById(R.id.weekday1 + i);
					 	boolean bChecked = WeekdayCheckbox.isChecked();
					 	int mask = 1 << i;
					 	if(bChecked)
					 		miWeekdays = miWeekdays | mask;
					 	else
					 		miWeekdays = miWeekdays & (mask ^ 0xFFFFFFFF);
					}
					if (iType == 0) ChimeSettings.miWeekdays = miWeekdays;
					else ShakeSettings.miWeekdays = miWeekdays;
					RefreshWeekdays();
				}})
				.setNegativeButton(R.string.cancel_btn, new
						DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) 
						{}})
						.create();
		dlg.show();
		// Returning false leaves the click open to the preference's default handling.
		return false;		
	}
	
    /**
     * Builds the summary by joining the names of the set days, each preceded by two spaces; a mask
     * of 5 yields the weekday1 and weekday3 names, and 0 gives an empty summary.
     */
    public void RefreshWeekdays() {
    	String summary="";
		for(int i = 0; i < 7; i++) {
			if((miWeekdays & (1 << i)) != 0)
				summary = summary + "  "+ mContext.getString(R.string.weekday1 + i);
		}
		pref.setSummary(summary);
    }
}
