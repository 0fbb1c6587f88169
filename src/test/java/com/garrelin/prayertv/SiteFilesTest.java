/*
 * Tests how the request interceptor serves the bundled site. The home page gains a marker meta
 * tag, a Content-Security-Policy, the app version and the host script. Files get types by
 * extension, and updater.js is replaced by the app's own android-updates.js. Some requests are
 * refused, some are missing, and some are left to the WebView. A bare Page is enough here because
 * only the interceptor is exercised.
 */
package com.garrelin.prayertv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SiteFilesTest {
    @Test
    public void homePageCarriesThePolicyVersionAndHostScript() throws Exception {
        Page page = new Page();
        WebResourceResponse index = page.get(Page.HOME);
        assertEquals("text/html", index.getMimeType());
        String html = page.text(Page.HOME);
        // The marker and the policy must open the head, ahead of anything the page itself
        // declares.
        assertTrue(html.contains("<head><meta name=\"garrelin-native-remote\" content=\"1\"><meta http-equiv=\"Content-Security-Policy\""));
        // The version script comes just before android-host.js, so the version is set before the
        // host script runs.
        assertTrue(html.contains("<script>window.GARRELIN_APK_VERSION=\"1.1.14\";</script><script src=\"android-host.js\"></script>"));
        assertTrue(html.contains("id=\"settingsOverlay\""));
    }

    @Test
    public void siteFilesGetTheirTypesAndUpdaterIsTheNativeOne() throws Exception {
        Page page = new Page();
        assertEquals("text/css", page.get(Page.SITE + "legacy.css").getMimeType());
        WebResourceResponse updater = page.get(Page.SITE + "updater.js");
        assertEquals("application/javascript", updater.getMimeType());
        assertEquals("UTF-8", updater.getEncoding());
        // The page asks for updater.js but receives the app's own asset, not the bundled web
        // updater.
        assertArrayEquals(page.asset("android-updates.js"), page.bytes(Page.SITE + "updater.js"));
        assertEquals("audio/mpeg", page.get(Page.SITE + "audio/adhan.mp3").getMimeType());
        assertTrue(page.text(Page.SITE + "offline-runtime.js").contains("Native APK"));
    }

    @Test
    public void refusedMissingAndPlainHttpRequests() throws Exception {
        Page page = new Page();
        // A refused extension gives 403, and a missing allowed file gives 404. A path outside
        // assets/site on the app host gives 404 and plain http gives 403, while other https hosts
        // get null so that the WebView fetches them itself.
        assertEquals(403, page.get(Page.SITE + "tool.exe").getStatusCode());
        assertEquals(404, page.get(Page.SITE + "missing.css").getStatusCode());
        assertEquals(404, page.get("https://appassets.androidplatform.net/other/a.js").getStatusCode());
        assertEquals(403, page.get("http://example.org/a.js").getStatusCode());
        assertNull(page.get("https://api.aladhan.com/v1/timings"));
    }
}
