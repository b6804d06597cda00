/*
 * Checks the profile that ProfileManager fetches from a directory entry: the display name, a
 * circular avatar painted from the entry's photo, and white initials on a grey disc when the entry
 * has no photo. Each test calls lookup, which resets the launcher, starts a server seeded with one
 * directory entry, and fetches the profile on its own thread. The profile's icon is then drawn
 * into a 64 by 64 bitmap whose pixels the assertions read.
 */
package com.solmetro.launcher.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;

import com.solmetro.enterprise.EnterpriseWebServices;
import com.solmetro.launcher.HostingApp;
import com.solmetro.launcher.LauncherTestSupport;
import com.solmetro.launcher.utils.AvatarDrawable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    private EnterpriseWebServices services;

    @After
    public void tearDown() {
        services.stop();
    }

    private ProfileData lookup(JSONObject user) throws Exception {
        LauncherTestSupport.resetLauncher();
        services = LauncherTestSupport.startServices(new JSONObject().put("directory",
                new JSONObject().put(LauncherTestSupport.USER, user)));
        HostingApp.getInstance().initialize(RuntimeEnvironment.getApplication());
        HostingApp.getInstance().setAuthorized(true);
        ProfileManager.init(RuntimeEnvironment.getApplication());
        final ProfileData[] result = new ProfileData[1];
        // fetchProfile runs off the test thread; the one-element array carries its result out,
        // because a lambda cannot assign a local variable.
        Thread loader = new Thread(() -> result[0] = ProfileManager.getInstance().fetchProfile(LauncherTestSupport.USER));
        loader.start();
        // The wait is capped at 15000 ms; if the fetch has not finished by then, null is returned
        // and the test fails when it uses the profile.
        loader.join(15000);
        return result[0];
    }

    private static Bitmap draw(ProfileData profile) {
        Bitmap out = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // The bounds fill the whole bitmap, so pixel (32, 32) is the icon's centre.
        profile.getIcon().setBounds(0, 0, 64, 64);
        profile.getIcon().draw(new Canvas(out));
        return out;
    }

    @Test
    public void directoryGivesNameAndPhoto() throws Exception {
        Bitmap photo = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ProfileData profile = lookup(new JSONObject().put("DisplayName", "Jane Doe").put("GivenName", "Jane")
                .put("Surname", "Doe").put("Photo", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)));
        assertEquals("Jane Doe", profile.getName());
        assertTrue(((AvatarDrawable) profile.getIcon()).isCircular());
        int centre = draw(profile).getPixel(32, 32);
        // JPEG is lossy, so the centre is checked against ranges rather than against exact red.
        assertTrue(Color.red(centre) > 200 && Color.green(centre) < 60);
    }

    @Test
    public void withoutAPhotoTheInitialsAreDrawn() throws Exception {
        ProfileData profile = lookup(new JSONObject().put("DisplayName", "Jane Doe").put("GivenName", "Jane").put("Surname", "Doe"));
        assertEquals("Jane Doe", profile.getName());
        Bitmap drawn = draw(profile);
        int white = 0;
        // Counts exactly white pixels across all 4096 pixels of the bitmap.
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                if (drawn.getPixel(x, y) == Color.WHITE) white++;
            }
        }
        // white letters on the grey disc
        assertTrue(white > 20);
        // ORing in 0xFF000000 forces full alpha, so only the colour of this point near the top is
        // compared with grey.
        assertEquals(Color.GRAY, drawn.getPixel(32, 4) | 0xFF000000);
    }
}
