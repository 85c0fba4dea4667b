package com.raltarel.bellman;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class SoundListDialog extends ListActivity {
	private boolean bSDcard;  // select internal resource or external using files
	private FileListAdapter SoundListAdapter;
	private List<String> SndFilepaths = null;  // cached external file list
	private List<String> paths = null;  // including path
	private List<String> items = null;
	private int iSelected;
	private String SoundName;
	private Context mContext;
	private Thread sound_thr = null;
    private volatile boolean bToStopTest;

    Runnable mSoundTask = new Runnable() {
        public void run() {
        	SoundTest();
        }
    };
	
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.soundlist_dialog);
        
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		
		// Prompt to use external file or internal resource
		bSDcard = bundle.getBoolean("bSDcard");
		SoundName = bundle.getString("SoundName");
		
	    mContext = this.getApplicationContext();
		new SearchFilesTask().execute(true);
		
		
	    ListView lv = getListView();
	    lv.setItemsCanFocus(false);
	    lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		//OK button
		Button okbutton = (Button)findViewById(R.id.ok);
		okbutton.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Rlease the actually playing sound before return if the test is playing
				StopTestSound(sound_thr);
				
				Intent intent = getIntent();
	        	Bundle bundle = new Bundle();
	        	bundle.putBoolean("bSDcard", bSDcard);
	        	bundle.putString("SoundName", SoundName);
	        	intent.putExtras(bundle);
	        	// Returns the chosen source and name in the intent that started this activity.
	        	SoundListDialog.this.setResult(RESULT_OK, intent);
	        	SoundListDialog.this.finish();
			}
		});

		//Cancel button
		Button cancelbutton = (Button)findViewById(R.id.cancel);
		cancelbutton.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Rlease the actually playing sound before return if the test is playing
				StopTestSound(sound_thr);
				
				Intent intent = getIntent();
	        	setResult(RESULT_CANCELED, intent);
	        	SoundListDialog.this.finish();
			}
		});

		
		//switch internal resource and external using files
		Button changelistbutton = (Button)findViewById(R.id.changelist);
		// The button names the source a click will switch to, not the one shown.
		int resid = R.string.external_file;
		if (bSDcard) resid = R.string.resource_file;
		changelistbutton.setText(resid);
		changelistbutton.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Rlease the actually playing sound before return if the test is playing
				StopTestSound(sound_thr);
				
				bSDcard = !bSDcard;
				new SearchFilesTask().execute(false);  // refresh the list, no need to scroll to the position of the selected name
			}
		});

	}
	
	
	private void SoundTest() {
    	AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int sysVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Truncates to int, e.g. a maximum of 15 gives 10; the caller's volume is put back once
        // playback ends.
        int newVolume = (int)(maxVolume * 0.7);  // 70% of the maximum sound volume
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
    	
        MediaPlayer mp = null;
        // SoundName is tried first as a raw resource name; if no such resource exists, it is
        // treated as a file path.
        int resid= getResources().getIdentifier(SoundName, "raw", getPackageName());
		if (resid != 0) {
			mp = MediaPlayer.create(mContext, resid);
		} else {
			File filepath = new File(SoundName);
			if (filepath.exists()) {
		    	Uri myBase = Uri.fromFile(filepath);
		    	mp = MediaPlayer.create(mContext, myBase);
			}
		}
		
		if (mp != null) {
	    	mp.start();
	    	// Polls the flag set by StopTestSound; stop() ends isPlaying(), so the loop exits and
	    	// the player is released on this thread.
	    	while(mp.isPlaying()) {
	    		if (bToStopTest) mp.stop();
	    	}
			mp.release();
		}
    	
    	mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, sysVol, 0);  // restore the original volume
	}
	
	
	private void StopTestSound(Thread sound_thr) {
		if (sound_thr != null) {
    		bToStopTest = true;
			// Blocks the caller until SoundTest has released its player and restored the volume,
			// so two test threads never play at once.
			do {} while (sound_thr.isAlive());
		}
	}

	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	if (iSelected == position) return;
    	iSelected = position;
    	SoundListAdapter.setItem(position);
    	
    	// items is sorted, so its index does not match paths; the name is looked up again in the
    	// unsorted name list, whose order follows paths.
    	String sItem = items.get(iSelected);
    	List<String> items0 = FileListAdapter.getFileNames(mContext, bSDcard, paths);
    	int iSelected0 = items0.indexOf(sItem);
    	if (iSelected0 == -1) return;
    	SoundName = paths.get(iSelected0);
    	
		// Rlease the actually playing sound before test the new one
    	StopTestSound(sound_thr);
		
        // A test thread is only started when there are paths to choose from; the flag is cleared
        // before start so the new thread does not stop at once.
        if (paths != null && paths.size() > 0) {
            sound_thr = new Thread(null, mSoundTask, "Test sound");
            bToStopTest = false;
            sound_thr.start();
        }
    }
	
    
	private List<String> getFilePaths() {
		List<String> SndOrPaths;
		if (bSDcard) {
			String SDCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			// The external list is scanned once and cached; later calls reuse it.
			if (SndFilepaths == null) SndFilepaths = FileListAdapter.getFileList(SDCardPath, true);
			SndOrPaths = SndFilepaths;
		} else {
			SndOrPaths = FileListAdapter.getAudioResList(mContext, false);
		}
		return SndOrPaths;
	}
	
	
    // builds the file list off the UI thread
	private class SearchFilesTask extends AsyncTask<Boolean, Void, List<String>> {
		boolean bFirst;
		
		@Override
		protected List<String> doInBackground(Boolean... user) {
			bFirst = user[0];
			List<String> SndOrPaths = null;
			
			if (bSDcard) {
				String SDCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				SndOrPaths = FileListAdapter.getFileList(SDCardPath, true);
			} else {
				SndOrPaths = FileListAdapter.getAudioResList(mContext, false);
			}

			return SndOrPaths;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPreExecute() {
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_large);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(List<String> SndOrPaths) {
			paths = SndOrPaths;
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_large);
			progressBar.setVisibility(View.INVISIBLE);

			items = FileListAdapter.getFileNames(mContext, bSDcard, paths);
			// Nothing to show, so the other source is loaded here on the UI thread. After a switch
			// the adapter and button text are left unchanged; the first load has no list yet, so
			// it goes on to show the other source as a switch does.
			if (items == null || items.size() <= 0) {
	    		// The sound folder does not exist, switch to the other
				bSDcard = !bSDcard;
				paths = getFilePaths();
				items = FileListAdapter.getFileNames(mContext, bSDcard, paths);
				Collections.sort(items);
				if (!bFirst)
					return;
				bFirst = false;
			}
			
			int iOffset = 0;
			String Fname = SoundName;
			if (bFirst) {
				// The first load matches SoundName by its file name in lower case, e.g.
				// "/sdcard/Ring.mp3" gives "ring.mp3".
				iOffset = SoundName.lastIndexOf('/') + 1;
				if (iOffset <= 0) {
					// not a sound or an absolute path name, it could be a short name in the ListView, find its real position in paths
					iSelected = paths.indexOf(Fname);
					// Reads the name before sorting, while items still shares the order of paths.
					Fname = items.get(iSelected);
				}
			}

			Collections.sort(items);
			if (bFirst) {
				if (iOffset > 0) Fname = SoundName.substring(iOffset).toLowerCase();
				iSelected = items.indexOf(Fname);
			} else {
				// After a source switch, no row is selected.
				iSelected = -1;
			}

			SoundListAdapter = new FileListAdapter(SoundListDialog.this, items, iSelected);
			setListAdapter(SoundListAdapter);
			if (!bFirst) {
				// Change switch button text after the list view rebuild
				int resid = R.string.external_file;
				if (bSDcard) resid = R.string.resource_file;
				Button changelistbutton = (Button)findViewById(R.id.changelist);
				changelistbutton.setText(resid);
			}
		}
	}
}
