// Stands in for the device: gives TabHost its real behaviour back under Robolectric.
package com.raltarel.bellman.host;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Adds nothing to ShadowViewGroup, so TabHost's own methods are left to run.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
