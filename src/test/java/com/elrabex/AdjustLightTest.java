/*
 * Drives the custom-light screen on a connected lamp: its bars start from the lamp's own levels, a
 * drag sends the new levels, and the hint, next and back controls act as asserted.
 */
package com.elrabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;
import android.widget.TextView;

import com.elrabex.aquariumlamp.AdjustLightActivity;
import com.elrabex.aquariumlamp.R;
import com.elrabex.aquariumlamp.SetTimerActivity;

import org.junit.Test;

public class AdjustLightTest extends Driver {

	@Test
	public void barsFollowTheLampAndSendLevelsWhileDraggedAndOnRelease() {
		lamp.blue = 128;
		connectedHome();
		AdjustLightActivity adjust = open(R.id.rl_customize);
		SeekBar blue = (SeekBar) adjust.findViewById(R.id.seekBar_blue);
		// 128 of 255 is 50.2 percent, which shows as 50.
		assertEquals(50, blue.getProgress());
		assertEquals("50%", ((TextView) adjust.findViewById(R.id.tv_blue_value)).getText().toString());
		SeekBar red = (SeekBar) adjust.findViewById(R.id.seekBar_red);
		int frames = lamp.frames.size();
		float left = red.getPaddingLeft(), span = red.getWidth() - left - red.getPaddingRight();
		// The drag starts at the right end of the track and moves left by 80 percent of it, which
		// leaves red at 100 - 80 = 20 percent.
		drag(red, left + span, red.getHeight() / 2f, -span * 0.8f, 0);
		assertEquals(20, red.getProgress());
		assertEquals("20%", ((TextView) adjust.findViewById(R.id.tv_red_value)).getText().toString());
		// One frame goes out during the 250 ms hold and one on release.
		assertEquals(frames + 2, lamp.frames.size());
		// 20 percent of 255 is 51; blue stays at the lamp's 128 and white at the 255 of the fresh
		// state.
		assertArrayEquals(new byte[] {51, (byte) 128, (byte) 255}, lamp.lastFrame());
		assertEquals(51, lamp.red);
		click(R.id.iv_white_hint);
		assertEquals(R.drawable.dialog_img_lighting_white, hintImage());
		click(R.id.btn_led_next);
		assertEquals(SetTimerActivity.class.getName(), shadowOf(adjust).getNextStartedActivity().getComponent().getClassName());
		click(R.id.btn_led_back);
		assertTrue(adjust.isFinishing());
	}
}
