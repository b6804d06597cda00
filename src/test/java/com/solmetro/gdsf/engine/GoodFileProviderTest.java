/*
 * Tests the content provider that serves files from the gd.file store to other apps by URI. A
 * query returns the display name, size and MIME type, getType returns the type, and opening the
 * URI yields the file's bytes through a descriptor. setUp signs in, launches the app, writes one
 * file under the folder 005000000000001 and makes AsyncTask work run inline. The test URIs are
 * CONTENT_URI followed by that folder and a file name, and read drains a descriptor into bytes for
 * comparison.
 */
package com.solmetro.gdsf.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.solmetro.gd.file.File;
import com.solmetro.gd.file.FileOutputStream;
import com.solmetro.salesforce1.AppRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

@RunWith(RobolectricTestRunner.class)
public class GoodFileProviderTest {

    /**
     * Known bytes that the queried size and the read-back content are compared against.
     */
    private static final byte[] CONTENT = "Q4 pipeline: 1.2M, 14 deals".getBytes();

    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        AppRun.freshProcess();
        AppRun.signIn("https://acme.my.salesforce.com");
        AppRun.startApp(AppRun.launcherIntent());
        // The folder becomes the first path segment of the URIs below.
        new File("/005000000000001").mkdirs();
        FileOutputStream out = new FileOutputStream("/005000000000001/Q4 report.pdf");
        out.write(CONTENT);
        out.close();
        resolver = AppRun.app().getContentResolver();
        // the host's pipe is a plain file that a read does not wait on: the content is written before openFile returns
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void queryAndOpenFileGiveTheGdFilesNameSizeTypeAndContent() throws Exception {
        Uri uri = Uri.withAppendedPath(GoodFileProvider.CONTENT_URI, "005000000000001/Q4 report.pdf");
        // A null projection returns every column, so each one is looked up by name.
        Cursor c = resolver.query(uri, null, null, null, null);
        c.moveToFirst();
        assertEquals("Q4 report.pdf", c.getString(c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
        assertEquals(CONTENT.length, c.getLong(c.getColumnIndex(MediaStore.MediaColumns.SIZE)));
        assertEquals("application/pdf", c.getString(c.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
        // getType agrees with the MIME_TYPE column.
        assertEquals("application/pdf", resolver.getType(uri));

        ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r");
        assertArrayEquals(CONTENT, read(pfd));
        // No file named tempfile is left in the plain files directory after the open.
        assertFalse(new java.io.File(AppRun.app().getFilesDir(), "tempfile").exists());
    }

    @Test
    public void twoClientsOpeningFilesAtOnceEachGetTheirOwnFile() throws Exception {
        // Each 256 KiB file is filled with one letter, 'a' or 'b', so a client served the other
        // client's file sees different content.
        final byte[][] contents = {new byte[256 * 1024], new byte[256 * 1024]};
        Arrays.fill(contents[0], (byte) 'a');
        Arrays.fill(contents[1], (byte) 'b');
        for (int f = 0; f < 2; f++) {
            FileOutputStream out = new FileOutputStream("/005000000000001/part" + f + ".bin");
            out.write(contents[f]);
            out.close();
        }
        // The threads call the provider directly, without going through the resolver.
        final ContentProvider provider = resolver.acquireContentProviderClient(GoodFileProvider.CONTENT_URI)
                .getLocalContentProvider();
        // A concurrent queue, because both threads add to it.
        final Queue<String> wrong = new ConcurrentLinkedQueue<String>();
        Thread[] clients = new Thread[2];
        for (int f = 0; f < 2; f++) {
            final int file = f;
            clients[f] = new Thread(() -> {
                Uri uri = Uri.withAppendedPath(GoodFileProvider.CONTENT_URI, "005000000000001/part" + file + ".bin");
                // Twenty opens per thread give the two threads' opens many chances to overlap.
                for (int i = 0; i < 20; i++) {
                    try {
                        if (!Arrays.equals(contents[file], read(provider.openFile(uri, "r")))) {
                            wrong.add("part" + file + ": other content");
                        }
                    } catch (IOException e) {
                        wrong.add("part" + file + ": " + e);
                    }
                }
            });
            clients[f].start();
        }
        for (Thread client : clients) {
            client.join();
        }
        // Comparing with an empty list makes a failure print every recorded problem.
        assertEquals(Collections.emptyList(), new ArrayList<String>(wrong));
    }

    @Test
    public void missingFileIsNotFoundAndAPathWithoutANameIsRefused() throws Exception {
        Uri missing = Uri.withAppendedPath(GoodFileProvider.CONTENT_URI, "005000000000001/gone.txt");
        // Only SIZE is requested, so it is column 0; a missing file still gives a row, with size
        // 0.
        Cursor c = resolver.query(missing, new String[] {MediaStore.MediaColumns.SIZE}, null, null, null);
        c.moveToFirst();
        assertEquals(0, c.getLong(0));
        try {
            // Opening a missing file throws FileNotFoundException.
            resolver.openFileDescriptor(missing, "r");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try {
            // A URI ending in a slash has no file name, and the query throws.
            resolver.query(Uri.parse(GoodFileProvider.CONTENT_URI + "/005000000000001/"), null, null, null, null);
            fail();
        } catch (RuntimeException expected) {
        }
    }

    /**
     * AutoCloseInputStream closes the descriptor along with the stream; readAllBytes reads to the
     * end of the stream.
     */
    private static byte[] read(ParcelFileDescriptor pfd) throws IOException {
        FileInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
        byte[] bytes = in.readAllBytes();
        in.close();
        return bytes;
    }
}
