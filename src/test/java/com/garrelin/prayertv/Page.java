package com.garrelin.prayertv;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.robolectric.Robolectric;

/** Plays the page's part: starts MainActivity as Robolectric does and talks to it through the shadow WebView. */
final class Page {
    static final String HOME = "https://appassets.androidplatform.net/assets/site/index.html";
    static final String SITE = "https://appassets.androidplatform.net/assets/site/";
    static final String STATE = "https://appassets.androidplatform.net/native/state.json";
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

    Page() throws Exception {
        // FileProvider keeps the folders of its first use, and each Robolectric test has folders of its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Later loads, such as the reload after an update, finish as they would in a real WebView.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
    }

    /** The WebView reports that the page of the start has loaded. */
    Page loaded() throws Exception {
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        settle();
        return this;
    }

    WebChromeClient chrome() { return shadowOf(web).getWebChromeClient(); }

    WebResourceResponse get(String url) {
        Uri uri = Uri.parse(url);
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    byte[] bytes(String url) throws Exception {
        try (InputStream in = get(url).getData()) { return in.readAllBytes(); }
    }

    String text(String url) throws Exception { return new String(bytes(url), StandardCharsets.UTF_8); }

    /** Sends a message the way android-host.js does when the web message listener is missing. */
    JsPromptResult send(String origin, String json) {
        JsPromptResult result = new JsPromptResult(answered -> { });
        chrome().onJsPrompt(web, origin, NativePagePolicy.PREFIX + json, "", result);
        return result;
    }

    String lastScript() { return shadowOf(web).getLastEvaluatedJavascript(); }

    /** The page answers the last script that the app evaluated. */
    void answer(String value) throws Exception {
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        settle();
    }

    /** Waits for the app's file worker to finish what it has, without running the main thread. */
    void drainFiles() throws Exception {
        Field field = MainActivity.class.getDeclaredField("files");
        field.setAccessible(true);
        ((ExecutorService) field.get(activity)).submit(() -> { }).get();
    }

    /** Lets the file worker and the main thread take turns; three rounds cover the app's longest chain of hand-overs. */
    void settle() throws Exception {
        for (int round = 0; round < 3; round++) {
            drainFiles();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A file of the bundled site, as the app's assets hold it. */
    byte[] asset(String path) throws Exception {
        try (InputStream in = activity.getAssets().open("site/" + path)) { return in.readAllBytes(); }
    }
}
