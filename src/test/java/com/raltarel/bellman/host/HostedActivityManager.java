// Stands in for the device: starts each tab's activity as the phone would, with the TabActivity
// as its parent, where the real LocalActivityManager cannot run inside Robolectric.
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
  private final Map<String, Activity> activities = new HashMap<>();
  private Activity current;

  @Implementation
  protected Window startActivity(String id, Intent intent) {
    current = activities.get(id);
    if (current == null) {
      Class<? extends Activity> cls;
      try {
        cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
      Activity parent = ReflectionHelpers.getField(realManager, "mParent");
      ActivityController<? extends Activity> child = Robolectric.buildActivity(cls, intent);
      current = child.get();
      shadowOf(current).setParent(parent);
      child.create().start().postCreate(null).resume();
      activities.put(id, current);
    }
    return current.getWindow();
  }

  @Implementation
  protected Activity getCurrentActivity() {
    return current;
  }

  @Implementation
  protected Activity getActivity(String id) {
    return activities.get(id);
  }
}
