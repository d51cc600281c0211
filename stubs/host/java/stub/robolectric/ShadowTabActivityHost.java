/*
 * Host stand-in (Robolectric shadow) for the Android tab host, for the Robolectric runs only.
 * Robolectric's own shadows of TabActivity, ActivityGroup, TabHost and TabHost.TabSpec only record
 * tabs, and its LocalActivityManager never starts a tab's activity. These empty shadows replace
 * them so that the framework's own tab code runs, and ShadowLocalActivityManager starts each tab's
 * activity as a device does.
 */
package stub.robolectric;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@SuppressWarnings("deprecation")
@Implements(TabActivity.class)
public class ShadowTabActivityHost extends ShadowActivity {
}
