/*
 * Lets the user edit an alarm's time and, depending on the repeat type passed in as "RequestCode",
 * also its weekday set (type 1), its date (other types) or its date plus a custom interval, time
 * unit and count (type 4). onCreate reads the old values from the launching intent's extras and
 * picks one of three layouts. It then wires each picker, checkbox, spinner and button to update
 * the shared Alarm* fields and redraw the window title through UpdateDisplay. The OK button writes
 * those fields back into the same intent as the result. Holding an add or subtract button steps
 * its value on a Timer thread and hands the redraw to myMessageHandler on the UI thread.
 */
package com.raltarel.bellman;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.Timer;
import java.util.TimerTask;

public class AlarmTimeDateDlg extends Activity {
	
	/**
	 * These fields are the single copy of the alarm being edited, and every listener reads and
	 * writes them. WeekIndex is the weekday loop counter kept as a field, so listeners made in
	 * that loop must copy it. AlarmWeekdays is a bitmask in which bit n stands for checkbox
	 * weekday1 + n.
	 */
	private int WeekIndex, iRepeatType, AlarmHour, AlarmMinute, AlarmYear, AlarmMonth,
		AlarmDayOfMonth, AlarmWeekdays, AlarmCusTimeUnit, AlarmCusinterval, AlarmCusTimes;
	
	/**
	 * True when the extras' "isTwelve" is false; it sets both the picker's 24-hour view and the
	 * UpdateDisplay formatting.
	 */
	private boolean mb24Hour;
	private Context mContext;
	UpdateDisplay ud;
	
    @Override
 	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		// Get the pass values
    	Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		// Read the old alarm value
		iRepeatType = bundle.getInt("RequestCode");
		
		AlarmHour = bundle.getInt("Hour");
		AlarmMinute = bundle.getInt("Minute");

		int iLayoutID = 0;
		switch (iRepeatType) {
			case 1:
		    	iLayoutID = R.layout.timepickdlg2;
		    	AlarmWeekdays = bundle.getInt("Weekdays");
		    	break;
		    case 4:
				AlarmCusTimeUnit = bundle.getInt("TimeUnit");
				AlarmCusinterval = bundle.getInt("Interval");
				AlarmCusTimes = bundle.getInt("Times");
			// Type 4 falls through on purpose: a custom repeat also carries a start date, so it
			// reads Year, Month and Day like the date types and then takes its own layout below.
			default:
		    	AlarmYear = bundle.getInt("Year");
		    	AlarmMonth = bundle.getInt("Month");
		    	AlarmDayOfMonth = bundle.getInt("Day");
		    	if (iRepeatType == 4) {
		    		iLayoutID = R.layout.timepickdlg3;
		    	} else {
		    		iLayoutID = R.layout.timepickdlg1;
		    	}
		}
		// Every findViewById below resolves against this layout, so it must be set before any view
		// lookup.
		setContentView(iLayoutID);
		
		mb24Hour = !(bundle.getBoolean("isTwelve"));
		
		mContext= getApplicationContext();
		ud = new UpdateDisplay(mContext, mb24Hour);
		
		// Each repeat type has its own assembly overload, and every listener below makes the same
		// three-way choice so the title keeps matching the current field values.
		switch (iRepeatType) {
			case 1:
				setTitle(Html.fromHtml(ud. assembly(AlarmMinute, AlarmHour, AlarmWeekdays)));
				break;
			case 4:
				setTitle(Html.fromHtml(ud.assembly(AlarmCusinterval, AlarmCusTimeUnit, 
						AlarmCusTimes, AlarmMinute, AlarmHour, 
						AlarmDayOfMonth, AlarmMonth, AlarmYear)));
				break;
			default:
				setTitle(Html.fromHtml(ud.assembly(iRepeatType, 
				AlarmMinute, AlarmHour, AlarmDayOfMonth, AlarmMonth, AlarmYear)));
		}
		
		TimePicker  AlarmTimePicker = (TimePicker ) findViewById(R.id.attime);
        AlarmTimePicker.setIs24HourView(mb24Hour);
        // The picker is seeded before its listener is attached, so these two calls do not trigger
        // a title update.
        AlarmTimePicker.setCurrentHour(AlarmHour);
        AlarmTimePicker.setCurrentMinute(AlarmMinute);
        AlarmTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
		    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		    	AlarmHour = hourOfDay;
				AlarmMinute = minute;
				switch (iRepeatType) {
					case 1:
		                setTitle(Html.fromHtml(ud.assembly(AlarmMinute, 
		        				AlarmHour, AlarmWeekdays)));
		                break;
		            case 4:
		            	setTitle(Html.fromHtml(ud.assembly(AlarmCusinterval, AlarmCusTimeUnit, 
		            			AlarmCusTimes, AlarmMinute, AlarmHour, 
		            			AlarmDayOfMonth, AlarmMonth, AlarmYear)));
		            	break;	
		    		default:
		    			setTitle(Html.fromHtml(ud.assembly(iRepeatType, 
		    					AlarmMinute, AlarmHour, AlarmDayOfMonth, AlarmMonth, AlarmYear)));
				}
		    }
		});
        
        int iPoint = 1;
		CheckBox[] WeekdayCheckbox = new CheckBox[7];
		switch (iRepeatType) {
			case 1:

				for (WeekIndex=0; WeekIndex < 7; WeekIndex++) {
					// This needs the seven checkbox ids to be consecutive, starting at
					// R.id.weekday1.
					WeekdayCheckbox[WeekIndex] = (CheckBox) findViewById(R.id.weekday1 + WeekIndex);
			    	// Shift binds tighter than &, so this tests bit WeekIndex; with AlarmWeekdays
			    	// 5 (binary 101) the first and third boxes are checked and the other five are
			    	// cleared.
			    	if ((iPoint << WeekIndex & AlarmWeekdays) > 0) {
			    		WeekdayCheckbox[WeekIndex].setChecked(true);
			    	} else {
			    		WeekdayCheckbox[WeekIndex].setChecked(false);
			    	}
			    	
			    	// We need to make a copy of it, otherwise,
			    	// the index will be updated while OnCheckedChangeListener works.
			    	WeekdayCheckbox[WeekIndex].setOnCheckedChangeListener
			    			(new CompoundButton.OnCheckedChangeListener() {
			    		
			    		final int index = WeekIndex;
			    		
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							
							// For index 2, iPoint is 4: checking sets bit 2, while unchecking
							// turns iPoint into all ones except bit 2 (XOR with 0xFFFFFFFF is a
							// bitwise NOT) and ANDs that in, clearing only that bit.
							int iPoint = 1 << index;
							if (isChecked) {
								AlarmWeekdays |= iPoint;
							} else {
								iPoint ^= 0xFFFFFFFF;
								AlarmWeekdays &= iPoint;
							}
			                setTitle(Html.fromHtml(ud.assembly(AlarmMinute, 
			        				AlarmHour, AlarmWeekdays)));
						}
			    		
			    	});
				}
				break;

			case 4:
				Spinner TimeUnitView = (Spinner) findViewById(R.id.time_unit);
				// The time unit is stored as the spinner position, so the order of the spinner's
				// entries fixes what each stored value means.
				TimeUnitView.setSelection(AlarmCusTimeUnit);
				TimeUnitView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						AlarmCusTimeUnit = position;
						setTitle(Html.fromHtml(ud.assembly(AlarmCusinterval, AlarmCusTimeUnit, 
		        				AlarmCusTimes, AlarmMinute, AlarmHour, 
		        				AlarmDayOfMonth, AlarmMonth, AlarmYear)));
					}

					public void onNothingSelected(AdapterView<?> parent) {}					
				});

				// Each of the four buttons gets both listeners; onLongClick returns true, which
				// consumes the press so the single-step click does not also run when a hold ends.
				AddBtn1 = (Button) findViewById(R.id.add1);
				AddBtn1.setOnLongClickListener(new OnLongPressed());
				// The numbers 0 to 3 passed to OnClickBtn mean add interval, subtract interval,
				// add count and subtract count.
				AddBtn1.setOnClickListener(new OnClickBtn(0));
				
				EditText ValueView1 = (EditText) findViewById(R.id.value1);
				ValueView1.setText(String.valueOf(AlarmCusinterval));
				
				SubBtn1 = (Button) findViewById(R.id.sub1);
				SubBtn1.setOnLongClickListener(new OnLongPressed());
				SubBtn1.setOnClickListener(new OnClickBtn(1));
				
				AddBtn2 = (Button) findViewById(R.id.add2);
				AddBtn2.setOnLongClickListener(new OnLongPressed());
				AddBtn2.setOnClickListener(new OnClickBtn(2));
				
				EditText ValueView2 = (EditText) findViewById(R.id.value2);
				ValueView2.setText(String.valueOf(AlarmCusTimes));
				
				SubBtn2 = (Button) findViewById(R.id.sub2);
				SubBtn2.setOnLongClickListener(new OnLongPressed());
				SubBtn2.setOnClickListener(new OnClickBtn(3));
				
			// Type 4 falls through again so the date picker in its layout is wired as well.
			default:
				DatePicker  AlarmDatePicker = (DatePicker) findViewById(R.id.atdate);
				// The stored Month goes straight to DatePicker, whose months are zero-based, and
				// the listener stores the picker's value back the same way, so Month in the extras
				// is zero-based.
				AlarmDatePicker.init(AlarmYear, AlarmMonth, AlarmDayOfMonth,
						new DatePicker.OnDateChangedListener() {
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						AlarmYear = year;
						AlarmMonth = monthOfYear;
						AlarmDayOfMonth = dayOfMonth;
						if (iRepeatType == 4) {
							setTitle(Html.fromHtml(ud.assembly(AlarmCusinterval, AlarmCusTimeUnit, 
			            			AlarmCusTimes, AlarmMinute, AlarmHour, 
			            			AlarmDayOfMonth, AlarmMonth, AlarmYear)));
						} else {
							setTitle(Html.fromHtml(ud.assembly(iRepeatType, 
									AlarmMinute, AlarmHour, AlarmDayOfMonth, AlarmMonth, AlarmYear)));
						}
					}
				});
		}
		

		Button OkButton = (Button) findViewById(R.id.ok);
		OkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The result goes back on the launching intent, so extras not overwritten here,
				// such as RequestCode and isTwelve, are returned unchanged.
				Intent intent = getIntent();
				Bundle bundle = new Bundle();
				switch (iRepeatType) {
					case 1:
						bundle.putInt("Weekdays", AlarmWeekdays);
						break;
					case 4:
						// A number typed into a field counts as well as one set with the buttons.
						AlarmCusinterval = TypedValue(R.id.value1, AlarmCusinterval);
						AlarmCusTimes = TypedValue(R.id.value2, AlarmCusTimes);
						bundle.putInt("TimeUnit", AlarmCusTimeUnit);
						bundle.putInt("Interval", AlarmCusinterval);
						bundle.putInt("Times", AlarmCusTimes);
					// Type 4 falls through to return the date too; Hour and Minute are added for
					// every type after the switch.
					default:
						bundle.putInt("Year", AlarmYear);
						bundle.putInt("Month", AlarmMonth);
						bundle.putInt("Day", AlarmDayOfMonth);
				}
				
				bundle.putInt("Hour", AlarmHour);
				bundle.putInt("Minute", AlarmMinute);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		Button CancelButton = (Button) findViewById(R.id.cancel);
		CancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = getIntent();
				// Cancel hands back the launching intent as it came, with RESULT_CANCELED.
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
	
    }
    
    private Button AddBtn1;
    private Button AddBtn2;
    private Button SubBtn1;
    private Button SubBtn2;
    
    /**
     * This handler is created with the activity on the UI thread. The timer thread posts here
     * because it must not touch views itself. A what of 1 refreshes the interval field; any other
     * value refreshes the count field. The title follows either.
     */
    Handler myMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				EditText ValueView = (EditText) findViewById(R.id.value1);
				ValueView.setText(String.valueOf(AlarmCusinterval));
			} else {
				EditText ValueView = (EditText) findViewById(R.id.value2);
				ValueView.setText(String.valueOf(AlarmCusTimes));
			}
			setTitle(Html.fromHtml(ud.assembly(AlarmCusinterval, AlarmCusTimeUnit,
					AlarmCusTimes, AlarmMinute, AlarmHour,
					AlarmDayOfMonth, AlarmMonth, AlarmYear)));
		}
    };

	/**
	 * The number in the field with this id, or iOld when the field is empty.
	 */
	private int TypedValue(int id, int iOld) {
		EditText ValueView = (EditText) findViewById(id);
		// Only a field with no characters at all falls back to iOld.
		if (ValueView.length() == 0)
			return iOld;
		return Integer.parseInt(ValueView.getText().toString());
	}
    
    /**
     * Each button gets its own instance; mValue holds the running value during that button's
     * current hold.
     */
    class OnLongPressed implements View.OnLongClickListener {

		private int mValue;

		public boolean onLongClick(View v) {
			RepeatAddSub((Button)v);
			return true;
		}

		// Keeps stepping the value every 100 ms while the button is held down
		private void RepeatAddSub(final Button btn) {
			// i picks the field, 1 for interval and 2 for count, and doubles as the handler
			// message code. Stepping starts from the number in the field.
			final int i;
			if (btn == SubBtn1 || btn == AddBtn1) {
				mValue = TypedValue(R.id.value1, AlarmCusinterval);
				i = 1;
			} else {
				mValue = TypedValue(R.id.value2, AlarmCusTimes);
				i = 2;
			}
			// A new Timer is made for each long press; its thread runs the task every 100 ms after
			// a 100 ms delay until the task cancels it.
			final Timer t = new Timer();
			TimerTask tt = new TimerTask() {
				@Override
				public void run() {
					// isPressed is polled from the timer thread; the first tick that finds the
					// button released cancels the timer without stepping.
					if (btn.isPressed()) {
						switch (btn.getId()) {
							case R.id.add1:
							case R.id.add2:
								mValue++;
								break;
							case R.id.sub1:
							case R.id.sub2:
								// Holding subtract never goes below 1; starting from 3, the ticks
								// give 2, 1, 1 and so on.
								if (mValue > 1) { 
									mValue--;
								}
						}
						if (i == 1) {
							AlarmCusinterval = mValue;
						} else {
							AlarmCusTimes = mValue;
						}
						// i is 1 or 2, telling the handler which text field to redraw from the
						// field just updated.
						myMessageHandler.sendEmptyMessage(i);
					} else {
						t.cancel();
					}				
				}
				  
			};
			t.schedule(tt, 100, 100);

		}
		
    }
		
	/**
	 * Handles one tap on one of the four buttons. btnID below 2 targets the interval field and 2
	 * or above the count field. The value read in the constructor is replaced on each tap by one
	 * parsed from the field, so a typed number is what gets stepped.
	 */
	class OnClickBtn implements View.OnClickListener {
		private int mValue;
		private int iBtnID;
		EditText ValueView;
		public OnClickBtn(int btnID) {
			iBtnID = btnID;
			if (iBtnID < 2) {
				ValueView = (EditText) findViewById(R.id.value1);
				mValue = AlarmCusinterval;
			} else {
				ValueView = (EditText) findViewById(R.id.value2);
				mValue = AlarmCusTimes;
			}
		}

		public void onClick(View view) {
			switch (iBtnID) { 
				case 0:
	        	case 2:
	        		// Add turns an empty field into 1; "7" becomes 8.
	        		if (ValueView.length() == 0) {
	        			mValue = 1;
	        		} else {
	        			mValue = Integer.parseInt(ValueView.getText().toString()) + 1;
	        		}
	        		ValueView.setText(String.valueOf(mValue));
	        		break;
				case 1:
	        	case 3:
	        		// Subtract also turns an empty field into 1 and clamps at 0, so "0" stays 0
	        		// and "5" becomes 4.
	        		if (ValueView.length() == 0) {
	        			mValue = 1;
	        		} else {
	        			mValue = Integer.parseInt(ValueView.getText().toString()) - 1;
	        		}
	        		if (mValue < 0) mValue = 0;
	        		ValueView.setText(String.valueOf(mValue));
	        	default:				
			}
			// The stepped value is copied back so that OK and the title see it without reading the
			// field again.
			if (iBtnID < 2) {
				AlarmCusinterval = mValue;
			} else {
				AlarmCusTimes = mValue;
			}
			setTitle(Html.fromHtml(ud.assembly(AlarmCusinterval, AlarmCusTimeUnit, 
    				AlarmCusTimes, AlarmMinute, AlarmHour, 
    				AlarmDayOfMonth, AlarmMonth, AlarmYear)));
		}

	}
}
