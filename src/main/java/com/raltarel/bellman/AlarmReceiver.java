/*
 * Decides whether an alarm broadcast should really go off, and if so hands it to AlarmService.
 * onReceive loads the "ChimeSettings" preferences into a field and then asks isNotAllowed, which
 * reads that field, so that order is required. isNotAllowed rejects removed or disabled alarms. It
 * then compares the current time and date with the alarm's stored hour, minute and repeat type.
 * Interval alarms (repeat type 4) are handled by checking that the last repetition has not yet
 * passed.
 */
package com.raltarel.bellman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {		

	private SharedPreferences settings;
	final int ENABLE_ALARM = 8;
	final int COUNTDOWN_FLAG   = 16;
	final int SPEAKTIME_FLAG = 64;
	final int VIBRATE_FLAG   = 128;
	final int ACTIVED_ALARM = 256;
	final int CHANGED_ALARM = 512;

	@Override
	public void onReceive(Context context, Intent intent) {
		settings = context.getSharedPreferences("ChimeSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		Bundle bundle = intent.getExtras();
		
		String sAlarmKeyName = bundle.getString("AlarmKeyName");
		
		// The key name is copied out above, so clearing the extras afterwards does not lose it.
		bundle.clear();

		if (!isNotAllowed(sAlarmKeyName)) {
			// Only alarms that pass the check are recorded under "StartAlarm" and started; a
			// rejected broadcast leaves preferences and the service untouched.
			editor.putString("StartAlarm", sAlarmKeyName);
			editor.commit();

			Intent i = new Intent(AlarmService.CS_ALARM_START, 
					Uri.parse(AlarmService.CS_ALARM_START), context, AlarmService.class);
			i.putExtra("AlarmKeyName", sAlarmKeyName);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			context.startService(i);	
		}
	}	
	private boolean isNotAllowed(String sAlarmKeyName){
		boolean bRet = true;
		// A missing entry reads as "@null@", so alarms that were never stored are rejected just
		// like removed ones.
		final String sAlarmName = settings.getString(sAlarmKeyName, "@null@");
		if (!sAlarmName.equals("@removed%") && !sAlarmName.equals("@null@"))
		{
			if (settings.getBoolean(sAlarmKeyName+"_Enabled", true))
			{
				//check time is OverTimeDue or not.				
				boolean countdown = false;
				int CurTime[];
				int iMiscellaneous = settings.getInt(sAlarmKeyName+"_Miscellaneous", 0xB079);

				if ((iMiscellaneous & COUNTDOWN_FLAG)!=0)
				{
					countdown = true;
				}
				
				CurTime = AlarmSettings.CurrentTime(countdown);
				// From here on only the low three bits remain: the repeat type tested below.
				iMiscellaneous&=7;
				
				int year = settings.getInt(sAlarmKeyName+"_Year", CurTime[3]);
				int month = settings.getInt(sAlarmKeyName+"_Month", CurTime[4]);
				int day = settings.getInt(sAlarmKeyName+"_DayOfMonth", CurTime[5]);
				int hour = settings.getInt(sAlarmKeyName+"_Hour", -1);
				int minute = settings.getInt(sAlarmKeyName+"_Minute", -1);
				
				// An hour and minute of -1, meaning none stored, never match, so such an alarm can
				// pass only as an interval alarm.
				if (CurTime[0]!=hour || CurTime[1]!=minute)
				{
					if (iMiscellaneous != 4)
					{
						return bRet;
					}
					
					// Example: start 08:00, unit 1 (minutes), interval 15, times 4 moves cal1 by
					// 4*15-15 = 45 minutes to 08:45, the last repetition; at 08:30 it is not
					// before now, so checking continues.
					int effect = settings.getInt(sAlarmKeyName+"_TimeUnit", 0);
					int diff   = settings.getInt(sAlarmKeyName+"_Interval", 1);
					int factor = settings.getInt(sAlarmKeyName+"_Times", 1);
					Calendar cal0 = Calendar.getInstance();
					cal0.set(Calendar.MILLISECOND,0);
					cal0.set(Calendar.SECOND,CurTime[2]);
					cal0.set(Calendar.HOUR_OF_DAY, CurTime[0]);
					cal0.set(Calendar.MINUTE, CurTime[1]);
					cal0.set(Calendar.DAY_OF_MONTH, CurTime[5]);
					cal0.set(Calendar.MONTH, CurTime[4]);
					cal0.set(Calendar.YEAR, CurTime[3]);

					Calendar cal1 = Calendar.getInstance();
					cal1.set(Calendar.MILLISECOND,0);
					cal1.set(Calendar.SECOND,0);
					cal1.set(Calendar.HOUR_OF_DAY, hour);
					cal1.set(Calendar.MINUTE, minute);
					cal1.set(Calendar.DAY_OF_MONTH, day);
					cal1.set(Calendar.MONTH, month);
					cal1.set(Calendar.YEAR, year);
					// An unit value other than 0 to 3 leaves cal1 at the start time itself.
					switch(effect){
					case 0:
						cal1.add(Calendar.SECOND, factor*diff-diff);
						break;
					case 1:
						cal1.add(Calendar.MINUTE, factor*diff-diff);
						break;
					case 2:
						cal1.add(Calendar.HOUR_OF_DAY, factor*diff-diff);
						break;
					case 3:
						cal1.add(Calendar.DAY_OF_MONTH, factor*diff-diff);
						break;
					}
					if (cal1.before(cal0))
					{
						return bRet;
					}
				}
				// repeat type 0 checks year, month and day; 3 checks month and day; 2 checks day; 1 checks the weekday
				switch(iMiscellaneous)
				{
				case 0:		
				{
					if (CurTime[3] !=year
							)
					{
						return bRet;
					}
				}
				// falls through
				case 3:
				{
					if (CurTime[4] !=month
							)
					{
						return bRet;
					}
				}
				// falls through
				case 2:
				{
					if (CurTime[5] !=day
							)
					{
						return bRet;
					}
				}
				break;
				case 1:
				{
					// The weekday value is remapped so that 2..7 give bits 0..5 and 1 gives bit 6;
					// for example 4 becomes mask 1<<2 = 4, which must be set in the stored
					// "_weekdays" pattern.
					int weekday = 1;
					if (CurTime[6] ==1){
						CurTime[6] = 6;
					}else{					
						CurTime[6] -=2;
					}
					weekday <<=CurTime[6];

					int pattern = settings.getInt(sAlarmKeyName+"_weekdays", 0);
					if ((pattern&weekday)==0
							)
					{	
						return bRet;
					}
				}
				break;


				}			
				// Reached for type 4 too, since no case matches it after the interval test.
				bRet = false;
			}
		}
		return bRet;
	}
}
