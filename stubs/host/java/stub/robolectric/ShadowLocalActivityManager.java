/*
 * Host stand-in (Robolectric shadow) for the Android tab host, for the Robolectric runs only.
 * Robolectric's own shadows of TabActivity, ActivityGroup, TabHost and TabHost.TabSpec only record
 * tabs, and its LocalActivityManager never starts a tab's activity. These empty shadows replace
 * them so that the framework's own tab code runs, and ShadowLocalActivityManager starts each tab's
 * activity as a device does.
 */
package stub.robolectric;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@SuppressWarnings("deprecation")
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
	@RealObject
	private LocalActivityManager realManager;

	private final Map<String, Activity> activities = new HashMap<String, Activity>();
	private final Map<String, ActivityController<? extends Activity>> controllers = new HashMap<String, ActivityController<? extends Activity>>();
	private final Set<String> paused = new HashSet<String>();
	private String currentId;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		// As on a device (single mode), the tab left is paused and a tab shown again resumes.
		boolean switched = currentId != null && !currentId.equals(id) && paused.add(currentId);
		if (switched)
			controllers.get(currentId).pause();
		Activity child = activities.get(id);
		if (child == null) {
			Activity parent = ReflectionHelpers.getField(realManager, "mParent");
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
						intent.getComponent().getClassName(), true, parent.getClassLoader());
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
				Shadows.shadowOf(controller.get()).setParent(parent);
				controller.create().start().postCreate(null).resume();
				child = controller.get();
				controllers.put(id, controller);
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
			activities.put(id, child);
		} else if (switched && paused.remove(id)) {
			controllers.get(id).resume();
		}
		currentId = id;
		return child.getWindow();
	}

	/** The host (ActivityGroup) pauses and resumes the current tab's activity with itself. */
	@Implementation
	protected void dispatchPause(boolean finishing) {
		if (currentId != null && paused.add(currentId))
			controllers.get(currentId).pause();
	}

	@Implementation
	protected void dispatchResume() {
		if (currentId != null && paused.remove(currentId))
			controllers.get(currentId).resume();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return currentId == null ? null : activities.get(currentId);
	}

	@Implementation
	protected String getCurrentId() {
		return currentId;
	}

	@Implementation
	protected Activity getActivity(String id) {
		return activities.get(id);
	}
}
