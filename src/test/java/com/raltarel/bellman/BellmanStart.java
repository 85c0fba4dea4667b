/*
 * Starts the app as the launcher would, on a device given an accelerometer, and prints each tab's
 * title and icon state and each row of its list. launch and iconName are also used by the other
 * tests to start the app and to name a shown drawable. The printout asserts nothing; it shows what
 * a user would see.
 */
package com.raltarel.bellman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

/**
 * Starts Bellman as the launcher would, on a phone with an accelerometer, and prints each tab with
 * its icon state and its rows. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class BellmanStart {

  /** The launcher's start: the MAIN/LAUNCHER activity of the manifest, created and shown. */
  static Activity launch() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
    // The accelerometer is added before any activity is created, so the app finds one when it
    // starts.
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    // The launch intent comes from the manifest's MAIN/LAUNCHER entry, and its class is loaded by
    // name.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> cls =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(cls, launch).setup().get();
  }

  @Test
  public void start() throws Exception {
    Bellman bellman = (Bellman) launch();
    TabHost tabs = bellman.getTabHost();
    TabWidget widget = tabs.getTabWidget();
    for (int t = 0; t < widget.getTabCount(); t++) {
      tabs.setCurrentTab(t);
      android.view.ViewGroup indicator = (android.view.ViewGroup) widget.getChildTabViewAt(t);
      // The indicator is expected to hold the icon second to last and the title last.
      ImageView icon = (ImageView) indicator.getChildAt(indicator.getChildCount() - 2);
      TextView title = (TextView) indicator.getChildAt(indicator.getChildCount() - 1);
      System.out.println("Tab " + title.getText() + ", icon " + iconName(icon));
      Activity child = bellman.getLocalActivityManager().getCurrentActivity();
      // The options tab has no list to print.
      if (child instanceof BellmanOptions) continue;
      ListView list = child.findViewById(android.R.id.list);
      ListAdapter rows = list.getAdapter();
      for (int r = 0; r < rows.getCount(); r++) {
        // Passing null as the old view builds every row fresh.
        android.view.View row = rows.getView(r, null, list);
        TextView name = row.findViewById(R.id.item_title);
        TextView summary = row.findViewById(R.id.item_summary);
        ImageView state = row.findViewById(R.id.item_icon);
        System.out.println("  " + name.getText() + " | " + summary.getText() + " | " + iconName(state));
      }
    }
  }

  /** The drawable an icon shows, by its resource name (chime1 is lit, chime0 is not). */
  static String iconName(ImageView icon) {
    // The shadow keeps the resource id the drawable was loaded from; its entry name (for example
    // "alarmclock1") tells lit from unlit.
    int id = shadowOf(icon.getDrawable()).getCreatedFromResId();
    return icon.getResources().getResourceEntryName(id);
  }
}
