/*
 * Checks the support screen reached from the home screen: the eight image tiles and the care
 * button must each start a view intent with its own address, one being the contact page, and back
 * must finish the screen.
 */
package com.elrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elrabex.aquariumlamp.HomeActivity;
import com.elrabex.aquariumlamp.R;
import com.elrabex.aquariumlamp.SupportActivity;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class SupportTest extends Driver {

	@Test
	public void everyTileAndTheCareButtonOpenTheirAddress() {
		phone.launch(HomeActivity.class);
		SupportActivity support = open(R.id.rl_support);
		int[] ids = {R.id.support_img_1, R.id.support_img_2, R.id.support_img_3, R.id.support_img_4, R.id.support_img_5,
				R.id.support_img_6, R.id.support_img_7, R.id.support_img_8, R.id.support_btn_care};
		Set<String> addresses = new HashSet<String>();
		for (int id : ids) {
			click(id);
			Intent view = shadowOf(support).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			addresses.add(view.getDataString());
		}
		// A set drops duplicates, so nine entries mean no two of the nine clicks opened the same
		// address.
		assertEquals(ids.length, addresses.size());
		assertTrue(addresses.contains("http://shop.example/contact-us"));
		click(R.id.support_btn_back);
		assertTrue(support.isFinishing());
	}
}
