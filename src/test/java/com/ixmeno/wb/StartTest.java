package com.ixmeno.wb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.ixmeno.wb.wb.WBActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends BoardCase
{
	@Test
	public void firstStartShowsDisclaimerUntilAccepted() throws Exception
	{
		WBActivity oFirst = oHost.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(oHost.oApp, WBActivity.class));
		assertTrue(oFirst.isFinishing());
		assertNull(shadowOf(oHost.oApp).peekNextStartedService());
		assertTrue(ShadowLog.getLogsForTag("analytics").stream().noneMatch(o -> o.msg.contains("WBActivity")));

		assertTrue(oHost.waitFor(() -> oHost.top() instanceof DisclaimerActivity, 5000));
		DisclaimerActivity oDisclaimer = oHost.top();
		Button btnOk = oDisclaimer.findViewById(R.id.btnOk);
		assertFalse(btnOk.isEnabled());
		((CheckBox)oDisclaimer.findViewById(R.id.cbAgree)).setChecked(true);
		assertTrue(btnOk.isEnabled());
		btnOk.performClick();

		assertTrue(oHost.waitFor(() -> oHost.top() instanceof WBActivity, 5000));
		LinearLayout llButtons = oHost.top().findViewById(R.id.llWbControlButtons);
		assertEquals(5, llButtons.getChildCount());
		assertEquals("Read", ((Button)llButtons.getChildAt(0).findViewById(R.id.butWB)).getText().toString());
	}
}
