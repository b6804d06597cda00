/*
 * Keeps three maps from file id to FileInfo: owned files, files shared with the user and files in
 * the user's groups, each filled by an asynchronous REST listing. scanFiles builds a fresh
 * manager, publishes it as the shared instance and starts all three requests together, so lookups
 * made before the replies arrive find empty maps. Each successful reply clears its map and refills
 * it. A failed request only logs a warning, and a parse failure after the clear can leave the map
 * partly filled. scheduleScanRetry sets a one-shot alarm whose receiver posts a scan notification
 * a minute later.
 */
package com.solmetro.gdsf.file;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmetro.gdsf.engine.NotificationCenter;
import com.solmetro.gdsf.logging.Log;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.rest.RestClient;
import com.salesforce.androidsdk.rest.RestRequest;
import com.salesforce.androidsdk.rest.RestResponse;
import com.salesforce.androidsdk.rest.files.FileRequests;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;

public class FileManager {

    private static final long ONE_MINUTE = 60 * 1000;
    HashMap<String, FileInfo> filesOwned = new HashMap<String, FileInfo>();
    HashMap<String, FileInfo> filesShared = new HashMap<String, FileInfo>();
    HashMap<String, FileInfo> filesInGroup = new HashMap<String, FileInfo>();
    private RestClient restClient;
    private static FileManager sharedInstance = null;

    public FileManager(RestClient client) {
        this.restClient = client;
    }

    protected void scanFilesOwned() {
        performRequest(restClient, FileRequests.ownedFilesList(null, null), filesOwned);
    }

    protected void scanFilesInGroups() {
        performRequest(restClient, FileRequests.filesInUsersGroups(null, null), filesInGroup);
    }

    protected void scanFilesSharedWithUser() {
        performRequest(restClient, FileRequests.filesSharedWithUser(null, null), filesShared);
    }

    /**
     * The map parameter hides the field filesInGroup, so any of the three maps can be passed, and
     * that map is the one refilled.
     */
    protected void performRequest(RestClient client, RestRequest request, final HashMap<String, FileInfo> filesInGroup) {
        client.sendAsync(request, new RestClient.AsyncRequestCallback() {
            @Override
            public void onSuccess(RestRequest request, RestResponse result) {
                try {
                    // The clear happens only on success, so a failed request leaves the previous
                    // contents in place.
                    filesInGroup.clear();
                    JSONArray records = result.asJSONObject().getJSONArray("files");
                    if (records.length() == 0) {
                        Log.i(FileManager.this, "No files found");
                    } else {
                        FileInfo fileInfo = null;
                        for (int i = 0; i < records.length(); i++) {
                            fileInfo = new FileInfo(records.getJSONObject(i));
                            // Keyed by getSfdcId, so a repeated id keeps the last record, and
                            // records without an id all share the fallback key.
                            filesInGroup.put(fileInfo.getSfdcId(), fileInfo);
                        }
                    }
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception exception) {
                Log.w(FileManager.this, exception.toString());
            }
        });
    }

    public static void scanFiles(RestClient client) {
        if (client != null) {
            FileManager fileManager = new FileManager(client);
            // Published before the requests start, which replaces the previous manager and its
            // filled maps.
            sharedInstance = fileManager;
            fileManager.scanFilesOwned();
            fileManager.scanFilesInGroups();
            fileManager.scanFilesSharedWithUser();
        }
    }

    /**
     * The file manager of the last scan, or null before the first one.
     */
    public static FileManager sharedInstance() {
        return sharedInstance;
    }

    public static void scheduleScanRetry() {
        long backoffTimeMs = ONE_MINUTE;
        Context appContext = SalesforceSDKManager.getInstance().getAppContext();

        Calendar cal = Calendar.getInstance();

        // 60,000 ms fits in an int, so the cast keeps the value.
        cal.add(Calendar.MILLISECOND, (int)backoffTimeMs);

        Intent retryIntent = new Intent(appContext, RetryScanfileReceiver.class);

        // FLAG_ONE_SHOT lets this pending intent fire only once.
        PendingIntent retryPIntent = PendingIntent.getBroadcast(appContext, 1, retryIntent, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP counts in wall-clock time and wakes the device when the minute is up.
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), retryPIntent);
    }


    /**
     * Checks owned, then shared, then group files and returns the first match, or null when none
     * of the maps holds the id.
     */
    public FileInfo searchBySfdcID(String sfdcId) {
        FileInfo fileInfo = filesOwned.get(sfdcId);
        if (fileInfo ==null) {
            fileInfo = filesShared.get(sfdcId);
            if (fileInfo ==null) {
                fileInfo = filesInGroup.get(sfdcId);
            }
        }
        return fileInfo;
    }

    public static class RetryScanfileReceiver extends BroadcastReceiver {
        public RetryScanfileReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(this, "");
            // Only posts the notification; the rescan itself is left to observers of
            // scan_sfdc_files.
            NotificationCenter.sharedInstance().postNotification("scan_sfdc_files");
        }
    }
}
