/*
 * Tests native web updates against a local UpdateServer that serves a temporary folder of
 * releases. One test checks, installs and rolls back 1.1.15 through the page. Another refuses an
 * install whose served file changes after the manifest is read, and a third drops at start a
 * stored release older than the bundled 1.1.14. Installs run on the app's file worker and report
 * to the page through scripts posted to the main thread.
 */
package com.garrelin.prayertv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * The temporary folder the stub server serves, with one subfolder per version.
     */
    private Path releases;
    private UpdateServer site;

    /** The update site offers 1.1.15, a release of the five files that an install needs. */
    @Before
    public void startUpdateSite() throws Exception {
        releases = Files.createTempDirectory("releases");
        // Each test starts with a fresh copy of 1.1.15, so the file the second test changes does
        // not carry over.
        release(releases.resolve("1.1.15"), "1.1.15");
        site = new UpdateServer(releases);
    }

    @After
    public void stopUpdateSite() { site.close(); }

    /**
     * Writes the five files of a release. The index body names the version, so a served page shows
     * which release is active.
     */
    private static void release(Path folder, String version) throws Exception {
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("index.html"), "<!DOCTYPE html><html><head><title>r</title></head><body>الإصدار " + version + "</body></html>");
        Files.writeString(folder.resolve("legacy.js"), "window.LegacyApp={};");
        Files.writeString(folder.resolve("legacy.css"), "body{color:#fff}");
        Files.writeString(folder.resolve("updater.js"), "/* the web updater */");
        Files.writeString(folder.resolve("VERSION.txt"), version + "\n");
    }

    /**
     * Reads MainActivity's private updates field, which gives the test the store and the current
     * version.
     */
    private static NativeUpdates updates(Page page) throws Exception {
        Field field = MainActivity.class.getDeclaredField("updates");
        field.setAccessible(true);
        return (NativeUpdates) field.get(page.activity);
    }

    /** Runs what the update job posted to the main thread, one task at a time, keeping each script sent to the page. */
    private static List<String> pageEvents(Page page) throws Exception {
        // The file worker is drained first so all of its posts are queued. Main tasks then run one
        // at a time because each script replaces lastScript, and the same script is kept only
        // once.
        page.drainFiles();
        List<String> scripts = new ArrayList<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!main.isIdle()) {
            main.runOneTask();
            if (!scripts.contains(page.lastScript())) scripts.add(page.lastScript());
        }
        return scripts;
    }

    @Test
    public void checkInstallAndRollBackThroughThePage() throws Exception {
        Page page = new Page().loaded();
        page.send(Page.HOME, "{\"type\":\"update-check\"}");
        page.settle();
        assertTrue(page.lastScript().contains("\"event\":\"checked\""));
        // available is true because 1.1.15 is newer than the bundled 1.1.14.
        assertTrue(page.lastScript().contains("\"latest\":\"1.1.15\",\"available\":true"));

        page.send(Page.HOME, "{\"type\":\"update-install\",\"version\":\"1.1.15\"}");
        String events = String.join("\n", pageEvents(page));
        // Five files give progress events from 1 of 5 up to 5 of 5.
        assertTrue(events, events.contains("{\"event\":\"progress\",\"completed\":1,\"total\":5}"));
        assertTrue(events, events.contains("{\"event\":\"progress\",\"completed\":5,\"total\":5}"));
        assertTrue(events, events.contains("\"current\":\"1.1.15\",\"bundled\":\"1.1.14\",\"canRollback\":true,\"event\":\"installed\""));
        assertTrue(shadowOf(page.web).wasClearCacheCalled());
        String html = page.text(Page.HOME);
        assertTrue(html.contains("الإصدار 1.1.15"));
        // The installed index still gets the host script, and updater.js and android-host.js still
        // come from the app's assets, while legacy.css comes from the release.
        assertTrue(html.contains("<script src=\"android-host.js\"></script>"));
        assertArrayEquals(page.asset("android-updates.js"), page.bytes(Page.SITE + "updater.js"));
        assertArrayEquals(page.asset("android-host.js"), page.bytes(Page.SITE + "android-host.js"));
        assertEquals("body{color:#fff}", page.text(Page.SITE + "legacy.css"));

        page.send(Page.HOME, "{\"type\":\"update-rollback\"}");
        // Rollback asks first; confirming restores 1.1.14 and the bundled index with its settings
        // overlay.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page.settle();
        assertTrue(page.lastScript().contains("\"current\":\"1.1.14\""));
        assertTrue(page.text(Page.HOME).contains("id=\"settingsOverlay\""));
    }

    @Test
    public void aServedFileThatDiffersFromItsManifestEntryLeavesTheSiteInPlace() throws Exception {
        Page page = new Page().loaded();
        ReleaseStore store = updates(page).store;
        // Holding the store's monitor lets the install go on up to the point where it needs the
        // store, and blocks it there.
        synchronized (store) {
            page.send(Page.HOME, "{\"type\":\"update-install\",\"version\":\"1.1.15\"}");
            // The install has read the manifest once it waits for the store; then a file changes on the site.
            long lock = System.identityHashCode(store);
            // This polls thread dumps every 10 ms, up to 1000 times, until a thread shows the
            // store's monitor as its lock, then changes legacy.css so its bytes no longer match
            // the manifest.
            for (int wait = 0; wait < 1000 && !waitsFor(lock); wait++) Thread.sleep(10);
            Files.writeString(releases.resolve("1.1.15/legacy.css"), "body{color:#f00}");
        }
        // After the monitor is released, the install reports an error naming legacy.css, current
        // stays 1.1.14, and the cache is not cleared.
        page.settle();
        assertTrue(page.lastScript().contains("\"event\":\"error\""));
        assertTrue(page.lastScript().contains("legacy.css"));
        assertEquals("1.1.14", updates(page).current());
        assertTrue(page.text(Page.HOME).contains("id=\"settingsOverlay\""));
        assertFalse(shadowOf(page.web).wasClearCacheCalled());
    }

    /**
     * getLockInfo gives the object a thread is blocked or waiting on, matched here by identity
     * hash against the store.
     */
    private static boolean waitsFor(long lock) {
        return Arrays.stream(ManagementFactory.getThreadMXBean().dumpAllThreads(true, false))
                .map(ThreadInfo::getLockInfo).anyMatch(info -> info != null && info.getIdentityHashCode() == lock);
    }

    @Test
    public void aStoredReleaseOlderThanTheBundleGivesWayAtStart() throws Exception {
        // The stored 1.1.13 release and a record marking it active are written into the app's
        // files folder before the Page exists, so the app finds them at start.
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        release(new File(files, "web-releases/release-1.1.13-1").toPath(), "1.1.13");
        Files.writeString(new File(files, "web-release.json").toPath(),
                "{\"active\":{\"version\":\"1.1.13\",\"directory\":\"release-1.1.13-1\"},\"previous\":null}");
        Page page = new Page().loaded();
        // At start the app falls back to the bundled 1.1.14, still reports canRollback, and writes
        // the record's active entry as null.
        assertTrue(page.lastScript().contains("{\"current\":\"1.1.14\",\"bundled\":\"1.1.14\",\"canRollback\":true}"));
        assertTrue(page.text(Page.HOME).contains("id=\"settingsOverlay\""));
        assertTrue(Files.readString(new File(files, "web-release.json").toPath(), StandardCharsets.UTF_8)
                .contains("\"active\":null"));
    }
}
