package com.solmetro.gdsf.engine;

import com.salesforce.androidsdk.app.SalesforceSDKManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.List;

/**
 * Deletes a fixed list of legacy shared-preference files from the app's data directory and leaves
 * every other preference file in place.
 */
public class UpgradeManagerHelper {

    public static void resetAll() {
        final String sharedPrefPath
            = SalesforceSDKManager.getInstance().getAppContext().getApplicationInfo().dataDir + "/shared_prefs";
        final File dir = new File(sharedPrefPath);
        final FilenameFilter fileFilter = new LegacyPrefFileFilter();

        // NB "listFiles" can also return null
        final File[] files = dir.listFiles();
        // If the directory does not exist, nothing is deleted and no error is raised.
        if (files != null) {
            for (File file : files) {
                if (file != null && fileFilter.accept(dir, file.getName())) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Helper class to compare filenames to specific filenames.
     * When filenames match in 'accept' function, the file is to be deleted in the parent function.
     */
    private static class LegacyPrefFileFilter implements FilenameFilter {
        /**
         * Names must match the whole filename exactly, case included; prefixes or similar names
         * are kept.
         */
        private static final List<String> LEGACY_PREF_FILES = Arrays.asList(
                "a.xml",
                "AppPolicyManager.xml",
                "sfdc_gapviewclient.xml",
                "uuids2.xml",
                "mobile_policy.xml");
        @Override
        public boolean accept(File dir, String filename) {
            // A null name never matches, so it is never selected for deletion.
            return filename != null && LEGACY_PREF_FILES.contains(filename);
        }
    }

}
