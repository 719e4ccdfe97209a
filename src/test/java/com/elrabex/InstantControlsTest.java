/*
 * Drives the instant controls on a connected lamp: the master switch and each channel switch send
 * a frame whose checksum is the sum of the bytes between the first byte and itself, and the
 * buttons and on-flags follow what was switched.
 */
package com.elrabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrabex.application.MyApplication;
import com.elrabex.aquariumlamp.InstantControlsActivity;
import com.elrabex.aquariumlamp.R;

import org.junit.Test;

public class InstantControlsTest extends Driver {

	private InstantControlsActivity openControls() {
		connectedHome();
		return open(R.id.rl_instant_controls);
	}

	@Test
	public void switchesSendTheirFramesAndButtonsFollow() {
		InstantControlsActivity controls = openControls();
		// Three frames have been sent by now; the newest has the checksum 3 + 1 + 1 = 5.
		assertEquals(3, lamp.frames.size());
		assertArrayEquals(new byte[] {-15, 3, 1, 1, 5, 0x55}, lamp.lastFrame());
		assertEquals(R.drawable.btn_on, background(controls, R.id.control_btn_master_remote));
		click(R.id.control_btn_master_remote);
		// Master off gives 6 + 1 + 1 = 8, and the button image turns off.
		assertArrayEquals(new byte[] {-15, 6, 1, 1, 8, 0x55}, lamp.lastFrame());
		assertEquals(R.drawable.btn_off, background(controls, R.id.control_btn_master_remote));
		click(R.id.control_btn_blue);
		// Blue gives 4 + 2 + 2 + 0 = 8; after master off, this click switches blue back on.
		assertArrayEquals(new byte[] {-15, 4, 2, 2, 0, 8, 0x55}, lamp.lastFrame());
		assertEquals(R.drawable.btn_on, background(controls, R.id.control_btn_blue));
		click(R.id.control_btn_white);
		assertArrayEquals(new byte[] {-15, 4, 2, 3, 0, 9, 0x55}, lamp.lastFrame());
		// Red stays at 0 because only blue and white were switched on again after master off.
		assertEquals(0, lamp.red);
		assertEquals(255, lamp.blue);
		assertTrue(MyApplication.isOnLight02 && MyApplication.isOnLight03 && !MyApplication.isOnLight01);
		click(R.id.control_iv_red_hint);
		assertEquals(R.drawable.dialog_img_controls_red, hintImage());
		click(R.id.control_btn_back);
		assertTrue(controls.isFinishing());
	}

	@Test
	public void masterSetsEveryChannelAndTheChannelsSetTheMaster() {
		InstantControlsActivity controls = openControls();
		click(R.id.control_btn_master_remote);
		assertFalse(MyApplication.isOnLight || MyApplication.isOnLight01 || MyApplication.isOnLight02);
		assertEquals(R.drawable.btn_off, background(controls, R.id.control_btn_red));
		click(R.id.control_btn_red);
		// With everything off, red on sends a 0 after the channel, 4 + 2 + 1 + 0 = 7, and it turns
		// the master flag and button on as well.
		assertArrayEquals(new byte[] {-15, 4, 2, 1, 0, 7, 0x55}, lamp.lastFrame());
		assertTrue(MyApplication.isOnLight);
		assertEquals(R.drawable.btn_on, background(controls, R.id.control_btn_master_remote));
		click(R.id.control_btn_red);
		// Red off again sends a 1 there instead, 8 in all, and with no channel left on, the master
		// goes off too.
		assertArrayEquals(new byte[] {-15, 4, 2, 1, 1, 8, 0x55}, lamp.lastFrame());
		assertFalse(MyApplication.isOnLight);
		assertEquals(R.drawable.btn_off, background(controls, R.id.control_btn_master_remote));
		click(R.id.control_btn_master_remote);
		// Master on gives 6 + 1 + 0 = 7 and sets all three channel flags.
		assertArrayEquals(new byte[] {-15, 6, 1, 0, 7, 0x55}, lamp.lastFrame());
		assertTrue(MyApplication.isOnLight01 && MyApplication.isOnLight02 && MyApplication.isOnLight03);
		assertEquals(R.drawable.btn_on, background(controls, R.id.control_btn_white));
	}
}
