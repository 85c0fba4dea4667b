/*
 * Robolectric tests that drive the alarm feature end to end. An alarm is created through
 * AlarmSettings and AlarmTimeDateDlg, and the test then reads back the stored "Alarm<i>"
 * preference fields. AlarmListActivity.SetAlarm is checked for its next time under each repeat
 * type. A scheduled PendingIntent is fired through AlarmReceiver into AlarmService, and from there
 * to AlarmWindow. The "_Miscellaneous" field carries the repeat type in its low three bits and
 * flags above them. All tests share the "ChimeSettings" preferences and the shadow AlarmManager
 * through Screens.
 */
package com.raltarel.bellman;

import static com.raltarel.bellman.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TimePicker;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/** The alarm list, settings, time dialog, firing and the alarm window. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
  private Application app;
  private SharedPreferences settings;

  @Before
  public void setUp() {
    // Bellman.bStarted is static, so it outlives a test; clearing it gives each test a fresh start
    // of Bellman.
    Bellman.bStarted = false;
    app = app();
    settings = settings();
    Speech.clipsLast(10);
  }

  @After
  public void tearDown() {
    // Restores the default zone to Speech.ZONE, so a zone a test leaves behind does not reach the
    // next test.
    TimeZone.setDefault(Speech.ZONE);
  }

  /** The alarm AlarmManager holds for this alarm key, or null. */
  private ShadowAlarmManager.ScheduledAlarm scheduled(String key) {
    // Alarms are told apart by the data string of the intent inside their PendingIntent. The first
    // match wins.
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
      if (key.equals(shadowOf(alarm.operation).getSavedIntent().getDataString())) return alarm;
    }
    return null;
  }

  private static AlarmListActivity alarmTab(ActivityController<Bellman> bellman) {
    // Tab 2 is the alarm tab, so the cast below holds only while that tab is current.
    bellman.get().getTabHost().setCurrentTab(2);
    return (AlarmListActivity) bellman.get().getLocalActivityManager().getCurrentActivity();
  }

  /** Opens the time dialog from the alarm's settings; the request it was opened with. */
  private static ShadowActivity.IntentForResult openTimeDialog(AlarmSettings alarm) {
    tap(alarm, "Alarm_time");
    // The tap must start the dialog for a result; this call takes that request off the shadow's
    // queue.
    return shadowOf(alarm).getNextStartedActivityForResult();
  }

  private static void answer(AlarmSettings alarm, ShadowActivity.IntentForResult request, Activity dialog) {
    // Separately built activities do not pass results to each other, so the dialog's setResult
    // code and intent are handed to AlarmSettings here by hand.
    shadowOf(alarm).receiveResult(request.intent, shadowOf(dialog).getResultCode(),
        shadowOf(dialog).getResultIntent());
  }

  @Test
  public void newWeeklyAlarmIsSavedScheduledAndListed() throws Exception {
    ActivityController<Bellman> bellman = Robolectric.buildActivity(Bellman.class).setup();
    alarmTab(bellman).findViewById(R.id.new_task).performClick();
    ActivityController<AlarmSettings> screen = openStarted(AlarmSettings.class);
    AlarmSettings alarm = screen.get();
    tap(alarm, "AlarmTitle");
    ((EditTextPreference) pref(alarm, "AlarmTitle")).getEditText().setText("Work");
    ok();
    tap(alarm, "Repeat_type");
    // Entry 1 makes the repeat type weekly, which the check of misc & 7 below expects.
    choose(1);
    ShadowActivity.IntentForResult request = openTimeDialog(alarm);
    AlarmTimeDateDlg times = Robolectric.buildActivity(AlarmTimeDateDlg.class, request.intent).setup().get();
    TimePicker at = times.findViewById(R.id.attime);
    at.setHour(7);
    at.setMinute(15);
    ((CheckBox) times.findViewById(R.id.weekday6)).setChecked(false);
    ((CheckBox) times.findViewById(R.id.weekday7)).setChecked(false);
    times.findViewById(R.id.ok).performClick();
    answer(alarm, request, times);
    assertEquals("Mon Tue Wed Thu Fri 07:15", pref(alarm, "Alarm_time").getSummary().toString());
    tap(alarm, "Vibrate");
    tap(alarm, "SnoozeDuration");
    choose(1);
    alarm.findViewById(R.id.ok_btn).performClick();
    screen.pause().stop().destroy();

    assertEquals("Work", settings.getString("Alarm1", ""));
    assertEquals(7, settings.getInt("Alarm1_Hour", 0));
    assertEquals(15, settings.getInt("Alarm1_Minute", 0));
    // Bits 0 to 6 are Monday to Sunday, so Monday to Friday is 0x1f; the mask drops anything above
    // bit 6.
    assertEquals(0x1f, settings.getInt("Alarm1_weekdays", 0) & 0x7f);
    assertEquals(1, settings.getInt("Alarm1_Duration", 0));
    int misc = settings.getInt("Alarm1_Miscellaneous", 0);
    assertEquals(1, misc & 7);
    // The bits from 12 up hold 11 after SnoozeDuration entry 1 is picked.
    assertEquals(11, misc >> 12);
    assertEquals(0x8 | 0x10 | 0x20 | 0x40 | 0x80 | 0x200, misc & 0xff8);

    // A pause and resume of the main screen must come before the alarm is found scheduled below.
    bellman.pause().resume();
    Calendar expected = Calendar.getInstance();
    expected.set(Calendar.HOUR_OF_DAY, 7);
    expected.set(Calendar.MINUTE, 14);
    // 7:14:49 is 11 seconds before the set 7:15, the shift flag 0x10 gives (see
    // nextTimeFollowsEachRepeatType).
    expected.set(Calendar.SECOND, 49);
    expected.set(Calendar.MILLISECOND, 0);
    // Moves a day at a time until the trigger is strictly after now and falls on a weekday.
    while (expected.getTimeInMillis() <= System.currentTimeMillis()
        || expected.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
        || expected.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
      expected.add(Calendar.DAY_OF_MONTH, 1);
    }
    assertEquals(expected.getTimeInMillis(), scheduled("Alarm1").triggerAtTime);
    misc = settings.getInt("Alarm1_Miscellaneous", 0);
    // Once the alarm is scheduled, 0x100 must be set and 0x200 clear.
    assertEquals(0x100, misc & 0x300);
    View row = rows(alarmTab(bellman).getListView()).get(0);
    assertEquals("Work", text(row, R.id.item_title));
    assertEquals("Mon Tue Wed Thu Fri 07:15", text(row, R.id.item_summary));
    assertEquals("alarmclock1", BellmanStart.iconName(row.findViewById(R.id.item_icon)));
  }

  /** Stores alarm i: its name, repeat type and flags, time, and date fields. */
  private SharedPreferences.Editor alarm(int i, String name, int misc, int hour, int minute) {
    // The returned editor is not committed, so callers can chain more fields and commit once.
    return settings.edit().putString("Alarm" + i, name).putInt("Alarm" + i + "_Miscellaneous", misc)
        .putInt("Alarm" + i + "_Hour", hour).putInt("Alarm" + i + "_Minute", minute);
  }

  private SharedPreferences.Editor onDate(SharedPreferences.Editor edit, int i, Calendar day) {
    // The month is stored as Calendar gives it, counting from 0.
    return edit.putInt("Alarm" + i + "_Year", day.get(Calendar.YEAR))
        .putInt("Alarm" + i + "_Month", day.get(Calendar.MONTH))
        .putInt("Alarm" + i + "_DayOfMonth", day.get(Calendar.DAY_OF_MONTH));
  }

  /** SetAlarm's next time for alarm 1, as hours and minutes from local midnight today, or null. */
  private Long next() {
    // Returns seconds, not hours and minutes, counted from today's local midnight.
    return seconds(AlarmListActivity.SetAlarm(1, settings, true));
  }

  private static Long seconds(Calendar at) {
    if (at == null) return null;
    Calendar midnight = Calendar.getInstance();
    midnight.set(Calendar.HOUR_OF_DAY, 0);
    midnight.set(Calendar.MINUTE, 0);
    midnight.set(Calendar.SECOND, 0);
    midnight.set(Calendar.MILLISECOND, 0);
    // For example, 10:30 today gives 10 * 3600 + 30 * 60 = 37800.
    return (at.getTimeInMillis() - midnight.getTimeInMillis()) / 1000;
  }

  @Test
  public void nextTimeFollowsEachRepeatType() throws Exception {
    // The asserts below take the clock as 10:00 today.
    Speech.localTime(10, 0);
    Calendar today = Calendar.getInstance();
    // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so this maps Monday to 0 and Sunday to 6,
    // which is the bit order of "_weekdays".
    int weekday = (today.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    final int on = 0x8;
    onDate(alarm(1, "Once", on, 10, 30), 1, today).commit();
    assertEquals(Long.valueOf(10 * 3600 + 30 * 60), next());
    alarm(1, "Once", on | 0x10, 10, 30).commit();
    // The 0x10 flag moves the time 11 seconds earlier: 37800 - 11 = 37789.
    assertEquals(Long.valueOf(10 * 3600 + 30 * 60 - 11), next());
    alarm(1, "Once", on, 9, 30).commit();
    // A one-time alarm at 9:30 has already passed at 10:00, so there is no next time.
    assertNull(next());
    alarm(1, "Once", 0, 10, 30).commit();
    // Without the 0x8 flag, even a future time gives null.
    assertNull(next());

    alarm(1, "Weekly", on | 1, 9, 0).putInt("Alarm1_weekdays", 1 << weekday).commit();
    // Today's weekday at 9:00 has passed, so the next time falls a week on: 604800 + 32400
    // seconds.
    assertEquals(Long.valueOf(7 * 86400 + 9 * 3600), next());
    settings.edit().putInt("Alarm1_weekdays", 1 << ((weekday + 2) % 7)).commit();
    assertEquals(Long.valueOf(2 * 86400 + 9 * 3600), next());

    Calendar later = (Calendar) today.clone();
    later.set(Calendar.HOUR_OF_DAY, 9);
    later.set(Calendar.MINUTE, 0);
    later.set(Calendar.SECOND, 0);
    // A monthly alarm at 9:00 has passed today, so the next time is the same day next month; at
    // 11:00 it is still today.
    later.add(Calendar.MONTH, 1);
    alarm(1, "Monthly", on | 2, 9, 0).commit();
    assertEquals(seconds(later), next());
    alarm(1, "Monthly", on | 2, 11, 0).commit();
    assertEquals(Long.valueOf(11 * 3600), next());
    // Eleven more months makes one year from today, which is the next time for a yearly alarm at
    // 9:00.
    later.add(Calendar.MONTH, 11);
    alarm(1, "Yearly", on | 3, 9, 0).commit();
    assertEquals(seconds(later), next());
    alarm(1, "Yearly", on | 3, 10, 1).commit();
    assertEquals(Long.valueOf(10 * 3600 + 60), next());

    // Four runs 15 apart from 9:00 end at 9:45, before 10:00, so there is none left. With eight
    // runs the next is 10:15, so 10:00 itself is not counted. Unit 2 with interval 2 gives 11:00.
    // These numbers bear out unit 1 counting minutes and unit 2 hours.
    alarm(1, "Custom", on | 4, 9, 0).putInt("Alarm1_TimeUnit", 1).putInt("Alarm1_Interval", 15)
        .putInt("Alarm1_Times", 4).commit();
    assertNull(next());
    settings.edit().putInt("Alarm1_Times", 8).commit();
    assertEquals(Long.valueOf(10 * 3600 + 15 * 60), next());
    settings.edit().putInt("Alarm1_TimeUnit", 2).putInt("Alarm1_Interval", 2).commit();
    assertEquals(Long.valueOf(11 * 3600), next());
  }

  @Test
  public void customIntervalAndCountAreSetWithThePlusAndMinusButtons() throws Exception {
    Calendar today = Calendar.getInstance();
    onDate(alarm(1, "Pills", 0x8 | 4, 23, 0), 1, today).putInt("Alarm1_Interval", 3)
        .putInt("Alarm1_Times", 2).commit();
    ActivityController<AlarmSettings> screen = Robolectric.buildActivity(AlarmSettings.class,
        new android.content.Intent().putExtra("AlarmKeyName", "Alarm1")).setup();
    AlarmSettings alarm = screen.get();
    ShadowActivity.IntentForResult request = openTimeDialog(alarm);
    AlarmTimeDateDlg dialog = Robolectric.buildActivity(AlarmTimeDateDlg.class, request.intent).setup().get();
    android.widget.EditText interval = dialog.findViewById(R.id.value1);
    android.widget.EditText count = dialog.findViewById(R.id.value2);
    assertEquals("3", interval.getText().toString());
    // With the field empty, + starts from 0 and gives 1. After that, +, + and - leave 2.
    interval.setText("");
    dialog.findViewById(R.id.add1).performClick();
    assertEquals("1", interval.getText().toString());
    dialog.findViewById(R.id.add1).performClick();
    dialog.findViewById(R.id.add1).performClick();
    dialog.findViewById(R.id.sub1).performClick();
    assertEquals("2", interval.getText().toString());
    count.setText("0");
    // - at 0 keeps the count at 0.
    dialog.findViewById(R.id.sub2).performClick();
    assertEquals("0", count.getText().toString());
    View add = dialog.findViewById(R.id.add2);
    // The button is held pressed while the long click repeats the step. The first sleep gives the
    // repeat time to run. The second gives it time to stop after release. idle then runs any steps
    // that were posted.
    add.setPressed(true);
    add.performLongClick();
    Thread.sleep(450);
    add.setPressed(false);
    Thread.sleep(250);
    idle();
    int held = Integer.parseInt(count.getText().toString());
    assertTrue("held button stepped " + held, held >= 3);
    ((android.widget.Spinner) dialog.findViewById(R.id.time_unit)).setSelection(2);
    idle();
    interval.setText("6");
    dialog.findViewById(R.id.ok).performClick();
    answer(alarm, request, dialog);
    alarm.findViewById(R.id.ok_btn).performClick();
    screen.pause();

    assertEquals(6, settings.getInt("Alarm1_Interval", 0));
    // Whatever the held button reached must be the count that gets saved.
    assertEquals(held, settings.getInt("Alarm1_Times", 0));
    assertEquals(2, settings.getInt("Alarm1_TimeUnit", 0));
    assertTrue((settings.getInt("Alarm1_Miscellaneous", 0) & 0x200) != 0);
  }

  @Test
  public void passedAndDisabledAlarmsAreInactiveAndDeletingCancelsTheAlarm() throws Exception {
    Speech.localTime(10, 0);
    Calendar today = Calendar.getInstance();
    // At 10:00, alarm 1 (9:00) has passed and alarm 2 lacks 0x8. Only alarm 3 (11:00) is active,
    // lit and scheduled.
    onDate(alarm(1, "Gone", 0x8 | 0x200, 9, 0), 1, today).commit();
    onDate(alarm(2, "Off", 0x200 | 0x100, 11, 0), 2, today).commit();
    onDate(alarm(3, "Soon", 0x8 | 0x200, 11, 0), 3, today).commit();
    ActivityController<Bellman> bellman = Robolectric.buildActivity(Bellman.class).setup();
    AlarmListActivity list = alarmTab(bellman);
    ListView rows = list.getListView();
    assertEquals("alarmclock0", BellmanStart.iconName(rows(rows).get(0).findViewById(R.id.item_icon)));
    assertEquals("alarmclock0", BellmanStart.iconName(rows(rows).get(1).findViewById(R.id.item_icon)));
    assertEquals("alarmclock1", BellmanStart.iconName(rows(rows).get(2).findViewById(R.id.item_icon)));
    assertNull(scheduled("Alarm1"));
    assertNull(scheduled("Alarm2"));
    assertTrue(scheduled("Alarm3") != null);

    // A long click opens an item menu titled with the alarm's name; item 0 followed by OK deletes
    // the alarm.
    rows.getOnItemLongClickListener().onItemLongClick(rows, rows(rows).get(2), 2, 2);
    assertEquals("Soon", shadowOf(dialog()).getTitle().toString());
    choose(0);
    ok();
    assertNull(scheduled("Alarm3"));
    // Deleting alarm 3 removes its key from settings entirely. Deleting alarm 1 keeps the key and
    // stores the "@removed%" marker, which the list skips.
    assertFalse(settings.contains("Alarm3"));
    rows.getOnItemLongClickListener().onItemLongClick(rows, rows(rows).get(0), 0, 0);
    choose(0);
    ok();
    assertEquals("@removed%", settings.getString("Alarm1", ""));
    assertEquals(1, rows.getAdapter().getCount());
    assertEquals("Off", text(rows(rows).get(0), R.id.item_title));
    // With no active alarm left, the alarm tab shows its unlit icon.
    assertEquals("alarm0", tabIcon(bellman.get(), 2));
  }

  private android.app.Notification notification(int id) {
    return shadowOf((android.app.NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
        .getNotification(id);
  }

  private static String said(android.app.Notification notification) {
    // String.valueOf makes a missing text read as "null" rather than throw.
    return String.valueOf(notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
  }

  private android.content.Intent nextStarted(Class<?> cls) {
    // Started activities of other classes are taken off the queue and dropped.
    for (android.content.Intent i = shadowOf(app).getNextStartedActivity(); i != null;
        i = shadowOf(app).getNextStartedActivity()) {
      if (i.getComponent().getClassName().equals(cls.getName())) return i;
    }
    return null;
  }

  @Test
  public void firedAlarmThatStillAppliesCountsDownRingsAndSchedulesTheNext() throws Exception {
    while (System.currentTimeMillis() / 1000 % 60 > 40) Thread.sleep(200);
    Speech.localTime(7, 15);
    int weekday = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
    // A weekly alarm on today's weekday at 7:15, with a prelude clip and language 2.
    alarm(1, "Work", 0x8 | 0x10 | 0x20 | 0x40 | 0x80 | 1, 7, 15).putInt("Alarm1_weekdays", 1 << weekday)
        .putString("Alarm1_Prelude", "cuckoo").putInt("LanguageID", 2).commit();
    AlarmListActivity.Alarms(app, settings, true);
    // This is the first scheduled time: a week on, since the 7:14:49 trigger has passed at 7:15.
    long lastWeek = scheduled("Alarm1").triggerAtTime;

    // Fired at 7:16 the alarm no longer applies, so no service starts. At 7:15 it applies,
    // AlarmService starts and StartAlarm names the alarm.
    Speech.localTime(7, 16);
    scheduled("Alarm1").operation.send();
    idle();
    assertNull(shadowOf(app).getNextStartedService());
    Speech.localTime(7, 15);
    scheduled("Alarm1").operation.send();
    idle();
    android.content.Intent start = shadowOf(app).getNextStartedService();
    assertEquals(AlarmService.class.getName(), start.getComponent().getClassName());
    assertEquals("Alarm1", settings.getString("StartAlarm", ""));

    // Clearing the schedule shows that AlarmService itself schedules the following week again.
    alarms().getScheduledAlarms().clear();
    AlarmService service = Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1).get();
    assertEquals("Work", said(notification(1)));
    assertEquals(lastWeek, scheduled("Alarm1").triggerAtTime);
    await(() -> said(notification(1)).endsWith("has ended"));
    assertEquals("Work has ended", said(notification(1)));
    // The played clips are ten countdown clips, then the prelude, then the clips of the alarm
    // time.
    assertEquals(java.util.Arrays.asList("e10", "e09", "e08", "e07", "e06", "e05", "e04", "e03", "e02",
        "e01", "cuckoo", "enowtime", "e07", "e15"), Speech.played(app));
    java.util.List<String> window = new java.util.ArrayList<>();
    for (android.content.Intent i = nextStarted(AlarmWindow.class); i != null; i = nextStarted(AlarmWindow.class)) {
      // Inserting at the front reverses the order in which nextStarted hands intents back. The
      // asserts expect AlarmStart first and countdown10 to countdown1 at indexes 1 to 10.
      window.add(0, i.getAction().replace("com.raltarel.bellman.", ""));
    }
    assertEquals("AlarmStart", window.get(0));
    assertEquals("countdown10", window.get(1));
    assertEquals("countdown1", window.get(10));
    assertTrue(window.contains("dis_snooze"));
  }

  @Test
  public void windowSnoozesUntilItsLengthPassesAndDismissStops() throws Exception {
    Speech.localTime(7, 0);
    Speech.clipsLast(200);
    // The alarm is started directly from AlarmService with StartAlarm already set, skipping the
    // receiver.
    alarm(1, "Work", 0x8 | 0x40 | 0x80 | 1 | (6 << 12), 7, 0).putInt("Alarm1_Duration", 0)
        .putString("StartAlarm", "Alarm1").putInt("LanguageID", 2).commit();
    org.robolectric.android.controller.ServiceController<AlarmService> service =
        Robolectric.buildService(AlarmService.class, new android.content.Intent(AlarmService.CS_ALARM_START)
            .putExtra("AlarmKeyName", "Alarm1")).create().startCommand(0, 1);
    ActivityController<AlarmWindow> window =
        Robolectric.buildActivity(AlarmWindow.class, nextStarted(AlarmWindow.class)).setup();
    assertEquals("Work", ((android.widget.TextView) window.get().findViewById(R.id.alarmtitle)).getText().toString());
    await(() -> !com.raltarel.bellman.host.Speaker.played.isEmpty());
    android.os.Vibrator vibrator = (android.os.Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE);
    assertTrue(shadowOf(vibrator).isVibrating());

    window.get().findViewById(R.id.snooze_btn).performClick();
    // Snooze closes the window. The service request it sent is then fed to the running service by
    // hand.
    assertTrue(window.get().isFinishing());
    service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    assertTrue(said(notification(1)), said(notification(1)).matches("Work: snoozed until 7:0\\d, tap to cancel"));
    // While snoozed, no clip is added over half a second.
    Thread.sleep(2500);
    int rung = com.raltarel.bellman.host.Speaker.played.size();
    Thread.sleep(500);
    assertEquals(rung, com.raltarel.bellman.host.Speaker.played.size());

    // Zeroing SnoozeTime through reflection ends the snooze at once, so the service resumes
    // ringing and reopens the window with CS_ALARM_RESUME.
    org.robolectric.util.ReflectionHelpers.setField(service.get(), "SnoozeTime", 0L);
    await(() -> com.raltarel.bellman.host.Speaker.played.size() > rung);
    android.content.Intent resume = nextStarted(AlarmWindow.class);
    assertEquals(AlarmService.CS_ALARM_RESUME, resume.getAction());
    assertEquals("Work", said(notification(1)));

    window = Robolectric.buildActivity(AlarmWindow.class, resume).setup();
    window.get().findViewById(R.id.dismiss_btn).performClick();
    // After dismiss, the notification is gone and the clip count stays the same over 1.2 s.
    service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
    assertNull(notification(1));
    Thread.sleep(1500);
    int stopped = com.raltarel.bellman.host.Speaker.played.size();
    Thread.sleep(1200);
    assertEquals(stopped, com.raltarel.bellman.host.Speaker.played.size());
  }

  /** Whether AlarmReceiver, given alarm 1's broadcast now, starts AlarmService. */
  private boolean applies() {
    // Each call takes its started service off the queue, so every check sees only the service
    // started by its own broadcast.
    new AlarmReceiver().onReceive(app, new android.content.Intent().putExtra("AlarmKeyName", "Alarm1"));
    return shadowOf(app).getNextStartedService() != null;
  }

  @Test
  public void receiverRingsOnlyWhenTheAlarmStillAppliesNow() throws Exception {
    Speech.localTime(10, 0);
    Calendar today = Calendar.getInstance();
    Calendar yesterday = (Calendar) today.clone();
    yesterday.add(Calendar.DAY_OF_MONTH, -1);
    Calendar lastYear = (Calendar) today.clone();
    lastYear.add(Calendar.YEAR, -1);
    // Once today at 10:00 applies; the same alarm dated last year does not.
    onDate(alarm(1, "Once", 0x8, 10, 0), 1, today).commit();
    assertTrue(applies());
    onDate(alarm(1, "Once", 0x8, 10, 0), 1, lastYear).commit();
    assertFalse(applies());
    // The date fields still hold last year's date, and a yearly alarm on that month and day
    // applies today.
    alarm(1, "Yearly", 0x8 | 3, 10, 0).commit();
    assertTrue(applies());
    // A monthly alarm dated yesterday has a different day of the month, so it does not apply.
    onDate(alarm(1, "Monthly", 0x8 | 2, 10, 0), 1, yesterday).commit();
    assertFalse(applies());
    settings.edit().putString("Alarm1", "@removed%").commit();
    // An alarm named with the "@removed%" marker never rings.
    onDate(alarm(1, "@removed%", 0x8 | 2, 10, 0), 1, today).commit();
    assertFalse(applies());

    Speech.localTime(9, 45);
    // Three runs 30 minutes apart from 9:00 still apply at 9:45 but no longer at 10:01.
    onDate(alarm(1, "Custom", 0x8 | 4, 9, 0), 1, today).putInt("Alarm1_TimeUnit", 1)
        .putInt("Alarm1_Interval", 30).putInt("Alarm1_Times", 3).commit();
    assertTrue(applies());
    Speech.localTime(10, 1);
    assertFalse(applies());
  }
}
