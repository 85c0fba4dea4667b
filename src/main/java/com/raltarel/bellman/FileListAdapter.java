/*
 * Builds a single-choice list of sound names for an Android list view. Static helpers gather the
 * candidates in one of two ways: they scan a directory tree for audio or .brf files, or they read
 * string-array resources. getFileNames turns full paths into lowercase file names, and IndexOf
 * finds an entry's position so it can be passed in as the selected index. The adapter then draws
 * each name in a recycled row, with the radio button checked only at that index, which setItem can
 * change.
 */
package com.raltarel.bellman;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends BaseAdapter {
	
	/**
	 * Caches a row's two child views in the row's tag, so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView text;
		RadioButton radiobutton;
	}

	private LayoutInflater mInflater;
	private List<String> items;
	/**
	 * Position whose radio button is checked; -1 or any out-of-range value leaves every row
	 * unchecked.
	 */
	private int iSelected;
	
	public FileListAdapter(Context context, List<String> it, int Selected) { 
		mInflater = LayoutInflater.from(context);
		items = it;
		iSelected = Selected;
	}
	
	/**
	 * If bSDcard is false, paths is ignored and display names come from resources; if it is true
	 * and paths is null, null is returned. Example: "/sdcard/Ring/Bell.MP3" becomes "bell.mp3".
	 */
	public static List<String> getFileNames (Context context, boolean bSDcard, List<String> paths) {
		List<String> listitems = null;
		if (bSDcard) {
			if (paths != null) {
				int len = paths.size();
				listitems = new ArrayList<String>();
				for (int j=0; j < len; j++) { //convert to filenames
					int NameBeginIndex = paths.get(j).toString().lastIndexOf('/') + 1;
					listitems.add(paths.get(j).substring(NameBeginIndex).toLowerCase());
				}
			}
		} else {
			listitems = getAudioResList(context, true);
		}	
		return listitems;					
	}
	
	public static List<String> getAudioResList(Context context, boolean bNames) {
		List<String> Sounds = new ArrayList<String>();
		String[] temp = context.getResources().getStringArray(R.array.sounds_list_values);
		// The values array read above is replaced by the display-name array when bNames is true.
		if (bNames) temp = context.getResources().getStringArray(R.array.sounds_list);
		int len = temp.length;
		for (int j=0; j < len; j++) { 
			Sounds.add(temp[j]);
		}
		return Sounds;
	}
	
	/**
	 * Returns null when path cannot be listed; an unlistable subdirectory is skipped instead of
	 * failing the whole scan. Extensions are matched on the lowercased name, so "A.WAV" counts.
	 */
	public static List<String> getFileList(String path, boolean bSoundFiles) {
		List<String> paths = new ArrayList<String>();
		File f = new File(path);
		File[] files = f.listFiles();
		if (files == null) {
			paths = null;
		} else for (File f1 : files) {
	        if (f1.isDirectory()) {
	        	List<String> temp = getFileList(f1.getAbsolutePath(), bSoundFiles);
	        	if (temp != null) {
	        		int len = temp.size();
	        		for (int j=0; j < len; j++) { 
	        			paths.add(temp.get(j).toString());
	        		}
	        	}
	        } else {
	        	String fname = f1.getName().toLowerCase();
	        	if (bSoundFiles) { //only sound files
	        		if (fname.endsWith(".mp3") || fname.endsWith(".ogg") || fname.endsWith(".wav") || fname.endsWith(".mid") || fname.endsWith(".m4a") || fname.endsWith(".xmf")) {
	        			paths.add(f1.getAbsolutePath());
	        		}
	        	} else {
	        		if (fname.endsWith(".brf")) {
	        			paths.add(f1.getAbsolutePath());
	        		}
	        	}
	        }
	    }
		return paths;
	}
	
	/**
	 * Exact, case-sensitive match; the first match wins, and -1 is returned when there is none or
	 * paths is null.
	 */
	public static int IndexOf(String mSoundName, List<String> paths) {
		int index = -1;
		if (paths != null) {
			int len = paths.size();
			for (int j = 0; j < len; j++) {
				if (paths.get(j).equals(mSoundName)) {
					index = j;
					break;
				}
			}
		}
		return index;
	}		
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	/**
	 * Only stores the index; rows show it the next time getView draws them.
	 */
	public void setItem(int position) {
		iSelected = position;
	}
	
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.soundlist_row, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.soundname);
			holder.radiobutton = (RadioButton) convertView.findViewById(R.id.selected);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.text.setText(items.get(position).toString());
		// Set on every bind, because a recycled row may still be checked from its previous
		// position.
		holder.radiobutton.setChecked(position == iSelected);
		return convertView;
	}

}
