/*
 * Puts a value into Robolectric's ANDROID_ID secure setting and checks that
 * DeviceIdProvider.getDeviceId returns that same string for the application.
 */
package com.solmetro.gt.ndkproxy.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdProviderTest {

    @Test
    public void deviceIdIsTheAndroidIdWhenNoPhoneIdMayBeRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's settings provider is writable from the test, so the expected id is exactly
        // the string stored here.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f2a3b4c5d6e7f");
        assertEquals("5e1f2a3b4c5d6e7f", DeviceIdProvider.getDeviceId(app));
    }
}
