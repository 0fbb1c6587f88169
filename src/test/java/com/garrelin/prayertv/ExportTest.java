/*
 * Tests the backup export path. An export message from the page and a data: URL download both open
 * an ACTION_CREATE_DOCUMENT save dialog and write the text into the chosen document. When no
 * activity can take the save dialog, the text goes to backup.json in the app's external Documents
 * folder, and a dialog offers to share it through the FileProvider.
 */
package com.garrelin.prayertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private static final String BACKUP = "{\"SiteCfgMosqueName\":\"مسجد النور\"}";

    /** Answers the save dialog with a document and returns what the app wrote into it. */
    private static String save(Page page, String name) throws Exception {
        // Called after the request was sent, so the pending save intent is already recorded. The
        // helper checks the suggested title against the expected one.
        ShadowActivity.IntentForResult save = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        assertEquals(name, save.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri document = Uri.parse("content://com.example.documents/document/7");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Robolectric's content resolver hands this in-memory stream to the app when it opens the
        // document URI for writing, so the written text can be read back after settling.
        shadowOf(page.activity.getContentResolver()).registerOutputStream(document, written);
        shadowOf(page.activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(document));
        page.settle();
        return written.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void exportMessageSavesIntoTheChosenDocument() throws Exception {
        Page page = new Page().loaded();
        // The expected title shows the name rule: the four Arabic letters and both spaces each
        // become an underscore, while the Latin letters and the dot stay, giving
        // "_____my_backup.json".
        page.send(Page.HOME, "{\"type\":\"export\",\"name\":\"نسخة my backup.json\",\"mime\":\"application/json\",\"text\":"
                + org.json.JSONObject.quote(BACKUP) + "}");
        assertEquals(BACKUP, save(page, "_____my_backup.json"));
    }

    @Test
    public void downloadedDataUrlTakesTheSameWay() throws Exception {
        Page page = new Page().loaded();
        String url = "data:application/json;base64," + Base64.encodeToString(BACKUP.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // The base64 data URL is decoded and saved the same way. With an empty content
        // disposition, the suggested title is Garrelin-backup.json.
        shadowOf(page.web).getDownloadListener().onDownloadStart(url, "", "", "application/json", url.length());
        assertEquals(BACKUP, save(page, "Garrelin-backup.json"));
    }

    @Test
    public void withoutASaveDialogTheBackupGoesToDocumentsAndIsShared() throws Exception {
        Page page = new Page().loaded();
        // With activity checking on, starting an intent that no activity resolves throws, which
        // pushes the app onto its fallback without a save dialog.
        shadowOf(page.activity.getApplication()).checkActivities(true);
        // The message carries neither a name nor a mime type, so the file is named backup.json.
        page.send(Page.HOME, "{\"type\":\"export\",\"text\":" + org.json.JSONObject.quote(BACKUP) + "}");
        page.settle();
        File saved = new File(page.activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "backup.json");
        assertEquals(BACKUP, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(offer).getMessage().toString().contains(saved.getAbsolutePath()));
        // Checking is turned off again so the share chooser started by the dialog's button is
        // recorded instead of refused.
        shadowOf(page.activity.getApplication()).checkActivities(false);
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page.settle();
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        // The chooser wraps the share intent in EXTRA_INTENT. The streamed URI must use the app's
        // FileProvider authority and read back the same backup text.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.garrelin.prayertv.files", shared.getAuthority());
        assertEquals(BACKUP, new String(page.activity.getContentResolver().openInputStream(shared).readAllBytes(), StandardCharsets.UTF_8));
    }
}
