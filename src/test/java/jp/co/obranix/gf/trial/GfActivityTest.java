/*
 * Drives GfActivity through Robolectric's ActivityController, with the system property
 * libra3d.init choosing the engine's init answer, then checks the splash, the dialogs and the
 * engine calls. create sets the property and builds the activity; launch also brings it to resumed
 * and waits through Start.awaitAnswer for the answer's message to run. Engine calls are read back
 * as log messages under the tag Libra3D, and dialogs through ShadowAlertDialog. The property is
 * saved before and restored after each test, so one test's answer does not carry into the next.
 */
package jp.co.obranix.gf.trial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/**
 * What GfActivity does, started as Android starts it, with the Libra3D stand-in as the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class GfActivityTest {
	/**
	 * Value of libra3d.init before the test, or null when it was unset.
	 */
	private String savedAnswer;
	private ActivityController<GfActivity> controller;
	private GfActivity activity;
	private ViewGroup layout;
	private ImageView splash;

	@Before
	public void saveAnswer() {
		savedAnswer = System.getProperty("libra3d.init");
	}

	@After
	public void restoreAnswer() {
		// System.setProperty rejects a null value, so a property that was unset must be cleared
		// instead.
		if (savedAnswer == null)
			System.clearProperty("libra3d.init");
		else
			System.setProperty("libra3d.init", savedAnswer);
	}

	/**
	 * Creates GfActivity and takes its splash. Until the activity is made visible, the main looper's
	 * clock stands still, so the init answer, posted 1 ms ahead, cannot run yet.
	 */
	private void create(int answer) {
		System.setProperty("libra3d.init", Integer.toString(answer));
		controller = Robolectric.buildActivity(GfActivity.class).create();
		activity = controller.get();
		// The content frame's first child is the activity's layout, and that layout's child 0 is
		// the splash ImageView.
		layout = (ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
		splash = (ImageView)layout.getChildAt(0);
	}

	/** Creates GfActivity, brings it on as setup() would, and waits for the init answer. */
	private void launch(int answer) throws InterruptedException {
		create(answer);
		// Runs the steps setup() would run after create, which create has already done.
		controller.start().postCreate(null).resume().visible().topActivityResumed(true);
		awaitAnswer();
	}

	private void awaitAnswer() throws InterruptedException {
		// Fails the test if neither the splash removal nor a dialog happens within Start.await's
		// 10 s limit.
		assertTrue(Start.awaitAnswer(layout));
	}

	private static List<String> engine() {
		// Only the messages are kept, so checks compare exact strings such as onKeyDownNDK 4.
		// Entries build up during a test.
		return ShadowLog.getLogsForTag("Libra3D").stream().map(item -> item.msg).collect(Collectors.toList());
	}

	private static AlertDialog shownDialog(String message) {
		// The latest dialog built is returned, so after a click that opens the terminate dialog,
		// this returns that one rather than the retry dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs what the click queued on the main looper, such as the next dialog, before the
		// caller looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsTheSplashFullScreenAndInitsTheEngine() throws Exception {
		create(0);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		Bitmap bitmap = ((BitmapDrawable)splash.getDrawable()).getBitmap();
		// Decodes only the asset's bounds, so its size can be compared with the splash bitmap's.
		BitmapFactory.Options jpeg = new BitmapFactory.Options();
		jpeg.inJustDecodeBounds = true;
		byte[] asset = Files.readAllBytes(Paths.get("src/main/assets/html/game.jpg"));
		BitmapFactory.decodeByteArray(asset, 0, asset.length, jpeg);
		assertEquals(jpeg.outWidth, bitmap.getWidth());
		assertEquals(jpeg.outHeight, bitmap.getHeight());

		// Even before the activity is visible, awaitAnswer advances the looper until the posted
		// init has answered.
		awaitAnswer();
		assertTrue(engine().contains("onCreateNDK"));
		assertTrue(engine().contains("onInitNDK 2"));
	}

	@Test
	public void readyTakesTheSplashOffAndStartsTheEngine() throws Exception {
		launch(0);
		// The removed ImageView still holds its drawable, so the bitmap can be read after removal
		// to check that it was recycled.
		Bitmap bitmap = ((BitmapDrawable)splash.getDrawable()).getBitmap();
		assertEquals(0, layout.getChildCount());
		assertTrue(bitmap.isRecycled());
		assertTrue(engine().contains("onStartNDK"));
	}

	@Test
	public void communicationErrorRetriesOrTerminates() throws Exception {
		launch(1);
		AlertDialog retry = shownDialog("发生通信错误\n要重试吗？");

		click(retry, AlertDialog.BUTTON_POSITIVE);
		assertTrue(Start.await(() -> retry.isShowing()));
		// Positive re-inits the engine and shows the same dialog again, so onInitNDK 2 is logged
		// twice, once per attempt.
		assertEquals(2, engine().stream().filter("onInitNDK 2"::equals).count());

		click(retry, AlertDialog.BUTTON_NEGATIVE);
		AlertDialog terminate = shownDialog("退出游戏");
		// Negative only opens the terminate dialog; the activity finishes once its positive button
		// is clicked.
		assertFalse(activity.isFinishing());
		click(terminate, AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void initFailureShowsTheRetryDialog() throws Exception {
		launch(-1);
		shownDialog("发生通信错误\n要重试吗？");
	}

	@Test
	public void newerVersionYesOpensTheUpdatePage() throws Exception {
		launch(2);
		click(shownDialog("已有最新版本\n是否需要更新？"), AlertDialog.BUTTON_POSITIVE);
		// Yes starts a view intent for the update page and also finishes the activity.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://3g.d.cn/482?djca=2"), view.getData());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void newerVersionNoShowsTheTerminateDialog() throws Exception {
		launch(2);
		click(shownDialog("已有最新版本\n是否需要更新？"), AlertDialog.BUTTON_NEGATIVE);
		shownDialog("退出游戏");
		// A null next intent shows that the No path started no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void pauseHidesTheDialogAndResumeShowsItAfter100ms() throws Exception {
		launch(1);
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();

		controller.pause();
		assertFalse(retry.isShowing());
		assertTrue(engine().contains("onPauseNDK"));

		ShadowLog.clear();
		controller.resume();
		assertTrue(engine().contains("onResumeNDK"));
		// Resume shows the dialog again after 100 ms: at 99 ms it is still hidden, and one more
		// millisecond shows it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
		assertFalse(retry.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertTrue(retry.isShowing());
	}

	@Test
	public void keysAndTouchesReachTheEngine() throws Exception {
		launch(0);
		// Back returns false and does not finish the activity; the engine gets code 4, the value
		// of KEYCODE_BACK.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());
		assertTrue(engine().contains("onKeyDownNDK 4"));
		assertTrue(engine().contains("onKeyUpNDK 4"));

		// A single down touch at (10, 10) is enough for dispatch to reach the engine.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(engine().contains("onTouchEventNDK"));
	}

	@Test
	public void menuNewIntentAndConfigurationChangeReachTheEngine() throws Exception {
		launch(0);
		activity.onPrepareOptionsMenu(new RoboMenu(activity));
		activity.onOptionsItemSelected(new RoboMenuItem(1));
		controller.newIntent(new Intent(Intent.ACTION_MAIN));

		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		// Flips the orientation from whatever it is now, so the configuration really changes.
		turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
				? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(turned);
		// The same instance shows the activity handled the change itself instead of being
		// recreated.
		assertSame(activity, controller.get());

		assertTrue(engine().contains("onPrepareOptionsMenuNDK"));
		assertTrue(engine().contains("onOptionsItemSelectedNDK"));
		assertTrue(engine().contains("onNewIntentNDK"));
		assertTrue(engine().contains("onConfigurationChangedNDK"));
	}

	@Test
	public void destroyTellsTheEngineAndDismissesTheDialog() throws Exception {
		create(1);
		// The answer arrives while the activity is stopped: its dialog shows until onDestroy.
		controller.start().postCreate(null).resume().pause().stop();
		awaitAnswer();
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(retry.isShowing());

		controller.destroy();
		// Stopping left the dialog showing; destroy is what dismisses it.
		assertFalse(retry.isShowing());
		assertTrue(engine().contains("onDestroyNDK"));
	}

	@Test
	public void loadAssetGivesTheWholeAssetOrNull() throws Exception {
		launch(0);
		// The result must match the file on disk byte for byte.
		byte[] data = activity.loadAsset("html/game.jpg");
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/html/game.jpg")), data);
		assertEquals((byte)0xFF, data[0]);
		assertEquals((byte)0xD8, data[1]);
		// A missing asset gives null rather than an exception.
		assertNull(activity.loadAsset("html/missing.jpg"));
	}
}
