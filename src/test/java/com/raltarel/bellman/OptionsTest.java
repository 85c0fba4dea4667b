/*
 * Tests of the Options tab, reached as tab 3 of a started Bellman. Each tapped preference is
 * checked in "ChimeSettings" and in what it changes elsewhere: chime summaries switch to 12-hour
 * time, and the headset toggle sends HEADSET_REG or HEADSET_UNREG to Shake_detect_service. A
 * second test marks the package as installed on external storage and checks that Autostart cannot
 * be turned on there.
 */
package com.raltarel.bellman;

import static com.raltarel.bellman.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.CheckBoxPreference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The Options tab. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
  private SharedPreferences settings;

  @Before
  public void setUp() {
    Bellman.bStarted = false;
    settings = settings();
  }

  private static BellmanOptions optionsTab(ActivityController<Bellman> bellman) {
    bellman.get().getTabHost().setCurrentTab(3);
    return (BellmanOptions) bellman.get().getLocalActivityManager().getCurrentActivity();
  }

  @Test
  public void optionsStoreLanguageTwelveHourAutostartAndHeadsetControl() {
    settings.edit().putString("Chime1", "Morning").commit();
    ActivityController<Bellman> bellman = Robolectric.buildActivity(Bellman.class).setup();
    BellmanOptions options = optionsTab(bellman);
    // Drains every service started so far, so the later checks see only what the headset toggle
    // starts.
    while (shadowOf(app()).getNextStartedService() != null) { }
    assertEquals("English", pref(options, "LanguageID").getSummary());
    tap(options, "LanguageID");
    // Entry 1 stores LanguageID 1, shown as "Deutsch".
    choose(1);
    assertEquals(1, settings.getInt("LanguageID", 0));
    assertEquals("Deutsch", pref(options, "LanguageID").getSummary());

    tap(options, "isTwelve");
    assertTrue(settings.getBoolean("isTwelve", false));
    bellman.get().getTabHost().setCurrentTab(0);
    TaskListActivity chimes = (TaskListActivity) bellman.get().getLocalActivityManager().getCurrentActivity();
    // The chime tab is reopened to show its summary in 12-hour form; the options screen is then
    // fetched again.
    assertEquals("Mon Tue Wed Thu Fri Sat Sun 05:00AM~ 10:00PM",
        text(rows(chimes.getListView()).get(0), R.id.item_summary));
    options = optionsTab(bellman);

    // Autostart starts out checked when the app is not on external storage.
    assertTrue(((CheckBoxPreference) pref(options, "Autostart")).isChecked());
    tap(options, "Autostart");
    assertFalse(settings.getBoolean("Autostart", true));

    tap(options, "Headset_control");
    assertFalse(settings.getBoolean("Headset_control", true));
    Intent unreg = shadowOf(app()).getNextStartedService();
    assertEquals("com.raltarel.bellman.HEADSET_UNREG", unreg.getAction());
    assertEquals(Shake_detect_service.class.getName(), unreg.getComponent().getClassName());
    tap(options, "Headset_control");
    assertEquals("com.raltarel.bellman.HEADSET_REG", shadowOf(app()).getNextStartedService().getAction());
  }

  @Test
  public void onExternalStorageAutostartStaysOffAndPromptsWithTheLink() {
    shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
        .applicationInfo.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
    BellmanOptions options = optionsTab(Robolectric.buildActivity(Bellman.class).setup());
    CheckBoxPreference autostart = (CheckBoxPreference) pref(options, "Autostart");
    assertFalse(autostart.isChecked());
    tap(options, "Autostart");
    // On external storage the tap leaves the box unchecked and shows a dialog with the marketlink
    // text.
    assertFalse(autostart.isChecked());
    assertTrue(dialog().isShowing());
    assertEquals("Autostart helper",
        ((android.widget.TextView) dialog().findViewById(R.id.marketlink)).getText().toString());
  }
}
