// Stands in for the device: gives TabHost.TabSpec its real behaviour back under Robolectric.
package com.raltarel.bellman.host;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;

/**
 * Replaces no method of TabSpec, so the class's own code runs.
 */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
