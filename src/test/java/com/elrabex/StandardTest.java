/*
 * Drives the preset screen: picking a preset applies its times and levels, save sends a frame and
 * closes the screen on the lamp's reply, or only toasts when there is no lamp, and a lamp status
 * that matches a preset checks that preset.
 */
package com.elrabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioGroup;

import com.elrabex.application.MyApplication;
import com.elrabex.aquariumlamp.R;
import com.elrabex.aquariumlamp.StandardActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StandardTest extends Driver {

	@Test
	public void presetIsSentAndTheLampsSaveReplyClosesTheScreen() {
		connectedHome();
		StandardActivity standard = phone.launch(StandardActivity.class);
		click(R.id.btn_standard_b);
		assertArrayEquals(new byte[] {11}, lamp.lastFrame());
		// Preset b gives sunrise at 11 and sunset at 21 with blue full, and the lamp takes the
		// same sunrise hour.
		assertEquals(11, MyApplication.sunrise_hour_temp);
		assertEquals(21, MyApplication.sunset_hour_temp);
		assertEquals(255, MyApplication.count_blue);
		assertEquals(11, lamp.riseH);
		click(R.id.btn_standard_save);
		// The checksum is 5 + 1 + 0 = 6.
		assertArrayEquals(new byte[] {-15, 5, 1, 0, 6, 0x55}, lamp.lastFrame());
		assertEquals(standard.getString(R.string.standard_toast_hint_2), ShadowToast.getTextOfLatestToast());
		assertTrue(standard.isFinishing());
	}

	@Test
	public void notConnectedSaveOnlyTellsSo() {
		StandardActivity standard = phone.launch(StandardActivity.class);
		click(R.id.btn_standard_save);
		assertEquals(standard.getString(R.string.timer_toast_hint_3), ShadowToast.getTextOfLatestToast());
		// No lamp is connected, so nothing at all reaches it.
		assertTrue(lamp.frames.isEmpty());
	}

	@Test
	public void lampStatusThatMatchesAPresetChecksIt() {
		connectedHome();
		StandardActivity standard = phone.launch(StandardActivity.class);
		RadioGroup presets = (RadioGroup) standard.findViewById(R.id.rg_standard);
		lamp.riseH = 9;
		lamp.setH = 21;
		lamp.setM = 0;
		lamp.drop();
		phone.run(1000);
		// A rise at 9 and a set at 21:00 match preset c.
		assertEquals(R.id.btn_standard_c, presets.getCheckedRadioButtonId());
		lamp.white = 254;
		lamp.drop();
		phone.run(1000);
		// A white level of 254 matches no preset, and -1 is RadioGroup's value for no checked
		// button.
		assertEquals(-1, presets.getCheckedRadioButtonId());
	}
}
