package com.solmetro.gd.ndkproxy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.ndkproxy.ui.GDPKCSPassword.PasswordResultCode;
import com.solmetro.gd.runtime.GDRuntime;
import com.solmetro.gd.service.events.PKCSResetDefinitionEvent;
import com.solmetro.gd.service.events.PKCSUnlockEvent;
import com.solmetro.gd.service.events.PKCSUnlockEvent.MsgType;
import com.solmetro.gd.service.uistate.UIStateManager;
import com.solmetro.gd.service.uistate.UIStateManagerTest;
import com.solmetro.gd.ui.GDInternalActivity;
import com.solmetro.gd.utils.ComponentHolder;
import com.solmetro.gd.utils.ComponentHolder.PKCSUpdate;
import com.solmetro.gd.utils.MessageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GDPKCSPasswordTest {
    private final UIStateManagerTest.Recorder ui = new UIStateManagerTest.Recorder();

    private PKCSUpdate update(int fromEnd) {
        shadowOf(Looper.getMainLooper()).idle();
        return (PKCSUpdate) ui.got.get(ui.got.size() - 1 - fromEnd);
    }

    @Test
    public void passwordsEnteredPostponedAndCancelledGoBackToTheRuntime() throws Exception {
        GDRuntime.getInstance().reset();
        File settings = File.createTempFile("gd-settings", ".json");
        Files.write(settings.toPath(), ("{\"pkcs12Requests\": ["
                + "{\"id\": 3, \"status\": 1, \"message\": \"Password for alice.p12\", \"info\": \"alice@solmetro.com\","
                + " \"requirePassword\": true, \"requireCert\": false, \"password\": \"s3cret\"},"
                + "{\"id\": 4, \"status\": 0, \"message\": \"One-time password\", \"password\": \"123456\"},"
                + "{\"id\": 5, \"status\": 1, \"message\": \"Password for bob.p12\", \"password\": \"b\"},"
                + "{\"id\": 6, \"status\": 1, \"message\": \"Password for carol.p12\", \"password\": \"c\"}]}").getBytes("UTF-8"));
        GDRuntime.getInstance().setSettingsFile(settings);
        Activity activity = Robolectric.buildActivity(GDInternalActivity.class).setup().get();
        GDAndroid.getInstance().activityInit(activity);
        UIStateManager state = UIStateManagerTest.freshUiState(ui);

        // the runtime opens the password screen, the screen asks for the request
        ComponentHolder.ComponentState screen =
                new ComponentHolder.ComponentState(ComponentHolder.ScreenType.UI_SCREEN_SMIME_PKCS12_PASSWORD, 6);
        state.handleMessage(MessageUtils.createWithPayload(ComponentHolder.MSG_OPEN_VIEW, screen));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(screen, ui.got.get(0));
        GDPKCSPassword pkcs = GDPKCSPassword.getInstance();
        pkcs.handleGetNewRequest2();
        PKCSUpdate request = update(0);
        assertSame(PKCSUpdate.Instruction.RESPONCE_FOR_GET_NEW_REQUEST, request.pkcsInstruction);
        assertTrue(request.newRequestResult);
        assertSame(PasswordResultCode.Pkcs12, request.statusType);
        assertEquals("Password for alice.p12", request.message);
        assertEquals("alice@solmetro.com", request.info);
        assertTrue(request.requirePassw && !request.requireCert);

        // a wrong password, then the right one; more requests wait
        pkcs.handleClientUnlockRequest2(new PKCSUnlockEvent(MsgType.PKCSPasswordMsgTypeOK, PasswordResultCode.Pkcs12, "3", "guess"));
        assertFalse(update(0).pkcsSetPasswResult);
        pkcs.handleClientUnlockRequest2(new PKCSUnlockEvent(MsgType.PKCSPasswordMsgTypeOK, PasswordResultCode.Pkcs12, "3", "s3cret"));
        assertTrue(update(0).pkcsSetPasswResult);
        assertTrue(update(0).newUIRequest);

        // a one-time password: its result comes back from the runtime
        pkcs.handleClientUnlockRequest2(new PKCSUnlockEvent(MsgType.PKCSPasswordMsgTypeOK, PasswordResultCode.OtpWithoutErrors, "4", "123456"));
        PKCSUpdate otp = update(1);
        assertSame(PKCSUpdate.Instruction.PASSW_RESULT_OTP, otp.pkcsInstruction);
        assertEquals("4", otp.uuid);
        assertSame(GDPKCSPassword.PasswordStatus.StatusPasswCorrect, otp.status);

        // postponed: the next request is still there; cancelled: its definition goes
        pkcs.handleClientUnlockRequest2(new PKCSUnlockEvent(MsgType.PKCSPasswordMsgTypeLater, PasswordResultCode.Pkcs12, "5", null));
        assertSame(PKCSUpdate.Instruction.AFTER_POSTPONE, update(0).pkcsInstruction);
        assertTrue(update(0).newUIRequestAfterPostpone);
        pkcs.handleResetDefinition2(new PKCSResetDefinitionEvent("6"));
        pkcs.handleGetNewRequest2();
        assertFalse(update(0).newRequestResult);

        try {
            pkcs.handleClientUnlockRequest2(new PKCSUnlockEvent(MsgType.PKCSPasswordMsgTypeCancel, PasswordResultCode.Pkcs12, "5", null));
            fail("Cancel is not an answer the password screen gives");
        } catch (IllegalArgumentException expected) {
        }
    }
}
