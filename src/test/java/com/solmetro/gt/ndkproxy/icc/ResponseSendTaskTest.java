/*
 * Starts IccManagerService under Robolectric and obtains an IccManager from it. It then gives a
 * connection for one address a request id, runs a ResponseSendTask for a resolution naming that
 * address, and checks that the request id reaches the started activity's data.
 */
package com.solmetro.gt.ndkproxy.icc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.solmetro.gt.icc.IccIntentParser;
import com.solmetro.gt.protocol.IccResolution;
import com.solmetro.gt.transport.sender.MessageSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class ResponseSendTaskTest {

    @Test
    public void responseGoesOverTheConnectionOfItsAddressWithItsRequestId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IccManagerService service = Robolectric.setupService(IccManagerService.class);
        // A bindService call for IccManagerService is answered with this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IccManagerService.class), service.onBind(null));
        // getInstance runs on another thread while this thread idles the main looper every 5 ms,
        // so work posted to the main looper can run until the manager is ready.
        FutureTask<IccManager> manager = new FutureTask<IccManager>(() -> IccManager.getInstance(app, null));
        new Thread(manager).start();
        while (!manager.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        String address = "com.solmetro.gd.GDIccReceivingActivity";
        manager.get().createAndAddConnection(address, false).requestId = "req-7";
        new ResponseSendTask(new IccResolution(true, app.getPackageName(), IccActivity.class.getName(), null, null, address),
                "CON_RESP", null, new MessageSender(app)).run();
        // The response arrives as a started activity whose EXTRA_DATA extra is a map.
        Map<?, ?> data = (Map<?, ?>) shadowOf(app).getNextStartedActivity().getSerializableExtra(IccIntentParser.EXTRA_DATA);
        assertEquals("req-7", data.get("requestId"));
    }
}
