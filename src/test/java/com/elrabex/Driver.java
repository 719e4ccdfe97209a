package com.elrabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.elrabex.application.MyApplication;
import com.elrabex.aquariumlamp.AquariumLampActivity;
import com.elrabex.aquariumlamp.HomeActivity;
import com.elrabex.aquariumlamp.R;
import com.elrabex.stubs.Lamp;
import com.elrabex.stubs.Phone;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Shared set-up: a phone, a lamp in range, and the app's state as a fresh process has it. */
@RunWith(RobolectricTestRunner.class)
public abstract class Driver {
	protected Phone phone;
	protected Lamp lamp;

	@Before
	public void freshProcess() {
		MyApplication.isConnBluetooth = MyApplication.isInConnection = false;
		MyApplication.isOnLight = MyApplication.isOnLight01 = MyApplication.isOnLight02 = MyApplication.isOnLight03 = false;
		MyApplication.count_red = MyApplication.count_blue = MyApplication.count_white = 255;
		MyApplication.send_characteristic_2A6B = MyApplication.send_characteristic_2A6C = null;
		phone = new Phone();
		lamp = new Lamp("Lamp One", "00:11:22:33:44:01");
	}

	/** Start screen, scan, pick the lamp at row, connect: the screen that shows then. */
	protected Activity pickAndConnect(int row, Lamp... inRange) {
		phone.launch(AquariumLampActivity.class).findViewById(R.id.btn_scan_2).performClick();
		Activity dialog = phone.follow();
		for (Lamp l : inRange) {
			l.advertise();
		}
		ListView list = (ListView) dialog.findViewById(R.id.lv_scan);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(row);
		phone.follow();
		phone.run(100);
		return phone.follow();
	}

	protected HomeActivity connectedHome() {
		return (HomeActivity) pickAndConnect(0, lamp);
	}

	/** Opens the screen that a tap on id of the screen on top starts. */
	protected <T extends Activity> T open(int id) {
		click(id);
		T shown = phone.follow();
		phone.run(100);
		return shown;
	}

	protected void click(int id) {
		((Activity) phone.top()).findViewById(id).performClick();
		phone.run(100);
	}

	/** A finger goes down at (x, y) of the view, moves by dy and dx, waits, and lifts. */
	protected void drag(View view, float x, float y, float dx, float dy) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		phone.run(250);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 260, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		phone.run(100);
	}

	/** The actions of the intents that the screen has started since last asked, newest first. */
	protected static List<String> started(Activity a) {
		List<String> actions = new ArrayList<String>();
		for (Intent i = shadowOf(a).getNextStartedActivity(); i != null; i = shadowOf(a).getNextStartedActivity()) {
			actions.add(i.getAction());
		}
		return actions;
	}

	/** The image that the latest hint dialog shows. */
	protected static int hintImage() {
		return drawn(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_img).getBackground());
	}

	protected static int drawn(Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	protected static int background(Activity a, int id) {
		return drawn(a.findViewById(id).getBackground());
	}
}
