/*
 * Robolectric tests for scheduled chimes and for speaking the time. fireChime and chimeNow deliver
 * the chime the way an alarm would and then run the Chime_service it starts. spoken and chimed
 * call SpeakTime directly at a set clock time and return the clip names that Speech recorded. The
 * format tests open the sentence format screen from the Options tab, choose an external format
 * file, and check what it makes spoken. preTime, the default time zone and the clip recorder are
 * static, so setUp and tearDown put them back.
 */
package com.raltarel.bellman;

import static com.raltarel.bellman.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Chiming, speaking the time, and the sentence format screen. */
@RunWith(RobolectricTestRunner.class)
public class SpeakingTest {
  private Application app;
  private SharedPreferences settings;

  @Before
  public void setUp() {
    Bellman.bStarted = false;
    // Static field, so each test starts it from zero; Speech.chimeVibrates does the same before
    // each run.
    Chime_service.preTime = 0;
    app = app();
    settings = settings();
    // Every clip now lasts 10 ms, and the played and volume lists start empty.
    Speech.clipsLast(10);
  }

  @After
  public void tearDown() {
    TimeZone.setDefault(Speech.ZONE);
  }

  /** Fires the scheduled chime alarm as AlarmManager does, and runs the service it starts. */
  private ServiceController<Chime_service> fireChime() throws Exception {
    ShadowAlarmManager.ScheduledAlarm chime = alarms().getNextScheduledAlarm();
    // Clearing the list means a later check sees only the alarm that this chime schedules.
    alarms().getScheduledAlarms().clear();
    // Fires the PendingIntent just as the AlarmManager would, so the chime receiver gets it.
    chime.operation.send();
    idle();
    Intent started;
    do {
      started = shadowOf(app).getNextStartedService();
    } while (started != null && !started.getComponent().getClassName().equals(Chime_service.class.getName()));
    if (started == null) return null;
    ServiceController<Chime_service> service =
        Robolectric.buildService(Chime_service.class, started).create().startCommand(0, 1);
    // Waits up to about 4 s for the service to stop itself after speaking.
    for (int i = 0; i < 200 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(20);
    return service;
  }

  @Test
  public void scheduledChimeSpeaksThePreludeAndTimeAndSchedulesTheNext() throws Exception {
    Speech.localTime(10, 14);
    settings.edit().putString("Chime1", "Morning").putBoolean("Chime1Enable", true)
        .putInt("Chime1Every", 2).putInt("Chime1StartHour", 9).putInt("Chime1EndHour", 11)
        .putInt("LanguageID", 2).putString("Chime1Prelude15", "cuckoo").commit();
    // Launching at 10:14 schedules the 10:15 chime, and the clock is then moved onto it before
    // firing.
    BellmanStart.launch();
    Speech.localTime(10, 15);

    ServiceController<Chime_service> service = fireChime();
    assertEquals("com.raltarel.bellman.CHIME@1#1", service.getIntent().getAction());
    // The cuckoo prelude is played first, followed by the English time clips.
    assertEquals(Arrays.asList("cuckoo", "enowtime", "e10", "e15"), Speech.played(app));
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    Calendar next = Calendar.getInstance();
    next.setTimeInMillis(alarms().getNextScheduledAlarm().triggerAtTime);
    // The next alarm is the next quarter after 10:15, which is :30.
    assertEquals(30, next.get(Calendar.MINUTE));
  }

  /** Sends the chime broadcast at the current local time; the Chime_service start it makes. */
  private Intent chimeNow() {
    // The data Uri is set on the intent as well as the action.
    app.sendBroadcast(new Intent("com.raltarel.bellman.CHIME",
        android.net.Uri.parse("com.raltarel.bellman.CHIME"), app, Chime.class));
    idle();
    // Returns the first Chime_service start; starts before it are dropped, and any after it stay
    // queued.
    for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
      if (i.getComponent().getClassName().equals(Chime_service.class.getName())) return i;
    }
    return null;
  }

  @Test
  public void chimeNeedsItsIntervalSpanWeekdayAndEnabledButTheNextIsAlwaysScheduled() throws Exception {
    Speech.localTime(10, 15);
    // DAY_OF_WEEK is 1 for Sunday to 7 for Saturday, so (d + 5) % 7 maps Monday to 0 and Sunday to
    // 6; 1 << today is today's bit in the weekday mask.
    int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
    SharedPreferences.Editor edit = settings.edit().putString("Chime1", "Morning")
        .putBoolean("Chime1Enable", true).putInt("Chime1Every", 0);
    edit.commit();
    assertEquals(null, chimeNow());
    // Even when no chime plays, exactly one next alarm is scheduled.
    assertEquals(1, alarms().getScheduledAlarms().size());
    edit.putInt("Chime1Every", 1).commit();
    assertEquals(null, chimeNow());
    // A start of 10:16 puts 10:15 outside the span.
    edit.putInt("Chime1Every", 2).putInt("Chime1StartHour", 10).putInt("Chime1StartMinute", 16).commit();
    assertEquals(null, chimeNow());
    // The span runs from 22:00 to 10:15, across midnight, and 10:15 is taken as inside it.
    edit.putInt("Chime1StartHour", 22).putInt("Chime1EndHour", 10).putInt("Chime1EndMinute", 15).commit();
    assertEquals("com.raltarel.bellman.CHIME@1#1", chimeNow().getAction());
    // 127 sets all seven day bits; clearing today's bit stops the chime.
    edit.putInt("Chime1Weekdays", 127 & ~(1 << today)).commit();
    assertEquals(null, chimeNow());
    edit.putInt("Chime1Weekdays", 1 << today).putBoolean("Chime1Enable", false).commit();
    assertEquals(null, chimeNow());
    // Chime1 keeps its flags but has a changed name, and it is expected not to chime; chime 2 then
    // decides the outcome.
    edit.putString("Chime1", "@removed%").putBoolean("Chime1Enable", true)
        .putString("Chime2", "Later").putBoolean("Chime2Enable", true).putInt("Chime2Every", 1)
        .putInt("Chime2Vibrate", 3).commit();
    assertEquals(null, chimeNow());
    edit.putInt("Chime2Every", 2).commit();
    assertEquals("com.raltarel.bellman.CHIME@2#3", chimeNow().getAction());
    assertEquals(1, alarms().getScheduledAlarms().size());
  }

  @Test
  public void nextChimeIsTheNextQuarterHour() throws Exception {
    // Each row is {hour, minute, expected hour, expected minute}. A time already on a quarter
    // moves on to the next one (10:15 to 10:30), and 23:50 wraps round to 0:00.
    int[][] cases = {{10, 7, 10, 15}, {10, 15, 10, 30}, {10, 44, 10, 45}, {10, 50, 11, 0}, {23, 50, 0, 0}};
    for (int[] c : cases) {
      Speech.localTime(c[0], c[1]);
      ChimeSettings.SetNextChime(app);
      Calendar at = Calendar.getInstance();
      at.setTimeInMillis(alarms().peekNextScheduledAlarm().triggerAtTime);
      assertEquals(c[2] * 60 + c[3], at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
      // The 0:00 case must fall on the next day, so it lies in the future.
      assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
      // Each call replaces the alarm rather than adding another.
      assertEquals(1, alarms().getScheduledAlarms().size());
    }
  }

  @Test
  public void vibrateModeDecidesWhetherTheChimeVibrates() throws Exception {
    Speech.localTime(10, 15);
    android.media.AudioManager audio = (android.media.AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
    audio.setRingerMode(android.media.AudioManager.RINGER_MODE_NORMAL);
    // With the ringer set to normal, only the #0 action is expected to vibrate.
    assertEquals(false, Speech.chimeVibrates("com.raltarel.bellman.CHIME@1#1"));
    assertEquals(false, Speech.chimeVibrates("com.raltarel.bellman.CHIME@1#2"));
    assertEquals(true, Speech.chimeVibrates("com.raltarel.bellman.CHIME@1#0"));
  }

  /** Speaks the time as a shake does (no prelude) and returns the clips played. */
  private java.util.List<String> spoken(int language, int hour, int minute) throws Exception {
    Speech.localTime(hour, minute);
    settings.edit().putInt("LanguageID", language).commit();
    // Clears the recorder, so only the clips from this call are returned.
    Speech.clipsLast(1);
    // Kind 0 and argument 0 give a plain spoken time with no prelude.
    new SpeakTime(app).speaktimebegin(0, 0);
    return Speech.played(app);
  }

  @Test
  public void eachLanguageSpeaksHoursAndMinutesFromItsOwnClips() throws Exception {
    // LanguageID picks the clip prefix and the word order; 0 through 7 are checked at 13:05.
    assertEquals(Arrays.asList("cznowtime", "cz13", "czpoint", "cz05"), spoken(0, 13, 5));
    assertEquals(Arrays.asList("gtimenow", "g13", "gpoint", "g05"), spoken(1, 13, 5));
    assertEquals(Arrays.asList("enowtime", "e13", "e05"), spoken(2, 13, 5));
    assertEquals(Arrays.asList("sptimenow", "s13", "sy", "s05"), spoken(3, 13, 5));
    assertEquals(Arrays.asList("filest", "f13", "fheure", "f05"), spoken(4, 13, 5));
    assertEquals(Arrays.asList("ittimenow", "i13", "ie", "i05"), spoken(5, 13, 5));
    assertEquals(Arrays.asList("r13", "r05"), spoken(6, 13, 5));
    // Language 7 builds 13 from c10 followed by c03.
    assertEquals(Arrays.asList("cnowtime", "c10", "c03", "cpoint", "c00", "c05", "cmin"), spoken(7, 13, 5));
    settings.edit().putBoolean("isTwelve", true).commit();
    // With isTwelve set, 13 is spoken as e01.
    assertEquals(Arrays.asList("enowtime", "e01", "e05"), spoken(2, 13, 5));
  }

  @Test
  public void formatsTakeTheFirstMatchingConditionAndComputeLeftToRight() throws Exception {
    // 23:45 in English is built from tens and units: e20 e03 for 23 and e40 e05 for 45.
    assertEquals(Arrays.asList("enowtime", "e20", "e03", "e40", "e05"), spoken(2, 23, 45));
    assertEquals(Arrays.asList("enowtime", "e20", "e01", "e30"), spoken(2, 21, 30));
    // Midnight in English is e00 followed by eoh.
    assertEquals(Arrays.asList("enowtime", "e00", "eoh"), spoken(2, 0, 0));
    assertEquals(Arrays.asList("cznowtime", "cz20", "cz02", "czpoint"), spoken(0, 22, 0));
    assertEquals(Arrays.asList("sptimenow", "s07", "sy", "s40", "sy", "s05"), spoken(3, 7, 45));
    // French 21:41 puts fet between the tens and the 01 clips.
    assertEquals(Arrays.asList("filest", "f20", "fet", "f01", "fheure", "f40", "fet", "f01"), spoken(4, 21, 41));
    assertEquals(Arrays.asList("filest", "f10", "f08", "fheure", "f10", "f07"), spoken(4, 18, 17));
    assertEquals(Arrays.asList("ittimenow", "i1h", "ie", "i28"), spoken(5, 1, 28));
    assertEquals(Arrays.asList("ittimenow", "i20", "i03", "ie", "i30", "i05"), spoken(5, 23, 35));
    assertEquals(Arrays.asList("r23", "r50", "r09"), spoken(6, 23, 59));
    assertEquals(Arrays.asList("cnowtime", "c20", "cpoint", "c10", "c05", "cmin"), spoken(7, 20, 15));
  }

  /** Speaks as chime 1 does at hour:minute and returns the clips played. */
  private java.util.List<String> chimed(int hour, int minute) throws Exception {
    Speech.localTime(hour, minute);
    Speech.clipsLast(1);
    // CHIME with argument 1 speaks with chime 1's settings.
    new SpeakTime(app).speaktimebegin(SpeakTime.CHIME, 1);
    return Speech.played(app);
  }

  @Test
  public void reportModesMutingAndVolume() throws Exception {
    android.media.AudioManager audio = (android.media.AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
    int music = audio.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
    // Chime1ReportTime 2 gives bell clips in place of speech.
    settings.edit().putInt("LanguageID", 2).putInt("Chime1ReportTime", 2)
        .putString("Chime1Prelude15", "cuckoo").commit();
    audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 4, 0);
    // 10:15 gives a single quarter clip at the default 0.75 of the music maximum, and the stream
    // volume is back at 4 afterwards.
    assertEquals(Arrays.asList("quarter1_bigben"), chimed(10, 15));
    assertEquals(Arrays.asList((int) (music * 0.75f)), com.raltarel.bellman.host.Speaker.volumes);
    assertEquals(4, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
    // At 15:00 the hour clip is followed by three bells, one per hour on a 12-hour clock.
    assertEquals(Arrays.asList("hour_bigben", "bell", "bell", "bell"), chimed(15, 0));
    // ReportTime 0 plays only the prelude, and Volume 40 gives 0.4 of the music maximum.
    settings.edit().putInt("Chime1ReportTime", 0).putInt("Chime1Volume", 40).commit();
    assertEquals(Arrays.asList("cuckoo"), chimed(10, 15));
    assertEquals(Arrays.asList((int) (music * 0.4f)), com.raltarel.bellman.host.Speaker.volumes);

    settings.edit().putInt("Chime1ReportTime", 1).commit();
    audio.setRingerMode(android.media.AudioManager.RINGER_MODE_SILENT);
    // With ReportTime 1 and a silent ringer, nothing is spoken.
    assertEquals(Arrays.asList(), chimed(10, 15));
    audio.setRingerMode(android.media.AudioManager.RINGER_MODE_NORMAL);
    audio.setStreamVolume(android.media.AudioManager.STREAM_RING, 5, 0);
    // Volume -1 follows the ring volume, scaled onto the music range.
    settings.edit().putInt("Chime1Volume", -1).commit();
    assertEquals(Arrays.asList("cuckoo", "enowtime", "e10", "e15"), chimed(10, 15));
    // For example, ring 5 of 7 with a music maximum of 15 gives 15 × 5 / 7, truncated to 10.
    int ring = (int) (music * 5f / audio.getStreamMaxVolume(android.media.AudioManager.STREAM_RING));
    assertEquals(Arrays.asList(ring, ring, ring, ring), com.raltarel.bellman.host.Speaker.volumes);
  }

  /** Opens the sentence format screen from the Options tab and waits for its file search. */
  private SentencesFormat openFormats(org.robolectric.android.controller.ActivityController<Bellman> bellman)
      throws Exception {
    // Tab 3 is the Options tab.
    bellman.get().getTabHost().setCurrentTab(3);
    tap((BellmanOptions) bellman.get().getLocalActivityManager().getCurrentActivity(), "SentencesFormat");
    SentencesFormat screen = openStarted(SentencesFormat.class).get();
    // Waits up to about 5 s, idling the main looper, until the file search fills in the selected
    // path.
    for (int i = 0; i < 500 && ((android.widget.TextView) screen.findViewById(R.id.selectedFormat)).length() == 0; i++) {
      Thread.sleep(10);
      idle();
    }
    return screen;
  }

  @Test
  public void chosenFormatFileIsSpokenWithItsOwnSoundsAndUntickingGoesBack() throws Exception {
    java.io.File folder = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "formats");
    folder.mkdirs();
    java.io.File format = new java.io.File(folder, "mine.brf");
    // Each file holds rows of clips followed by their condition; a backslash row names a sound
    // file from the same folder.
    java.nio.file.Files.write(format.toPath(), "\\hello,H\nM = 15\n\\bye,M\nM < 60\n#\n".getBytes());
    java.io.File hello = new java.io.File(folder, "hello.wav");
    hello.createNewFile();
    // Without this, played() would report the file as null.
    Speech.nameFile(app, hello);
    settings.edit().putInt("LanguageID", 2).commit();
    org.robolectric.android.controller.ActivityController<Bellman> bellman =
        Robolectric.buildActivity(Bellman.class).setup();

    SentencesFormat screen = openFormats(bellman);
    android.widget.CheckBox box = screen.findViewById(R.id.externalformat);
    assertTrue(box.isEnabled());
    assertEquals(false, box.isChecked());
    box.performClick();
    assertEquals(format.getPath(), ((android.widget.TextView) screen.findViewById(R.id.selectedFormat)).getText().toString());
    screen.findViewById(R.id.ok).performClick();
    // OK stores the chosen path in the settings.
    assertEquals(format.getPath(), settings.getString("ExtFormatPath", " "));
    // Pausing and resuming lets the Options screen refresh its summary.
    bellman.pause().resume();
    assertEquals(format.getPath(), pref((BellmanOptions) bellman.get().getLocalActivityManager()
        .getCurrentActivity(), "SentencesFormat").getSummary());

    // At 10:15 the first condition matches and gives hello followed by the minute clip e10.
    assertEquals(Arrays.asList(hello.getPath(), "e10"), spoken(2, 10, 15));
    // At 10:20 the first condition fails, and only e20 is spoken.
    assertEquals(Arrays.asList("e20"), spoken(2, 10, 20));
    // A bracketed or-group joined by & is expected to match at 10:20.
    java.nio.file.Files.write(format.toPath(), "\\hello,M\n[ H = 9 | H = 10 ] & M = 20\nH\nM < 60\n#\n".getBytes());
    assertEquals(Arrays.asList(hello.getPath(), "e20"), spoken(2, 10, 20));
    java.nio.file.Files.write(format.toPath(), "\\hello,H\nM = 15\nM\n".getBytes());
    // With this file at 10:20 only e20 is spoken.
    assertEquals(Arrays.asList("e20"), spoken(2, 10, 20));
    // Makes hello.wav fail to open, so it is skipped and only e10 is spoken.
    org.robolectric.shadows.ShadowMediaPlayer.addException(org.robolectric.shadows.util.DataSource.toDataSource(
        app, android.net.Uri.fromFile(hello)), new java.io.IOException("unreadable"));
    assertEquals(Arrays.asList("e10"), spoken(2, 10, 15));

    screen = openFormats(bellman);
    box = screen.findViewById(R.id.externalformat);
    assertTrue(box.isChecked());
    box.performClick();
    screen.findViewById(R.id.ok).performClick();
    // Unticking stores a single space, and speech falls back to the built-in English format.
    assertEquals(" ", settings.getString("ExtFormatPath", ""));
    assertEquals(Arrays.asList("enowtime", "e10", "e15"), spoken(2, 10, 15));

    settings.edit().putString("ExtFormatPath", format.getPath()).commit();
    format.delete();
    screen = openFormats(bellman);
    assertEquals(false, ((android.widget.CheckBox) screen.findViewById(R.id.externalformat)).isEnabled());
    // A missing file disables the box and resets the setting to a single space.
    assertEquals(" ", settings.getString("ExtFormatPath", ""));
  }

  @Test
  public void stopChimeEndsSpeechMidWay() throws Exception {
    Speech.localTime(10, 15);
    // Clips of 3000 ms keep the chime speaking when STOPCHIME arrives.
    Speech.clipsLast(3000);
    Intent chime = new Intent("com.raltarel.bellman.CHIME@1#1");
    ServiceController<Chime_service> service =
        Robolectric.buildService(Chime_service.class, chime).create().startCommand(0, 1);
    for (int i = 0; i < 200 && com.raltarel.bellman.host.Speaker.played.isEmpty(); i++) Thread.sleep(10);
    long stopAt = System.currentTimeMillis();
    service.withIntent(new Intent("com.raltarel.bellman.STOPCHIME")).startCommand(0, 2);
    for (int i = 0; i < 200 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(10);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    // The stop must take effect well before the 3000 ms clip ends.
    assertTrue(System.currentTimeMillis() - stopAt < 1000);
    // Only the first clip, music, was started.
    assertEquals(Arrays.asList("music"), Speech.played(app));

    service = Robolectric.buildService(Chime_service.class, chime).create().startCommand(0, 1);
    // This chime is expected to stop itself at once, without speaking.
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    service = Robolectric.buildService(Chime_service.class, new Intent("com.raltarel.bellman.STOPCHIME"))
        .create().startCommand(0, 1);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }
}
