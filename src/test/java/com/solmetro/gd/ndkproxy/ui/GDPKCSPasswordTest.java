/*
 * Runs the app start with four pending certificate password requests in settings and answers them
 * in order on one password screen. The helpers read the message label, type into the password
 * field and click the access or later button. They idle after each click so the label shows the
 * new state. The screen field is set once the start opens the GDInternalActivity, and every helper
 * uses it.
 */
package com.solmetro.gd.ndkproxy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.widget.TextView;

import com.solmetro.gd.R;
import com.solmetro.gd.ndkproxy.ui.GDPKCSPassword.PasswordResultCode;
import com.solmetro.gd.runtime.GDRuntime;
import com.solmetro.gd.service.events.PKCSUnlockEvent;
import com.solmetro.gd.service.events.PKCSUnlockEvent.MsgType;
import com.solmetro.gd.ui.GDInternalActivity;
import com.solmetro.salesforce1.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GDPKCSPasswordTest {
    /**
     * Null until the test opens the password screen; message, ok and cancel all dereference it.
     */
    private Activity screen;

    private String message() {
        return ((TextView) screen.findViewById(R.id.COM_GOOD_GD_PKCS_PASSSWORD_MESSAGE)).getText().toString();
    }

    private void ok(String password) {
        ((TextView) screen.findViewById(R.id.COM_GOOD_GD_PKCS_PASSSWORD_VIEW_PASSWORD_FIELD)).setText(password);
        screen.findViewById(R.id.COM_GOOD_GD_PKCS_PASSSWORD_ACCESS_BUTTON).performClick();
        AppRun.idle();
    }

    private void cancel() {
        screen.findViewById(R.id.COM_GOOD_GD_PKCS_PASSSWORD_LATER_BUTTON).performClick();
        AppRun.idle();
    }

    @Test
    public void passwordRequestsAreAnsweredOnTheirScreenFromTheStart() throws Exception {
        AppRun.freshProcess();
        File settings = File.createTempFile("gd-settings", ".json");
        // The requests are answered in array order. Ids 3, 5 and 6 have status 1 and a stored
        // password; id 4 has status 0 and a one-time password "123456".
        Files.write(settings.toPath(), ("{\"pkcs12Requests\": ["
                + "{\"id\": 3, \"status\": 1, \"message\": \"Password for alice.p12\", \"info\": \"alice@solmetro.com\","
                + " \"requirePassword\": true, \"requireCert\": false, \"password\": \"s3cret\"},"
                + "{\"id\": 4, \"status\": 0, \"message\": \"One-time password\", \"password\": \"123456\"},"
                + "{\"id\": 5, \"status\": 1, \"message\": \"Password for bob.p12\", \"password\": \"b\"},"
                + "{\"id\": 6, \"status\": 1, \"message\": \"Password for carol.p12\", \"password\": \"c\"}]}").getBytes("UTF-8"));
        GDRuntime.getInstance().setSettingsFile(settings);
        AppRun.signIn("https://acme.my.salesforce.com");

        // the runtime opens the password screen as the container is authorized: the last screen the start opens, on top
        AppRun.start(AppRun.launcherIntent());
        screen = AppRun.start(AppRun.nextStarted());
        assertTrue(screen instanceof GDInternalActivity);
        assertEquals("Password for alice.p12", message());

        // a wrong password stays on the screen; the right one brings the next request
        ok("guess");
        assertEquals("Incorrect password", message());
        AppRun.screenshot(screen, "gd_pkcs_password");
        ok("s3cret");
        assertEquals("One-time password", message());

        // a one-time password: its result comes back from the runtime
        ok("000000");
        assertEquals("Password incorrect", message());
        ok("123456");
        assertEquals("Password for bob.p12", message());

        // Cancel postpones a request; when none is left the screen closes
        cancel();
        assertEquals("Password for carol.p12", message());
        cancel();
        assertTrue(screen.isFinishing());

        // handleClientUnlockRequest rejects the Cancel message type with IllegalArgumentException;
        // any other outcome fails the test.
        try {
            GDPKCSPassword.getInstance().handleClientUnlockRequest(
                    new PKCSUnlockEvent(MsgType.PKCSPasswordMsgTypeCancel, PasswordResultCode.Pkcs12, "5", null));
            fail("Cancel is not an answer the controller takes");
        } catch (IllegalArgumentException expected) {
        }
    }
}
