/*
 * Drives the timer screen on a connected lamp: the wheels start at the lamp's times, set sends
 * them in one frame and commits them once the lamp replies, and set refuses a sunset less than
 * thirty minutes after sunrise, or any set with no lamp.
 */
package com.elrabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.elrabex.application.MyApplication;
import com.elrabex.aquariumlamp.R;
import com.elrabex.aquariumlamp.SetTimerActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SetTimerTest extends Driver {

	/** Moves the wheel id on by one item with a drag upwards. */
	private void turn(SetTimerActivity timer, int id) {
		View wheel = timer.findViewById(id);
		// With five visible rows, a fifth of the height is one item, and moving up by that much
		// brings the next item to the centre.
		drag(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f, 0, -wheel.getHeight() / 5f);
	}

	@Test
	public void setSendsTheWheelsTimesAndTheLampsReplyCommitsThem() {
		connectedHome();
		SetTimerActivity timer = open(R.id.rl_timer);
		turn(timer, R.id.wv_sunrise_hour);
		click(R.id.btn_set);
		// The hour moved from the lamp's 8 to 9; the checksum is 2 + 5 + 1 + 9 + 0 + 20 + 30 = 67
		// = 0x43.
		assertArrayEquals(new byte[] {-15, 2, 5, 1, 9, 0, 20, 30, 0x43, 0x55}, lamp.lastFrame());
		assertEquals(9, lamp.riseH);
		assertEquals(9, MyApplication.sunrise_hour_temp);
		assertEquals(timer.getString(R.string.timer_toast_hint_6), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.btn_cancel, background(timer, R.id.btn_set));
		click(R.id.iv_moon_hint);
		assertEquals(R.drawable.dialog_img_timer_moon, hintImage());
		click(R.id.btn_time_back);
		assertTrue(timer.isFinishing());
	}

	@Test
	public void setSendsTheTimesThatLampStatusMovedTheWheelsTo() {
		connectedHome();
		open(R.id.rl_timer);
		lamp.riseH = 10;
		// After the drop the app reconnects and reads the new status, which moves the sunrise
		// wheel to 10 before set is pressed; the checksum rises by one to 0x44.
		lamp.drop();
		phone.run(1000);
		click(R.id.btn_set);
		assertArrayEquals(new byte[] {-15, 2, 5, 1, 10, 0, 20, 30, 0x44, 0x55}, lamp.lastFrame());
	}

	@Test
	public void sunsetNeedsThirtyMinutesAfterSunriseAndALamp() {
		lamp.riseH = lamp.setH = 9;
		lamp.setM = 29;
		connectedHome();
		SetTimerActivity timer = open(R.id.rl_timer);
		int frames = lamp.frames.size();
		click(R.id.btn_set);
		// 9:29 is only 29 minutes after 9:00, so set shows the warning and sends nothing.
		assertEquals(timer.getString(R.string.timer_toast_hint_7), ShadowToast.getTextOfLatestToast());
		assertEquals(frames, lamp.frames.size());
		turn(timer, R.id.wv_sunset_minute);
		click(R.id.btn_set);
		assertArrayEquals(new byte[] {-15, 2, 5, 1, 9, 0, 9, 30, 0x38, 0x55}, lamp.lastFrame());
		lamp.drop();
		phone.run(100);
		click(R.id.btn_set);
		// With no link, set only shows the not-connected toast.
		assertEquals(timer.getString(R.string.timer_toast_hint_3), ShadowToast.getTextOfLatestToast());
	}
}
