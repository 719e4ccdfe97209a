package com.elrabex.wheel;

import android.app.Activity;

import com.elrabex.application.MyApplication;

/**
 * The size of the screen that an activity shows on.
 */
public class ScreenInfo {

	private Activity activity;

	public ScreenInfo(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 获得屏幕高度（像素）
	 */
	public int getHeight() {
		return MyApplication.getScreenHeight(activity);
	}
}
