/*
 * Tests the package's File, FileInputStream, FileOutputStream and RandomAccessFile, which show
 * plaintext while keeping encrypted data in the GD container; java.io.File is used to look at the
 * real copy on disk. The tests cover write, append and read-back, directory listing, renaming and
 * deleting, random access, failure after a wipe, and log upload to a local HTTP server plus export
 * to the files folder. Each test starts from a reset runtime.
 */
package com.solmetro.gd.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.runtime.GDRuntime;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SecureFileTest {
    Context context;

    @Before
    public void setUp() {
        GDRuntime.getInstance().reset();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Sizes the buffer from available(), reads once, then asserts the stream is at its end so that
     * nothing was left unread.
     */
    private static String readAll(FileInputStream in) throws IOException {
        byte[] b = new byte[in.available()];
        int n = in.read(b);
        assertEquals(-1, in.read());
        in.close();
        return new String(b, 0, n, "UTF-8");
    }

    @Test
    public void writtenFilesReadBackAndLieEncryptedInTheContainerDirectory() throws Exception {
        FileOutputStream out = GDFileSystem.openFileOutput("settings_pref", GDFileSystem.MODE_PRIVATE);
        out.write("S \"server\" \"https://login.example.com\"\n".getBytes("UTF-8"));
        out.close();
        // MODE_APPEND adds to the file written above instead of replacing it.
        out = GDFileSystem.openFileOutput("settings_pref", GDFileSystem.MODE_APPEND);
        out.write("I tabs 3\n".getBytes("UTF-8"));
        out.close();

        String text = "S \"server\" \"https://login.example.com\"\nI tabs 3\n";
        assertEquals(text, readAll(GDFileSystem.openFileInput("settings_pref")));
        // length() reports the plaintext size; the text is ASCII, so its character count equals
        // its byte count.
        assertEquals(text.length(), new File("settings_pref").length());
        // A leading slash names the same file as the bare name.
        assertEquals(text, readAll(new FileInputStream(new File("/settings_pref"))));

        // getAbsoluteEncryptedPath gives the real file, which must sit under the container
        // directory and outside each app data folder listed below.
        java.io.File onDisk = new java.io.File(GDFileSystem.getAbsoluteEncryptedPath("settings_pref"));
        assertTrue(onDisk.getPath().startsWith(GDRuntime.getInstance().getContainerDir().getPath()));
        String dataDir = context.getFilesDir().getParent();
        for (String wiped : new String[] {"databases", "app_database", "cache", "files", "app_webview"}) {
            assertFalse(onDisk.getPath().startsWith(dataDir + "/" + wiped + "/"));
        }
        byte[] raw = Files.readAllBytes(onDisk.toPath());
        // Reading the raw bytes as ISO-8859-1 keeps one char per byte, so a plaintext server name
        // would show up in the string.
        assertFalse(new String(raw, "ISO-8859-1").contains("login.example.com"));

        // a second file of the same content is encrypted differently
        out = new FileOutputStream("copy");
        out.write(text.getBytes("UTF-8"));
        out.close();
        assertFalse(Arrays.equals(raw, Files.readAllBytes(new java.io.File(GDFileSystem.getAbsoluteEncryptedPath("copy")).toPath())));
    }

    @Test
    public void directoriesListRenameAndDelete() throws Exception {
        File dir = new File("gdsfres");
        assertTrue(dir.mkdir());
        File cached = new File("gdsfres/abc");
        FileOutputStream out = new FileOutputStream(cached);
        out.write(1);
        out.close();
        assertTrue(new File("gdsfres", "def").createNewFile());
        assertEquals(0, new File("gdsfres/def").length());

        java.io.File[] children = dir.listFiles();
        Arrays.sort(children);
        assertEquals("gdsfres/abc", children[0].getPath());
        assertEquals(1, children[0].length());
        assertEquals(Arrays.asList("def"), Arrays.asList(dir.list((d, name) -> name.startsWith("d"))));
        // Paths stay relative as given, so the parent is plain "gdsfres".
        assertEquals("gdsfres", cached.getParentFile().getPath());

        assertTrue(cached.renameTo(new File("gdsfres/ghi")));
        assertFalse(cached.exists());
        assertTrue(new File("gdsfres/ghi").isFile());
        for (java.io.File child : dir.listFiles()) {
            assertTrue(child.delete());
        }
        assertEquals(0, dir.list().length);
    }

    @Test
    public void randomAccessReadsAndWritesAtAnyPosition() throws Exception {
        RandomAccessFile f = new RandomAccessFile("data.bin", "rw");
        f.writeInt(7);
        f.writeUTF("twenty bytes of text");
        f.seek(2);
        f.writeShort(0x0102);
        f.seek(0);
        // writeShort at offset 2 replaced the bytes 00 07 with 01 02, so the first int now reads
        // 0x00000102 instead of 7.
        assertEquals(0x00000102, f.readInt());
        assertEquals("twenty bytes of text", f.readUTF());
        // The file is 26 bytes: 4 bytes of int, 2 bytes of UTF length and 20 bytes of text.
        assertEquals(26, f.length());
        f.setLength(4);
        f.close();
        byte[] b = new byte[4];
        FileInputStream in = new FileInputStream("data.bin");
        in.skip(1);
        in.mark(0);
        // After skipping one byte only three remain, so a read of four returns 3 and fills b with
        // 0, 1, 2, leaving b[3] at 0.
        assertEquals(3, in.read(b, 0, 4));
        // reset returns to the mark at offset 1, so the next reads give 0 and then 1.
        in.reset();
        assertEquals(0, in.read());
        assertEquals(1, in.read());
        assertArrayEquals(new byte[] {0, 1, 2, 0}, b);
    }

    @Test
    public void afterAWipeFilesFailAsWiped() throws Exception {
        FileOutputStream out = new FileOutputStream("secret");
        out.write(42);
        // Wiping while out is still open makes its next write fail with IOException.
        GDRuntime.getInstance().wipe();
        try {
            out.write(43);
            fail();
        } catch (IOException expected) {
        }
        // After the wipe, opening for reading or writing fails as if the file did not exist, and
        // neither the plain path nor the encrypted path exists.
        try {
            new FileInputStream("secret");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try {
            GDFileSystem.openFileOutput("secret", GDFileSystem.MODE_PRIVATE);
            fail();
        } catch (FileNotFoundException expected) {
        }
        assertFalse(new File("secret").exists());
        assertFalse(new java.io.File(GDFileSystem.getAbsoluteEncryptedPath("secret")).exists());
        GDRuntime.getInstance().reset();
        assertTrue(new File("x").getPath().isEmpty());
    }

    @Test
    public void logsAreUploadedToTheEnterpriseServerAndExported() throws Exception {
        final BlockingQueue<String> received = new ArrayBlockingQueue<String>(1);
        // Port 0 lets the system pick a free port, and the settings then point logUploadUrl at
        // that port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logs", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            // Status 204 with length -1 answers with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            java.io.File settings = java.io.File.createTempFile("gdsettings", ".json");
            Files.write(settings.toPath(), ("{\"logUploadUrl\":\"http://127.0.0.1:" + server.getAddress().getPort()
                    + "/logs\"}").getBytes("UTF-8"));
            GDRuntime.getInstance().setSettingsFile(settings);
            GDLog.log(12, "policy check failed");
            GDFileSystem.uploadLogs();
            // Waits up to 10 seconds for the handler to queue the uploaded body.
            String body = received.poll(10, TimeUnit.SECONDS);
            // The uploaded log ends with the level and message written just before, as "12 policy
            // check failed".
            assertTrue(body, body.endsWith("12 policy check failed\n"));
        } finally {
            server.stop(0);
        }
        // Export writes gd_log.txt into the app's files folder, and that file holds the same
        // entry.
        GDFileSystem.exportLogFileToFilesFolder();
        assertTrue(new String(Files.readAllBytes(new java.io.File(context.getFilesDir(), "gd_log.txt").toPath()), "UTF-8")
                .contains("12 policy check failed\n"));
    }
}
