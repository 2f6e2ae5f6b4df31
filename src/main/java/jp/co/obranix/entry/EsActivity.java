/*
 * Forwards each Activity lifecycle, input, menu and configuration callback it declares to native
 * code, passing the calling Activity along. The static block loads the native library when the
 * class is first initialized and swallows any failure, so a missing library shows up only later,
 * when the first native method is called and throws.
 */
package jp.co.obranix.entry;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

public class EsActivity {
	/**
	 * Runs native initialization with a count value from the caller; GfActivity reads a result of
	 * 0 as success, 1 as failure, and any other value as a version-update notice.
	 */
	public static native int  onInitNDK(Activity activity, int cnum);
	public static native void onCreateNDK(Activity activity, Bundle savedInstanceState);
	public static native void onDestroyNDK(Activity activity);
	public static native void onStartNDK(Activity activity);
	public static native void onResumeNDK(Activity activity);
	public static native void onPauseNDK(Activity activity);
	public static native boolean onKeyDownNDK(Activity activity, int keyCode, KeyEvent event);
	public static native boolean onKeyUpNDK(Activity activity, int keyCode, KeyEvent event);
	public static native void onNewIntentNDK(Activity activity, Intent intent);
	public static native boolean onTouchEventNDK(Activity activity, MotionEvent event);
	public static native boolean onPrepareOptionsMenuNDK(Activity activity, Menu menu);
	public static native boolean onOptionsItemSelectedNDK(Activity activity, MenuItem item);
	public static native void onConfigurationChangedNDK(Activity activity, Configuration newConfig);
	
	static {
		// The Throwable is ignored so that class initialization itself never fails.
		try {
			System.loadLibrary("Libra3D");
		} catch (Throwable t) {}
	}
}
