/*
 * Test helpers that set the phone clock through the default time zone, make every media clip
 * report a fixed length, and turn the data sources recorded by host.Speaker back into clip names.
 * They also run one chime and watch the vibrator while it plays.
 */
package com.raltarel.bellman;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import com.raltarel.bellman.host.Speaker;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The clock and the speaker of the phone, as the speaking tests set and read them. */
final class Speech {
  private Speech() {}

  /**
   * Captured when the class is first loaded, before any localTime call; tearDowns restore it.
   */
  static final TimeZone ZONE = TimeZone.getDefault();
  /**
   * Static, so names added by nameFile stay for the rest of the run.
   */
  private static final Map<DataSource, String> names = new HashMap<>();
  private static boolean rawNamed;

  /**
   * Puts the local time at hour:minute by choosing the time zone, away from a minute's end. The
   * local date stays the UTC date, so successive calls in one test stay on the same day.
   */
  static void localTime(int hour, int minute) throws InterruptedException {
    while (System.currentTimeMillis() / 1000 % 60 > 50) Thread.sleep(200);
    // Minute of the day in UTC; waiting until second 50 or earlier first keeps this from rolling
    // over mid-test.
    int utc = (int) (System.currentTimeMillis() / 60000 % 1440);
    // For example, UTC 08:00 (480) and a target of 10:15 (615) give +135, so the zone is
    // GMT+02:15. The local minute equals the target, so the date never changes.
    int offset = hour * 60 + minute - utc;
    TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%c%02d:%02d",
        offset < 0 ? '-' : '+', Math.abs(offset) / 60, Math.abs(offset) % 60)));
  }

  /** Every clip lasts this long from now on, and nothing has been played yet. */
  static void clipsLast(int ms) {
    // Applies to every data source, so every clip reports the same duration.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(ms, 0));
    Speaker.played.clear();
    Speaker.volumes.clear();
  }

  /** The names of the clips played so far: raw clips by their name, files by their path. */
  static List<String> played(Context context) throws IllegalAccessException {
    if (!rawNamed) {
      // Each R.raw field's value is turned into its android.resource URI; this is done once per
      // run.
      for (Field clip : R.raw.class.getFields()) {
        names.put(DataSource.toDataSource(
            "android.resource://" + context.getPackageName() + "/" + clip.getInt(null)), clip.getName());
      }
      rawNamed = true;
    }
    List<String> played = new ArrayList<>();
    // The copy is made while holding the list's lock. A source with no known name comes back as
    // null.
    synchronized (Speaker.played) {
      for (DataSource source : Speaker.played) played.add(names.get(source));
    }
    return played;
  }

  static void nameFile(Context context, File file) {
    names.put(DataSource.toDataSource(context, Uri.fromFile(file)), file.getPath());
  }

  /**
   * Runs Chime_service for this chime action and waits for its speech to end; whether the phone
   * vibrated.
   */
  static boolean chimeVibrates(String action) throws InterruptedException {
    Chime_service.preTime = 0;
    Chime_service service = org.robolectric.Robolectric.buildService(Chime_service.class,
        new android.content.Intent(action)).create().startCommand(0, 1).get();
    android.os.Vibrator vibrator = (android.os.Vibrator)
        Screens.app().getSystemService(Context.VIBRATOR_SERVICE);
    boolean vibrated = false;
    // Samples at least 30 times, about 300 ms, and then until the service stops itself, up to
    // about 1 s in all.
    for (int i = 0; i < 100 && (i < 30 || !shadowOf(service).isStoppedBySelf()); i++) {
      vibrated |= shadowOf(vibrator).isVibrating();
      Thread.sleep(10);
    }
    return vibrated | shadowOf(vibrator).isVibrating();
  }
}
