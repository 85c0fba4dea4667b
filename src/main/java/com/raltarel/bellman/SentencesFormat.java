/*
 * Lets the user pick an external format file found on external storage, or keep the default
 * format, which is stored as a single space under "ExtFormatPath" in "ChimeSettings". onCreate
 * starts a background scan, then wires the checkbox and the buttons. When the scan finishes,
 * onPostExecute fills paths, builds the list adapter, restores the stored choice and enables or
 * disables the checkbox. The checkbox and list clicks change only the fields, and OK is the step
 * that writes sExtFormatPath back.
 */
package com.raltarel.bellman;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class SentencesFormat extends ListActivity {
	
	private final String SharedPreferenceName = "ChimeSettings";
	private CheckBox mExternalformat;
	private ListView lv;
	/**
	 * Display names for the list rows; onListItemClick treats a row position as an index into
	 * paths.
	 */
	private List<String> items=null;
	private List<String> paths=null;
	private FileListAdapter FormatListAdapter;
	private TextView mSelectedFormat;
	/**
	 * Index into paths of the chosen file, -1 while nothing is chosen.
	 */
	private int iSelected;
	/**
	 * A single space stands for the default format; every check below compares against it.
	 */
	private String sExtFormatPath;
	private SharedPreferences settings;
    private SharedPreferences.Editor editor;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reporttimeformat);
		settings = getSharedPreferences(SharedPreferenceName,Context.MODE_PRIVATE);
	    editor = settings.edit();	    
	    // A missing key yields the sentinel, so a first run starts on the default format.
	    sExtFormatPath= settings.getString("ExtFormatPath", " ");
	    mContext = getApplicationContext();
	    // onPostExecute runs on the UI thread after onCreate returns, so the views found below
	    // already exist when it uses them.
	    new SearchFilesTask().execute(true);
	  //Get the list   
        lv = getListView();		
        lv.setItemsCanFocus(false);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The list is usable at start only if an external path is stored.
        lv.setEnabled(!sExtFormatPath.equals(" "));
        lv.setFocusable(!sExtFormatPath.equals(" "));
		//check box
        mExternalformat = (CheckBox) findViewById(R.id.externalformat);
        mExternalformat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Clicks before the scan has delivered paths do nothing.
            	if (paths!=null){
            		CheckBox checkbox  =(CheckBox) v;
            		boolean bChecked =checkbox.isChecked();
            		if (bChecked){
            			// With several files the selection stays cleared, and sExtFormatPath keeps
            			// its earlier value until a row is tapped.
            			iSelected = -1;
            			// Example: with one file found, checking the box selects index 0 and shows
            			// its path without enabling the list.
            			if (paths.size()==1){
            				iSelected = 0;
            				FormatListAdapter.setItem(iSelected);
            				sExtFormatPath = paths.get(0);
            				mSelectedFormat.setText(sExtFormatPath);
            			}else{
            				//enable listview
            				lv.setEnabled(true);
            				lv.setFocusable(true);
            			}
            		}else{
            			// Unchecking clears the row, greys out the list and falls back to the
            			// default sentinel.
            			iSelected = -1;
        				FormatListAdapter.setItem(iSelected);
        				//disable listview
        				lv.setEnabled(false);
        				lv.setFocusable(false);
        				sExtFormatPath = " ";
        				mSelectedFormat.setText(R.string.defaultformat);
            		}
					// Redraws the rows so the adapter's marked item matches iSelected.
					FormatListAdapter.notifyDataSetChanged();
            	}
            }
        });		
		//Add ok button		
		Button OkButton = (Button) findViewById(R.id.ok);
		OkButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				//set the format
				editor.putString("ExtFormatPath", sExtFormatPath);
				// Only OK persists the choice; Cancel or back leaves the stored value as it was.
				editor.commit();
				finish();
			}         
		});  

        // Add the Cancel-Button
        Button CancelButton = (Button) findViewById(R.id.cancel);
        CancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });        
	}
	@Override  
    protected void onListItemClick(ListView l, View v, int position, long id) {  
		// Tapping the row that is already selected changes nothing.
		if (iSelected  != position) {
			iSelected = position;
			FormatListAdapter.setItem(position);
			sExtFormatPath = paths.get(iSelected);
			mSelectedFormat.setText(sExtFormatPath);
			}
		}
    private class SearchFilesTask extends AsyncTask<Boolean, Void, List<String>> {

		@Override
		protected List<String> doInBackground(Boolean... arg0) {			
			// Runs off the UI thread, so no views are touched here.
			String SDCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			return FileListAdapter.getFileList(SDCardPath,false);
		}

		@Override
		protected void onPreExecute() {
			//show progressbar
			findViewById(R.id.progress_large1).setVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}

		@Override
		protected void onPostExecute(List<String> pathlist) {
			// The result may be null; the check further down handles that case.
			paths	= pathlist;		
			//hide progressbar
			findViewById(R.id.progress_large1).setVisibility(View.INVISIBLE);
			items=FileListAdapter.getFileNames(mContext, true,paths);
			
			mSelectedFormat = (TextView) findViewById(R.id.selectedFormat);
			if (sExtFormatPath.equals(" ")){				
				iSelected = -1;
				mSelectedFormat.setText(R.string.defaultformat);
			}else{
			mSelectedFormat.setText(sExtFormatPath);
            // Locates the stored path within the freshly scanned list.
            iSelected =FileListAdapter.IndexOf(sExtFormatPath,paths);
			}
			// The adapter is created only when there are names to show; otherwise
			// FormatListAdapter stays unset.
			if (items!=null && items.size()>0){
			FormatListAdapter = new FileListAdapter(SentencesFormat.this, items,iSelected);
			setListAdapter(FormatListAdapter);
			}
			//check the box if an external format is set
			mExternalformat.setChecked(!sExtFormatPath.equals(" "));
			// Example: no files are found but "ExtFormatPath" holds a path, so it is reset to the
			// sentinel and saved at once, without OK, and the checkbox is disabled.
			if  (paths==null || paths.size()<=0){
				//no external format file
				if  (!sExtFormatPath.equals(" ")){
					//stored ext format no longer available, clear it
					sExtFormatPath=" ";
					mSelectedFormat.setText(R.string.defaultformat);
					editor.putString("ExtFormatPath", " ");
					editor.commit();
				}
				mExternalformat.setEnabled(false);				
			}else{
				mExternalformat.setEnabled(true);    			
			}
		}
	} 
}
