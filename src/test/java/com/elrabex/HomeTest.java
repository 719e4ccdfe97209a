/*
 * Covers the home screen: with no lamp, each entry still opens its screen but shows the
 * not-connected toast, and each hint icon shows its image with the text hidden; with a lamp, the
 * scenes icon tracks the link that home keeps reconnecting.
 */
package com.elrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import com.elrabex.application.MyApplication;
import com.elrabex.aquariumlamp.AdjustLightActivity;
import com.elrabex.aquariumlamp.HomeActivity;
import com.elrabex.aquariumlamp.InstantControlsActivity;
import com.elrabex.aquariumlamp.R;
import com.elrabex.aquariumlamp.Scenesctivity;
import com.elrabex.aquariumlamp.SetTimerActivity;
import com.elrabex.aquariumlamp.SupportActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends Driver {

	@Test
	public void entriesOpenTheirScreensWithANotConnectedToastAndHintsShowImages() {
		HomeActivity home = phone.launch(HomeActivity.class);
		int[] entries = {R.id.rl_instant_controls, R.id.rl_timer, R.id.rl_customize, R.id.rl_support};
		Class<?>[] screens = {InstantControlsActivity.class, SetTimerActivity.class, AdjustLightActivity.class,
				SupportActivity.class};
		for (int i = 0; i < entries.length; i++) {
			// The reset means the latest toast can only come from this click.
			ShadowToast.reset();
			click(entries[i]);
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
			assertEquals(home.getString(R.string.timer_toast_hint_3), ShadowToast.getTextOfLatestToast());
		}
		int[] hints = {R.id.iv_hint_0, R.id.iv_hint_1, R.id.iv_hint_2, R.id.iv_hint_3};
		int[] images = {R.drawable.dialog_img_home_controls, R.drawable.dialog_img_home_timer,
				R.drawable.dialog_img_home_lighting, R.drawable.dialog_img_home_support};
		for (int i = 0; i < hints.length; i++) {
			click(hints[i]);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertEquals(images[i], hintImage());
			assertEquals(View.GONE, dialog.findViewById(R.id.dialog_tv).getVisibility());
			// Four fifths of the 320-pixel screen width, which is 256.
			assertEquals(320 / 10 * 8, dialog.getWindow().getAttributes().width);
		}
	}

	@Test
	public void scenesIconFollowsTheLinkThatHomeReconnectsUntilHomeCloses() {
		HomeActivity home = connectedHome();
		Scenesctivity scenes = phone.launch(Scenesctivity.class);
		ImageView icon = (ImageView) scenes.findViewById(R.id.iv_interpet);
		assertEquals(R.drawable.interpet, drawn(icon.getDrawable()));
		lamp.drop();
		// 100 ms is enough for the icon to show that the link dropped.
		phone.run(100);
		assertEquals(R.drawable.interpet_off, drawn(icon.getDrawable()));
		// Within the next second the link comes back and the icon turns on again.
		phone.run(1000);
		assertTrue(lamp.isConnected() && MyApplication.isConnBluetooth);
		assertEquals(R.drawable.interpet, drawn(icon.getDrawable()));
		lamp.drop();
		phone.run(100);
		// After home has finished, three seconds pass with no reconnect, so the reconnecting ends
		// with home.
		home.finish();
		phone.follow();
		phone.run(3000);
		assertFalse(lamp.isConnected());
	}
}
