/*
 * Shows a splash image while a background thread runs native initialization. The thread then posts
 * a result id through handler_, and handleMessage turns that id into an action. Success removes
 * the splash and starts the native side. Failure shows a retry dialog, and a version notice shows
 * an update dialog. Lifecycle, key, touch, menu and configuration callbacks are forwarded to
 * EsActivity's native methods. A dialog that is visible when the activity pauses is hidden and
 * stored in sleepDlg_, then shown again shortly after resume.
 */
package jp.co.obranix.gf.trial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import jp.co.obranix.entry.EsActivity;

public class GfActivity extends Activity implements Runnable, DialogInterface.OnClickListener {
	/**
	 * Used as the title of all three dialogs.
	 */
	private final String name = "GF-TRIAL";
	/**
	 * Passed to onInitNDK on every initialization attempt.
	 */
	private final int cnum = 2;

	/**
	 * sleepDlg_ is non-null only between an onPause that hid a dialog and the delayed re-show
	 * after onResume.
	 */
	private AlertDialog retryDlg_, versionDlg_, terminateDlg_, sleepDlg_;
	private Thread thread_;
	private UIHandler handler_;
	private Bitmap bitmap_;
	private ImageView image_;
	private RelativeLayout layout_;

	/**
	 * Reads the whole asset into memory in 1024-byte chunks. A 2500-byte asset takes reads of
	 * 1024, 1024 and 452 bytes, and the loop stops when read returns zero or less. Any exception
	 * leaves data null, and null is what the caller receives.
	 */
	public synchronized byte[] loadAsset(String filename) {
		InputStream is = null;
		byte[] data = null;
		try {
			is = getAssets().open(filename);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			int len;
			byte[] tmp = new byte[1024];
			do {
				len = is.read(tmp, 0, tmp.length);
				if (len > 0)
					bos.write(tmp, 0, len);
			} while (len > 0);

			data = bos.toByteArray();
			bos.close();
		} catch (Exception e) {
		} finally {
			// The stream is closed in finally so it is released even when reading throws.
			if (is != null) {
				try { is.close(); } catch(Exception e) {}
			}
		}

		return data;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		/**
		 * initialize dialogs
		 */
		AlertDialog.Builder retryBuilder = new AlertDialog.Builder(this);
		retryBuilder.setTitle(name);
		retryBuilder.setMessage("发生通信错误\n要重试吗？");
		retryBuilder.setPositiveButton("是", this);
		retryBuilder.setNegativeButton("否", this);
		retryBuilder.setCancelable(false);
		retryDlg_ = retryBuilder.create();

		AlertDialog.Builder versionBuilder = new AlertDialog.Builder(this);
		versionBuilder.setTitle(name);
		versionBuilder.setMessage("已有最新版本\n是否需要更新？");
		versionBuilder.setPositiveButton("是", this);
		versionBuilder.setNegativeButton("否", this);
		versionBuilder.setCancelable(false);
		versionDlg_ = versionBuilder.create();

		AlertDialog.Builder terminateBuilder = new AlertDialog.Builder(this);
		terminateBuilder.setTitle(name);
		terminateBuilder.setMessage("退出游戏");
		terminateBuilder.setPositiveButton("OK", this);
		terminateBuilder.setCancelable(false);
		terminateDlg_ = terminateBuilder.create();

		/**
		 * create RelativeLayout & ImageView
		 */
		layout_ = new RelativeLayout(this);

		// The decoded bitmap is kept in a field so handleMessage can recycle it once
		// initialization succeeds.
		byte[] data = loadAsset("html/game.jpg");
		bitmap_ = BitmapFactory.decodeByteArray(data, 0, data.length);

		image_ = new ImageView(this);
		image_.setImageBitmap(bitmap_);
		layout_.addView(image_, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		setContentView(layout_);

		/**
		 * initialize handler, thread
		 */
		handler_ = new UIHandler(this);
		// Native onCreate runs on the UI thread while this thread may already be inside onInitNDK.
		thread_ = new Thread(this);
		thread_.start();
		
		/** call native-side's onCreate() */
		EsActivity.onCreateNDK(this, savedInstanceState);
	}

	@Override
	protected final void onDestroy() {
		/** call native-side's onDestroy() */
		EsActivity.onDestroyNDK(this);

		/** free imageview */
		if (null != image_)
			image_ = null;
		if (null != layout_)
			layout_ = null;

		/** free dialogs */
		if (null != retryDlg_) {
			retryDlg_.dismiss();
			retryDlg_ = null;
		}

		if (null != versionDlg_) {
			versionDlg_.dismiss();
			versionDlg_ = null;
		}

		if (null != terminateDlg_) {
			terminateDlg_.dismiss();
			terminateDlg_ = null;
		}

		super.onDestroy();
	}

	@Override
	protected final void onResume() {
		super.onResume();

		/** show again the dialog hidden on pause */
		if (null != sleepDlg_)
			handler_.sendMessageDelayed(handler_.obtainMessage(MSG_ID_RESUME_DLG), 100);

		/** call native-side's onResume() */
		EsActivity.onResumeNDK(this);
	}

	@Override
	protected final void onPause() {
		super.onPause();

		/** hide the showing dialog and remember it */
		if (null != retryDlg_ && retryDlg_.isShowing()) {
			retryDlg_.dismiss();
			sleepDlg_ = retryDlg_;
		}
		if (null != versionDlg_ && versionDlg_.isShowing()) {
			versionDlg_.dismiss();
			sleepDlg_ = versionDlg_;
		}
		if (null != terminateDlg_ && terminateDlg_.isShowing()) {
			terminateDlg_.dismiss();
			sleepDlg_ = terminateDlg_;
		}

		/** call native-side's onPause() */
		EsActivity.onPauseNDK(this);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		/** call native-side's onTouchEvent() */
		EsActivity.onTouchEventNDK(this, event);
		return super.onTouchEvent(event);
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		/** call native-side's onKeyDown() */
		EsActivity.onKeyDownNDK(this, keyCode, event);

		// Native code still sees the back key, but returning false without calling super skips the
		// Activity's default back handling.
		if (KeyEvent.KEYCODE_BACK == keyCode)	return false;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		/** call native-side's onKeyUp() */
		EsActivity.onKeyUpNDK(this, keyCode, event);

		if (KeyEvent.KEYCODE_BACK == keyCode)	return false;
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onClick(DialogInterface dialog, int button) {
		if (dialog == retryDlg_) {
			// Yes starts a fresh initialization thread, and No moves on to the exit confirmation.
			if (AlertDialog.BUTTON_POSITIVE == button) {
				thread_ = new Thread(this);
				thread_.start();
			} else
				terminateDlg_.show();
		}
		else if (dialog == versionDlg_) {
			// Yes opens the update address in a viewer activity and then closes this one.
			if (AlertDialog.BUTTON_POSITIVE == button) {
				//URL of new version
				Uri uri = Uri.parse("http://3g.d.cn/482?djca=2");
				//View intent
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
				finish();
			} else
				terminateDlg_.show();
		}
		else if (dialog == terminateDlg_) {
			// The terminate dialog has only a positive button, which finishes the activity.
			if (AlertDialog.BUTTON_POSITIVE == button)
				finish();
		}
	}

	@Override
	public void run() {
		try {
			System.gc();
			// 0 leads to MSG_ID_INITIALIZED, 1 to MSG_ID_INITIALIZE_ERR, and anything else to
			// MSG_ID_VERSION_UP. A thrown Throwable is also reported as an error, so the user
			// always gets a retry option.
			int ret = EsActivity.onInitNDK(this, cnum);
			if (0 == ret)	handler_.sendMessageDelayed(handler_.obtainMessage(MSG_ID_INITIALIZED), 1);
			else if (1 == ret)	handler_.sendMessageDelayed(handler_.obtainMessage(MSG_ID_INITIALIZE_ERR), 1);
			else	handler_.sendMessageDelayed(handler_.obtainMessage(MSG_ID_VERSION_UP), 1);
		} catch (Throwable t) {
			handler_.sendMessageDelayed(handler_.obtainMessage(MSG_ID_INITIALIZE_ERR), 1);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		/** call native-side's onNewIntent() */
		EsActivity.onNewIntentNDK(this, intent);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		/** call native-side's onPrepareOptionsMenu() */
		EsActivity.onPrepareOptionsMenuNDK(this, menu);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		/** call native-side's onOptionsItemSelected() */
		EsActivity.onOptionsItemSelectedNDK(this, item);
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		/** call native-side's onConfigurationChanged() */
		EsActivity.onConfigurationChangedNDK(this, newConfig);
	}

	/**
	 * These ids link what run posts to the branches in handleMessage.
	 */
	private static final int MSG_ID_INITIALIZED = 1000;
	private static final int MSG_ID_INITIALIZE_ERR = 1001;
	private static final int MSG_ID_RESUME_DLG = 1002;
	private static final int MSG_ID_VERSION_UP = 1003;

	public void handleMessage(Message msg) {
		if (MSG_ID_INITIALIZED == msg.what) {
			// The splash is removed only if it is still attached to layout_.
			if (layout_ == image_.getParent())
				layout_.removeView(image_);

			/** free bitmap */
			if (null != bitmap_) {
				// Recycling frees the bitmap's pixel memory, and nulling the field stops a second
				// recycle on a repeated message.
				bitmap_.recycle();
				bitmap_ = null;
			}

			/** call native-side's onStart() */
			EsActivity.onStartNDK(this);
		} else if (MSG_ID_INITIALIZE_ERR == msg.what)
			retryDlg_.show();
		else if (MSG_ID_RESUME_DLG == msg.what) {
			sleepDlg_.show();
			// The field is cleared so a later resume does not show the same dialog again.
			sleepDlg_ = null;
		} else if (MSG_ID_VERSION_UP == msg.what) {
			versionDlg_.show();
		}
	}
}
