/*
 * Drives the tab screen with a saved lamp address. Tapping a tab cell switches the TabHost's
 * current tab and swaps its icons and label colours. After a second the lamp must be connected;
 * once the link drops and the screen closes, three seconds must pass without a reconnect.
 */
package com.elrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;
import android.widget.TextView;

import com.elrabex.application.MyApplication;
import com.elrabex.aquariumlamp.AdjustLightActivity;
import com.elrabex.aquariumlamp.BaseMainActivity;
import com.elrabex.aquariumlamp.R;
import com.elrabex.aquariumlamp.Scenesctivity;

import org.junit.Test;

public class TabsTest extends Driver {

	@Test
	public void tabsSwapOnTapAndTheScreenReconnectsTheSavedLampUntilItCloses() {
		MyApplication.settings.edit().putString("Current_Device_MAC", "00:11:22:33:44:01").commit();
		BaseMainActivity tabs = phone.launch(BaseMainActivity.class);
		TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
		// The scenes tab's content is an intent for Scenesctivity, checked before any tap.
		assertEquals(Scenesctivity.class.getName(), shadowOf(shadowOf(host).getSpecByTag(tabs.getString(R.string.tv_scenesc)))
				.getContentAsIntent().getComponent().getClassName());
		click(R.id.rl_scenesc);
		assertEquals(tabs.getString(R.string.tv_scenesc), host.getCurrentTabTag());
		assertEquals(tabs.getString(R.string.tv_scenesc), shadowOf(host).getCurrentTabSpec().getTag());
		assertEquals(R.drawable.timer_on, background(tabs, R.id.iv_scenesc));
		assertEquals(R.drawable.home_off, background(tabs, R.id.iv_home));
		assertEquals(tabs.getColor(R.color.black_1), ((TextView) tabs.findViewById(R.id.tv_scenesc)).getCurrentTextColor());
		assertEquals(tabs.getColor(R.color.white), ((TextView) tabs.findViewById(R.id.tv_home)).getCurrentTextColor());
		click(R.id.rl_home);
		assertEquals(tabs.getString(R.string.tv_home), host.getCurrentTabTag());
		assertEquals(AdjustLightActivity.class.getName(),
				shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName());
		assertEquals(R.drawable.home_on, background(tabs, R.id.iv_home));
		phone.run(1000);
		assertTrue(lamp.isConnected() && MyApplication.isConnBluetooth);
		// The link is cut as a switched-off lamp would cut it, and the short run lets the app see
		// the disconnection while its screen is still open.
		lamp.drop();
		phone.run(100);
		tabs.finish();
		phone.follow();
		phone.run(3000);
		assertFalse(lamp.isConnected());
	}
}
