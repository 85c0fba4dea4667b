/*
 * Shows the common options screen and keeps the "ChimeSettings" preferences file in step with it.
 * onCreate loads each control's state from that file, and onSharedPreferenceChanged writes each
 * edited value back into it through the shared editor. A headset toggle also sends a register or
 * unregister request to Shake_detect_service. onResume and onPause attach and detach the change
 * listener, so edits are copied only while the screen is in front; onResume also refreshes the
 * format summary after SentencesFormat returns.
 */
package com.raltarel.bellman;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public class BellmanOptions extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * True when the app is flagged as installed on external storage; while it is, Autostart is
	 * kept unchecked and turning it on brings up a prompt instead.
	 */
	private boolean bExternalStorage;

	private Context mContext;
	private final String ACTION_HEADSET_UNREG = "com.raltarel.bellman.HEADSET_UNREG";
	private final String ACTION_HEADSET_REG = "com.raltarel.bellman.HEADSET_REG";	
	private final String SharedPreferenceName = "ChimeSettings";	
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	/**
	 * Cached "ExtFormatPath" value; a single space means no external format is set, so the
	 * default-format summary is shown.
	 */
	private String sExtFormatPath;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.submain);
		setContentView(R.layout.main);
		settings = getSharedPreferences(SharedPreferenceName, 0);
		editor = settings.edit();		
		mContext = getApplicationContext();
		getWindow().setBackgroundDrawableResource(R.drawable.shape4);
		getListView().setBackgroundColor(0);
		getListView().setCacheColorHint(0);

		//Language preference
		ListPreference LanguagePref = (ListPreference) findPreference("LanguageID");
		// The stored int is used directly as the list's value index; with nothing stored, the
		// system language picks it, for example "de" gives 1.
		int iLanguageIndex = settings.getInt("LanguageID", getSystemLanguageIndex());
		LanguagePref.setValueIndex(iLanguageIndex);
		LanguagePref.setSummary(LanguagePref.getEntry());

		//Autostart function
		CheckBoxPreference AutoStartEnablePref = 
			(CheckBoxPreference) findPreference("Autostart");
		// Get external atorage usage
		PackageManager packageManager = getPackageManager();
		// If the package lookup fails, bExternalStorage stays false and the Autostart box keeps
		// its default state from the XML.
		try {
			PackageInfo pi = packageManager.getPackageInfo(
					"com.raltarel.bellman", 0);		
			ApplicationInfo ai = pi.applicationInfo;
			bExternalStorage = (ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == 
					ApplicationInfo.FLAG_EXTERNAL_STORAGE;
			// Autostart defaults to on, except when installed externally, where it is always shown
			// off.
			if (bExternalStorage)
				AutoStartEnablePref.setChecked(false);
			else
				AutoStartEnablePref.setChecked(settings.getBoolean("Autostart", true));

		} catch (PackageManager.NameNotFoundException e) {
		}
		
		//External format path
		PreferenceScreen SentencesFormatPref = (PreferenceScreen) findPreference("SentencesFormat");		
		sExtFormatPath = settings.getString("ExtFormatPath", " ");
		if (sExtFormatPath.equals(" "))
			SentencesFormatPref.setSummary(R.string.defaultformat);
		else
			SentencesFormatPref.setSummary(sExtFormatPath);
		// Opens the SentencesFormat screen; the summary change it may cause is picked up in
		// onResume.
		SentencesFormatPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    
		    public boolean onPreferenceClick(Preference arg0) {
		    	Intent intent = new Intent(BellmanOptions.this,SentencesFormat.class);
				startActivity(intent);
		        return true;
		    }
		});
		
		//12 hour mode
		CheckBoxPreference TwelveFormateEnablePref = 
			(CheckBoxPreference) findPreference("isTwelve");	
		TwelveFormateEnablePref.setChecked(settings.getBoolean("isTwelve", false));
		
		//Headset speak time control
		CheckBoxPreference HeadsetSpeakTimeEnablePref = 
			(CheckBoxPreference) findPreference("Headset_control");	
		HeadsetSpeakTimeEnablePref.setChecked(settings.getBoolean("Headset_control",
				true));	
	}

	 /**
	  * Each key seen here is copied into "ChimeSettings" through editor and committed at once;
	  * keys that match no branch are ignored.
	  */
	 public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
		      String key) {
		 
		//Update the option screen
		   Preference pref = findPreference(key);
		// Let's do something a preference value changes  
		  if (key.equals("LanguageID")) {
			   ListPreference listPref = (ListPreference) pref;		 
			   pref.setSummary(listPref.getEntry());
			   // The list value string is parsed as an int and stored, so it must match the index
			   // that onCreate passes to setValueIndex.
			   int i = Integer.parseInt(listPref.getValue());
			   editor.putInt(key, i);
				editor.commit();
		  }		   

		  if (key.equals("Autostart")) {
			   CheckBoxPreference CheckboxPref = 
					   (CheckBoxPreference) findPreference("Autostart");
			   // When installed externally, turning the box on is undone at once and the method
			   // returns; the info prompt is shown only on a change that leaves the box unchecked.
			   if (bExternalStorage) {
				   if (CheckboxPref.isChecked()) {
					   CheckboxPref.setChecked(false);
					   return;
				   }
					LayoutInflater factory = LayoutInflater.from(mContext);
					View PromptView = factory.inflate(R.layout.prompt, null);
					// Click on marketlink
					final TextView tv = (TextView)PromptView.findViewById(R.id.marketlink);
					tv.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							tv.setShadowLayer(0, 1, 2, getResources().getColor(R.drawable.darkgray));
							Uri uri = Uri.parse("http://market.android.com/details?id=com.raltarel.autostart");
							startActivity(new   Intent(Intent.ACTION_VIEW, uri));
						}
					});
					
					AlertDialog.Builder builder;
					builder = new AlertDialog.Builder(this);
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setTitle(R.string.prompt);
					builder.setView(PromptView);
					builder.setNegativeButton(R.string.cancel_btn, new
							DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								}});
					builder.show();
			   }
			   else {
				   editor.putBoolean(key, CheckboxPref.isChecked());
				   editor.commit();
			   }
		  }		  
		  if (key.equals("isTwelve")) {
			   CheckBoxPreference CheckboxPref = 
					   (CheckBoxPreference) findPreference("isTwelve");	
			   editor.putBoolean(key, CheckboxPref.isChecked());
			   editor.commit();
		  }		  
		  if (key.equals("Headset_control")) {
			   CheckBoxPreference CheckboxPref = 	
				   (CheckBoxPreference) findPreference("Headset_control");	
			   boolean bChecked = CheckboxPref.isChecked();
			   editor.putBoolean(key, bChecked);
			   editor.commit();
			   //Headset service startup
			   if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
				   Intent i;
				   // The action string is also used as the data Uri, so the register and
				   // unregister intents differ in both fields.
				   if (bChecked)
				   		 i= new Intent(ACTION_HEADSET_REG,
				   				Uri.parse(ACTION_HEADSET_REG),
				   				mContext, Shake_detect_service.class);
				   else
				   		 i= new Intent(ACTION_HEADSET_UNREG,
				   				Uri.parse(ACTION_HEADSET_UNREG),
				   				mContext, Shake_detect_service.class);

				   mContext.startService(i);
			   }
		  }		  
	 }
	 
	/**
	 * Maps the device language to a position in the language list; any language not listed,
	 * English included, gets 2.
	 */
	public static int getSystemLanguageIndex() {
		int LanguageIndex = 2;

		String sLanguage = Locale.getDefault().getLanguage();
		if (sLanguage.equals("zh"))
			LanguageIndex = 7;
		else if(sLanguage.equals("cs"))
			LanguageIndex = 0;
		else if(sLanguage.equals("de"))
			LanguageIndex = 1;
		else if(sLanguage.equals("es"))
			LanguageIndex = 3;
		else if(sLanguage.equals("fr"))
			LanguageIndex = 4;
		else if(sLanguage.equals("it"))
			LanguageIndex = 5;
		else if(sLanguage.equals("ru"))
			LanguageIndex = 6;
		return LanguageIndex;
	}

	@Override
	protected void onResume() {
		super.onResume();
		String temp = settings.getString("ExtFormatPath", " ");		
		// Only a changed path updates the summary; a value ending in a space shows the
		// default-format text.
		if (!sExtFormatPath.equals(temp)) {
			PreferenceScreen SentencesFormatPref = (PreferenceScreen) findPreference("SentencesFormat");			
			sExtFormatPath = temp;
			SentencesFormatPref.setSummary(sExtFormatPath.endsWith(" ") ? getString(R.string.defaultformat)
					: sExtFormatPath);
		}			
		// Registered here and removed in onPause, so preference edits made while the screen is
		// paused are not copied into "ChimeSettings".
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

}
