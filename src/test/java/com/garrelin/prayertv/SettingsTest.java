/*
 * Tests saving page settings into the native state file. A state message keeps only the SiteCfg
 * string entries, a timed checkpoint asks the page for its snapshot and stores it, and a prompt
 * from another origin is cancelled without saving.
 */
package com.garrelin.prayertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void stateMessageKeepsOnlySiteCfgStrings() throws Exception {
        Page page = new Page().loaded();
        // theme lacks the prefix and SiteCfgCount is a number, so both are dropped; getResult
        // shows the prompt was confirmed.
        assertTrue(page.send(Page.HOME,
                "{\"type\":\"state\",\"data\":{\"SiteCfgMosqueName\":\"مسجد النور\",\"theme\":\"dark\",\"SiteCfgCount\":2}}").getResult());
        page.settle();
        assertEquals("{\"SiteCfgMosqueName\":\"مسجد النور\"}", page.text(Page.STATE));
    }

    @Test
    public void checkpointSavesThePageSnapshot() throws Exception {
        Page page = new Page().loaded();
        // Advancing the main looper by 30 seconds sets off the checkpoint's snapshot script.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals("window.GarrelinHost?JSON.stringify(GarrelinHost.state()):'{}'", page.lastScript());
        // The answer is a JSON string holding JSON. "sitecfgCity" is kept although its case
        // differs from SiteCfg, while lang is dropped.
        page.answer("\"{\\\"sitecfgCity\\\":\\\"Amman\\\",\\\"lang\\\":\\\"ar\\\"}\"");
        assertEquals("{\"sitecfgCity\":\"Amman\"}", page.text(Page.STATE));
    }

    @Test
    public void promptFromAnotherOriginIsCancelledAndSavesNothing() throws Exception {
        Page page = new Page().loaded();
        // The prompt is cancelled, and the state file still reads as an empty object.
        assertTrue(shadowOf(page.send("https://evil.example/index.html", "{\"type\":\"state\",\"data\":{\"SiteCfgA\":\"x\"}}")).wasCancelled());
        page.settle();
        assertEquals("{}", page.text(Page.STATE));
    }
}
