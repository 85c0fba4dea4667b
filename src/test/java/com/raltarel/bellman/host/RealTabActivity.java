// Stands in for the device: gives TabActivity its real behaviour back under Robolectric.
package com.raltarel.bellman.host;

import android.app.TabActivity;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Declares no methods, so apart from what ShadowActivityGroup supplies, calls run TabActivity's
 * own code.
 */
@Implements(TabActivity.class)
public class RealTabActivity extends ShadowActivityGroup {
}
