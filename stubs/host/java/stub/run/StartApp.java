/*
 * The host's start for the app under Robolectric (there is no device here): it launches the
 * launcher activity as a device's home screen does (ACTION_MAIN / CATEGORY_LAUNCHER, resolved from
 * the manifest) against the stub server already running at the app's own address (res/values
 * base_url_read, http://localhost:8089/), lets time pass on the main looper in frames, accepts the
 * terms when the app asks for them (the only screen between the launch and the main screen on this
 * device), and prints the visible texts of the screen it reaches.
 * The device: Wi-Fi on and a SIM of a country the stub supports (45005).
 *
 *   java stubs/host/java/stub/server/StubServer.java 8089      (first, in another shell)
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 *
 * Its name matches none of surefire's default test patterns, so the normal test run leaves it out.
 */
package stub.run;

import static org.robolectric.Shadows.shadowOf;
import static stub.robolectric.Frames.settle;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("45005");

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
		launch.setClassName(app, launchers.get(0).activityInfo.name)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		Activity screen = open(launch);

		// Follow the screens the app opens until it opens no more.
		while (true) {
			Activity from = screen;
			waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || from.isFinishing(), 10);
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next == null)
				break;
			IntentForResult forResult = shadowOf(screen).getNextStartedActivityForResult();
			shadowOf(app).clearNextStartedActivities();
			Activity opened = open(next);
			View agree = opened.findViewById(opened.getResources().getIdentifier("btnAgree", "id", app.getPackageName()));
			if (agree == null || forResult == null) {
				screen = opened;
				continue;
			}
			// A terms screen: the user ticks every term and agrees; the answer goes back to its caller.
			for (ListView list : lists(opened.getWindow().getDecorView()))
				for (int i = 0; i < list.getChildCount(); i++)
					for (CheckBox box : boxes(list.getChildAt(i)))
						if (!box.isChecked())
							box.performClick();
			agree.performClick();
			settle(1000);
			shadowOf(screen).receiveResult(forResult.intent, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
		}
		settle(5000);

		System.out.println("=== " + screen.getClass().getName() + (screen.isFinishing() ? " (finished)" : ""));
		print(screen.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("=== dialog");
			print(dialog.getWindow().getDecorView());
		}
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("=== toast\n" + ShadowToast.getTextOfLatestToast());
	}

	private static Activity open(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		settle(3000);
		return activity;
	}

	private static void waitFor(java.util.function.BooleanSupplier condition, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			settle(0);
	}

	private static List<ListView> lists(View root) {
		List<ListView> found = new java.util.ArrayList<ListView>();
		walk(root, v -> {
			if (v instanceof ListView)
				found.add((ListView) v);
		});
		return found;
	}

	private static List<CheckBox> boxes(View root) {
		List<CheckBox> found = new java.util.ArrayList<CheckBox>();
		walk(root, v -> {
			if (v instanceof CheckBox)
				found.add((CheckBox) v);
		});
		return found;
	}

	/** Every text the user can see, one a line. */
	private static void print(View root) {
		walk(root, v -> {
			if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().trim().length() > 0)
				System.out.println(((TextView) v).getText().toString().trim());
		});
	}

	private static void walk(View v, java.util.function.Consumer<View> visit) {
		visit.accept(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				walk(((ViewGroup) v).getChildAt(i), visit);
	}
}
