/*
 * Handles clicks on a time-span preference by showing a dialog with start and end TimePickers. The
 * preference key decides where the values come from: "ShakeTimespan" reads and writes the static
 * span fields of ShakeSettings, and any other key uses those of ChimeSettings. The pickers start
 * from those values. OK copies the picked times back into the same static fields and retitles the
 * preference with the formatted span, while Cancel changes nothing.
 */
package com.raltarel.bellman;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

public class TimePickerPreferenceClickListener implements Preference.OnPreferenceClickListener 
{
	/**
	 * Working copy of the span, overwritten from the settings class on every click and again when
	 * OK is pressed.
	 */
	private int iStartHour;
	private int iStartMinute;
	private int iEndHour;
	private int iEndMinute;
	private Context mContext;
	/**
	 * Sets both the pickers' display mode and the format of the new title.
	 */
	private boolean bIs24Hour;

	TimePickerPreferenceClickListener(Context context, boolean is24hour){
		mContext = context;
		bIs24Hour = is24hour;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) 
	{
		final Preference curpreference = preference;
		final Context iContext = preference.getContext();
		LayoutInflater factory = LayoutInflater.from(iContext);
		final View TimeSpanView = factory.inflate(R.layout.time_span, null );
		final TimePicker StartTimePicker = (TimePicker) TimeSpanView.findViewById(R.id.start_time);
		StartTimePicker.setIs24HourView(bIs24Hour);
		final TimePicker EndTimePicker = (TimePicker) TimeSpanView.findViewById(R.id.end_time);
		EndTimePicker.setIs24HourView(bIs24Hour);
		int iTitleID;
		
		//如果是 shake 的 timespan
		if( preference.getKey().compareTo("ShakeTimespan")==0){
			iStartHour = ShakeSettings.miStartHour;
			iStartMinute = ShakeSettings.miStartMinute;
			iEndHour = ShakeSettings.miEndHour;
			iEndMinute = ShakeSettings.miEndMinute;
			iTitleID = R.string.liststring1;
		}
		else{
			iStartHour = ChimeSettings.miStartHour;
			iStartMinute = ChimeSettings.miStartMinute;
			iEndHour = ChimeSettings.miEndHour;
			iEndMinute = ChimeSettings.miEndMinute;
			iTitleID = R.string.enable_chime_title;
		}
		StartTimePicker.setCurrentHour(iStartHour);
		StartTimePicker.setCurrentMinute(iStartMinute);
		EndTimePicker.setCurrentHour(iEndHour);
		EndTimePicker.setCurrentMinute(iEndMinute);
		
		final AlertDialog dlg = 
				new AlertDialog.Builder( iContext )
				.setTitle(iTitleID).setView(TimeSpanView)
				.setPositiveButton(R.string.ok_btn,   new DialogInterface.OnClickListener() 
				{   
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						iStartHour = StartTimePicker.getCurrentHour();
						iStartMinute = StartTimePicker.getCurrentMinute();
						iEndHour = EndTimePicker.getCurrentHour();
						iEndMinute = EndTimePicker.getCurrentMinute();
						
						if(curpreference.getKey().compareTo("ShakeTimespan")==0){
							ShakeSettings.miStartHour = iStartHour;
							ShakeSettings.miStartMinute = iStartMinute;
							ShakeSettings.miEndHour = iEndHour;
							ShakeSettings.miEndMinute = iEndMinute;
						}
						else{
							ChimeSettings.miStartHour = iStartHour;
							ChimeSettings.miStartMinute = iStartMinute;
							ChimeSettings.miEndHour = iEndHour;
							ChimeSettings.miEndMinute = iEndMinute;
						}
						
						UpdateDisplay ud = new UpdateDisplay(mContext,bIs24Hour);
						// The 12-hour format adds am/pm markup, so the title is built as HTML; in
						// 24-hour mode, 9:05 to 18:30 gives the localized "from 09:05 to 18:30".
						curpreference.setTitle(Html.fromHtml(mContext.getString(R.string.from)+" "+
											ud.assembly(iStartHour, iStartMinute)+" "+
											mContext.getString(R.string.to)+" "+
											ud.assembly(iEndHour, iEndMinute)));
					}
				})
				.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() 
				{   
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						
					}
				}).create();
		
		dlg.show();
		// Returning false does not mark the click as handled; the dialog is already showing.
		return false;
	}
}
