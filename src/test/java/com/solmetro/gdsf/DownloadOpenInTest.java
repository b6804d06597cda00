/*
 * Robolectric tests for downloading a file link from the app's WebView into the container and
 * handing the file to other GD apps. setUp clears ICC and GD singletons by reflection, reruns the
 * Application, writes a settings file, binds the ICC manager service, signs in and starts the main
 * activity. It also serves a PDF from a local HttpServer whose handler records the Cookie header.
 * Tests fake other apps with installGdApp, start work through the WebView's DownloadListener or
 * the engine, and follow it by idling the main looper until dialogs appear.
 */
package com.solmetro.gdsf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.widget.ListAdapter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.salesforce.androidsdk.auth.HttpAccess;
import com.salesforce.androidsdk.rest.RestClient;
import com.salesforce.androidsdk.ui.sfhybrid.SalesforceDroidGapActivity;
import com.solmetro.gd.file.FileInputStream;
import com.solmetro.gd.runtime.GDRuntime;
import com.solmetro.gdsf.db.DownloadRecordItem;
import com.solmetro.gdsf.db.DownloadfileDataSource;
import com.solmetro.gdsf.engine.Good4SFEngine;
import com.solmetro.gdsf.engine.NotificationCenter;
import com.solmetro.gdsf.file.FileInfo;
import com.solmetro.gdsf.file.FileManager;
import com.solmetro.gdsf.icc.IccService;
import com.solmetro.gdsf.model.App;
import com.solmetro.gt.gfe.util.GTServiceDiscovery;
import com.solmetro.gt.gfe.util.ServiceItem;
import com.solmetro.gt.gfe.util.ServicesRegistryEntry;
import com.solmetro.gt.ndkproxy.icc.IccManagerService;
import com.solmetro.salesforce1.AppRun;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadOpenInTest {

    /**
     * Each fake app's ICC receiving activity filters on this action, and the intent sent from Open
     * in must carry it.
     */
    static final String ICC_COMMAND = "com.solmetro.gd.intent.action.ACTION_ICC_COMMAND";
    /**
     * The download URL ends in this id, and the downloaded file is stored under a folder of this
     * name and its record looked up by it.
     */
    static final String FILE_ID = "068000000000001";

    private SalesforceDroidGapActivity main;
    private WebView webView;
    private HttpServer server;
    private String fileUrl;
    /**
     * Marked volatile because the server handler writes it on a server thread while the test
     * thread reads it.
     */
    private volatile String cookieSent;

    @Before
    public void setUp() throws Exception {
        // a new process: no GD or ICC state left from another test, then the Application starts again
        for (String c : new String[] {"com.solmetro.gt.ndkproxy.icc.IccManager", "com.solmetro.gt.ndkproxy.icc.IccConnectionRegistry",
                "com.solmetro.gt.ndkproxy.icc.SessionRegistrar", "com.solmetro.gt.interdevice_icc.InterDeviceManager",
                "com.solmetro.gd.GDAndroid", "com.solmetro.gd.icc.internal.ServiceClientManager",
                "com.solmetro.gd.icc.internal.ServiceManager"}) {
            // Each listed class keeps its singleton in a static field named instance, and nulling
            // it drops whatever an earlier test left before the Application runs onCreate again.
            ReflectionHelpers.setStaticField(Class.forName(c), "instance", null);
        }
        AppRun.app().onCreate();
        AppRun.freshProcess();
        java.io.File settings = new java.io.File(AppRun.app().getFilesDir().getParentFile(), "gd-settings.json");
        // The runtime is pointed at a JSON settings file that carries the user id.
        Files.write(settings.toPath(), "{\"userId\": \"jane@acme.com\"}".getBytes("UTF-8"));
        GDRuntime.getInstance().setSettingsFile(settings);
        // bindService calls for IccManagerService receive this in-process service's binder.
        shadowOf(AppRun.app()).setComponentNameAndServiceForBindService(new ComponentName(AppRun.app(), IccManagerService.class),
                Robolectric.setupService(IccManagerService.class).onBind(null));
        // The session is set up before the main activity starts, and the cast below needs the
        // launcher to open SalesforceDroidGapActivity.
        AppRun.signIn("https://acme.my.salesforce.com");
        main = (SalesforceDroidGapActivity) AppRun.startApp(AppRun.launcherIntent());
        webView = (WebView) main.findViewById(100);
        // Port 0 asks for any free port, and fileUrl is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sfc/servlet.shepherd/version/download/" + FILE_ID, exchange -> {
            // Records the Cookie header so the test can check that the WebView's session cookie
            // went with the download request.
            cookieSent = exchange.getRequestHeaders().getFirst("Cookie");
            byte[] body = "quarterly figures".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "application/pdf");
            // The Content-Disposition filename, report.pdf, is the name the file is saved and
            // recorded under.
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.pdf\"");
            // The body is exactly 17 bytes, matching the content length passed to onDownloadStart.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        fileUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/sfc/servlet.shepherd/version/download/" + FILE_ID;
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once without waiting for exchanges still in progress.
        server.stop(0);
    }

    /** Another GD app on the device: a launcher activity, an ICC receiving activity, its services in the registry. */
    static void installGdApp(String pkg, String... services) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // A real data directory is needed because the services registry is written through a
        // context created for this package; the same directory serves as the credential-protected
        // one.
        info.applicationInfo.dataDir = Files.createTempDirectory(pkg).toString();
        info.applicationInfo.credentialProtectedDataDir = info.applicationInfo.dataDir;
        shadowOf(AppRun.app().getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(pkg, pkg + ".MainActivity");
        shadowOf(AppRun.app().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher filter makes the package show up as a launchable app, and the ICC filter
        // routes ICC_COMMAND intents to the receiving activity.
        shadowOf(AppRun.app().getPackageManager()).addIntentFilterForActivity(launcher, main);
        ComponentName icc = new ComponentName(pkg, pkg + ".IccReceivingActivity");
        shadowOf(AppRun.app().getPackageManager()).addActivityIfNotPresent(icc);
        shadowOf(AppRun.app().getPackageManager()).addIntentFilterForActivity(icc, new IntentFilter(ICC_COMMAND));
        ServicesRegistryEntry entry = new ServicesRegistryEntry(pkg, "1.0", pkg);
        for (String service : services) {
            // Every service is registered at version 1.0.0.0.
            entry.addServiceItem(new ServiceItem(service, "1.0.0.0"));
        }
        GTServiceDiscovery.registerServices(AppRun.app().createPackageContext(pkg, 0), entry);
    }

    /** Runs the main looper until a dialog other than the given one shows (the download runs on its own thread). */
    static Dialog nextDialog(Dialog shown) throws InterruptedException {
        // Up to 2000 rounds of 10 ms (about 20 seconds), since the download and the dialogs it
        // leads to are driven from a worker thread.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Skipping the dialog passed in lets successive calls step from the progress dialog to
            // the next one.
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog");
    }

    @Test
    public void fileLinkIsDownloadedIntoTheContainerRecordedAndOfferedToOpenIn() throws Exception {
        // Two GD apps, one offering transfer-file and one offering only edit-file, are both
        // expected in the Open in list.
        installGdApp("com.example.docs", "com.solmetro.gdservice.transfer-file");
        installGdApp("com.example.editor", "com.solmetro.gdservice.edit-file");
        // The WebView's cookie for this URL must be sent again on the download request.
        CookieManager.getInstance().setCookie(fileUrl, "sid=session-1");

        // Starts the download the way a link click would, with a content length of 17 bytes.
        shadowOf(webView).getDownloadListener().onDownloadStart(fileUrl, "Mozilla", null, "application/pdf", 17);
        Dialog progress = nextDialog(null);
        // The progress dialog comes first, and the Open in dialog follows once the download ends.
        AlertDialog openIn = (AlertDialog) nextDialog(progress);

        assertEquals("Open in", shadowOf(openIn).getTitle().toString());
        assertEquals(2, openIn.getListView().getAdapter().getCount());
        assertEquals("sid=session-1", cookieSent);
        // The path joins the folder named after the file id and the name taken from
        // Content-Disposition, read back through the container's FileInputStream.
        FileInputStream in = new FileInputStream(FILE_ID + "/report.pdf");
        // One read of up to 64 bytes is expected to return the whole 17-byte body.
        byte[] b = new byte[64];
        int n = in.read(b);
        in.close();
        assertEquals("quarterly figures", new String(b, 0, n, "UTF-8"));
        DownloadfileDataSource db = new DownloadfileDataSource(AppRun.app());
        db.open();
        DownloadRecordItem record = db.getRecordBySfdcId(FILE_ID);
        // After this download the record holds status 0, the display name and the
        // container-relative path.
        assertEquals(0, record.getStatus());
        assertEquals("report.pdf", record.getFileDisplayName());
        assertEquals(FILE_ID + "/report.pdf", record.getFilePath());
        // Only a nonzero create time is required, not any particular value.
        assertTrue(record.getCreateTime() > 0);
    }

    @Test
    public void openInListsEachGdAppOnceAndSendsTheFileToTheChosenOneOverIcc() throws Exception {
        installGdApp("com.example.docs", "com.solmetro.gdservice.transfer-file");
        // The editor offers two services but must still appear only once, and of the three
        // packages only two entries are expected.
        installGdApp("com.example.editor", "com.solmetro.gdservice.transfer-file", "com.solmetro.gdservice.edit-file");
        installGdApp("com.solmetro.gdgma", "com.solmetro.gdservice.transfer-file");
        String path = FILE_ID + "/notes.txt";
        // The file has to exist in the container before the engine can offer it, and an empty file
        // is enough.
        new com.solmetro.gd.file.File(FILE_ID).mkdir();
        new com.solmetro.gd.file.FileOutputStream(path).close();

        // getGDTransferFileProvider gathers the apps that can take the file, and viewFile shows
        // them as the Open in dialog.
        Set<App> apps = Good4SFEngine.getGDTransferFileProvider(main, path);
        Good4SFEngine.viewFile(main, path, apps);
        AlertDialog openIn = (AlertDialog) nextDialog(null);
        ListAdapter list = openIn.getListView().getAdapter();
        assertEquals(2, list.getCount());
        // The list order is not fixed, so the editor's index is worked out first.
        int editor = ((App) list.getItem(0)).packageName.equals("com.example.editor") ? 0 : 1;
        // The editor entry uses transfer-file rather than edit-file, even though it offers both.
        assertEquals(IccService.TRANSFER_FILE, ((App) list.getItem(editor)).service);
        shadowOf(openIn).clickOnItem(editor);

        Intent icc = null;
        // The ICC intent appears only after work on other threads, so the looper is idled and
        // polled up to 500 times.
        for (int i = 0; i < 500 && icc == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            icc = AppRun.nextStarted();
            Thread.sleep(10);
        }
        // The intent is explicit, aimed at the editor's ICC receiving activity with the ICC
        // action.
        assertEquals(new ComponentName("com.example.editor", "com.example.editor.IccReceivingActivity"), icc.getComponent());
        assertEquals(ICC_COMMAND, icc.getAction());
    }

    @Test
    public void plainAppsForTwoFilesAreOneEntryAndAGdAppWithoutAFileSendsNothing() throws Exception {
        installGdApp("com.example.docs", "com.solmetro.gdservice.transfer-file");
        ResolveInfo ri = main.getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.docs"), 0);
        App first = new App(ri, "com.example.docs", FILE_ID + "/a.pdf");
        App second = new App(ri, "com.example.docs", FILE_ID + "/b.pdf");
        // Entries for the same activity and package but different files are equal and hash alike,
        // so a set holds one entry for both.
        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());

        // A GD app entry with no file path must start nothing when triggered.
        new App(ri, "com.example.docs.IccReceivingActivity", null, IccService.TRANSFER_FILE).trigger(main, Utils.getViewIntent("a.pdf"));
        AppRun.idle();
        assertNull(AppRun.nextStarted());
    }

    @Test
    public void scanRetryAlarmAsksForAScanAndTheScannedFilesCanBeLookedUp() throws Exception {
        server.createContext("/services/data/v33.0/chatter/users/me/files", exchange -> {
            // The REST files request gets one file with an id and a title, which the scan is
            // expected to store.
            byte[] body = "{\"files\":[{\"id\":\"069000000000001\",\"title\":\"Plan\"}]}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        final List<String> heard = new ArrayList<String>();
        // Listens for the scan_sfdc_files notification that the retry alarm's receiver should
        // post.
        NotificationCenter.sharedInstance().addObserver("scan_sfdc_files", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        });
        FileManager.scheduleScanRetry();
        // Finds the alarm whose PendingIntent targets RetryScanfileReceiver and fires it directly
        // rather than waiting for it.
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (new ComponentName(main, FileManager.RetryScanfileReceiver.class).equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent())) {
                alarm.operation.send();
            }
        }
        AppRun.idle();
        // Exactly one scan request must have been heard.
        assertEquals(Arrays.asList("scan_sfdc_files"), heard);

        // The REST client points every URL at the local server, so the scan's request reaches the
        // handler above.
        URI base = URI.create("http://127.0.0.1:" + server.getAddress().getPort());
        FileManager.scanFiles(new RestClient(new RestClient.ClientInfo("client-id", base, base, base, "Jane", "jane@acme.com",
                "005000000000001", "00D000000000001", null, null), "access-token", HttpAccess.DEFAULT, null));
        FileInfo file = null;
        // Scanning runs off the main thread, so the lookup is retried until the file shows up or
        // 500 rounds pass.
        for (int i = 0; i < 500 && file == null; i++) {
            AppRun.idle();
            file = FileManager.sharedInstance().searchBySfdcID("069000000000001");
            Thread.sleep(10);
        }
        assertEquals("Plan", file.getTitle());
    }

    @Test
    public void cancelledDownloadReleasesItsWakeLock() throws Exception {
        // Holds back the server's answer until the test cancels, so the download is still running
        // while its progress dialog is up.
        CountDownLatch answer = new CountDownLatch(1);
        server.createContext("/sfc/servlet.shepherd/version/download/069000000000007", exchange -> {
            try {
                // Waits at most ten seconds, then answers 404 with no body.
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        installGdApp("com.example.docs", "com.solmetro.gdservice.transfer-file");
        shadowOf(webView).getDownloadListener().onDownloadStart(fileUrl.replace(FILE_ID, "069000000000007"), "Mozilla",
                null, "application/pdf", 17);
        ProgressDialog progress = (ProgressDialog) nextDialog(null);
        // The download holds a wake lock while it runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Cancelling through the negative button comes first, and the latch then lets the server
        // answer so the download thread can finish and drop the lock.
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        answer.countDown();
        // The lock is released on another thread, so the looper is idled for up to 1000 rounds of
        // 10 ms.
        for (int i = 0; i < 1000 && ShadowPowerManager.getLatestWakeLock().isHeld(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aDownloadThatBreaksOffShowsAnErrorAndOffersNoFile() throws Exception {
        // a server that sends 7 of the 17 bytes it announced, then closes the connection
        ServerSocket broken = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Serves each connection the same cut-off reply until the server socket is closed; accept
        // then throws and the thread returns.
        new Thread(() -> {
            while (true) {
                try (Socket s = broken.accept()) {
                    // Reads once to take in the request before replying.
                    s.getInputStream().read(new byte[4096]);
                    // The socket is closed by try-with-resources right after this write, so the
                    // client sees the body end early.
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 17\r\n"
                            + "Content-Disposition: attachment; filename=\"report.pdf\"\r\n\r\nquarter").getBytes("UTF-8"));
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        installGdApp("com.example.docs", "com.solmetro.gdservice.transfer-file");
        shadowOf(webView).getDownloadListener().onDownloadStart("http://127.0.0.1:" + broken.getLocalPort()
                + "/sfc/servlet.shepherd/version/download/069000000000008", "Mozilla", null, "application/pdf", 17);
        Dialog shown = nextDialog(null);
        // the download may end before the progress dialog is looked at
        AlertDialog error = (AlertDialog) (shown instanceof ProgressDialog ? nextDialog(shown) : shown);
        // Closing the server socket also ends the serving thread.
        broken.close();
        assertEquals("Network failure", shadowOf(error).getTitle().toString());
        DownloadfileDataSource db = new DownloadfileDataSource(AppRun.app());
        db.open();
        // The broken download leaves its record at status 9, as the 404 case below does.
        assertEquals(9, db.getRecordBySfdcId("069000000000008").getStatus());
    }

    @Test
    public void failedDownloadsShowTheirError() throws Exception {
        // No context matches this id's path, so HttpServer itself answers 404 Not Found.
        String missing = fileUrl.replace(FILE_ID, "069000000000009");
        installGdApp("com.example.docs", "com.solmetro.gdservice.transfer-file");
        shadowOf(webView).getDownloadListener().onDownloadStart(missing, "Mozilla", null, "application/pdf", 17);
        Dialog progress = nextDialog(null);
        AlertDialog error = (AlertDialog) nextDialog(progress);
        assertEquals("Network failure", shadowOf(error).getTitle().toString());
        // The error message shows the HTTP status line.
        assertEquals("HTTP/1.1 404 Not Found", shadowOf(error).getMessage().toString());
        DownloadfileDataSource db = new DownloadfileDataSource(AppRun.app());
        db.open();
        assertEquals(9, db.getRecordBySfdcId("069000000000009").getStatus());

        ShadowConnectivityManager network = shadowOf((ConnectivityManager) AppRun.app().getSystemService(Context.CONNECTIVITY_SERVICE));
        // With no active network the download is refused up front with a toast, and no dialogs are
        // shown.
        network.setActiveNetworkInfo(null);
        shadowOf(webView).getDownloadListener().onDownloadStart(fileUrl, "Mozilla", null, "application/pdf", 17);
        AppRun.idle();
        assertEquals("Network is not available.", ShadowToast.getTextOfLatestToast());
    }
}
