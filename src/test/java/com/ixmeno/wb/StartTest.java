package com.ixmeno.wb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.ixmeno.wb.wb.WBActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void firstStartShowsDisclaimerUntilAccepted()
	{
		ActivityController<WBActivity> oBoard = Robolectric.buildActivity(WBActivity.class).setup();
		Intent oNext = shadowOf(oBoard.get()).getNextStartedActivity();
		assertTrue(oBoard.get().isFinishing());

		DisclaimerActivity oDisclaimer = Robolectric.buildActivity(DisclaimerActivity.class, oNext).setup().get();
		Button btnOk = oDisclaimer.findViewById(R.id.btnOk);
		assertFalse(btnOk.isEnabled());
		((CheckBox)oDisclaimer.findViewById(R.id.cbAgree)).setChecked(true);
		assertTrue(btnOk.isEnabled());
		btnOk.performClick();

		Intent oBoardIntent = shadowOf(oDisclaimer).getNextStartedActivity();
		WBActivity oStarted = Robolectric.buildActivity(WBActivity.class, oBoardIntent).setup().get();
		assertFalse(oStarted.isFinishing());
		LinearLayout llButtons = oStarted.findViewById(R.id.llWbControlButtons);
		assertEquals(5, llButtons.getChildCount());
		assertEquals("Read", ((Button)llButtons.getChildAt(0).findViewById(R.id.butWB)).getText().toString());
	}
}
