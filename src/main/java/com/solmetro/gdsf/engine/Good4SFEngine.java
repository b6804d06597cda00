/*
 * Holds app-wide static state (the authorization flag, main content and activity status, last
 * click time and current URL) and finds GD apps that can receive a file. The two lookup methods
 * take the apps registered for the transfer-file, edit-file or send-mail ICC services, keep those
 * with a launcher activity on the device, and wrap each one as an App tied to the file and its
 * service. viewFile and sendMail show such a set in an OpenInDialogFragment, and viewFile
 * broadcasts a warning dialog status instead when the set is null or empty.
 */
package com.solmetro.gdsf.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.solmetro.gd.GDAppDetail;
import com.solmetro.gdsf.GDForSFGapViewClient;
import com.solmetro.gdsf.Utils;
import com.solmetro.gdsf.icc.IccService;
import com.solmetro.gdsf.logging.Log;
import com.solmetro.gdsf.model.App;
import com.solmetro.gdsf.ui.fragment.OpenInDialogFragment;
import com.salesforce.androidsdk.R;
import com.salesforce.androidsdk.app.SalesforceSDKManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Good4SFEngine {
    private static String[] defaultApps = { "com.solmetro.goodshare", "com.comtrade.grobot"};
    /**
     * Written by GDStateHandler on authorize, lock and wipe; volatile, so a read on any thread
     * sees the latest write.
     */
    public static volatile boolean isAuthorized;

    private static boolean isMainContentLoaded = false;
    private static ActivityStatus mainActivityStatus = ActivityStatus.UNKNOWN;
    /**
     * Time of the last click.
     */
    public static long lastClickTime;
    /**
     * Package-private; outside callers set it through setCurWorkedUrl, which leaves it unchanged
     * for sObject URLs.
     */
    static String curWorkedUrl;
    
    public static void setMainContentLoaded(boolean isMainContentLoaded) {
        Good4SFEngine.isMainContentLoaded = isMainContentLoaded;
    }

    public static boolean isMainContentLoaded() {
        return isMainContentLoaded;
    }

    
    public static enum ActivityStatus {
        UNKNOWN, DESTROYED, PAUSED, RESUMED 
    };

    
    public static long getLastClickTime() {
        return lastClickTime;
    }

    public static void setLastClickTime(long lastClickTime) {
        Good4SFEngine.lastClickTime = lastClickTime;
    }

    public static ActivityStatus getMainActivityStatus() {
        return mainActivityStatus;
    }

    public static void setMainActivityStatus(ActivityStatus mainActivityStatus) {
        Good4SFEngine.mainActivityStatus = mainActivityStatus;
    }

    public static void viewFile(Activity activity, String fileAbsolutePath, Set<App> availableViewerApps) {
        Intent localIntent = Utils.getViewIntent(fileAbsolutePath);
        // With no viewer app, a non-cancelable WarningDialog status carrying a title and message
        // is broadcast through NotificationCenter.sendStatus, and no chooser is shown.
        if ((availableViewerApps == null) || (availableViewerApps.size() == 0)) {
            Bundle bundle = new Bundle();
            bundle.putString("title", "Will not download file");
            bundle.putString("message", activity.getString(R.string.gdsf_no_gd_editor_found));
            bundle.putBoolean("cancelable", false);
            NotificationCenter.sendStatus(GDForSFGapViewClient.LoadingStatus.WarningDialog, bundle);
        } else {
            OpenInDialogFragment dialog = new OpenInDialogFragment(availableViewerApps, localIntent);
            dialog.show(activity);
        }
    }

    /**
     * Returns true only when at least one send-mail app was found and its dialog shown. The
     * context is cast to Activity for the dialog, so it must be one whenever an app is found.
     */
    public static boolean sendMail(Context context, String fileAbsolutePath) {
        boolean existMailApp = false;
        Intent localIntent = Utils.getEmailIntent(fileAbsolutePath);
        Set<App> apps = Good4SFEngine.getSupportedMailServiceProvider(context, localIntent, fileAbsolutePath);

        if (apps.size() == 0) {
            existMailApp = false;
        } else {
            OpenInDialogFragment dialog = new OpenInDialogFragment(apps, localIntent);
            dialog.show((Activity) context);
            existMailApp = true;
        }
        return existMailApp;
    }

    public static Set<App> getGDTransferFileProvider(Activity activity, String fileFullPath) {
        Intent localIntent = Utils.getViewIntent(fileFullPath);
        return Good4SFEngine.getSupportedActivities(activity, localIntent, fileFullPath);
    }

    
    public static Set<App> getSupportedMailServiceProvider(Context context, Intent intent, String fullFileName) {
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
        Set<App> retApps = new HashSet<App>(infos.size());
        Map<String, GDAppDetail> sendMailApps = IccService.SEND_MAIL.getAvailableGDServiceApps();
        // Each GD app registered for the send-mail service is kept only if its package has a
        // launcher activity, found by a MAIN/LAUNCHER query limited to that package.
        for (String pkgName : sendMailApps.keySet()) {
            Log.i("Good4SFEngine.getSupportedActivities", "GD API Find service: " + sendMailApps.get(pkgName).getAddress() + "|" + sendMailApps.get(pkgName).getApplicationId());
            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            resolveIntent.setPackage(pkgName);
            List<ResolveInfo> resolveInfoList = manager.queryIntentActivities( resolveIntent, 0);
            if (resolveInfoList == null || resolveInfoList.size() == 0) {
                continue;
            }
            // Only the first launcher activity of the package is wrapped, together with the
            // service address and the file name.
            ResolveInfo info = resolveInfoList.iterator().next();
            if (info != null) {
                 retApps.add(new App(info, sendMailApps.get(pkgName).getAddress(), fullFileName, IccService.SEND_MAIL));
            }
        }
        return retApps;
    }
    
    /**
     * Adds transfer-file apps first, then edit-file apps not already registered for transfer;
     * packages rejected by isNotGoodAccess are left out of both. Example: a package registered for
     * both services appears once, as a TRANSFER_FILE App, because the edit loop skips it as a
     * duplicate.
     */
    public static Set<App> getSupportedActivities(Context context, Intent intent, String fullFileName) {
        
        PackageManager manager = context.getPackageManager();
        Set<App> retApps =  new HashSet<App>();
        
        Map<String, GDAppDetail> transferFileApps = IccService.TRANSFER_FILE.getAvailableGDServiceApps();
        Map<String, GDAppDetail> editFileApps = IccService.EDIT_FILE.getAvailableGDServiceApps();
        
        for (String pkgName : transferFileApps.keySet()) {
            Log.i("Good4SFEngine.getSupportedActivities", "GD API Find service: " + transferFileApps.get(pkgName).getAddress() + "|" + transferFileApps.get(pkgName).getApplicationId());
            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            resolveIntent.setPackage(pkgName);
            List<ResolveInfo> resolveInfoList = manager.queryIntentActivities(resolveIntent, 0);
            if (resolveInfoList == null || resolveInfoList.size() == 0) {
                continue;
            }
            ResolveInfo info = resolveInfoList.iterator().next();
            if (info != null && isNotGoodAccess(pkgName)) {
                 retApps.add(new App(info, transferFileApps.get(pkgName).getAddress(), fullFileName, IccService.TRANSFER_FILE));
            }
        }

        // Packages registered for both services, found as the intersection of the two key sets by
        // a nested loop.
        ArrayList<String> duplicateProviders = new ArrayList<String>();
        for (String editfilePkg : editFileApps.keySet()) {
            for (String transferFilePkg : transferFileApps.keySet()) {
                if (editfilePkg.equals(transferFilePkg)) {
                    duplicateProviders.add(editfilePkg);
                }
            }
        }
        
        for (String pkgName : editFileApps.keySet()) {
            Log.i("Good4SFEngine.getSupportedActivities", "GD API Find service: " + editFileApps.get(pkgName).getAddress() + "|" + editFileApps.get(pkgName).getApplicationId());
            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            resolveIntent.setPackage(pkgName);
            List<ResolveInfo> resolveInfoList = manager.queryIntentActivities(resolveIntent, 0);
            if (resolveInfoList == null || resolveInfoList.size() == 0) {
                continue;
            }
            ResolveInfo info = resolveInfoList.iterator().next();
    
            // A package with a launcher activity is added only if it is not in the duplicate list
            // and passes the package name check.
            if (info != null && (!duplicateProviders.contains(pkgName)) && isNotGoodAccess(pkgName)) {
                 retApps.add(new App(info, editFileApps.get(pkgName).getAddress(), fullFileName, IccService.EDIT_FILE));
            }
        }

        return retApps;
   
    }
    
    /**
     * True unless pkgName equals one of the five listed package names, which are never offered as
     * file targets.
     */
    private static boolean isNotGoodAccess(String pkgName) {
        return !pkgName.equals("com.solmetro.gdgma") && !pkgName.equals("com.solmetro.ent.gdgma") && !pkgName.equals("com.solmetro.beta.gdgma") && !pkgName.equals("com.solmetro.beta1.gdgma") && !pkgName.equals("com.solmetro.beta2.gdgma");
    }
    /**
     * Forces the user to log in again.
     */

    public static void relogin(Context ctx) {
        // Delegates to the Salesforce SDK logout with a null activity and false as the second
        // argument.
        SalesforceSDKManager.getInstance().logout(null, false);
    }


    public static String getCurWorkedUrl() {
        return curWorkedUrl;
    }


    public static void setCurWorkedUrl(String curWorkedUrl) {
        Log.i("Good4SFEngine.setCurWorkedUrl", Log.obfuscatePath(curWorkedUrl));
        // A URL containing sObject keeps the previous value: after setting /home and then
        // /sObject/x, getCurWorkedUrl still returns /home. A null argument throws
        // NullPointerException at contains.
        if (!curWorkedUrl.contains("sObject")) { // sObject URLs are not stored
            Good4SFEngine.curWorkedUrl = curWorkedUrl;
        }
    }
    
}
