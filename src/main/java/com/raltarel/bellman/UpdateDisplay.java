/*
 * Builds the display strings for times, weekday schedules and repeat settings used in lists and
 * preference titles. Every overload pads numbers to two digits. In 12-hour mode it also converts
 * the hour and appends a localized am/pm inside small superscript HTML tags, so callers pass the
 * result through Html.fromHtml. The weekday overloads read a seven-bit mask, and the interval
 * overload builds a prefix and then reuses the date overload.
 */
package com.raltarel.bellman;

import android.content.Context;

public class UpdateDisplay {

	private boolean mb24Hour;
	private Context mContext;
	
	UpdateDisplay(Context context, boolean b24Hour){
		mContext = context;
		mb24Hour = b24Hour;
	}
	
	/**
	 * Example in 12-hour mode: 13:05 gives "01:05" followed by the pm string in superscript, while
	 * hours below 12 get am.
	 */
	String assembly(int Hour, int Minute) {
    	String str;
    	if(mb24Hour)
    		str = format(Hour) + ":" +format(Minute); 
    	else{
    		str = format(ConvertTo12(Hour)) + ":" +
        			format(Minute)+"<sup><small><small>"+ 
        			((Hour<12)?mContext.getString(R.string.am):mContext.getString(R.string.pm))+"</sup></small></small>";
    	}
    	return str;
    }
    
    String assembly(int StartHour, int StartMinute, int EndHour, int EndMinute, int Weekdays) {
    	String str = "";
    	int iPoint = 1;
    	boolean vAddComma = false;
    	for( int i=0 ; i<7 ; i++)
    	{
    		// Bit i selects weekday name i, and names are separated by one space; Weekdays 5 (bits
    		// 0 and 2) lists the first and third weekday names.
    		if(((iPoint<<i) & Weekdays)>0){
    			if(vAddComma)str += (" ");
    			else vAddComma = true;
    			// 星期名稱字串資源的 id 連續排列
    			str += mContext.getString(R.string.weekday1+i);
    		}
    	}
    	// Start and end are joined by "~", with two spaces before each time.
    	if(mb24Hour)
    		str += "  "+format(StartHour) + ":" +format(StartMinute)+"~"+ 
    			"  "+format(EndHour) + ":" +format(EndMinute);
    	else{
    		str += "  "+format(ConvertTo12(StartHour)) + ":" +
	    			format(StartMinute) + "<sup><small><small>"+ 
	    			((StartHour<12)?mContext.getString(R.string.am):mContext.getString(R.string.pm))+"</sup></small></small>"+
	    			"~"+
	    			"  "+format(ConvertTo12(EndHour)) + ":" +
	    			format(EndMinute)+"<sup><small><small>"+ 
	    			((EndHour<12)?mContext.getString(R.string.am):mContext.getString(R.string.pm))+"</sup></small></small>";
    	}
    	return str;
    }
    
    /*
     * 無週期的 summary
     */
    String assembly(int Minute, int Hour, int Weekdays) {
    	String str = "";
    	int iPoint = 1;
    	boolean vAddComma = false;
    	for( int i=0 ; i<7 ; i++)
    	{
    		if(((iPoint<<i) & Weekdays)>0){
    			if(vAddComma)str += (" ");
    			else vAddComma = true;
    			// 星期名稱字串資源的 id 連續排列
    			str += mContext.getString(R.string.weekday1+i);
    		}
    	}
    	if(mb24Hour)
    		str += "  "+format(Hour) + ":" +
    		format(Minute);
    	else{
    		str += "  "+format(ConvertTo12(Hour)) + ":" +
    				format(Minute)+"<sup><small><small>"+ 
    				((Hour<12)?mContext.getString(R.string.am):mContext.getString(R.string.pm))+"</sup></small></small>";
    				    	
    	}
    	return str;
    }
    
    String assembly(int Interval, int Unit, int Times, int Minute ,int Hour, int day, int Month, int Year) {
    	
    	String str = mContext.getString(R.string.interval) + " " + Interval + " ";
    	int TimeUnitResouceID = 0;
    	// Unit values 0 to 3 select seconds, minutes, hours or days for the label.
    	switch(Unit){
    	case 0:
    		TimeUnitResouceID = R.string.second;
    		break;
    	case 1:
    		TimeUnitResouceID = R.string.minute;
    		break;
    	case 2:
    		TimeUnitResouceID = R.string.hour;
    		break;
    	case 3:
    		TimeUnitResouceID = R.string.day;
    		break;
    	}
    	str += mContext.getString(TimeUnitResouceID) + ", " + Times + " " + mContext.getString(R.string.times) + ", " +mContext.getString(R.string.start_at)+ " ";
    	// Repeat type 0 makes the date part print the full year, month and day.
    	str += assembly(0, Minute ,Hour, day,Month,Year);
    	return str;
    }
    
    String assembly(int iRepeatType,int Minute ,int Hour, int day, int Month, int Year) {
    	String str = "";

        	switch(iRepeatType){
        	case 0:
        	case 4:
        		// Month is zero-based, so 0 prints as "01". Types 2 and 3 print literal
        		// placeholders for the parts that repeat, and any other type leaves the date part
        		// empty.
        		str = Year + "/" + format(Month+1) + "/" + format(day);
        		break;
        	case 2:
        		str = "YYYY/MM/" + format(day);
        		break;
        	case 3:
        		str = "YYYY/" + format(Month+1)  + "/" + format(day);
        		break;
        	}
        	if(mb24Hour)
        		str += "  "+format(Hour) + ":" +format(Minute);
        	else{
        		str += "  "+format(ConvertTo12(Hour)) + ":" +
        				format(Minute) + "<sup><small><small>"+ 
        				((Hour<12)?mContext.getString(R.string.am):mContext.getString(R.string.pm))+"</sup></small></small>";
        	}
    	return str;
    }
    
    private String format(int x)
    {
        String s = "" + x;
        // Only single-character results are padded: 7 becomes "07", while 12 stays as it is.
        if(s.length() == 1) s = "0" + s;
        return s;
    }
    
    private int ConvertTo12(int Time24){
    	// Maps 0 and 12 to 12 and 13 to 1, as on a 12-hour clock.
    	int iTime12 = Time24 % 12;
    	if( iTime12 == 0 )
    		iTime12 = 12;
    	return iTime12;
    }
   
}
