/*
 * Tests of the app's two ways in. A launcher start must build four tabs, list only live entries,
 * schedule the next chime and start Shake_detect_service. A boot broadcast must start Bellman only
 * when Autostart is on. Both read the "ChimeSettings" preferences, and setUp clears the static
 * Bellman.bStarted first.
 */
package com.raltarel.bellman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The start from the launcher and the start at boot. */
@RunWith(RobolectricTestRunner.class)
public class BellmanTest {
  private Application app;
  private SharedPreferences settings;

  @Before
  public void setUp() {
    Bellman.bStarted = false;
    app = RuntimeEnvironment.getApplication();
    settings = app.getSharedPreferences("ChimeSettings", 0);
  }

  @Test
  public void launcherStartShowsTabsSchedulesChimeAndStartsShakeService() throws Exception {
    // One enabled chime, one shake marked "@removed%" and one disabled shake named "Pocket"; the
    // removed one must not be listed.
    settings.edit().putString("Chime1", "Morning").putBoolean("Chime1Enable", true)
        .putString("Shake1", "@removed%").putBoolean("Shake1Enable", true)
        .putString("Shake2", "Pocket").putBoolean("Shake2Enable", false).commit();
    long before = System.currentTimeMillis();

    Bellman bellman = (Bellman) BellmanStart.launch();
    TabHost tabs = bellman.getTabHost();

    assertEquals(4, tabs.getTabWidget().getTabCount());
    assertEquals("chime1", Screens.tabIcon(bellman, 0));
    assertEquals("shake0", Screens.tabIcon(bellman, 1));
    tabs.setCurrentTab(1);
    ListView shakes = bellman.getLocalActivityManager().getCurrentActivity().findViewById(android.R.id.list);
    TextView pocket = shakes.getAdapter().getView(0, null, shakes).findViewById(R.id.item_title);
    assertEquals("Pocket", pocket.getText().toString());
    tabs.setCurrentTab(0);
    ListView chimes = bellman.getLocalActivityManager().getCurrentActivity().findViewById(android.R.id.list);
    TextView summary = chimes.getAdapter().getView(0, null, chimes).findViewById(R.id.item_summary);
    // A chime with only a name and an enable flag shows every day from 05:00 to 22:00.
    assertEquals("Mon Tue Wed Thu Fri Sat Sun 05:00~ 22:00", summary.getText().toString());
    // Visiting tabs 2 and 3 creates their activities; tab 3 is the options screen.
    tabs.setCurrentTab(2);
    tabs.setCurrentTab(3);
    assertTrue(bellman.getLocalActivityManager().getCurrentActivity() instanceof BellmanOptions);

    ShadowAlarmManager.ScheduledAlarm chime = Screens.alarms().getNextScheduledAlarm();
    Calendar at = Calendar.getInstance();
    at.setTimeInMillis(chime.triggerAtTime);
    assertEquals(0, at.get(Calendar.MINUTE) % 15);
    // The next chime falls on a quarter hour within 15 minutes after the start.
    assertTrue(chime.triggerAtTime > before && chime.triggerAtTime <= before + 15 * 60 * 1000);
    assertEquals(Shake_detect_service.class.getName(),
        shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void bootStartsBellmanOnlyWithAutostart() {
    settings.edit().putBoolean("Autostart", false).commit();
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    // Running the main looper delivers the broadcast before the check.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedActivity());

    settings.edit().putBoolean("Autostart", true).commit();
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(android.os.Looper.getMainLooper()).idle();
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(Bellman.class.getName(), started.getComponent().getClassName());
    assertEquals(Intent.ACTION_BOOT_COMPLETED, started.getAction());

    // Only create is run, because a Bellman started from boot finishes itself after marking
    // bStarted and scheduling alarms.
    Bellman bellman = Robolectric.buildActivity(Bellman.class, started).create().get();
    assertTrue(bellman.isFinishing());
    assertTrue(Bellman.bStarted);
    assertFalse(Screens.alarms().getScheduledAlarms().isEmpty());
  }
}
