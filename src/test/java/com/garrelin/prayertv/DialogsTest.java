/*
 * Checks that JavaScript alert, confirm and prompt calls from the page appear as Android
 * AlertDialogs and that button presses reach the matching JsResult. Tests call the WebChromeClient
 * hooks directly, using results whose callback does nothing, and read the outcome back from the
 * result or its shadow.
 */
package com.garrelin.prayertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * Presses a button on the newest dialog, then idles the main looper so work posted by the
     * click runs before the assertions. It returns the dialog so its message can be checked.
     */
    private static AlertDialog click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void alertAndConfirmAreAnsweredThroughAndroidDialogs() throws Exception {
        Page page = new Page().loaded();
        JsResult alert = new JsResult(result -> { });
        // Returning true tells the WebView that the app shows the alert itself.
        assertTrue(page.chrome().onJsAlert(page.web, Page.HOME, "تم الحفظ", alert));
        assertEquals("تم الحفظ", shadowOf(click(DialogInterface.BUTTON_POSITIVE)).getMessage().toString());
        assertTrue(alert.getResult());
        JsResult confirm = new JsResult(result -> { });
        assertTrue(page.chrome().onJsConfirm(page.web, Page.HOME, "استبدال الإعدادات؟", confirm));
        // The negative button on a confirm must cancel the JsResult, so the page's confirm() gets
        // false.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());
        assertFalse(confirm.getResult());
    }

    @Test
    public void promptReturnsTheTextAndMasksAPin() throws Exception {
        Page page = new Page().loaded();
        JsPromptResult name = new JsPromptResult(result -> { });
        page.chrome().onJsPrompt(page.web, Page.HOME, "اسم المسجد", "قديم", name);
        // The dialog's view is the text field itself, prefilled with the prompt's default value.
        EditText field = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("قديم", field.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType());
        // Editing the field and pressing OK must hand the new text, not the default, to the
        // JsPromptResult.
        field.setText("مسجد النور");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("مسجد النور", name.getStringResult());
        // A prompt asking for a PIN gets a password-masked field, while the plain prompt above
        // stays TYPE_CLASS_TEXT.
        page.chrome().onJsPrompt(page.web, Page.HOME, "أدخل رمز PIN", "", new JsPromptResult(result -> { }));
        EditText pin = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pin.getInputType());
    }
}
