// Stands in for the device: starts, resumes and pauses each tab's activity as the phone would,
// with the TabActivity as its parent, where the real LocalActivityManager cannot run inside
// Robolectric.
package com.raltarel.bellman.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(LocalActivityManager.class)
public class HostedActivityManager {
  @RealObject private LocalActivityManager realManager;
  /**
   * Holds one controller for each tab id, so returning to a tab resumes the same activity instead
   * of building a new one.
   */
  private final Map<String, ActivityController<? extends Activity>> activities = new HashMap<>();
  /**
   * The activity now in front; dispatchResume, dispatchPause and getCurrentActivity act only on
   * it.
   */
  private ActivityController<? extends Activity> current;

  @Implementation
  protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
    ActivityController<? extends Activity> next = activities.get(id);
    // The outgoing activity is paused before the next one resumes, and starting the same id again
    // pauses nothing.
    if (current != null && current != next) current.pause();
    if (next == null) {
      Class<? extends Activity> cls =
          Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      next = Robolectric.buildActivity(cls, intent);
      // The parent is taken from the manager's private mParent field, so getParent in the hosted
      // activity returns the TabActivity.
      shadowOf(next.get()).setParent(ReflectionHelpers.getField(realManager, "mParent"));
      // A new activity is brought only up to postCreate, so that resume happens in one place
      // below.
      next.create().start().postCreate(null);
      activities.put(id, next);
    }
    // Skipped when the id is already current, so an activity is never resumed twice in a row.
    if (current != next) next.resume();
    current = next;
    return next.get().getWindow();
  }

  @Implementation
  protected void dispatchResume() {
    if (current != null) current.resume();
  }

  @Implementation
  protected void dispatchPause(boolean finishing) {
    if (current != null) current.pause();
  }

  @Implementation
  protected Activity getCurrentActivity() {
    return current == null ? null : current.get();
  }

  @Implementation
  protected Activity getActivity(String id) {
    // An id that was never started gives null.
    return activities.containsKey(id) ? activities.get(id).get() : null;
  }
}
