package com.elrabex.wheel;

import android.app.Activity;
import android.util.DisplayMetrics;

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
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}
}
