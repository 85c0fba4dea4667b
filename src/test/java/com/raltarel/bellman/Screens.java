/*
 * Helpers that stand in for a user on the app's screens. They reach the application, the
 * "ChimeSettings" preferences and the shadow AlarmManager, tap preference rows by key and answer
 * the latest AlertDialog. They also wait for work on other threads or the main looper. Most of
 * them run the main looper after acting, so dialogs and list changes are in place before the
 * caller checks them.
 */
package com.raltarel.bellman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** What a user does on the screens: taps rows and preferences, answers dialogs. */
final class Screens {
  private Screens() {}

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  static SharedPreferences settings() {
    return app().getSharedPreferences("ChimeSettings", 0);
  }

  static ShadowAlarmManager alarms() {
    return shadowOf((AlarmManager) app().getSystemService(Application.ALARM_SERVICE));
  }

  /** The drawable shown as the icon of a tab of the main screen, by its resource name. */
  static String tabIcon(Bellman bellman, int tab) {
    ViewGroup indicator = (ViewGroup) bellman.getTabHost().getTabWidget().getChildTabViewAt(tab);
    // The icon is the second-to-last child of the tab indicator.
    return BellmanStart.iconName((ImageView) indicator.getChildAt(indicator.getChildCount() - 2));
  }

  /** Waits up to 30 s for something the app does on its own threads. */
  static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
    // Polls every 10 ms for up to 3000 rounds. It returns quietly on timeout, so the caller's next
    // assertion reports the failure.
    for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) Thread.sleep(10);
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits for a screen's background search (AsyncTask) to fill its list. */
  static ListView awaitList(Activity screen) throws InterruptedException {
    ListView list = screen.findViewById(android.R.id.list);
    // Up to 500 rounds of 10 ms; each round runs the main looper so the task's result can set the
    // adapter.
    for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
      Thread.sleep(10);
      idle();
    }
    return list;
  }

  /** The activity the app started last, created and shown. */
  static <T extends Activity> ActivityController<T> openStarted(Class<T> cls) {
    // Takes the most recently started activity and fails if it is not of the expected class.
    Intent intent = shadowOf(app()).getNextStartedActivity();
    if (!cls.getName().equals(intent.getComponent().getClassName())) {
      throw new AssertionError("started " + intent.getComponent());
    }
    return Robolectric.buildActivity(cls, intent).setup();
  }

  /** Taps the preference row with this key. */
  static void tap(PreferenceActivity screen, String key) {
    // Runs pending main-thread work first, so the list reflects the latest preference changes.
    idle();
    ListView list = screen.getListView();
    ListAdapter rows = list.getAdapter();
    for (int i = 0; i < rows.getCount(); i++) {
      Object row = rows.getItem(i);
      if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
        // The click goes through the ListView with no row view; the following idle lets any dialog
        // it opens appear.
        list.performItemClick(null, i, i);
        idle();
        return;
      }
    }
    throw new AssertionError("no preference " + key);
  }

  static Preference pref(PreferenceActivity screen, String key) {
    return screen.findPreference(key);
  }

  static AlertDialog dialog() {
    // Always the most recently shown AlertDialog, so calls act on whatever dialog opened last.
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static void press(int button) {
    // button is one of DialogInterface's BUTTON_ constants.
    dialog().getButton(button).performClick();
    idle();
  }

  static void ok() {
    press(DialogInterface.BUTTON_POSITIVE);
  }

  /** Picks an entry of a list dialog (ListPreference, item menus). */
  static void choose(int item) {
    shadowOf(dialog()).clickOnItem(item);
    idle();
  }

  /** The shown row of a list for each item: its title view's text, and the row itself. */
  static List<View> rows(ListView list) {
    List<View> rows = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // Each row is built fresh with no old view, so it reflects the adapter's current data.
      rows.add(list.getAdapter().getView(i, null, list));
    }
    return rows;
  }

  static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }
}
