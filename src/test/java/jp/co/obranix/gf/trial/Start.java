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
		ViewGroup layout = (ViewGroup)activity.findViewById(android.R.id.content);
		ViewGroup splash = (ViewGroup)layout.getChildAt(0);

		long end = System.currentTimeMillis() + 10000;
		while (splash.getChildCount() > 0 && ShadowAlertDialog.getLatestAlertDialog() == null
				&& System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		}

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		else if (splash.getChildCount() > 0)
			System.out.println("Screen: the splash html/game.jpg, no answer from the engine yet");
		else
			System.out.println("Screen: the splash is gone, the engine has started");
	}
}
