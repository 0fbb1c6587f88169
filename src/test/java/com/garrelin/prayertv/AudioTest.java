/*
 * Tests that a recording picked through the system document picker replaces the bundled fajr sound
 * that the WebView is served, and that an empty pick is refused. Each test loads the page and
 * sends the audio message the way the page does. It then answers the picker with a file shared
 * through the app's FileProvider and settles the file worker and main thread before reading the
 * sound back through the request interceptor.
 */
package com.garrelin.prayertv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * The URL the page requests for the fajr sound, so an import shows up here through Page.bytes.
     */
    private static final String FAJR = Page.SITE + "audio/fajr.mp3";

    /** Asks for a fajr recording and picks the given file, offered through the app's own FileProvider. */
    private static void pick(Page page, String name, byte[] sound) throws Exception {
        // The message names the slot "fajr", and the app must answer with an ACTION_OPEN_DOCUMENT
        // picker limited to audio.
        page.send(Page.HOME, "{\"type\":\"audio\",\"name\":\"fajr\"}");
        ShadowActivity.IntentForResult picker = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("audio/*", picker.intent.getType());
        // The file sits under the external Documents folder, where the app's FileProvider
        // authority can give it a content URI as a real picker would.
        File file = new File(page.activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), sound);
        Uri uri = FileProvider.getUriForFile(page.activity, "com.garrelin.prayertv.files", file);
        // settle lets the copy on the file worker and its main-thread follow-up finish before the
        // caller reads the sound.
        shadowOf(page.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        page.settle();
    }

    @Test
    public void importedRecordingReplacesTheBundledSound() throws Exception {
        Page page = new Page().loaded();
        byte[] sound = {'R', 'I', 'F', 'F', 1, 2, 3, 4};
        pick(page, "fajr.wav", sound);
        assertArrayEquals(sound, page.bytes(FAJR));
        // After fajr.wav is picked, the same fajr.mp3 URL is served as audio/x-wav, so the served
        // type does not follow the URL's extension.
        assertEquals("audio/x-wav", page.get(FAJR).getMimeType());
        // Importing fajr leaves the other bundled sounds alone: adhan.mp3 still matches its asset.
        assertArrayEquals(page.asset("audio/adhan.mp3"), page.bytes(Page.SITE + "audio/adhan.mp3"));
    }

    @Test
    public void emptyRecordingIsRefusedAndTheBundledSoundStays() throws Exception {
        Page page = new Page().loaded();
        // A zero-byte file is refused with a toast, and the bundled fajr bytes are still served.
        pick(page, "empty.mp3", new byte[0]);
        assertEquals("تعذر حفظ التسجيل (الحد الأقصى 50 ميجابايت)", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(page.asset("audio/fajr.mp3"), page.bytes(FAJR));
    }
}
