package com.solmetro.gd.ndkproxy.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.runtime.GDRuntime;
import com.solmetro.gd.runtime.GDRuntimeUI;
import com.solmetro.gd.service.uistate.UIStateManager;
import com.solmetro.gd.service.uistate.UIStateManagerTest;
import com.solmetro.gd.ui.GDInternalActivity;
import com.solmetro.gd.utils.ComponentHolder;
import com.solmetro.gd.utils.MessageUtils;
import com.solmetro.gd.utils.ReflectionUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GDDisclaimerManagerTest {

    @After
    public void tearDown() {
        Locale.setDefault(Locale.US);
    }

    @Test
    public void disclaimerIsShownInTheUsersLanguageUntilMarkedShown() throws Exception {
        GDRuntime.getInstance().reset();
        File settings = File.createTempFile("gd-settings", ".json");
        Files.write(settings.toPath(), ("{\"disclaimer\": {\"id\": 7, \"message\": \"<disclaimer>"
                + "<dtext lang='en' value='Company data only.'/><dtext lang='de' value='Nur Firmendaten.'/>"
                + "</disclaimer>\"}}").getBytes("UTF-8"));
        GDRuntime.getInstance().setSettingsFile(settings);
        GDAndroid.getInstance().activityInit(Robolectric.buildActivity(GDInternalActivity.class).setup().get());
        UIStateManager state = UIStateManagerTest.freshUiState(new UIStateManagerTest.Recorder());
        Locale.setDefault(Locale.GERMANY);

        GDDisclaimerManager disclaimer = GDDisclaimerManager.getInstance();
        assertTrue(disclaimer.shouldShowDisclaimer());
        // the runtime opens the disclaimer screen with the policy's disclaimer
        state.handleMessage(MessageUtils.createWithPayload(ComponentHolder.MSG_OPEN_VIEW,
                new ComponentHolder.DisclaimerInstruction(4, GDRuntimeUI.getInstance().getDisclaimerId())));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Nur Firmendaten.", disclaimer.getLocalizedDisclaimer());
        disclaimer.markDisclaimerShown();
        assertFalse(disclaimer.shouldShowDisclaimer());

        // a new disclaimer without the user's language: the English text
        Files.write(settings.toPath(), ("{\"disclaimer\": {\"id\": 8, \"message\": \"<disclaimer>"
                + "<dtext lang='fr' value='Donnees internes.'/><dtext lang='en' value='Internal data.'/>"
                + "</disclaimer>\"}}").getBytes("UTF-8"));
        GDRuntime.getInstance().setSettingsFile(settings);
        ReflectionUtils.setField(GDDisclaimerManager.class, null, "instance", null);
        assertTrue(GDDisclaimerManager.getInstance().shouldShowDisclaimer());
        assertEquals("Internal data.", GDDisclaimerManager.getInstance().getLocalizedDisclaimer());
    }
}
