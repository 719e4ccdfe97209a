package com.elrabex.application;

import android.util.Log;

/**
 * 追踪异常: logs every uncaught exception, then hands it on to the handler that was the default
 * before init().
 */
public class MyCrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "MyCrashHandler";
	private static final MyCrashHandler INSTANCE = new MyCrashHandler();
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private MyCrashHandler() {
	}

	public static MyCrashHandler instance() {
		return INSTANCE;
	}

	public void init() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A second init keeps the handler found the first time instead of pointing at itself.
		if (current != this) {
			mDefaultHandler = current;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "Uncaught exception in thread " + thread.getName(), ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
