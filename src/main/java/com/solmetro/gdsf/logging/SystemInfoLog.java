/*
 * Collects the app's package name, version name, version code, build number and the device id, and
 * writes them as one info line through Log. A single instance is created lazily from the
 * SalesforceSDKManager application context. sharedInstance throws if that context is not yet
 * available, so it must be called only after the SDK is initialized. Each value is stored in a
 * static field after its first lookup, including the default used when the lookup fails, so it is
 * never retried. PackageInfo is kept in a SoftReference and is fetched again if it has been
 * collected.
 */
package com.solmetro.gdsf.logging;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.salesforce.androidsdk.app.SalesforceSDKManager;

import java.lang.ref.SoftReference;

public class SystemInfoLog {
    private static final String TAG = "SystemInfoLog";
    private static final String DEFAULT_VERSION_NAME = "1.0.0";
    private static final String DEFAULT_BUILD_NUMBER = "1";
    private static final String DEFAULT_APP_ID = "com.solmetro.salesforce1";
    private static String mAppId = null;
    private static String mAppVersion = null;
    private static Integer mVersionCode = null;
    private static String mAppBuildNumber = null;
    private static final Integer DEFAULT_VERSION_CODE = 0;
    private static SystemInfoLog systemInfoLog = null;
    private SoftReference<PackageInfo> mPackageInfoReference;
    private Context _ctx = null;

    /**
     * Output has the form
     * "SystemInfo:ProductId:<id>|ProductionVersion:<name>|VersionCode:<code>|BuildNumber:<n>|IMEI:<id>";
     * exceptions from sharedInstance or getImei propagate to the caller.
     */
    public void logProductInfo() throws Exception {
        StringBuffer sb = new StringBuffer();
        sb.append("SystemInfo:").append("ProductId:").append(getProductId()).append("|")
                .append("ProductionVersion:").append(getProductVersion()).append("|")
                .append("VersionCode:").append(getProductVersionCode()).append("|")
                .append("BuildNumber:").append(getProductBuildNumber()).append("|")
                .append("IMEI:").append(getImei());
        Log.i(TAG, sb.toString());
    }

    private SystemInfoLog(Context ctx) {
        this._ctx = ctx;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static SystemInfoLog sharedInstance() throws Exception {
        if (systemInfoLog == null) {
            if (SalesforceSDKManager.getInstance() == null || SalesforceSDKManager.getInstance().getAppContext() == null) {
                throw new Exception("Never call SystemInfoLog.sharedInstance() before the app is initinized");
            }
            systemInfoLog = new SystemInfoLog(SalesforceSDKManager.getInstance().getAppContext());
        }

        return systemInfoLog;
    }

    private static String getImei() {
        // getDeviceId requires the phone-state permission on Android; nothing here catches its
        // failure.
        TelephonyManager mngr = (TelephonyManager) SalesforceSDKManager.getInstance().getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        return mngr.getDeviceId();
    }

    /**
     * On NameNotFoundException it returns null and clears the reference, so the next call asks the
     * package manager again.
     */
    public PackageInfo getPackageInfo() {
        PackageInfo mPackageInfo = null;
        if (mPackageInfoReference != null) {
            mPackageInfo = mPackageInfoReference.get();
        }
        if (null == mPackageInfo) {
            try {
                mPackageInfo = _ctx.getPackageManager().getPackageInfo(
                        _ctx.getPackageName(), PackageManager.GET_META_DATA);
                mPackageInfoReference = new SoftReference<PackageInfo>(mPackageInfo);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(this, "Could not find the package name: " + e.getMessage());
                mPackageInfoReference = null;
            }
        }
        return mPackageInfo;
    }

    /**
     * Static, so it reaches the context through sharedInstance and can throw when the app is not
     * yet initialized.
     */
    public static String getProductVersion() throws Exception {
        if (mAppVersion == null) {
            PackageInfo info = sharedInstance().getPackageInfo();
            if (info == null) {
                // fall back to a default value
                mAppVersion = DEFAULT_VERSION_NAME;
                Log.e(TAG, "Cannot get ProductVersion");
            } else {
                mAppVersion = info.versionName;
            }
        }
        return mAppVersion;
    }

    public static Integer getProductVersionCode() throws Exception {
        if (mVersionCode == null) {
            PackageInfo info = sharedInstance().getPackageInfo();
            if (info == null) {
                // fall back to a default value
                mVersionCode = DEFAULT_VERSION_CODE;
                Log.e(TAG, "Cannot get ProductVersionCode");
            } else {
                mVersionCode = info.versionCode;
            }
        }
        return mVersionCode;
    }

    public String getProductBuildNumber() {
        if (mAppBuildNumber == null) {
            try {
                ApplicationInfo ai = _ctx.getPackageManager().getApplicationInfo(_ctx.getPackageName(), PackageManager.GET_META_DATA);
                // Bundle.getInt returns 0 when the key is absent; if the app has no meta-data at
                // all, the resulting exception is caught and "1" is used.
                Integer buildNumber = ai.metaData.getInt("u_build_number");
                mAppBuildNumber = buildNumber.toString();
            } catch (Exception ex) {
                mAppBuildNumber = DEFAULT_BUILD_NUMBER;
                Log.e(TAG, ex.getMessage());
            }
        }

        return mAppBuildNumber;
    }

    /**
     * Unlike the static getters, this uses this instance's context directly.
     */
    public String getProductId() {
        if (mAppId == null) {
            PackageInfo info = getPackageInfo();
            if (info == null) {
                // fall back to a default value
                mAppId = DEFAULT_APP_ID;
                Log.e(TAG, "Cannot get ProductId");
            } else {
                mAppId = info.packageName;
            }
        }
        return mAppId;
    }

    /**
     * Not cached; the system setting is read on each call.
     */
    public String getAndroidId() {
        return Settings.Secure.getString(_ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

}
