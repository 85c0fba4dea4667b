/*
 * Shows the list of chime or shake tasks stored in the "ChimeSettings" shared preferences and lets
 * the user open, add or delete them. The intent action picks the key prefix and tab index once in
 * onCreate. UpdateList then scans the numbered keys, fills three index-aligned lists and hands
 * them to the inner adapter. It also swaps the parent tab's icon depending on whether any task is
 * enabled. Row positions skip deleted slots, so clicks and long clicks go through getItemIndex to
 * recover the key number before opening the settings screen or the delete dialogs. Deletion writes
 * to the preferences and then rebuilds the list, as does onResume.
 */
package com.raltarel.bellman;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TaskListActivity extends ListActivity {

	private SharedPreferences settings;
	private final String SharedPreferenceName = "ChimeSettings";
	private SharedPreferences.Editor editor;
	/**
	 * Key prefix for stored tasks, "Chime" or "Shake"; task n is stored under prefix plus n, such
	 * as "Chime3", and its other values use that name plus a suffix such as "Enable" or
	 * "StartHour".
	 */
	String TaskKeyName;

	ListAdapter listadpter;
	/**
	 * 0 for the chime tab and 1 for the shake tab; it selects the tab indicator, the row and tab
	 * icons and the settings activity to open.
	 */
	private int TabIndex;

	/**
	 * Parallel lists rebuilt by UpdateList: entry k of each describes the same visible row (name,
	 * HTML summary, and "Yes" or "No" for enabled).
	 */
	private List<String> items = null;
	private List<String> summary_items = null;
	private List<String> enabled_items = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 取得 Shared Preferences 物件
		settings = getSharedPreferences(SharedPreferenceName, 0);
		editor = settings.edit();

		// 讀取使用者介面
		setContentView(R.layout.listmain);

		// 判斷TAB index
		String intentaction = getIntent().getAction();
		// Any action other than "ChimeList", including no action at all, opens the shake list.
		if (intentaction != null && intentaction.equals("ChimeList"))
			TaskKeyName = "Chime";
		else
			TaskKeyName = "Shake";
		TabIndex = TaskKeyName.equals("Chime") ? 0 : 1;

		// 設定背景圖片 (透明)
		getWindow().setBackgroundDrawableResource(R.drawable.shape4);
		// A transparent list background and cache hint let the window drawable show through, also
		// while scrolling.
		getListView().setBackgroundColor(0);
		getListView().setCacheColorHint(0);

		// 更新清單
		UpdateList();

		//設定新增按鈕 與 其動作
		TextView tv = (TextView) findViewById(R.id.new_task);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No extras are passed here, unlike onListItemClick, which sends the key of the
				// task to edit.
				Intent intent = new Intent(TaskListActivity.this, TabIndex == 0? ChimeSettings.class : ShakeSettings.class);
				startActivity(intent);
			}
		});

		// listview的item被長按時 Popup 選單
		ListView lv = getListView();
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> a, View v,
					int position, long id) {
				// Returning true consumes the long press, so the normal item click does not fire
				// as well.
				Popupmenu(getItemIndex(position));
				return true;
			}

		});
	}

	// ////////////////////////////////////////////////////////////////////
	// 以下程式碼能控制 清單內容 與 Tab Icon
	// ///////////////////////////////////////////////////////////////////

	private void UpdateList() {

		boolean bActivatedTask = false;
		items = new ArrayList<String>();
		summary_items = new ArrayList<String>();
		enabled_items = new ArrayList<String>();

		// Numbering starts at 1 and the scan stops at the first missing key. A "@removed%" slot is
		// skipped but does not end the scan, which is why DeleteItem leaves such markers in the
		// middle of the list.
		int i = 1;
		String TaskNumName = TaskKeyName + i; // 第幾個Task
		String TaskName = settings.getString(TaskNumName, "");

		while (!TaskName.equals("")) {
			if (!TaskName.equals("@removed%")) {
				items.add(TaskName);
				
				// 以下程式碼能取得清單下方的呈現文字
				summary_items.add(SummaryDisplay(TaskNumName));

				//以下三行能取得 清單項目是否被啟動
				boolean bActivated = settings.getBoolean(TaskNumName + "Enable",
						false);
				if (bActivated) {
					enabled_items.add("Yes");
					// One enabled task is enough to show the active icon on the tab.
					bActivatedTask = true;
				} else
					enabled_items.add("No");
			}
			TaskNumName = TaskKeyName + (++i);
			TaskName = settings.getString(TaskNumName, "");
		}

		listadpter = new ListAdapter(this, items, summary_items, enabled_items);
		setListAdapter(listadpter);

		int IconID;
		if (TabIndex == 0)
			IconID = (bActivatedTask) ? R.drawable.chime1 : R.drawable.chime0;
		else
			IconID = (bActivatedTask) ? R.drawable.shake1 : R.drawable.shake0;

		if (IconID != getTabIconID())
			updateTab(IconID);
	}

	/*
	 * 改變 TabIcon
	 */
	void updateTab(int ImageID) {
		// Assumes this activity runs inside a TabActivity; the indicator at TabIndex is taken from
		// the tab widget, and its second-to-last child is treated as the icon view.
		TabHost tabHost = ((TabActivity) this.getParent()).getTabHost();
		if (tabHost != null) {
			ViewGroup identifyView = (ViewGroup) tabHost.getTabWidget()
					.getChildAt(this.TabIndex);
			ImageView v = (ImageView) identifyView
					.getChildAt(identifyView.getChildCount() - 2);
			v.setImageResource(ImageID);
		}
	}

	/*
	 * 取得 TabIcon (正/反 2 Icon 取得 id)
	 */
	int getTabIconID() {
		TabHost tabHost = ((TabActivity) this.getParent()).getTabHost();
		if (tabHost == null)
			return -1;
		ViewGroup identifyView = (ViewGroup) tabHost.getTabWidget().getChildAt(
				this.TabIndex);
		ImageView v = (ImageView) identifyView
				.getChildAt(identifyView.getChildCount() - 2);
		return v.getId();
	}

	// ///////////////////////////////////////////////////////
	// 以下程式碼能控制(長按item)呼叫的 Popup 功能表
	// //////////////////////////////////////////////////////

	private void Popupmenu(final int ItenIndex) {

		DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					ComfirmDlg(ItenIndex);
					break;
				}
			}

		};

		String title;
		// The menu has one entry, so index 0 in listener1 means delete; the OK button leads to the
		// same confirmation dialog.
		String[] menu = { getString(R.string.delete_task) };

		String TaskNumName = TabIndex == 0 ? getString(R.string.liststring2)
				: getString(R.string.liststring1);
		TaskNumName += ItenIndex;
		title = settings.getString(TaskNumName, "");

		new AlertDialog.Builder(this).setTitle(title).setItems(menu, listener1)
				.setPositiveButton(R.string.ok_btn,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ComfirmDlg(ItenIndex);
							}
						})
				.setNegativeButton(R.string.cancel_btn,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();

	}

	/* 以下函數能控制 清單之下方文字顯示 (用來顯示 time span) */
	private String SummaryDisplay(String TaskName) {

		// The 24-hour flag is the inverse of the stored "isTwelve" preference.
		UpdateDisplay ud = new UpdateDisplay(this.getApplicationContext(), !settings.getBoolean("isTwelve", false));
		
		int StartHour = settings.getInt(TaskName+"StartHour", 5);
		int StartMinute = settings.getInt(TaskName+"StartMinute", 0);
		int EndHour = settings.getInt(TaskName+"EndHour", 22);
		int EndMinute = settings.getInt(TaskName+"EndMinute", 0);
		// The defaults give 05:00 to 22:00 on every day, because 127 has all seven weekday bits
		// set.
		int Weekdays = settings.getInt(TaskName+"Weekdays", 127);
		return ud.assembly(StartHour, StartMinute, EndHour, EndMinute, Weekdays);
	}

	private void ComfirmDlg(final int ItenIndex) {
		// 請使用者再確認一次
		new AlertDialog.Builder(this)
				.setTitle("!?")
				.setMessage(R.string.confirm)
				.setPositiveButton(R.string.ok_btn,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								DeleteItem(ItenIndex);
							}
						})
				.setNegativeButton(R.string.cancel_btn,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).show();
	}

	/**
	 * 參數position為按下的item位置，回傳值的數字代表item的編號
	 * 
	 * @param position
	 * @return
	 */
	private int getItemIndex(int position) {
		// List positions skip removed tasks, so the key number comes from counting the shown
		// tasks up to the position. Example: Chime1 is "@removed%" and Chime2 is "B"; row "B" sits
		// at position 0 and yields 2.
		String TaskKeyName = "Chime";
		if (TabIndex == 1)
			TaskKeyName = "Shake";
		int i = 1;
		// Removed slots are tested first, so they advance i without using up a position. Only
		// visible tasks decrement position, and the loop ends on the first visible task reached
		// once position is 0.
		while (settings.getString(TaskKeyName + i, "").equals("@removed%") || position-- > 0)
			i++;

		return i;
	}

	/**
	 * 根據傳入的number，刪除指定編號的item
	 * 
	 * @param i
	 */
	private void DeleteItem(int i) {
		// A middle slot cannot simply be removed, because UpdateList stops at the first empty key
		// and would hide every later task; only the last key is deleted outright. Example: with
		// Chime1 to Chime3, deleting 2 writes the marker, while deleting 3 removes the key.
		String sItemName = TaskKeyName + i;
		String sNext = settings.getString(TaskKeyName + (i + 1), "");

		// 如果這是最後一個TASK
		if (sNext.equals(""))
			editor.remove(sItemName);
		else
			editor.putString(sItemName, "@removed%");

		// The change is stored before UpdateList rereads the preferences, so the rebuilt list
		// reflects it.
		editor.commit();
		UpdateList();
	}

	/**
	 * Adapter over the three lists built by UpdateList; it keeps those references and reads
	 * TabIndex from the enclosing activity to pick the icons.
	 */
	class ListAdapter extends BaseAdapter {

		private final String SharedPreferenceName = "ChimeSettings";
		private LayoutInflater mInflater;
		private List<String> items = null;
		private List<String> Summary_items = null;
		private List<String> Enabled_items = null;

		public ListAdapter(Context context, List<String> it, List<String> summarys, List<String> Enableds ) {
			this.mInflater = LayoutInflater.from(context);
			this.items = it;
			this.Summary_items = summarys;
			this.Enabled_items = Enableds;
			settings = context.getSharedPreferences(SharedPreferenceName, 0);
		}
		@Override
		public int getCount() {
			return items.size();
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
			// Rows are inflated once and then reused; the ViewHolder kept in the tag spares
			// repeated findViewById calls.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_row, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.item_title);
				holder.summary = (TextView) convertView
						.findViewById(R.id.item_summary);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.item_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText(items.get(position).toString());
			// Summaries may hold the superscript am/pm markup from UpdateDisplay, so they are
			// parsed as HTML.
			holder.summary
					.setText(Html.fromHtml(Summary_items.get(position)
							.toString()));
			
			int IconID1;
			int IconID0;
			if (TabIndex == 0) {
				IconID1 = R.drawable.chime1;
				IconID0 = R.drawable.chime0;
			}
			else {
				IconID1 = R.drawable.shake1;
				IconID0 = R.drawable.shake0;
			}
					
			holder.icon.setImageResource( Enabled_items.get(position)
					.toString().equals("Yes")? IconID1 : IconID0);
			return convertView;
		}

		private class ViewHolder {
			TextView title;
			TextView summary;
			ImageView icon;
		}
	}

	// ////////////////////////////////////////////////
	// 以下能控制 item 被點選後的動作
	// ////////////////////////////////////////////////

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(TaskListActivity.this, TabIndex == 0? ChimeSettings.class : ShakeSettings.class);

		// 把參數傳過去
		Bundle bundle = new Bundle();
		// The settings screen receives the stored key, such as "Shake2", derived from the row
		// position.
		bundle.putString("TaskName", TaskKeyName + getItemIndex(position)); // 存入
		intent.putExtras(bundle);

		startActivity(intent);
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Rebuilding here picks up tasks that were added, edited or enabled in the settings
		// screens once the user returns.
		UpdateList();
	}
}
