package com.solmetro.gd.ndkproxy.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.runtime.GDRuntime;
import com.solmetro.gd.ui.GDInternalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ClipboardGuardTest {

    @Test
    public void copiedTextIsStoredEncryptedAndOnlyContainerClipsReadInStrictMode() throws Exception {
        GDRuntime.getInstance().reset();
        File settings = File.createTempFile("gd-settings", ".json");
        Files.write(settings.toPath(), "{\"clipboard\": {\"protected\": true, \"strict\": true}}".getBytes("UTF-8"));
        GDRuntime.getInstance().setSettingsFile(settings);
        Activity activity = Robolectric.buildActivity(GDInternalActivity.class).setup().get();
        GDAndroid.getInstance().activityInit(activity);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipboardGuard guard = ClipboardGuardRegistry.getInstance().getFilter();
        assertTrue(ClipboardGuardRegistry.getInstance().isProtectionEnabled());

        guard.writeClip(ClipData.newPlainText("note", "Opportunity: ACME renewal"));
        ClipData stored = clipboard.getPrimaryClip();
        assertEquals("GD encrypted clipboard data", stored.getDescription().getLabel().toString());
        assertFalse(GDClipData.getText(stored).contains("ACME"));
        ClipData read = guard.readClip();
        assertEquals("GD decrypted clipboard data", read.getDescription().getLabel().toString());
        assertEquals("Opportunity: ACME renewal", GDClipData.getText(read));

        // strict mode: a clip from outside the container reads as nothing; otherwise it passes
        clipboard.setPrimaryClip(ClipData.newPlainText("browser", "outside text"));
        assertNull(guard.readClip());
        ClipboardGuardRegistry.getInstance().configure(true, true, false, true);
        assertEquals("outside text", GDClipData.getText(guard.readClip()));

        // text sealed with another container's key does not open
        clipboard.setPrimaryClip(GDClipData.newEncryptedClip(GDClipboardCryptoUtil.encryptString("secret")));
        GDRuntime.getInstance().wipe();
        assertNull(GDClipData.getText(guard.readClip()));
    }
}
