// Stands in for the device's speaker: each clip the app starts playing is recorded in order, with
// the music stream volume it plays at.
package com.raltarel.bellman.host;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Extends ShadowMediaPlayer and overrides only start, so all other player behaviour stays with
 * that shadow.
 */
@Implements(MediaPlayer.class)
public class Speaker extends ShadowMediaPlayer {
  /**
   * Static, so it collects entries from every player and keeps them, since nothing in this class
   * clears it; the synchronized wrapper allows adds from any thread.
   */
  public static final List<DataSource> played = Collections.synchronizedList(new ArrayList<>());
  /**
   * Filled in the same order as played, so index i of both lists belongs to one start call.
   */
  public static final List<Integer> volumes = Collections.synchronizedList(new ArrayList<>());

  @Override
  @Implementation
  protected void start() {
    AudioManager audio = (AudioManager)
        RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    // The volume is read when start is called, before the clip is recorded and before super.start
    // runs.
    volumes.add(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    played.add(getDataSource());
    super.start();
  }
}
