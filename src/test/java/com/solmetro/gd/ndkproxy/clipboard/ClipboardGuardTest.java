package com.solmetro.gd.ndkproxy.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;

import com.salesforce.androidsdk.R;
import com.salesforce.androidsdk.ui.sfhybrid.SalesforceDroidGapActivity;
import com.solmetro.gd.runtime.GDRuntime;
import com.solmetro.gdsf.ui.fragment.GenericDialogFragment;
import com.solmetro.salesforce1.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ClipboardGuardTest {
    /**
     * Set once the dialog is shown. The copy and paste helpers both act on this field.
     */
    private EditText field;

    /**
     * Selects the whole text so the copy action takes all of it. The assert fails the test if the
     * field refuses the menu action.
     */
    private void copyAll(String text) {
        field.setText(text);
        field.selectAll();
        assertTrue(field.onTextContextMenuItem(android.R.id.copy));
    }

    /**
     * Clears the field first so the result holds only what the paste inserted.
     */
    private String pasteInto() {
        field.setText("");
        assertTrue(field.onTextContextMenuItem(android.R.id.paste));
        return field.getText().toString();
    }

    @Test
    public void textCopiedInTheAppsDialogFieldsIsStoredEncryptedAndOnlyContainerClipsPasteInStrictMode() throws Exception {
        AppRun.freshProcess();
        File settings = File.createTempFile("gd-settings", ".json");
        Files.write(settings.toPath(), "{\"clipboard\": {\"protected\": true, \"strict\": true}}".getBytes("UTF-8"));
        GDRuntime.getInstance().setSettingsFile(settings);
        AppRun.signIn("https://acme.my.salesforce.com");
        SalesforceDroidGapActivity main = (SalesforceDroidGapActivity) AppRun.startApp(AppRun.launcherIntent());
        assertTrue(ClipboardGuardRegistry.getInstance().isProtectionEnabled());
        // one of the app's dialogs with its text field, shown on the main screen
        GenericDialogFragment dialog = new GenericDialogFragment();
        dialog.setTitle(R.string.gdsf_send_log);
        // Set by reflection before the dialog opens, so the dialog is shown with the edit text
        // field that the lookup below needs.
        ReflectionHelpers.setField(dialog, "mEditTextEnabled", true);
        main.openDialogFragment(dialog, "input");
        // Lets the dialog come up so getDialog() has its views.
        AppRun.idle();
        field = (EditText) dialog.getDialog().findViewById(R.id.generic_dialog_fragment_edit_text);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);

        copyAll("Opportunity: ACME renewal");
        ClipData stored = clipboard.getPrimaryClip();
        assertEquals("GD encrypted clipboard data", stored.getDescription().getLabel().toString());
        // The stored clip holds ciphertext, so no word of the copied text appears in it.
        assertFalse(GDClipData.getText(stored).contains("ACME"));
        assertEquals("Opportunity: ACME renewal", pasteInto());

        // strict mode: a clip from outside the container pastes nothing
        clipboard.setPrimaryClip(ClipData.newPlainText("browser", "outside text"));
        assertEquals("", pasteInto());

        // protection off: copy and paste are plain
        ClipboardGuardRegistry.getInstance().configure(false, false, false, true);
        copyAll("Call back Jane");
        assertEquals("Call back Jane", GDClipData.getText(clipboard.getPrimaryClip()));
        assertEquals("Call back Jane", pasteInto());

        // text sealed with another container's key does not open
        clipboard.setPrimaryClip(GDClipData.newEncryptedClip(GDClipboardCryptoUtil.encryptString("secret")));
        // After the wipe, the clip is sealed under the key of a container that is gone. Reading it
        // yields null rather than text.
        GDRuntime.getInstance().wipe();
        assertNull(GDClipData.getText(ClipboardGuardRegistry.getInstance().getFilter().readClip()));
    }
}
