/*
 * Passes every message this handler receives to the activity supplied at construction, then runs
 * the base Handler handling.
 */
package jp.co.obranix.gf.trial;

import android.os.Handler;
import android.os.Message;

/**
 * 受け取ったメッセージを GfActivity に渡すハンドラ
 */
public class UIHandler extends Handler {
	private GfActivity activity_;
	
	/**
	 * The implicit no-argument Handler constructor binds to the calling thread's Looper, so
	 * messages are handled on that thread.
	 */
	public UIHandler(GfActivity context){
		activity_ = context;
	}
	
	@Override
	public void handleMessage(Message msg) {
		activity_.handleMessage(msg);
		super.handleMessage(msg);
	}
	
}
