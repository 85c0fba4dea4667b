/*
 * Lists the alarms kept in the "ChimeSettings" preferences, keeps their AlarmManager broadcasts in
 * step with those settings, and lets the user open, add or delete them. Alarms are stored under
 * numbered keys Alarm1, Alarm2 and so on, with per-alarm suffixed keys, and every scan walks those
 * indices upward until a key is absent. Deleted alarms stay as "@removed%" markers so that later
 * indices remain reachable. UpdateList runs on create, on resume and after the settings screen
 * returns: it reschedules alarms whose changed flag is set, rebuilds the three parallel lists fed
 * to ListAdapter and updates the icon on the hosting tab. SetAlarm turns one alarm's stored fields
 * into its next firing time, and the static SendAlarm and Alarms methods schedule alarms from a
 * Context alone.
 */
package com.raltarel.bellman;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlarmListActivity extends ListActivity {
	/**
	 * Bits of each alarm's "_Miscellaneous" int. The lowest three bits, masked with 0x0007, hold
	 * the repeat mode: 0 once, 1 weekly, 2 monthly, 3 yearly, 4 custom interval.
	 */
	static final int COUNTDOWN_FLAG = 0x0010;
	static final int ENABLE_ALARM   = 0x0008;
	/**
	 * Set while a broadcast is registered with AlarmManager for the alarm. UpdateList reads it to
	 * choose the row icon and the tab icon.
	 */
	static final int ACTIVED_ALARM = 0x0100; // Already set
	/**
	 * Set by the editor. UpdateList consumes it by recomputing the schedule and then clears it.
	 */
	static final int CHANGED_ALARM = 0x0200; // Settings changed, needs rescheduling

	static final int SPEAKTIME_FLAG        = 0x0040;
	static final int VIBRATE_FLAG            = 0x0080;
	
	private final String SharedPreferenceName = "ChimeSettings";
	/**
	 * Shared with ListAdapter, whose constructor assigns this same outer field.
	 */
	private SharedPreferences settings;
    private Editor editor;
	/**
	 * The three lists are parallel: index n of each describes the n-th visible, non-removed alarm.
	 */
	private List<String> items = null;
	private List <String> summary_items = null;
	private List <String> enabled_items = null;
 
    ListAdapter listadpter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        settings  = getSharedPreferences(SharedPreferenceName, 0);
        editor  = settings.edit();
        
        setContentView(R.layout.listmain);
		getWindow().setBackgroundDrawableResource(R.drawable.shape4);
		// A transparent list background and cache hint let the window drawable show through,
		// including while the list scrolls.
		getListView().setBackgroundColor(0);
		getListView().setCacheColorHint(0);
		
        // Fills the list before the listeners are attached. onResume refreshes it again.
        UpdateList();

		
        TextView tv = (TextView)this.findViewById(R.id.new_task);
        tv.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
            	// Popup a new window for editing a task.
 	           Intent intent = new Intent(AlarmListActivity.this, AlarmSettings.class);
 	           startActivity(intent);            }
        });        

        ListView lv = getListView();
        lv.setOnItemLongClickListener(new OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> av, View v, int pos,
					long id) {
				// Returning true consumes the long press, so onListItemClick is not also triggered
				// for the same touch.
				Popupmenu(pos);
				return true;
			}
        });
    }

    /**
     * Caches one row's child views in the row's tag, so they are looked up only once per inflated
     * row.
     */
    private class ViewHolder {
        TextView title;
        TextView summary;
        ImageView icon;
    }
    
    /**
     * Adapts the parallel name, summary and enabled lists. All three must have the same length,
     * because getCount reads only the name list while getView indexes all three by position.
     */
    class ListAdapter extends BaseAdapter {
        private final String SharedPreferenceName = "ChimeSettings";
        private LayoutInflater mInflater;
        private List<String> items = null;
        private List <String> Summary_items = null;
        private List <String> Enabled_items = null;
        
        public ListAdapter(Context context, 
	                List<String> it,  List<String> summarys, List<String> Enableds) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
            items = it;
            Summary_items = summarys;
            Enabled_items = Enableds;
            // Assigns the enclosing activity's settings field, not a field of the adapter.
            settings  = context.getSharedPreferences(SharedPreferenceName, 0);
        }
 
        /**
         * The number of items in the list is the number of alarm names.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            return items.size();
        }
 
        /**
         * Returns the alarm name shown in the given row.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            return items.get(position);
        }
 
        /**
         * Use the array index as a unique id.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            // The position is only a row number. getAlarmIndex maps it to the stored key index,
            // which differs whenever removed entries precede it.
            return position;
        }
 
        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;
            
            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_row, null);
 
                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.item_title);
                holder.summary = (TextView) convertView.findViewById(R.id.item_summary);
                holder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
                
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews
                // and the ImageView.
                holder = (ViewHolder) convertView.getTag();
            }
 
            // Bind the data efficiently with the holder.
            holder.title.setText((items.get(position)).toString());
            // Summaries are parsed as HTML, so the markup produced by SummaryDisplay controls
            // their styling.
            holder.summary.setText(Html.fromHtml((Summary_items.get(position)).toString()));
            // "Yes" in the enabled list, meaning the active flag was set, selects the
            // ringing-clock icon; any other value shows the idle one.
            holder.icon.setImageResource((Enabled_items.get(position)).toString().equals("Yes")?
            								R.drawable.alarmclock1
            								:R.drawable.alarmclock0);
 
            return convertView;
        }

    }
    
    
    /**
     * Rebuilds the visible list from preferences and applies pending schedule changes along the
     * way. The scan stops at the first index with no stored name, so gaps must never appear below
     * the highest live alarm.
     */
    private void UpdateList() {
    	
    	boolean bActivatedAlarm = false;
    	items = new ArrayList<String>();
    	summary_items = new ArrayList<String>();
    	enabled_items = new ArrayList<String>();
        
     	int i = 1;
     	String sAlarmKeyName = "Alarm" + i;
    	
    	// The loop reads Alarm1, Alarm2 and so on until the default "@null@" comes back. Removed
    	// markers are still visited, so i keeps matching the key index.
    	for(String AlarmName = settings.getString(sAlarmKeyName, "@null@");
	    	!AlarmName.equals("@null@");
	    	AlarmName = settings.getString(sAlarmKeyName, "@null@") ) {
    		Calendar SpecifiedCalendar;
			int iMiscellaneous = settings.getInt(sAlarmKeyName + "_Miscellaneous", 0xB079);

			if((iMiscellaneous & AlarmListActivity.CHANGED_ALARM) != 0) {
            	// bForced is false, but the CHANGED bit has just been tested, so SetAlarm computes
            	// a time. A null result means the alarm is disabled or has no future occurrence.
            	SpecifiedCalendar = SetAlarm(i, settings, false);
            	// SendAlarm ignores a null calendar, so here nothing is scheduled for such an
            	// alarm.
            	SendAlarm(getApplicationContext(), SpecifiedCalendar, i);
				if(SpecifiedCalendar != null)
					iMiscellaneous |= AlarmListActivity.ACTIVED_ALARM;
				else if((iMiscellaneous & AlarmListActivity.ACTIVED_ALARM) != 0){
					CancelAlarm(i);
					iMiscellaneous &= ~AlarmListActivity.ACTIVED_ALARM;
				}
				iMiscellaneous &= ~AlarmListActivity.CHANGED_ALARM;
				// The flag changes are only staged. The single commit after the loop writes them
				// all.
				editor.putInt(sAlarmKeyName + "_Miscellaneous", iMiscellaneous);
			}

			// Removed entries take no row, so list positions shift down past them, which
			// getAlarmIndex undoes.
			if(!AlarmName.equals("@removed%")) {
				items.add(AlarmName);
				summary_items.add(SummaryDisplay(sAlarmKeyName));
				boolean bActivated  = (iMiscellaneous & AlarmListActivity.ACTIVED_ALARM) != 0;
				if(bActivated) {
					enabled_items.add("Yes");
					bActivatedAlarm = true;
				}
				else
				    enabled_items.add("No");
			}

			sAlarmKeyName = "Alarm" + ++i;
    	}

    	editor.commit();

    	// Drop removed entries at the end of the list.
    	if(i > 1) {
        	i--;
    		String AlarmName = settings.getString("Alarm" + i, "@null@");
	    	while(AlarmName.equals("@removed%")) {
        		editor.remove("Alarm" + i);
        		editor.commit();
	    		i--;
	    		AlarmName = settings.getString("Alarm" + i, "@null@");
	    	}
    	}
    	
    	
    	
        listadpter = new ListAdapter(this, items, summary_items, enabled_items);
        this.setListAdapter(listadpter);
        
        // The tab shows the active icon when at least one listed alarm has its active bit set.
        final int IconID = bActivatedAlarm?R.drawable.alarm1:R.drawable.alarm0;
        if(IconID != getTabIconID())
        	updateTab(IconID);
	}
  
    /**
     * Assumes this activity is hosted by a TabActivity, whose third tab's second-to-last child
     * view is an ImageView. The cast fails otherwise.
     */
    void updateTab(int ImageID) {
	    TabHost tabHost =  ((TabActivity)getParent()).getTabHost();

	    if (tabHost != null) {  
		    ViewGroup identifyView = (ViewGroup)tabHost.getTabWidget().getChildAt(2); 
		    View v = identifyView.getChildAt(identifyView.getChildCount() - 2);
		    ((ImageView) v).setImageResource(ImageID);
	    }
   }
    
    int getTabIconID() {
	    TabHost tabHost =  ((TabActivity)getParent()).getTabHost();

	    if (tabHost == null) 
	    	return -1;
	    else{
		    ViewGroup identifyView = (ViewGroup)tabHost.getTabWidget().getChildAt(2); 
		    View v = identifyView.getChildAt(identifyView.getChildCount() - 2);
		    return ((ImageView) v).getId();
	    }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Called when the AlarmSettings screen opened from a row returns. The request and result
    	// codes are ignored and the list is always refreshed.
    	UpdateList();
    }
    
    /**
     * Registers a wake-up broadcast to AlarmReceiver at the given time, carrying the key name.
     * Both the data URI "AlarmN" and the request code i differ per alarm, so each alarm owns its
     * own PendingIntent, and FLAG_UPDATE_CURRENT makes a new time replace that alarm's previous
     * one.
     */
    static void SendAlarm(Context context, Calendar SpecifiedCalendar, int i)
    {
    	String sAlarmKeyName = "Alarm" + i;
    	if(SpecifiedCalendar != null) {
	    	Bundle bundle = new Bundle();
	    	bundle.putString("AlarmKeyName", sAlarmKeyName);
	    	Intent intent = new Intent("com.raltarel.bellman.ALARM", Uri.parse(sAlarmKeyName),
	    			context, AlarmReceiver.class);
	    	intent.putExtras(bundle);
	    	PendingIntent sender = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	
	    	AlarmManager am =(AlarmManager)context.getSystemService(ALARM_SERVICE);
	        am.set(AlarmManager.RTC_WAKEUP,	SpecifiedCalendar.getTimeInMillis(), sender);
    	}
    }
    
    /**
     * Rebuilds the same action, data URI, component and request code that SendAlarm uses, so the
     * PendingIntent matches the registered one and AlarmManager.cancel removes it.
     */
    void CancelAlarm(int i)
    {
    	String sAlarmKeyName = "Alarm" + i;
    	Bundle bundle = new Bundle();
    	bundle.putString("AlarmKeyName", sAlarmKeyName);
    	Intent intent = new Intent("com.raltarel.bellman.ALARM", Uri.parse(sAlarmKeyName),
    			getApplicationContext(), AlarmReceiver.class);
    	intent.putExtras(bundle);
    	PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), i, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    	AlarmManager am =(AlarmManager)getSystemService(ALARM_SERVICE);
        am.cancel(sender);
    }
    
	/**
	 * Scans all live alarms. With bSchedule set, it recomputes each one with bForced, registers
	 * every non-null time and rewrites the active bit. In every case it returns true if any live
	 * alarm ends up active. With bSchedule false, it only reads the stored active bits and commits
	 * no changes.
	 */
	public static boolean Alarms(Context context, SharedPreferences Settings, boolean bSchedule) {
    	boolean bScheduled = false;
    	Editor editor = Settings.edit();
    	int i = 1;
    	Calendar SpecifiedCalendar;
    	String sAlarmKeyName = "Alarm" + i;
    	
    	for(String AlarmName = Settings.getString(sAlarmKeyName, "@null@");
	    	!AlarmName.equals("@null@");
	    	AlarmName = Settings.getString(sAlarmKeyName, "@null@") ) {
			if(!AlarmName.equals("@removed%")) {
				int iMiscellaneous = Settings.getInt(sAlarmKeyName + "_Miscellaneous", 0xB079);
				// All alarms are rescheduled.
	            if(bSchedule) {
	            	// Forcing skips the CHANGED test, so every alarm is recomputed from its stored
	            	// fields.
	            	SpecifiedCalendar = SetAlarm(i, Settings, true);	            	
					if(SpecifiedCalendar != null) {
						SendAlarm(context, SpecifiedCalendar, i);
						iMiscellaneous |= AlarmListActivity.ACTIVED_ALARM;
					}
					else
						iMiscellaneous &= ~AlarmListActivity.ACTIVED_ALARM;
					editor.putInt(sAlarmKeyName + "_Miscellaneous", iMiscellaneous);
	            }
				if((iMiscellaneous & AlarmListActivity.ACTIVED_ALARM) != 0)
	    		    bScheduled = true;
			}
			sAlarmKeyName = "Alarm" + ++i;
    	}
    	editor.commit();
    	return bScheduled;
    }

    /**
     * Returns the next time the alarm should fire, or null when nothing is due. Without bForced, a
     * time is computed only if the CHANGED bit is set. The alarm must also have the ENABLE bit
     * set. bPassed starts true and each mode clears it once it finds a future time; if it is still
     * true at the end, the result is null.
     */
    static Calendar SetAlarm(int i, SharedPreferences settings, boolean bForced) {
    	Calendar SpecifiedCalendar = null;
    	String sAlarmKeyName = "Alarm" + i;
		int iMiscellaneous = settings.getInt(sAlarmKeyName + "_Miscellaneous", 0xB279);
    	if((iMiscellaneous & AlarmListActivity.CHANGED_ALARM) != 0 || bForced) {
			int AlarmHour  = settings.getInt(sAlarmKeyName + "_Hour", 0);
			int AlarmMinute    = settings.getInt(sAlarmKeyName + "_Minute", 0);
			int AlarmYear    = settings.getInt(sAlarmKeyName + "_Year", 0);
			int AlarmMonth    = settings.getInt(sAlarmKeyName + "_Month", 0);
	        int AlarmDayOfMonth   = settings.getInt(sAlarmKeyName + "_DayOfMonth",  0);
    		int AlarmWeekdays = settings.getInt(sAlarmKeyName + "_weekdays", 0XFF);
	        int AlarmCusTimeUnit  = settings.getInt(sAlarmKeyName + "_TimeUnit", 0);
	        int AlarmCusinterval  = settings.getInt(sAlarmKeyName + "_Interval", 1);
	        int AlarmCusTimes = settings.getInt(sAlarmKeyName + "_Times", 1);
	        boolean bEnabled = (iMiscellaneous & AlarmListActivity.ENABLE_ALARM) != 0;
	        boolean AlarmCountdown = (iMiscellaneous & AlarmListActivity.COUNTDOWN_FLAG) != 0;
	        
	        if(bEnabled) {
		        Calendar calendar = Calendar.getInstance();
		        calendar.setTimeInMillis(System.currentTimeMillis());
		        // calendar stays at "now" for the comparisons, while the clone is moved to the
		        // target time.
		        SpecifiedCalendar = (Calendar)calendar.clone();
		        boolean bPassed = true;
		        
		        switch(iMiscellaneous & 0x0007) {
		        case 0: // Once
		        	SpecifiedCalendar.set(AlarmYear, AlarmMonth, AlarmDayOfMonth, AlarmHour, AlarmMinute, 0);
		            if(AlarmCountdown) {
		            	// Countdown alarms are moved CHECK_LATENCY seconds earlier in every mode.
		            	SpecifiedCalendar.add(Calendar.SECOND, - CHECK_LATENCY);
		            }
		            // Calendar.compareTo returns -1 only when now is strictly before the target,
		            // so an alarm due this very millisecond counts as passed.
		            if(calendar.compareTo(SpecifiedCalendar) == -1)
		            	bPassed = false;
		            break;
		        case 1:// Per Week
        		    int day = 1;
                	int iSelectedDays = 0;
                	// Remaps DAY_OF_WEEK so Monday is bit 0 and Sunday is bit 6. Example:
                	// Wednesday (4) gives shift 2 and day 0b100; Sunday (1) gives shift 6.
                	iSelectedDays = calendar.get(Calendar.DAY_OF_WEEK);
                	if(iSelectedDays == 1) // Sunday
                		iSelectedDays = Calendar.SATURDAY - 1;
                	else
                		iSelectedDays -= 2;
	            	day <<= iSelectedDays;
	            	boolean bToday = (AlarmWeekdays & day) != 0;
			        SpecifiedCalendar.set(Calendar.HOUR_OF_DAY, AlarmHour);
			        SpecifiedCalendar.set(Calendar.MINUTE, AlarmMinute);
			        SpecifiedCalendar.set(Calendar.SECOND, 0);
			        SpecifiedCalendar.set(Calendar.MILLISECOND, 0);
		            if(AlarmCountdown)
		            	SpecifiedCalendar.add(Calendar.SECOND, - CHECK_LATENCY);
			        if(bToday &&
			           calendar.compareTo(SpecifiedCalendar) == -1)
			            	bPassed = false;
			        
			        // Not today: look ahead for the next selected weekday.
			        if(bPassed) {
			        	int adddays = 0;
			        	// Repeats the week's seven bits just above themselves, so shifting day
			        	// left can run past Sunday into next week. Example: today Wednesday (day
			        	// 0b100), only Monday selected: iDoubleWeeks is 0x81, and after five
			        	// shifts day is 0x80, so the alarm lands five days later, next Monday. The
			        	// loop ends within seven steps when any of the low seven bits is set.
			        	int iDoubleWeeks = (AlarmWeekdays << 7) | (AlarmWeekdays & 0x7F);
			        	do {
			        		adddays++;
			        		day <<= 1;
			        		if((iDoubleWeeks & day) != 0)
			        			bPassed = false;
			        	}while(bPassed);
		        		calendar.add(Calendar.DAY_OF_MONTH, adddays);
				        // Only the date is copied. The hour and minute set above are kept.
				        SpecifiedCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
				        SpecifiedCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
				        SpecifiedCalendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
			        }
		            break;
		        case 2:// Per Month
		        	// Monthly and yearly modes always yield a time, moving to next month or next
		        	// year when this one's slot is strictly past.
		        	bPassed = false;
			        SpecifiedCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 
			        		AlarmDayOfMonth, AlarmHour, AlarmMinute, 0);
		            if(AlarmCountdown)
		            	SpecifiedCalendar.add(Calendar.SECOND, - CHECK_LATENCY);
		            if(calendar.compareTo(SpecifiedCalendar) == 1)
		            	SpecifiedCalendar.add(Calendar.MONTH, 1);
			        break;
		        case 3:// Per Year
		        	bPassed = false;
			        SpecifiedCalendar.set(calendar.get(Calendar.YEAR), AlarmMonth, 
			        		AlarmDayOfMonth, AlarmHour, AlarmMinute, 0);
		            if(AlarmCountdown)
		            	SpecifiedCalendar.add(Calendar.SECOND, - CHECK_LATENCY);
			        if(calendar.compareTo(SpecifiedCalendar) == 1)
			        	SpecifiedCalendar.set(calendar.get(Calendar.YEAR) + 1, AlarmMonth, 
				        		AlarmDayOfMonth, AlarmHour, AlarmMinute, 0);
			        break;
		        case 4: // Customer settings
		        	// Candidate times are start + interval × k, for k from Times-1 down to 0.
		        	// Example: start 10:00, 30 minutes, 3 times, now 10:20: 11:00 and 10:30 are
		        	// ahead and are kept, then 10:00 is not and the loop stops, so 10:30 is
		        	// returned. If even the last repetition is past, the result is null.
		        	int iTimes = AlarmCusTimes - 1;
		        	Calendar SpecifiedCalendar_i = null;
		        	// Walk back from the last repetition and keep the earliest one still ahead.
		        	for(; iTimes >= 0 ; iTimes--) {
				        	// The start is reset on each pass because add() changes the calendar
				        	// in place.
				        	SpecifiedCalendar.set(AlarmYear, AlarmMonth, AlarmDayOfMonth, AlarmHour, AlarmMinute, 0);
		            		if(AlarmCountdown) {
		            			SpecifiedCalendar.add(Calendar.SECOND, - CHECK_LATENCY);
		            		}

					        // Set the alarm according a repeatable interval.
		                    switch(AlarmCusTimeUnit) {
		                    case 0: //Calendar.SECOND:
			        			SpecifiedCalendar.add(Calendar.SECOND, AlarmCusinterval * iTimes);
		                    	break;
		                    case 1: //Calendar.MINUTE:
		                    	SpecifiedCalendar.add(Calendar.MINUTE, AlarmCusinterval * iTimes);
	                    		break;
		                    case 2: //Calendar.HOUR:
		                    	SpecifiedCalendar.add(Calendar.HOUR, AlarmCusinterval * iTimes);
		                    	break;
		                    case 3: //Calendar.DAY_OF_YEAR:
		                    	SpecifiedCalendar.add(Calendar.DAY_OF_YEAR, AlarmCusinterval * iTimes);
		                    	break;
		                    default:
		                    	break;
		        	        }
					        if(calendar.compareTo(SpecifiedCalendar) != -1)
					        	break;
					        bPassed = false;
					        SpecifiedCalendar_i = (Calendar) SpecifiedCalendar.clone();
		        		}
		        	if(SpecifiedCalendar_i != null)
		        		SpecifiedCalendar = (Calendar)SpecifiedCalendar_i.clone();
		        	else
		        		SpecifiedCalendar = null;
		        	break;
		        default:
		        	break;
		        }

		        if(bPassed)
		        	SpecifiedCalendar = null;
		    }
		}
    	return SpecifiedCalendar;
    }

	/**
	 * Seconds by which countdown alarms are scheduled early.
	 */
	private static final int CHECK_LATENCY = 11;
    /**
     * Builds one row's summary text. The repeat mode picks which UpdateDisplay.assembly overload
     * receives the stored fields, and the 24-hour argument is the inverse of the "isTwelve"
     * preference.
     */
    private String SummaryDisplay(String sAlarmKeyName)
    {
        UpdateDisplay ud = new UpdateDisplay(this.getApplicationContext(), 
        		!settings.getBoolean("isTwelve", false));
        int iMiscellaneous = settings.getInt(sAlarmKeyName + "_Miscellaneous", 0xB079);
        int RepeatMode = (iMiscellaneous & 7);

		int AlarmHour  = settings.getInt(sAlarmKeyName + "_Hour", 0);
		int AlarmMinute    = settings.getInt(sAlarmKeyName + "_Minute", 0);
		int AlarmYear    = settings.getInt(sAlarmKeyName + "_Year", 0);
		int AlarmMonth    = settings.getInt(sAlarmKeyName + "_Month", 0);
        int AlarmDayOfMonth   = settings.getInt(sAlarmKeyName + "_DayOfMonth",  0);
		int AlarmCusTimeUnit    = settings.getInt(sAlarmKeyName + "_TimeUnit", 0);
		int AlarmCusinterval    = settings.getInt(sAlarmKeyName + "_Interval", 1);
		int AlarmCusTimes = settings.getInt(sAlarmKeyName + "_Times", 1);
		int AlarmWeekdays = settings.getInt(sAlarmKeyName + "_weekdays", 0xFF);

        String AlarmTime;
		switch(RepeatMode){
		case 4: // customer settings
			AlarmTime = ud.assembly(AlarmCusinterval, AlarmCusTimeUnit, AlarmCusTimes, 
					AlarmMinute, AlarmHour, AlarmDayOfMonth, AlarmMonth, AlarmYear);
			break;
		case 1: // perweek
			AlarmTime = ud.assembly(AlarmMinute, AlarmHour, AlarmWeekdays);
			break;
		default:
			AlarmTime = ud.assembly(RepeatMode, AlarmMinute, AlarmHour, 
					AlarmDayOfMonth, AlarmMonth, AlarmYear);
		}
    	return AlarmTime;
   	}

	/**
	 * Deletes the row's alarm only when the positive button is pressed; the negative button just
	 * dismisses the dialog.
	 */
	private void ComfirmDlg(final int position) {
        new AlertDialog.Builder(this)
        .setTitle("!?")
        .setMessage(R.string.confirm)
        .setPositiveButton(R.string.ok_btn,
           new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
            	   DeleteAlarm(position); 
               }
           }
        )
        .setNegativeButton(R.string.cancel_btn,
           new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
              }
           }
        )
        .show();
	}

	/**
	 * Long-press menu titled with the alarm's name. Both its single delete item (which == 0) and
	 * the OK button lead to the same confirmation dialog.
	 */
	private void Popupmenu(final int position){
        DialogInterface.OnClickListener listener1=new DialogInterface.OnClickListener()
        {
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case 0:
					ComfirmDlg(position);
					break;
				default:
					break;
				}
			}
        };
        
        String[] menu={getString(R.string.delete_task)};
        String Title = settings.getString("Alarm"+getAlarmIndex(position), "");
        new AlertDialog.Builder(this)
	        .setTitle(Title)
	        .setItems(menu, listener1)
	        .setPositiveButton(R.string.ok_btn,
           new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
            	   ComfirmDlg(position);
               }
           }
        )
        .setNegativeButton(R.string.cancel_btn,
           new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
              }
           }
        )
        .show();
	}

	/**
	 * Cancels the pending broadcast first, then replaces the name with the removed marker. The
	 * alarm's other suffixed keys are left in place. UpdateList then drops the row and trims the
	 * marker if it is now last.
	 */
	private void DeleteAlarm(int position){
		int i = getAlarmIndex(position);
		String sAlarmKeyName = "Alarm" + i;
		CancelAlarm(i);
		editor.putString(sAlarmKeyName, "@removed%");
        editor.commit();
		UpdateList();
	}

	/**
	 * Maps a visible row position to its key index by counting live names until position + 1 have
	 * been seen. Example: Alarm1 "A", Alarm2 removed, Alarm3 "B": position 1 returns 3 and
	 * position 0 returns 1. A position past the last live alarm yields the last stored index.
	 */
	private int getAlarmIndex(int position)
	{
		int i = 1;
		int j = 0;
		String AlarmName = settings.getString("Alarm" + i, "@null@");
    	while(!AlarmName.equals("@null@")&& j <= position) {
    		i++;
 			if(!AlarmName.equals("@removed%")) {
   			   j++;
    		}
    		AlarmName = settings.getString("Alarm" + i, "@null@");
    	}
		return (i-1);
	}
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// Popup a new window for editing a task.
    	int i = getAlarmIndex(position);
        Intent intent = new Intent(AlarmListActivity.this, AlarmSettings.class);
        Bundle bundle = new Bundle();
        bundle.putString("AlarmKeyName", "Alarm" + i);
        intent.putExtras(bundle);
        // Started for a result so onActivityResult refreshes the list when the editor closes.
        startActivityForResult(intent, 4);
    }

	@Override
	protected void onResume() {
        super.onResume();
		// Refreshing on resume also picks up alarms added through the new-task entry, which is not
		// started for a result.
		UpdateList();
	}
}
