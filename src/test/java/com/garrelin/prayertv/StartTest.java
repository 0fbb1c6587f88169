/*
 * Checks that starting the activity, before any page load finishes, loads the home page, keeps the
 * screen on and enables JavaScript in the WebView.
 */
package com.garrelin.prayertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startKeepsTheScreenOnAndLoadsTheHomePage() throws Exception {
        Page page = new Page();
        assertEquals(Page.HOME, shadowOf(page.web).getLastLoadedUrl());
        assertTrue((page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(page.web.getSettings().getJavaScriptEnabled());
    }
}
