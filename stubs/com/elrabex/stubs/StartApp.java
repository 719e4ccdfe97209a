/*
 * The README's start command: the launcher starts AquariumLampActivity on a phone (Robolectric)
 * with a lamp (the stand-in) in range. The app's own timers run for a few seconds; then it prints
 * which screen shows and the connection state, and writes a PNG of the screen under target/.
 * It is not a test: Robolectric's runner is only its host.
 */
package com.elrabex.stubs;

import android.app.Activity;

import com.elrabex.application.MyApplication;
import com.elrabex.aquariumlamp.AquariumLampActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(StartApp.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Phone phone = new Phone();
		new Lamp("Aquarium Lamp", "00:11:22:33:44:55");
		phone.launch(AquariumLampActivity.class);
		phone.run(3000);
		Activity screen = phone.follow();
		System.out.println("Screen: " + (screen == null ? "none" : screen.getClass().getSimpleName()));
		System.out.println("Lamp connected: " + MyApplication.isConnBluetooth);
		System.out.println("Picture: " + phone.snapshot("target/screen.png"));
	}
}
