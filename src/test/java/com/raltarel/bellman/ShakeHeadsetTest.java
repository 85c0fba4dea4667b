/*
 * Robolectric tests for the shake service, the headset and media keys, and phone calls. The
 * Bellman activity asks for Shake_detect_service, and each test then runs that service through one
 * ServiceController. Later screen, chime and headset broadcasts are delivered, and any
 * shake-service starts they queue are fed back to that same controller. Accelerometer readings go
 * straight to the registered listeners, and the spoken clips and their volumes are read back
 * through Speech. Static flags and the default time zone outlive a test, so setUp and tearDown put
 * them back.
 */
package com.raltarel.bellman;

import static com.raltarel.bellman.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import java.util.Arrays;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Shaking, the headset button, calls and the Options tab. */
@RunWith(RobolectricTestRunner.class)
public class ShakeHeadsetTest {
  private Application app;
  private SharedPreferences settings;
  private ShadowSensorManager sensors;
  /**
   * Set only by tests that start the service; tearDown destroys it only when it is non-null.
   */
  private ServiceController<Shake_detect_service> service;

  @Before
  public void setUp() {
    // These statics belong to the classes rather than to a test, so a value left by an earlier
    // test would carry into the next one.
    Bellman.bStarted = false;
    Chime.wasScreenOn = true;
    app = app();
    settings = settings();
    // Every clip now lasts 1 ms, and the played and volume lists start empty.
    Speech.clipsLast(1);
    sensors = shadowOf((SensorManager) app.getSystemService(Application.SENSOR_SERVICE));
    // Registers an accelerometer so getDefaultSensor finds one; the sensor-less test removes it
    // again.
    sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
  }

  @After
  public void tearDown() {
    // Undoes the zone change made by Speech.localTime, putting back the zone captured when Speech
    // was first loaded.
    TimeZone.setDefault(Speech.ZONE);
    if (service != null) service.destroy();
  }

  /** Runs the Shake_detect_service that Bellman's start asked for. */
  private void startShakeService() {
    Robolectric.buildActivity(Bellman.class).setup();
    Intent start = shadowOf(app).getNextStartedService();
    // The first queued service start must be the shake service, or the test fails here.
    assertEquals(Shake_detect_service.class.getName(), start.getComponent().getClassName());
    // Start id 1; forwarded commands later use id 2.
    service = Robolectric.buildService(Shake_detect_service.class, start).create().startCommand(0, 1);
  }

  /** Delivers a broadcast and hands any start of Shake_detect_service it makes to the service. */
  private void broadcast(Intent intent) {
    app.sendBroadcast(intent);
    idle();
    // Drains every queued service start; only starts of Shake_detect_service are passed on, and
    // all others are dropped.
    for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
      if (i.getComponent().getClassName().equals(Shake_detect_service.class.getName())) {
        service.withIntent(i).startCommand(0, 2);
      }
    }
  }

  /** Moves the phone to these x readings, 110 ms apart. */
  private void move(float... xs) throws InterruptedException {
    for (float x : xs) {
      SensorManager manager = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
      Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      // Listeners get each reading at once, with no delay; the y axis is zero, and only x changes
      // between readings.
      sensors.sendSensorEventToListeners(
          SensorEventBuilder.newBuilder(accelerometer, new float[] {x, 0, 9.8f}).build());
      Thread.sleep(110);
    }
    // Leaves time after the last reading before the caller checks what was spoken.
    Thread.sleep(300);
  }

  private static boolean wakeLockHeld() {
    // Only the most recently created wake lock is checked, and there is none until the code under
    // test makes one.
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    return lock != null && lock.isHeld();
  }

  @Test
  public void shakingWithTheScreenOffInsideTheSpanSpeaksTheTime() throws Exception {
    // 10:15 falls inside the 9–11 span, so turning the screen off should register the listener.
    Speech.localTime(10, 15);
    settings.edit().putString("Shake1", "Pocket").putBoolean("Shake1Enable", true)
        .putInt("Shake1StartHour", 9).putInt("Shake1EndHour", 11).putInt("Shake1Sensitivity", 50)
        .putInt("Shake1ShakeTimes", 2).putInt("Shake1Volume", 60).putInt("LanguageID", 2).commit();
    startShakeService();
    broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    assertEquals(1, sensors.getListeners().size());
    assertTrue(wakeLockHeld());

    // Swings of 10 are expected to be too weak at sensitivity 50, and swings of 60 strong enough.
    move(0, 10, 0, 10, 0);
    assertEquals(Arrays.asList(), Speech.played(app));
    move(0, 60, 0, 60, 0);
    await(() -> com.raltarel.bellman.host.Speaker.played.size() == 3);
    assertEquals(Arrays.asList("enowtime", "e10", "e15"), Speech.played(app));
    android.media.AudioManager audio = (android.media.AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
    // Volume 60 means 0.6 of the music maximum, truncated: a maximum of 15 would give 9 for each
    // of the three clips.
    int level = (int) (audio.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC) * 0.6f);
    assertEquals(Arrays.asList(level, level, level), com.raltarel.bellman.host.Speaker.volumes);

    // Turning the screen on should undo both the wake lock and the sensor registration.
    broadcast(new Intent(Intent.ACTION_SCREEN_ON));
    assertFalse(wakeLockHeld());
    assertEquals(0, sensors.getListeners().size());
  }

  @Test
  public void noShakeDetectionOutsideTheSpanWhenDisabledOrTooWeak() throws Exception {
    // 12:00 lies outside the 9–11 span, so the first screen-off registers nothing.
    Speech.localTime(12, 0);
    SharedPreferences.Editor edit = settings.edit().putString("Shake1", "Pocket")
        .putBoolean("Shake1Enable", true).putInt("Shake1StartHour", 9).putInt("Shake1EndHour", 11)
        .putInt("Shake1Sensitivity", 100).putInt("Shake1ShakeTimes", 1);
    edit.commit();
    startShakeService();
    broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    assertEquals(0, sensors.getListeners().size());
    // The same Editor is reused, so each commit writes the earlier puts again together with the
    // new ones.
    edit.putInt("Shake1EndHour", 12).putBoolean("Shake1Enable", false).commit();
    broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    assertEquals(0, sensors.getListeners().size());
    edit.putBoolean("Shake1Enable", true).commit();
    broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    // The span now ends at 12, so 12:00 counts, and with the task enabled the listener is
    // registered.
    assertEquals(1, sensors.getListeners().size());
    // At sensitivity 100 and one shake, swings of 20 still speak nothing, but a single swing of 60
    // speaks.
    move(0, 20, 0, 20, 0);
    assertEquals(Arrays.asList(), Speech.played(app));
    move(0, 60, 0);
    await(() -> com.raltarel.bellman.host.Speaker.played.size() == 3);
    assertEquals(3, Speech.played(app).size());
  }

  @Test
  public void chimeAtAShakeTasksStartOrEndHourSwitchesDetectionWithTheScreenOff() throws Exception {
    Speech.localTime(22, 0);
    settings.edit().putString("Shake1", "Night").putBoolean("Shake1Enable", true)
        .putInt("Shake1StartHour", 6).putInt("Shake1EndHour", 22).putInt("Shake1EndMinute", 30).commit();
    startShakeService();
    broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    assertEquals(1, sensors.getListeners().size());
    // A chime at 22:00, in the task's end hour, is expected to stop detection and release the wake
    // lock.
    broadcast(new Intent("com.raltarel.bellman.CHIME", null, app, Chime.class));
    assertEquals(0, sensors.getListeners().size());
    assertFalse(wakeLockHeld());
    // With the span now starting at 22, the same chime is expected to start detection again.
    settings.edit().putInt("Shake1StartHour", 22).putInt("Shake1EndHour", 23).commit();
    broadcast(new Intent("com.raltarel.bellman.CHIME", null, app, Chime.class));
    assertEquals(1, sensors.getListeners().size());
    assertTrue(wakeLockHeld());
  }

  @Test
  public void withoutAnAccelerometerNoShakeServiceStarts() {
    sensors.removeSensor(((SensorManager) app.getSystemService(Application.SENSOR_SERVICE))
        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
    Robolectric.buildActivity(Bellman.class).setup();
    // No service start is queued, so Bellman never asked for the shake service.
    assertNull(shadowOf(app).getNextStartedService());
    assertFalse(Bellman.bSensorSupported);
    // The flag is static, so it is set back to true for the tests that follow.
    Bellman.bSensorSupported = true;
  }

  /**
   * A release of this headset or media key, delivered to the Chime component alone as the media
   * session does (Robolectric would also hand an explicit broadcast to registered receivers).
   */
  private void button(int key, long at) {
    // Down and event times are both "at", so the gap between two calls is the gap between presses:
    // 10000 and 10400 are 400 ms apart.
    new Chime().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
        new android.view.KeyEvent(at, at, android.view.KeyEvent.ACTION_UP, key, 0)));
    // The broadcast content does not matter; it runs pending work and passes on any shake-service
    // start.
    broadcast(new Intent("nothing"));
  }

  private java.util.List<String> musicCommands() {
    java.util.List<String> commands = new java.util.ArrayList<>();
    // Reads every broadcast sent so far, so the list grows across the test rather than holding
    // only new commands.
    for (Intent i : shadowOf(app).getBroadcastIntents()) {
      if (i.getAction().startsWith("com.android.music.musicservicecommand.")) commands.add(i.getStringExtra("command"));
    }
    return commands;
  }

  @Test
  public void headsetButtonSpeaksOnADoublePressTogglesMusicOnASingleAndPassesOnTheRest() throws Exception {
    Speech.localTime(10, 15);
    settings.edit().putInt("LanguageID", 2).commit();
    startShakeService();
    button(android.view.KeyEvent.KEYCODE_HEADSETHOOK, 10000);
    // Two hook releases 400 ms apart count as a double press: the time is spoken and no music
    // command is sent.
    button(android.view.KeyEvent.KEYCODE_HEADSETHOOK, 10400);
    await(() -> com.raltarel.bellman.host.Speaker.played.size() == 3);
    Thread.sleep(600);
    assertEquals(Arrays.asList("enowtime", "e10", "e15"), Speech.played(app));
    assertEquals(Arrays.asList(), musicCommands());

    button(android.view.KeyEvent.KEYCODE_HEADSETHOOK, 20000);
    // A single press is not acted on at once; 200 ms later there is still no command, and
    // togglepause comes later.
    Thread.sleep(200);
    assertEquals(Arrays.asList(), musicCommands());
    await(() -> !musicCommands().isEmpty());
    assertEquals(Arrays.asList("togglepause"), musicCommands());
    button(android.view.KeyEvent.KEYCODE_MEDIA_NEXT, 30000);
    button(android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS, 31000);
    button(android.view.KeyEvent.KEYCODE_MEDIA_STOP, 32000);
    // Each media key maps straight to its own command, with no wait.
    assertEquals(Arrays.asList("togglepause", "next", "previous", "stop"), musicCommands());

    // With headset control off, neither the next key nor a double press has any effect: counts
    // stay at 4 commands and 3 clips.
    settings.edit().putBoolean("Headset_control", false).commit();
    button(android.view.KeyEvent.KEYCODE_MEDIA_NEXT, 40000);
    button(android.view.KeyEvent.KEYCODE_HEADSETHOOK, 50000);
    button(android.view.KeyEvent.KEYCODE_HEADSETHOOK, 50300);
    Thread.sleep(700);
    assertEquals(4, musicCommands().size());
    assertEquals(3, Speech.played(app).size());
  }

  @Test
  public void pluggingTheHeadsetInOrOutTakesOrDropsTheMediaButtonAndAudioFocus() throws Exception {
    startShakeService();
    org.robolectric.shadows.ShadowAudioManager audio =
        shadowOf((android.media.AudioManager) app.getSystemService(Application.AUDIO_SERVICE));
    // The service asks for audio focus on start, perhaps only after a delay.
    await(() -> audio.getLastAudioFocusRequest() != null);
    // Kept so that a later request can be told apart from this one by identity.
    Object taken = audio.getLastAudioFocusRequest();
    assertTrue(taken != null);
    // State 0 means unplugged, and focus is expected to be abandoned.
    broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
    assertTrue(audio.getLastAbandonedAudioFocusListener() != null);
    broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
    // Plugging back in (state 1) should make a new focus request, not reuse the old one.
    await(() -> audio.getLastAudioFocusRequest() != taken);
    assertTrue(audio.getLastAudioFocusRequest() != taken);
  }

  @Test
  public void goingOffHookStopsSpeechAndNothingIsSpokenDuringTheCall() throws Exception {
    Speech.localTime(10, 15);
    startShakeService();
    // Clips of 3000 ms keep the chime speaking when the call begins.
    Speech.clipsLast(3000);
    Chime_service.preTime = 0;
    ServiceController<Chime_service> chime = Robolectric.buildService(Chime_service.class,
        new Intent("com.raltarel.bellman.CHIME@1#1")).create().startCommand(0, 1);
    // Waits up to about 2 s for the first clip to start.
    for (int i = 0; i < 200 && com.raltarel.bellman.host.Speaker.played.isEmpty(); i++) Thread.sleep(10);

    android.telephony.TelephonyManager phone =
        (android.telephony.TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE);
    shadowOf(phone).setCallState(android.telephony.TelephonyManager.CALL_STATE_OFFHOOK);
    idle();
    java.util.List<String> stopped = new java.util.ArrayList<>();
    // Every start queued by the call must be STOPCHIME; the one for Chime_service goes to the
    // running chime.
    for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
      assertEquals("com.raltarel.bellman.STOPCHIME", i.getAction());
      stopped.add(i.getComponent().getShortClassName());
      if (i.getComponent().getClassName().equals(Chime_service.class.getName())) {
        chime.withIntent(i).startCommand(0, 2);
      }
    }
    // The stop goes first to Chime_service and then to AlarmService, in that order.
    assertEquals(Arrays.asList(".Chime_service", ".AlarmService"), stopped);
    for (int i = 0; i < 100 && !shadowOf(chime.get()).isStoppedBySelf(); i++) Thread.sleep(10);
    assertTrue(shadowOf(chime.get()).isStoppedBySelf());
    // Only the clip that was already playing was heard.
    assertEquals(1, Speech.played(app).size());

    Speech.clipsLast(1);
    Chime_service.preTime = 0;
    assertTrue(shadowOf(Robolectric.buildService(Chime_service.class,
        new Intent("com.raltarel.bellman.CHIME@1#1")).create().startCommand(0, 1).get()).isStoppedBySelf());
    // The #4 chime is still expected to vibrate during the call.
    assertTrue(Speech.chimeVibrates("com.raltarel.bellman.CHIME@1#4"));
    Thread.sleep(300);
    assertEquals(Arrays.asList(), Speech.played(app));
    shadowOf(phone).setCallState(android.telephony.TelephonyManager.CALL_STATE_IDLE);
    idle();
    Chime_service.preTime = 0;
    // Once the call state is idle again a chime speaks, giving four clips counted since the list
    // was cleared.
    Robolectric.buildService(Chime_service.class, new Intent("com.raltarel.bellman.CHIME@1#1")).create()
        .startCommand(0, 1);
    await(() -> com.raltarel.bellman.host.Speaker.played.size() == 4);
    assertEquals(4, Speech.played(app).size());
  }
}
