package jp.co.obranix.gf.trial;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The start: launches GfActivity as Android would, with the Libra3D stand-in, and prints what the
 * screen shows once the engine's init has answered. Run it with
 * {@code mvn -B test -Dtest=Start -Dlibra3d.init=N}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws InterruptedException {
		ShadowLog.stream = System.out;
		GfActivity activity = Robolectric.buildActivity(GfActivity.class).setup().get();
		ViewGroup content = (ViewGroup)activity.findViewById(android.R.id.content);
		ViewGroup layout = (ViewGroup)content.getChildAt(0);

		awaitAnswer(layout);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		else if (layout.getChildCount() > 0)
			System.out.println("Screen: the splash html/game.jpg, no answer from the engine yet");
		else
			System.out.println("Screen: the splash is gone, the engine has started");
	}

	/**
	 * Waits until the init answer's message has run: the splash is gone from layout or a dialog shows.
	 * Returns whether it ran.
	 */
	static boolean awaitAnswer(ViewGroup layout) throws InterruptedException {
		return await(() -> layout.getChildCount() == 0 || ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	/**
	 * Runs the main looper, 1 ms at a time, until done holds or 10 s pass; the engine answers from
	 * a background thread. Returns whether done holds.
	 */
	static boolean await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		}
		return done.getAsBoolean();
	}
}
