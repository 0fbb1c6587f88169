/*
 * Plain JUnit checks, without Robolectric, of the static rules behind updates and messaging. They
 * cover the release version format and ordering, the paths allowed inside a release, which page
 * URL may send native messages, and the URL, version-name and size limits on update downloads.
 */
package com.garrelin.prayertv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;

import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest {
    @Test
    public void versionsAreThreeNumbersComparedAsNumbers() {
        // A version needs exactly three dotted parts, so "1.1" fails.
        assertTrue(ReleaseStore.versionOK("1.1.14"));
        assertFalse(ReleaseStore.versionOK("1.1"));
        // Parts compare as numbers, so 1.10.0 is newer than 1.9.9 even though "1.10" sorts before
        // "1.9" as text. Equal versions are not newer, and a malformed "2.0" is not newer than
        // 1.0.0 despite its larger first part.
        assertTrue(ReleaseStore.newer("1.10.0", "1.9.9"));
        assertFalse(ReleaseStore.newer("1.9.9", "1.10.0"));
        assertFalse(ReleaseStore.newer("1.1.14", "1.1.14"));
        assertFalse(ReleaseStore.newer("2.0", "1.0.0"));
    }

    @Test
    public void releasePathsStayInsideTheRelease() {
        assertTrue(ReleaseStore.pathOK("css/a.css"));
        // Parent steps, empty segments and absolute paths are refused. So are an .exe name and
        // android-host.js, which the app serves from its own assets.
        assertFalse(ReleaseStore.pathOK("../a.css"));
        assertFalse(ReleaseStore.pathOK("css//a.css"));
        assertFalse(ReleaseStore.pathOK("/a.css"));
        assertFalse(ReleaseStore.pathOK("tool.exe"));
        assertFalse(ReleaseStore.pathOK("android-host.js"));
    }

    @Test
    public void onlyTheHomePageMaySendMessages() {
        // A query string is allowed, and an explicit :443 counts as the default https port.
        // Another port, user info, plain http or another file name fail.
        assertTrue(NativePagePolicy.isHome(Page.HOME + "?tab=audio"));
        assertTrue(NativePagePolicy.isHome("https://appassets.androidplatform.net:443/assets/site/index.html"));
        assertFalse(NativePagePolicy.isHome("https://appassets.androidplatform.net:8443/assets/site/index.html"));
        assertFalse(NativePagePolicy.isHome("https://user@appassets.androidplatform.net/assets/site/index.html"));
        assertFalse(NativePagePolicy.isHome("http://appassets.androidplatform.net/assets/site/index.html"));
        assertFalse(NativePagePolicy.isHome("https://appassets.androidplatform.net/assets/site/other.html"));
        // acceptsPrompt holds only for the home page together with the bare https origin. A path
        // or query on the second argument, or another host on the first, refuses it.
        assertTrue(NativePagePolicy.acceptsPrompt(Page.HOME, "https://appassets.androidplatform.net"));
        assertFalse(NativePagePolicy.acceptsPrompt(Page.HOME, "https://appassets.androidplatform.net/?x=1"));
        assertFalse(NativePagePolicy.acceptsPrompt("https://evil.example/assets/site/index.html", Page.HOME));
        assertTrue(NativePagePolicy.isNativeMessage(NativePagePolicy.PREFIX + "{}"));
    }

    @Test
    public void updateDownloadsAreRefusedBeforeConnectingAndCapped() throws Exception {
        // Each URL differs from an accepted update URL in exactly one part: host, port, path,
        // scheme or user info. open must throw its fixed refusal message for each one.
        for (String url : new String[] {"https://example.org/msj/updates/version.php", "https://updates.example:8443/msj/updates/version.php",
                "https://updates.example/msj/other", "http://updates.example/msj/updates/version.php",
                "https://user@updates.example/msj/updates/version.php"}) {
            IOException refused = assertThrows(url, IOException.class, () -> NativeUpdates.open(new URI(url)));
            assertEquals("رابط التحديث غير مسموح", refused.getMessage());
        }
        // A version name that climbs out with ../ cannot become a manifest URI.
        assertThrows(IOException.class, () -> NativeUpdates.manifestURI("../1.1.15"));
        // With a limit of 64, exactly 64 bytes are read, while 65 throw, so the cap includes its
        // limit.
        assertArrayEquals(new byte[64], NativeUpdates.read(new ByteArrayInputStream(new byte[64]), 64));
        assertThrows(IOException.class, () -> NativeUpdates.read(new ByteArrayInputStream(new byte[65]), 64));
    }
}
