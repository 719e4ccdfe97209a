/*
 * Stand-in for the phone's part: what Android does for the app and Robolectric does not. BLE is a
 * feature, the Bluetooth adapter is on, BluetoothLeService is created and handed to the screens'
 * bindService, and the screen that a recorded intent names is started, as the system would, with
 * a finished screen's result handed back to the one below it.
 */
package com.elrabex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.elrabex.service.BluetoothLeService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class Phone {

	private static class Screen {
		final ActivityController<? extends Activity> controller;
		final int requestCode;

		Screen(ActivityController<? extends Activity> controller, int requestCode) {
			this.controller = controller;
			this.requestCode = requestCode;
		}
	}

	private final Deque<Screen> screens = new ArrayDeque<Screen>();
	public final Application app = RuntimeEnvironment.getApplication();
	public final BluetoothLeService service;

	public Phone() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		service = Robolectric.setupService(BluetoothLeService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothLeService.class), service.onBind(null));
	}

	/** The launcher starts the screen. */
	public <T extends Activity> T launch(Class<T> screen) {
		start(new Intent(Intent.ACTION_MAIN).setClass(app, screen), -1);
		return top();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top() {
		return screens.isEmpty() ? null : (T) screens.peek().controller.get();
	}

	/** Lets the app's own timers and the radio run for a while. */
	public void run(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Does what the system does with the recorded intents of the app's own screens and with
	 * finished screens, until nothing is left; returns the screen on top.
	 */
	public <T extends Activity> T follow() {
		while (true) {
			if (peek() != null) {
				ShadowActivity.IntentForResult next = shadowOf((Activity) top()).getNextStartedActivityForResult();
				start(next.intent, next.requestCode);
				continue;
			}
			Screen done = null;
			for (Screen screen : screens) {
				if (screen.controller.get().isFinishing()) {
					done = screen;
					break;
				}
			}
			if (done == null) {
				return top();
			}
			boolean onTop = done == screens.peek();
			screens.remove(done);
			(onTop ? done.controller.pause() : done.controller).stop().destroy();
			Screen below = screens.peek();
			if (onTop && below != null) {
				if (done.requestCode >= 0) {
					ShadowActivity result = shadowOf(done.controller.get());
					shadowOf(below.controller.get()).receiveResult(done.controller.getIntent(),
							result.getResultCode(), result.getResultIntent());
				}
				below.controller.resume();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private ShadowActivity.IntentForResult peek() {
		Activity top = top();
		if (top == null) {
			return null;
		}
		ShadowActivity.IntentForResult next = shadowOf(top).peekNextStartedActivityForResult();
		ComponentName c = next == null ? null : next.intent.getComponent();
		return c != null && c.getPackageName().equals(app.getPackageName()) ? next : null;
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent, int requestCode) {
		if (!screens.isEmpty()) {
			screens.peek().controller.pause();
		}
		Class<? extends Activity> screen;
		try {
			screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		screens.push(new Screen(Robolectric.buildActivity(screen, intent).setup(), requestCode));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws the screen on top into a PNG. */
	public File snapshot(String file) throws IOException {
		View root = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(file);
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return png;
	}
}
