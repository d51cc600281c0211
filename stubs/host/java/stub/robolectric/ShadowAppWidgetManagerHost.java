/*
 * Host stand-in (Robolectric shadow) for the device's AppWidgetManager, for the Robolectric runs
 * only. A device applies updateAppWidget(ComponentName, RemoteViews) to every widget of that
 * provider; Robolectric's ShadowAppWidgetManager leaves it unimplemented, so the widgets it
 * creates never change. This shadow applies it to each widget id of the provider, as a device
 * does, and keeps everything else of Robolectric's shadow.
 */
package stub.robolectric;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class ShadowAppWidgetManagerHost extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
