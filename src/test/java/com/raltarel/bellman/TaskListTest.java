/*
 * Drives the chime and shake lists from end to end under Robolectric. Each test starts Bellman, or
 * a settings screen on its own, and works through preference taps and dialog buttons with the
 * statically imported Screens helpers. It then checks the SharedPreferences keys that were written
 * and the rows the list shows. Settings screens and the sound picker are reached by building the
 * activity that the previous screen started, and the picker's result is handed back by hand with
 * receiveResult. Stored keys join the task kind, the slot number and the field, as in
 * Chime1StartHour.
 */
package com.raltarel.bellman;

import static com.raltarel.bellman.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TimePicker;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The chime and shake lists, their settings screens, dialogs and the sound picker. */
@RunWith(RobolectricTestRunner.class)
public class TaskListTest {
  /**
   * The same store is seeded before a screen opens and read after it closes; setUp assigns it
   * again for every test.
   */
  private SharedPreferences settings;

  @Before
  public void setUp() {
    // This is a static flag on Bellman, so without the reset a value left by an earlier test in
    // the same process would remain.
    Bellman.bStarted = false;
    settings = settings();
  }

  /**
   * Robolectric's setup() runs create, start, postCreate, resume and visible, so the returned
   * Bellman already has its tabs built.
   */
  private static ActivityController<Bellman> start() {
    return Robolectric.buildActivity(Bellman.class).setup();
  }

  /**
   * Selecting the tab makes the tab host bring up that tab's activity, so the cast reads the
   * activity now in front; in these tests tab 0 is chimes and tab 1 is shakes.
   */
  private static TaskListActivity tab(ActivityController<Bellman> bellman, int tab) {
    bellman.get().getTabHost().setCurrentTab(tab);
    return (TaskListActivity) bellman.get().getLocalActivityManager().getCurrentActivity();
  }

  /**
   * The preference is tapped first so that its dialog and edit field exist before the text is
   * typed and confirmed.
   */
  private static void name(android.preference.PreferenceActivity screen, String key, String name) {
    tap(screen, key);
    ((EditTextPreference) pref(screen, key)).getEditText().setText(name);
    ok();
  }

  /** Opens the sound picker from a preference, picks the sound shown as this name, and OK. */
  private static void pickSound(android.app.Activity screen, String shown) throws Exception {
    // Takes the request that the last tap started, so the caller must tap a sound preference just
    // before; the same intent delivers the result at the end.
    ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
    SoundListDialog picker =
        Robolectric.buildActivity(SoundListDialog.class, request.intent).setup().get();
    ListView sounds = awaitList(picker);
    List<View> rows = rows(sounds);
    // Matches on the name shown in the row, not on the stored value, which is why Cuckoo is picked
    // here and cuckoo is read from the store later.
    for (int i = 0; i < rows.size(); i++) {
      if (text(rows.get(i), R.id.soundname).equals(shown)) sounds.performItemClick(null, i, i);
    }
    picker.findViewById(R.id.ok).performClick();
    // The picker's result code and intent are passed to the calling screen's onActivityResult,
    // since the test has to deliver them itself.
    shadowOf(screen).receiveResult(request.intent, shadowOf(picker).getResultCode(),
        shadowOf(picker).getResultIntent());
  }

  @Test
  public void newChimeIsSetUpSavedAndListed() throws Exception {
    ActivityController<Bellman> bellman = start();
    tab(bellman, 0).findViewById(R.id.new_task).performClick();
    // The new-task button only starts ChimeSettings; openStarted builds that started screen so the
    // test can drive it.
    ActivityController<ChimeSettings> screen = openStarted(ChimeSettings.class);
    ChimeSettings chime = screen.get();

    name(chime, "ChimeTitle", "Morning");
    tap(chime, "ChimeTimespan");
    TimePicker from = dialog().findViewById(R.id.start_time);
    TimePicker to = dialog().findViewById(R.id.end_time);
    // 6:30 to 21:15 is saved as four separate ints, which are checked after saving.
    from.setHour(6); from.setMinute(30); to.setHour(21); to.setMinute(15);
    ok();
    tap(chime, "Every");
    // choose(2) picks the entry at index 2, and the stored Every value is checked as 2.
    choose(2);
    tap(chime, "Weekly");
    ((CheckBox) dialog().findViewById(R.id.weekday6)).setChecked(false);
    ((CheckBox) dialog().findViewById(R.id.weekday7)).setChecked(false);
    ok();
    tap(chime, "ChimeVolume");
    ((SeekBar) dialog().findViewById(R.id.volumeBar)).setProgress(40);
    ok();
    tap(chime, "Prelude15");
    pickSound(chime, "Cuckoo");
    assertEquals("Cuckoo", pref(chime, "Prelude15").getSummary());
    tap(chime, "report_time");
    choose(2);
    tap(chime, "vibrate");
    choose(2);
    // The stored values are read only after the screen has gone through pause, stop and destroy.
    chime.findViewById(R.id.ok_btn).performClick();
    screen.pause().stop().destroy();

    assertEquals("Morning", settings.getString("Chime1", ""));
    assertTrue(settings.getBoolean("Chime1Enable", false));
    assertEquals(6, settings.getInt("Chime1StartHour", 0));
    assertEquals(30, settings.getInt("Chime1StartMinute", 0));
    assertEquals(21, settings.getInt("Chime1EndHour", 0));
    assertEquals(15, settings.getInt("Chime1EndMinute", 0));
    assertEquals(2, settings.getInt("Chime1Every", 0));
    // 0x1f sets the low five bits, one for each of weekday1 to weekday5 left checked, while
    // weekday6 and weekday7 were cleared; the row shows these days as Mon to Fri.
    assertEquals(0x1f, settings.getInt("Chime1Weekdays", 0));
    assertEquals(40, settings.getInt("Chime1Volume", 0));
    assertEquals(2, settings.getInt("Chime1ReportTime", 0));
    assertEquals(2, settings.getInt("Chime1Vibrate", 0));
    assertEquals("cuckoo", settings.getString("Chime1Prelude15", ""));

    // The list is read only after Bellman pauses and resumes, which gives the chime tab the resume
    // in which the saved task appears.
    bellman.pause().resume();
    ListView list = tab(bellman, 0).getListView();
    View row = rows(list).get(0);
    assertEquals("Morning", text(row, R.id.item_title));
    assertEquals("Mon Tue Wed Thu Fri 06:30~ 21:15", text(row, R.id.item_summary));
    assertEquals("chime1", BellmanStart.iconName(row.findViewById(R.id.item_icon)));
  }

  @Test
  public void rowOpensItsStoredValuesAndCancelStoresNothing() {
    // Both tasks carry the title Morning but have different start hours, so opening the second row
    // shows that rows map to slots and not to titles. No end time is seeded.
    settings.edit().putString("Chime1", "Morning").putBoolean("Chime1Enable", true)
        .putInt("Chime1StartHour", 6).putInt("Chime1StartMinute", 30)
        .putString("Chime2", "Morning").putInt("Chime2StartHour", 7).commit();
    ListView list = tab(start(), 0).getListView();
    list.performItemClick(rows(list).get(0), 0, 0);
    ActivityController<ChimeSettings> screen = openStarted(ChimeSettings.class);
    ChimeSettings chime = screen.get();
    assertEquals("Morning", pref(chime, "ChimeTitle").getSummary());
    // 06:30 comes from the seeded hour and minute, while 22:00 is shown even though no end time
    // was stored.
    assertEquals("From 06:30 to 22:00", pref(chime, "ChimeTimespan").getTitle().toString());
    assertTrue(((android.preference.CheckBoxPreference) pref(chime, "ChimeEnabled")).isChecked());

    name(chime, "ChimeTitle", "Evening");
    // The rename is cancelled, so Chime1 must still read Morning after teardown.
    chime.findViewById(R.id.cancel_btn).performClick();
    screen.pause().stop().destroy();
    assertEquals("Morning", settings.getString("Chime1", ""));

    // Row 1 opens Chime2, whose only seeded time is hour 7, so the minute shows as 00 and the end
    // as the same 22:00.
    list.performItemClick(rows(list).get(1), 1, 1);
    assertEquals("From 07:00 to 22:00",
        pref(openStarted(ChimeSettings.class).get(), "ChimeTimespan").getTitle().toString());
  }

  @Test
  public void longPressDeletesMarkingMiddleItemsAndFreeingTheSlot() {
    // Chime1 is deleted while Chime2 still follows it; Chime2 is then the last task and is deleted
    // next.
    settings.edit().putString("Chime1", "A").putBoolean("Chime1Enable", true)
        .putString("Chime2", "B").commit();
    ActivityController<Bellman> bellman = start();
    TaskListActivity chimes = tab(bellman, 0);
    ListView list = chimes.getListView();
    // The long-click listener is called directly for row 0, and its dialog carries that task's
    // title A.
    list.getOnItemLongClickListener().onItemLongClick(list, rows(list).get(0), 0, 0);
    assertEquals("A", shadowOf(dialog()).getTitle().toString());
    choose(0);
    ok();
    // The deleted slot is below the last task, so its key is overwritten with the marker @removed%
    // instead of being removed; the list leaves it out and shows only B.
    assertEquals("@removed%", settings.getString("Chime1", ""));
    assertEquals("B", text(rows(list).get(0), R.id.item_title));
    assertEquals(1, list.getAdapter().getCount());
    // The tab's icon name is checked as chime0 once only B is left.
    assertEquals("chime0", tabIcon(bellman.get(), 0));

    list.getOnItemLongClickListener().onItemLongClick(list, rows(list).get(0), 0, 0);
    // The first dialog's positive button leads to a second dialog, and its negative button
    // abandons the delete, so Chime2 keeps B; two OKs in a row do delete.
    press(DialogInterface.BUTTON_POSITIVE);
    press(DialogInterface.BUTTON_NEGATIVE);
    assertEquals("B", settings.getString("Chime2", ""));
    list.getOnItemLongClickListener().onItemLongClick(list, rows(list).get(0), 0, 0);
    ok();
    ok();
    // The last slot's key is removed outright rather than marked, which leaves the list empty.
    assertFalse(settings.contains("Chime2"));
    assertEquals(0, list.getAdapter().getCount());

    chimes.findViewById(R.id.new_task).performClick();
    ActivityController<ChimeSettings> screen = openStarted(ChimeSettings.class);
    // With no task left, the new task takes slot 1 again, as its default title Chime1 shows.
    assertEquals("Chime1", pref(screen.get(), "ChimeTitle").getSummary());
  }

  @Test
  public void newShakeIsSetUpSavedAndListed() {
    ActivityController<Bellman> bellman = start();
    tab(bellman, 1).findViewById(R.id.new_task).performClick();
    ActivityController<ShakeSettings> screen = openStarted(ShakeSettings.class);
    ShakeSettings shake = screen.get();

    name(shake, "ShakeTitle", "Pocket");
    tap(shake, "Sensitivity");
    ((SeekBar) dialog().findViewById(R.id.sensitivityBar)).setProgress(70);
    ok();
    // The summary shows the seek bar progress as a percentage, here 70%.
    assertEquals("70%", pref(shake, "Sensitivity").getSummary());
    tap(shake, "ShakeTimes");
    // choose(1) stores ShakeTimes as 2, so the entry index and the stored count differ by one.
    choose(1);
    tap(shake, "ShakeVolume");
    ((SeekBar) dialog().findViewById(R.id.volumeBar)).setProgress(60);
    ok();
    shake.findViewById(R.id.ok_btn).performClick();
    screen.pause().stop().destroy();

    assertEquals("Pocket", settings.getString("Shake1", ""));
    assertTrue(settings.getBoolean("Shake1Enable", false));
    assertEquals(70, settings.getInt("Shake1Sensitivity", 0));
    assertEquals(2, settings.getInt("Shake1ShakeTimes", 0));
    assertEquals(60, settings.getInt("Shake1Volume", 0));
    bellman.pause().resume();
    ListView list = tab(bellman, 1).getListView();
    View row = rows(list).get(0);
    assertEquals("Pocket", text(row, R.id.item_title));
    assertEquals("shake1", BellmanStart.iconName(row.findViewById(R.id.item_icon)));

    // -1 is written straight into the volume key, and the screen is reopened to check that it
    // reads this value as system volume.
    settings.edit().putInt("Shake1Volume", -1).commit();
    list.performItemClick(row, 0, 0);
    assertEquals("System volume", pref(openStarted(ShakeSettings.class).get(), "ShakeVolume").getSummary());
  }

  @Test
  public void soundPickerListsBuiltInSoundsAndFilesAndReturnsThePick() throws Exception {
    settings.edit().putString("Chime1", "Morning").commit();
    ChimeSettings chime = Robolectric.buildActivity(ChimeSettings.class,
        new android.content.Intent().putExtra("TaskName", "Chime1")).setup().get();
    tap(chime, "Prelude0");
    ShadowActivity.IntentForResult request = shadowOf(chime).getNextStartedActivityForResult();
    SoundListDialog picker =
        Robolectric.buildActivity(SoundListDialog.class, request.intent).setup().get();
    ListView sounds = awaitList(picker);
    List<View> builtIn = rows(sounds);
    // Prelude0 is unset and the picker shows 14 built-in sounds; only the row named Music is
    // checked.
    assertEquals(14, builtIn.size());
    for (View row : builtIn) {
      boolean selected = ((android.widget.RadioButton) row.findViewById(R.id.selected)).isChecked();
      assertEquals(text(row, R.id.soundname).equals("Music"), selected);
    }

    Speech.clipsLast(10);
    View searching = picker.findViewById(R.id.progress_large);
    picker.findViewById(R.id.changelist).performClick();
    // Polls at most 500 times, 10 ms apart, calling idle each time, until the progress view is no
    // longer visible.
    for (int i = 0; i < 500 && searching.getVisibility() == View.VISIBLE; i++) { Thread.sleep(10); idle(); }
    sounds.performItemClick(null, 0, 0);
    // Speaker.played gets an entry from the MediaPlayer shadow's start, so a non-empty list means
    // the clicked clip has begun to play.
    await(() -> !com.raltarel.bellman.host.Speaker.played.isEmpty());
    assertEquals(java.util.Arrays.asList("assembly"), Speech.played(picker));

    java.io.File folder = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "sounds");
    folder.mkdirs();
    // Of Ring.MP3 and notes.txt, only the first is listed, shown in lower case as ring.mp3, while
    // the chosen summary keeps the file's real path.
    java.io.File ring = new java.io.File(folder, "Ring.MP3");
    ring.createNewFile();
    new java.io.File(folder, "notes.txt").createNewFile();
    android.widget.ListAdapter before = sounds.getAdapter();
    picker.findViewById(R.id.changelist).performClick();
    // Waits until the list holds a new adapter object, which marks the arrival of the file list.
    for (int i = 0; i < 500 && sounds.getAdapter() == before; i++) { Thread.sleep(10); idle(); }
    assertEquals(1, sounds.getAdapter().getCount());
    assertEquals("ring.mp3", text(rows(sounds).get(0), R.id.soundname));
    // The toggle button now offers Built-in sounds, so it shows the list that is not on screen.
    assertEquals("Built-in sounds", ((android.widget.Button) picker.findViewById(R.id.changelist)).getText().toString());
    sounds.performItemClick(null, 0, 0);
    picker.findViewById(R.id.ok).performClick();
    shadowOf(chime).receiveResult(request.intent, shadowOf(picker).getResultCode(),
        shadowOf(picker).getResultIntent());
    assertEquals(ring.getAbsolutePath(), pref(chime, "Prelude0").getSummary());

    // Once the chosen file is deleted, the reopened picker shows the 14 built-in sounds and its
    // button offers Sound files again.
    ring.delete();
    tap(chime, "Prelude0");
    picker = Robolectric.buildActivity(SoundListDialog.class,
        shadowOf(chime).getNextStartedActivityForResult().intent).setup().get();
    sounds = awaitList(picker);
    assertEquals(14, sounds.getAdapter().getCount());
    assertEquals("Sound files", ((android.widget.Button) picker.findViewById(R.id.changelist)).getText().toString());
  }

  @Test
  public void dialogsCancelledChangeNothingAndSystemVolumeStoresMinusOne() {
    settings.edit().putString("Chime1", "Morning").commit();
    ActivityController<ChimeSettings> screen = Robolectric.buildActivity(ChimeSettings.class,
        new android.content.Intent().putExtra("TaskName", "Chime1")).setup();
    ChimeSettings chime = screen.get();
    tap(chime, "ChimeTimespan");
    ((TimePicker) dialog().findViewById(R.id.start_time)).setHour(9);
    press(DialogInterface.BUTTON_NEGATIVE);
    tap(chime, "Weekly");
    ((CheckBox) dialog().findViewById(R.id.weekday1)).setChecked(false);
    press(DialogInterface.BUTTON_NEGATIVE);
    // All seven days are still listed after Cancel, so unchecking Monday was discarded.
    assertEquals("  Mon  Tue  Wed  Thu  Fri  Sat  Sun", pref(chime, "Weekly").getSummary());
    tap(chime, "ChimeVolume");
    ((SeekBar) dialog().findViewById(R.id.volumeBar)).setProgress(10);
    press(DialogInterface.BUTTON_NEGATIVE);
    // The volume set to 10 was cancelled, so the summary still shows 75% and the silent-mode note.
    assertEquals("75%; Muted in silent mode", pref(chime, "ChimeVolume").getSummary());

    tap(chime, "ChimeVolume");
    CheckBox system = dialog().findViewById(R.id.system_vol);
    system.performClick();
    // Checking system volume disables the seek bar while the dialog is open.
    assertFalse(dialog().findViewById(R.id.volumeBar).isEnabled());
    ok();
    assertEquals("System volume", pref(chime, "ChimeVolume").getSummary());
    chime.findViewById(R.id.ok_btn).performClick();
    screen.pause();
    // Confirming with system volume checked stores -1.
    assertEquals(-1, settings.getInt("Chime1Volume", 0));
    // Reading with a default of 5 returns 5, because the cancelled time and weekday dialogs wrote
    // no key at all.
    assertEquals(5, settings.getInt("Chime1StartHour", 5));
    assertFalse(settings.contains("Chime1StartHour"));
    assertFalse(settings.contains("Chime1Weekdays"));
  }

  @Test
  public void summariesFollowTheTwelveHourSetting() {
    // isTwelve switches to twelve-hour times: hour 0 minute 5 shows as 12:05AM and hour 13 minute
    // 30 as 01:30PM, while 0x41 sets bits 0 and 6, shown as Mon and Sun.
    settings.edit().putBoolean("isTwelve", true).putString("Shake1", "Pocket")
        .putInt("Shake1StartHour", 0).putInt("Shake1StartMinute", 5).putInt("Shake1EndHour", 13)
        .putInt("Shake1EndMinute", 30).putInt("Shake1Weekdays", 0x41).commit();
    View row = rows(tab(start(), 1).getListView()).get(0);
    assertEquals("Mon Sun 12:05AM~ 01:30PM", text(row, R.id.item_summary));
  }
}
