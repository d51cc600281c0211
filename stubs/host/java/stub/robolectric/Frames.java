/*
 * The host's clock for the main looper, as a device's display moves it: due tasks run, then time
 * passes in 10 ms frames. A gallery's scroll posts itself until its time is up, so Robolectric's
 * runs at one instant (idleMainLooper, and the idle in buildActivity(...).setup()) never end while
 * one is under way. Used by the tests' waits and by the start command.
 */
package stub.robolectric;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import android.os.Looper;

public final class Frames {
	private Frames() {
	}

	/**
	 * Runs the main looper's due tasks and lets the given time pass in 10 ms frames, then goes on
	 * until no task is due (10 s more at most), so that no scroll is under way when it returns.
	 */
	public static void frames(int millis) {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (int ms = 0;; ms += 10) {
			for (int i = 0; i < 100 && !main.isIdle(); i++)
				main.runOneTask();
			if (ms >= millis && (main.isIdle() || ms >= millis + 10000))
				return;
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
		}
	}

	/** Lets time pass in frames while the app's threads work, for the given real time (one step at 0). */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			frames(100);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
	}
}
