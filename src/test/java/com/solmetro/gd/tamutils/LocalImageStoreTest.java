/*
 * Robolectric tests for how LocalImageStore picks a TA image for a name and a three-number
 * request. Each test puts TAImageRecord entries with their bytes into a ProviderFileStore, then
 * asks a LocalImageStore to resolve the request to one record. The tests check which record wins
 * and what bytes land in the store's image directory. Every store is built over the same
 * application Context, so a store created later in a test sees what an earlier one cached.
 * Clearing the provider shows that the cache is read from disk rather than from the provider.
 */
package com.solmetro.gd.tamutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LocalImageStoreTest {
    /**
     * Every gtc-passwd record here uses this UUID, and the cached file is looked up under it plus
     * the .tlbin suffix.
     */
    private static final String PASSWD_UUID = "07010000000000000000000000000001";

    @Test
    public void newestCompatibleImageIsFetchedFromTheProviderAndCached() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ProviderFileStore provider = new ProviderFileStore(context);
        // Going by the second test's own comment, the arguments are the name, the UUID, the major,
        // minor and patch numbers, the VSN and the version text.
        provider.addTABinary(new TAImageRecord("gtc-passwd", PASSWD_UUID, 1, 1, 0, 1, "1.1.0"), new byte[]{1, 1});
        provider.addTABinary(new TAImageRecord("gtc-passwd", PASSWD_UUID, 1, 2, 3, 1, "1.2.3"), new byte[]{1, 2, 3});
        provider.addTABinary(new TAImageRecord("gtc-passwd", PASSWD_UUID, 2, 0, 0, 2, "2.0.0"), new byte[]{2});

        LocalImageStore store = new LocalImageStore(context);
        // For the request (1, 1, 1), 1.2.3 is picked over both 1.1.0 and 2.0.0, so the newest
        // record with major 1 wins and the 2.0.0 record is passed over though it is newer.
        TAImageRecord picked = store.resolveVersionToRecord(GTCTrustletInfo.PASSWD_NAME, 1, 1, 1);
        assertEquals("1.2.3", picked.getVersion());
        // The chosen image's bytes are written to the store's image directory under the UUID, and
        // the test reads that file straight from disk.
        File cached = new File(store.getImageDir(), PASSWD_UUID + ".tlbin");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(cached.toPath()));
        // the cached copy is found again by a new store even when the provider is gone
        provider.clearAll();
        // This is a new LocalImageStore object, so 1.2.3 can only come from the file cached on
        // disk by the store above.
        assertEquals("1.2.3", new LocalImageStore(context).resolveVersionToRecord("gtc-passwd", 1, 1, 1).getVersion());

        // no S/MIME image: nothing resolves, and the provider's activation error is reported
        assertNull(store.resolveVersionToRecord(GTCTrustletInfo.SMIME_NAME, 0, 1, 1));
        // The error code is set first and a fresh store is built afterwards, and that fresh
        // store's activation error is the one read.
        provider.setErrorCode(ActivationError.NOC_TEE_NOT_ENABLED);
        LocalImageStore refused = new LocalImageStore(context);
        assertNull(refused.resolveVersionToRecord(GTCTrustletInfo.SMIME_NAME, 0, 1, 1));
        // The error text holds the numeric code in brackets, followed by its message.
        assertEquals("ActivationError(1002): TEE not enabled by NOC", refused.getActivationError().toString());
    }

    @Test
    public void anUpgradeHasAHigherVsnOrTheSameVsnAndAHigherVersion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ProviderFileStore provider = new ProviderFileStore(context);
        provider.addTABinary(new TAImageRecord("gtc-passwd", PASSWD_UUID, 1, 1, 0, 2, "1.1.0"), new byte[]{1});
        // This caches 1.1.0 with VSN 2, so the store on the next step starts from it.
        assertEquals("1.1.0", new LocalImageStore(context).resolveVersionToRecord("gtc-passwd", 1, 1, 1).getVersion());

        // with 1.1.0 VSN 2 cached, a later build of a lower VSN is no upgrade; a higher minor of the same VSN is
        provider.clearAll();
        provider.addTABinary(new TAImageRecord("gtc-passwd", PASSWD_UUID, 1, 1, 5, 1, "1.1.5"), new byte[]{1, 5});
        provider.addTABinary(new TAImageRecord("gtc-passwd", PASSWD_UUID, 1, 2, 0, 2, "1.2.0"), new byte[]{2});
        // The candidates are cached 1.1.0 at VSN 2, 1.1.5 at VSN 1 and 1.2.0 at VSN 2; 1.1.5 loses
        // on VSN (1 < 2), and 1.2.0 ties on VSN and wins on version (1.2 > 1.1).
        assertEquals("1.2.0", new LocalImageStore(context).resolveVersionToRecord("gtc-passwd", 1, 1, 1).getVersion());
    }
}
