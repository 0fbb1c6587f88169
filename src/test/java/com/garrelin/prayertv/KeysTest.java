/*
 * Tests remote-control keys. Menu asks the page to open its settings. Back first asks the page to
 * cancel an open overlay, and it shows an exit confirmation only when the page answers that
 * nothing was open. The page's reply is fed to the callback of the last evaluated script.
 */
package com.garrelin.prayertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class KeysTest {
    private static void press(Page page, int key) {
        // Each press is sent as a down event followed by an up event, as a remote sends them.
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    @Test
    public void menuOpensThePageSettings() throws Exception {
        Page page = new Page().loaded();
        press(page, KeyEvent.KEYCODE_MENU);
        assertEquals("if(window.LegacyApp)LegacyApp.openSettings();", page.lastScript());
    }

    @Test
    public void backClosesAnOverlayOrAsksBeforeClosingTheApp() throws Exception {
        Page page = new Page().loaded();
        press(page, KeyEvent.KEYCODE_BACK);
        assertTrue(page.lastScript().contains("LegacyApp.cancelSettings()"));
        // The answer "true" means the page closed an overlay itself, so no exit dialog appears.
        page.answer("true");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        press(page, KeyEvent.KEYCODE_BACK);
        // The answer "false" means there was nothing to close, so the app asks before exiting.
        page.answer("false");
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("إغلاق تطبيق مواقيت الصلاة؟", shadowOf(exit).getMessage().toString());
        assertFalse(page.activity.isFinishing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.activity.isFinishing());
        // Confirming exit finishes the activity, and the last script sent asks the page for its
        // state snapshot.
        assertEquals("window.GarrelinHost?JSON.stringify(GarrelinHost.state()):'{}'", page.lastScript());
    }
}
