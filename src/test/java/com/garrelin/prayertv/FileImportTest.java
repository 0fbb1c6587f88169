/*
 * Checks that a file chooser opened by the page through onShowFileChooser starts an
 * ACTION_OPEN_DOCUMENT picker and that the picked document's URI reaches the page's callback.
 * Before each test, a proxy WebView factory provider is put into WebViewFactory's static field so
 * that the chooser's result can be turned into URIs; after each test it is removed.
 */
package com.garrelin.prayertv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FileImportTest {
    /**
     * The reflective handle on the static provider field, kept so removeWebView can clear it and
     * later tests start without the proxy.
     */
    private Field provider;

    /** Robolectric has no WebView provider: this one parses a chooser's result as a device's WebView does. */
    @Before
    public void provideWebView() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        // The statics proxy returns the intent's data URI in a one-element array when the first
        // argument is RESULT_OK, and null for any other code, as for a cancelled chooser.
        Object statics = Proxy.newProxyInstance(loader, new Class<?>[] {Class.forName("android.webkit.WebViewFactoryProvider$Statics")},
                (self, method, args) -> (int) args[0] == Activity.RESULT_OK ? new Uri[] {((Intent) args[1]).getData()} : null);
        provider = Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance");
        provider.setAccessible(true);
        // The provider proxy answers getStatics with the statics proxy and returns null from every
        // other method.
        provider.set(null, Proxy.newProxyInstance(loader, new Class<?>[] {Class.forName("android.webkit.WebViewFactoryProvider")},
                (self, method, args) -> method.getName().equals("getStatics") ? statics : null));
    }

    @After
    public void removeWebView() throws Exception { provider.set(null, null); }

    @Test
    public void chosenDocumentReachesThePage() throws Exception {
        Page page = new Page().loaded();
        // A one-element array lets the lambda keep the value it receives; the chooser parameters
        // argument is passed as null.
        Uri[][] chosen = {null};
        page.chrome().onShowFileChooser(page.web, value -> chosen[0] = value, null);
        ShadowActivity.IntentForResult open = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        Uri document = Uri.parse("content://com.example.documents/document/backup.json");
        shadowOf(page.activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(document));
        assertArrayEquals(new Uri[] {document}, chosen[0]);
    }
}
