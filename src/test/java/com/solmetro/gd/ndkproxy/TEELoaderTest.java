/*
 * Walks TEELoader through its error codes as its inputs change. With TEE support enabled in
 * settings it starts at 230002, and moves to 230003 once a ProviderFileStore exists. It reaches 0
 * after the listener set on TAMAdapter stores a password trusted-application image during the
 * activation task. Finally, settings without the tee section make setup return false with 230001.
 * The steps depend on order, since each builds on the state left by the one before.
 */
package com.solmetro.gd.ndkproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDTAMListener;
import com.solmetro.gd.runtime.GDRuntime;
import com.solmetro.gd.runtime.GDRuntimeUI;
import com.solmetro.gd.tamutils.ProviderFileStore;
import com.solmetro.gd.tamutils.TAImageRecord;
import com.solmetro.gd.ui.GDInternalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TEELoaderTest {

    @Test
    public void missingImageFailsUntilTheActivationTaskProvidesIt() throws Exception {
        GDRuntime.getInstance().reset();
        File settings = File.createTempFile("gd-settings", ".json");
        Files.write(settings.toPath(), "{\"tee\": {\"supported\": true, \"smime\": false}}".getBytes("UTF-8"));
        GDRuntime.getInstance().setSettingsFile(settings);
        final Activity activity = Robolectric.buildActivity(GDInternalActivity.class).setup().get();
        GDAndroid.getInstance().activityInit(activity);
        assertEquals(230002, TEELoader.getErrorCode()); // no provider has published images
        // Creating the store is the only change before the retry, which is what moves the code
        // from 230002 to 230003.
        new ProviderFileStore(activity);
        TEELoader.retryTEE();
        assertEquals(230003, TEELoader.getErrorCode()); // none for the password trusted application

        final List<String> tickets = new ArrayList<>();
        TAMAdapter.setListener(new GDTAMListener() {
            @Override
            public void doActivationTask(Activity current, String ticket) {
                assertSame(activity, current);
                tickets.add(ticket);
                try {
                    // The image record and a one-byte binary are added inside the callback. The
                    // assertions after sendTAMTicket rely on the callback having run by the time
                    // that call returns.
                    new ProviderFileStore(current).addTABinary(
                            new TAImageRecord("gtc-passwd", "07010000000000000000000000000001", 1, 1, 4, 1, "1.1.4"), new byte[]{7});
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
        });
        // The list check below shows the listener ran exactly once, with this string and the same
        // activity.
        GDRuntimeUI.getInstance().sendTAMTicket("ticket-1");
        assertEquals("[ticket-1]", tickets.toString());
        assertEquals(0, TEELoader.getErrorCode());
        assertTrue(GDRuntimeUI.getInstance().getTEEConfiguration().endsWith(".tastore vsn 1"));

        // An empty JSON object removes the tee section, so the next setup runs without TEE
        // support.
        Files.write(settings.toPath(), "{}".getBytes("UTF-8"));
        GDRuntime.getInstance().setSettingsFile(settings);
        assertFalse(TEELoader.setup(activity));
        assertEquals(230001, TEELoader.getErrorCode());
    }
}
