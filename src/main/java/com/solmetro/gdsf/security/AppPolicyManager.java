/*
 * Holds the app's runtime policy as a process-wide singleton: allowed URL origins, the login
 * server choice and server list, and switches for copy/paste, browser links, maps, upload,
 * geolocation and push notifications. init reads the container's application policy and config,
 * applies them through updatePolicy and updateConfig, marks the manager initialized, then
 * registers for push on a background thread when enabled. The login host choice is persisted in
 * SecurePreferences and a change schedules a delayed broadcast, while server-list and copy/paste
 * changes are broadcast at once. Activity resume and pause calls keep a count of visible
 * activities that decides when the clipboard is cleared and the clipboard listener attached.
 */
package com.solmetro.gdsf.security;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gdsf.ClearClipboardListener;
import com.solmetro.gdsf.engine.Good4SFEngine;
import com.solmetro.gdsf.logging.Log;
import com.salesforce.androidsdk.R;
import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.accounts.UserAccountManager;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.auth.LoginServerManager;
import com.salesforce.androidsdk.push.PushMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppPolicyManager {
    private static final String TAG = "AppPolicyManager";
    private static final String ALLOW_BROWSER_LINK = "allowBrowserLink";
    public static final String INTENT_DLP_CHANGE = "intent_dlp_change";

    /**
     * Created eagerly at class load; the constructor builds the clipboard listener from the SDK
     * app context, so that SDK must be set up before this class is first touched.
     */
    private static AppPolicyManager _instance = new AppPolicyManager();
    private boolean allowCopyPaste;
    private ClearClipboardListener clearClipboardListener;
    /**
     * When true, resumed activities clear the clipboard and attach the listener.
     */
    boolean mDisableClipboard = false;
    /**
     * Set when the app returns after more than BACKGROUND_TIMEOUT with no visible activity;
     * nothing in this class sets it back to false.
     */
    boolean mCameFromBackground = false;
    private static Activity currentActivity;
    /**
     * Count of resumed but not yet paused activities, kept at zero or above.
     */
    private int mNumActiveActivities = 0;
    /**
     * elapsedRealtime at which the count last fell to zero; zero before any pause.
     */
    private long mZeroActivitiesTime = 0;
    private final static long BACKGROUND_TIMEOUT = 2000; // 2 sec

    private static final String ADDITIONAL_CUSTOM_HOST = "otherHosts";
    public static final String SERVER_URL_CURRENT_SELECTION = "server_url_current_selection";
    public static final String INTENT_SERVER_CHANGE = "intent_server_change";
    public static final String INTENT_SERVER_LIST_CHANGE = "SERVER_LIST_CHANGE";

    /**
     * Maps the policy's LOGIN_HOST aliases to fixed hosts; any other value sends setLoginHost(Map)
     * down the custom host path.
     */
    private static Map<String, String> hostMap = new HashMap<>();

    private static final String ALLOW_OPEN_MAP = "allowMapLink";
    private static final String LOGIN_HOST = "loginHost";
    private static final String CUSTOM_HOST = "customHost";
    private static final String ALLOW_DOMAIN = "allowDomains";
    private static final String ALLOW_PN = "enableNotification";
    /**
     * Prepended to every policy domain list, so these origins and their subdomains remain allowed;
     * the trailing newline separates them from the appended list.
     */
    private static final String DEFAULT_ALLOW_DOMAIN = "https://salesforce.com\n" +
            "https://force.com\n";
    private static final String ALLOW_GEOLOCATION = "enableGeoLocation";
    private static final String ALLOW_UPLOAD = "allowUpload";
    private String allowDomainString;
    /**
     * Compiled origin patterns; isWhitelisted accepts a URL when any one of them finds a match.
     */
    private ArrayList<Pattern> whiteList = new ArrayList<Pattern>();
    /**
     * Holds only positive results, so URLs that match nothing are tested against every pattern on
     * each call.
     */
    private HashMap<String, Boolean> whiteListCache = new HashMap<String, Boolean>();
    private List<LoginServerManager.LoginServer> multipleCustomHosts = new ArrayList<>();
    /**
     * Set true only when an already non-empty login host is replaced by a different one.
     */
    private volatile boolean hostChanged = false;
    private boolean allowBrowserLink;
    private String loginHost = "";
    private boolean allowOpenMap;
    private boolean mAllowUpload = true;
    private boolean isInitialized = false;
    /**
     * 1 when the policy enables push, -1 when it disables it, 0 when the policy gave no value;
     * init registers for push only on 1.
     */
    private int isEnableNotification = 0;
    boolean geoLocationEnabled = false;

    public static AppPolicyManager getInstance() {
        return _instance;
    }

    static {
        hostMap.put("Sandbox", "test.salesforce.com");
        hostMap.put("Production", "login.salesforce.com");
    }

    private AppPolicyManager() {
        initClipboardListenerIfNot();
    }

    public boolean isCacheEnabled() {
        // Reads SecurePreferences through get, which yields true when the key was never set.
        return get("is_enable_cache");
    }

    public void setCacheEnabled(boolean isEnable) {
        Log.i(TAG, "Set cache " + (isEnable ? "enabled" : "disabled"));
        set("is_enable_cache", isEnable);
    }

    public List<LoginServerManager.LoginServer> getMultipleCustomHosts() {
        return multipleCustomHosts;
    }

    /**
     * Replaces the list with a single server and, unlike the String overload, sends no broadcast.
     */
    public void setMultipleCustomHosts(LoginServerManager.LoginServer serverValue) {
        multipleCustomHosts.clear();
        multipleCustomHosts.add(serverValue);
    }

    /**
     * Builds the list from a whitespace-separated string: duplicates and blanks are dropped, the
     * production and sandbox hosts come first under their aliases, and the rest follow sorted and
     * named CustomServer1, CustomServer2 and so on. For "b.com a.com\nlogin.salesforce.com b.com"
     * the list is Production, then CustomServer1 a.com and CustomServer2 b.com. Every call
     * broadcasts INTENT_SERVER_LIST_CHANGE.
     */
    public void setMultipleCustomHosts(String commaSeparate) {
        multipleCustomHosts.clear();

        //separate newline, separate space
        String[] customHostsStr = commaSeparate.split("[\r\n ]+");

        if (customHostsStr != null) {
            HashSet<String> filterDuplicatedServer = new HashSet<String>();
            for (final String server : customHostsStr) {
                // split yields an empty first token when the input begins with a separator; it is
                // skipped here.
                if (!server.equals(""))
                    filterDuplicatedServer.add(server);
            }

            //Put the production server first
            Iterator<String> iterator = filterDuplicatedServer.iterator();
            while (iterator.hasNext()) {
                String str = iterator.next();
                Log.d(TAG, "serverAddress:" + str);
                // The match is exact and case-sensitive; setLoginHost(Map) lower-cases its input
                // before calling, so mixed-case policy values still reach this branch.
                if (str.equals("login.salesforce.com")) {
                    String serverAlias = "Production";
                    iterator.remove();
                    LoginServerManager.LoginServer loginServer = new LoginServerManager.LoginServer(serverAlias, str, true);
                    multipleCustomHosts.add(loginServer);
                }
            }

            iterator = filterDuplicatedServer.iterator();
            //Then the sandbox server
            while (iterator.hasNext()) {
                String str = iterator.next();
                if (str.equals("test.salesforce.com")) {
                    String serverAlias = "Sandbox";
                    iterator.remove();
                    LoginServerManager.LoginServer loginServer = new LoginServerManager.LoginServer(serverAlias, str, true);
                    multipleCustomHosts.add(loginServer);
                }
            }


            String[] customerHostList = filterDuplicatedServer.toArray(new String[filterDuplicatedServer.size()]);
            int customerHostNameCount = 1;
            // Sorting makes the CustomServer numbering independent of HashSet iteration order.
            Arrays.sort(customerHostList);
            for (final String customHost : customerHostList) {
                String customerHostName = "CustomServer" + customerHostNameCount++;
                LoginServerManager.LoginServer loginServer = new LoginServerManager.LoginServer(customerHostName, customHost, true);
                multipleCustomHosts.add(loginServer);
            }
        }

        //notify changes of server list
        Intent intent = new Intent(INTENT_SERVER_LIST_CHANGE);
        SalesforceSDKManager.getInstance().getAppContext().sendBroadcast(intent);
    }

    public boolean isHostChanged() {
        return hostChanged;
    }

    public boolean isAllowUpload() {
        return mAllowUpload;
    }

    public void setAllowUpload(boolean mAllowUpload) {
        this.mAllowUpload = mAllowUpload;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public void setInitialized(boolean initialized) {
        isInitialized = initialized;
    }

    public int isEnableNotification() {
        return isEnableNotification;
    }

    public void setEnableNotification(int enableNotification) {
        isEnableNotification = enableNotification;
    }

    /**
     * Turns one allowDomains token into a pattern: "*" allows every URL, a token starting with
     * "http" loses its scheme, a leading "*." is dropped, and the rest is quoted literally, so
     * subdomains are allowed either way. A token that fails to compile is logged and skipped.
     */
    public void addWhiteListEntry(String origin) {
        try {
            if (origin.compareTo("*") == 0) {
                Log.d(TAG, "Unlimited access to network resources");
                whiteList.add(Pattern.compile(".*"));
            } else {
                if (origin.startsWith("http")) {
                    whiteList.add(originPattern(origin.replaceFirst("^https?://", "")));
                } else {
                    if (origin.startsWith("*.")) {
                        origin = origin.substring(2);
                    }
                    whiteList.add(originPattern(origin));
                }
                Log.d(TAG, "Origin to allow with subdomains: " + origin);
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to add origin " + origin);
        }
    }

    /**
     * Requires an http or https scheme, any subdomain prefix, then the literal token. Without a
     * slash in the token, the host must end at a port, path, query, fragment or end of string, so
     * the token does not match a longer host that only begins with it; with a slash, the path is
     * matched as a literal prefix.
     */
    private static Pattern originPattern(String hostAndPath) {
        String end = hostAndPath.indexOf('/') >= 0 ? "" : "(?::\\d*)?(?:[/?#]|$)";
        return Pattern.compile("^https?://([^/?#@]*\\.)?" + Pattern.quote(hostAndPath) + end);
    }

    public String getLoginHost() {
        return loginHost;
    }

    public void setLoginHost(String host) {
        Log.i(TAG, "setLoginHost:" + host);
        if (loginHost.equals(host) || loginHost.equals("https://" + host)) {
            hostChanged = false;
        } else {
            if (!host.toLowerCase().startsWith("https://")) {
                host = "https://" + host;
            }
            SecurePreferences sp = SecurePreferences.getPreferences("settings_pref");
            sp.putString(SERVER_URL_CURRENT_SELECTION, host);
            sp.save();
            // The first assignment, from an empty stored host, changes the value quietly with no
            // flag and no broadcast.
            if (loginHost.equals("")) {

                loginHost = host;
            } else {
                loginHost = host;
                hostChanged = true;
                Log.i(TAG, "Login host changed");
                Context context = SalesforceSDKManager.getInstance().getAppContext();
                Calendar cal = Calendar.getInstance();
                // The alarm fires about one second later with a one-shot INTENT_SERVER_CHANGE
                // broadcast limited to this package.
                cal.add(Calendar.MILLISECOND, 1000);

                Intent intent = new Intent(INTENT_SERVER_CHANGE);
                intent.setPackage(context.getPackageName());
                PendingIntent retryPIntent = PendingIntent.getBroadcast(context, 1, intent,
                        PendingIntent.FLAG_ONE_SHOT);
                AlarmManager am = (AlarmManager) SalesforceSDKManager.getInstance().getAppContext().getSystemService(Context.ALARM_SERVICE);
                am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), retryPIntent);

            }
        }
    }

    /**
     * Shows a toast, removes all WebView cookies, marks the main content as not loaded, then logs
     * out through the SDK.
     */
    public void letLoginOut(Activity frontact) {
        Toast.makeText(frontact,
                frontact.getString(R.string.gdsf_login_server_change),
                Toast.LENGTH_LONG).show();

        // logout
        final CookieManager cm = CookieManager.getInstance();
        cm.removeAllCookie();
        Good4SFEngine.setMainContentLoaded(false);
        SalesforceSDKManager.getInstance().logout(frontact);
    }

    /**
     * Patterns and the result cache are reset only when the string differs from the last one;
     * tokens are split on whitespace and added one by one.
     */
    private void setAllowDomains(String domainString) {
        if (!domainString.equals(this.allowDomainString)) {
            whiteList.clear();
            whiteListCache.clear();
            this.allowDomainString = domainString;
        }

        Log.d("AppPolicyManager.allowDomainString", Log.obfuscatePath(domainString));
        String[] domainToken = domainString.split("[\r\n ]+");
        for (int i = 0; i < domainToken.length; i++) {
            addWhiteListEntry(domainToken[i]);
        }
    }

    /**
     * Checks the cache first, then the patterns in order; find is used, but every pattern is
     * anchored with ^ so matching starts at the URL's beginning.
     */
    public boolean isWhitelisted(String url) {
        Boolean whitelisted = whiteListCache.get(url);
        if (whitelisted == null) {
            for (Pattern p : whiteList) {
                Matcher m = p.matcher(url);
                if (m.find()) {
                    whitelisted = true;
                    whiteListCache.put(url, whitelisted);
                    break;
                }
            }

            if (whitelisted == null) {
                return false;
            }
        }

        return whitelisted.booleanValue();
    }


    public boolean isAllowCopyPaste() {
        return allowCopyPaste;
    }

    /**
     * Broadcasts INTENT_DLP_CHANGE to this app's package on every call, even when the value does
     * not change.
     */
    public void setAllowCopyPaste(boolean allowCopyPaste) {
        this.allowCopyPaste = allowCopyPaste;

        //notify changes for copy pasting
        Intent intent = new Intent(INTENT_DLP_CHANGE);
        intent.setPackage(SalesforceSDKManager.getInstance().getAppContext().getPackageName());
        SalesforceSDKManager.getInstance().getAppContext().sendBroadcast(intent);
    }

    public boolean isAllowOpenMap() {
        return allowOpenMap;
    }

    public void setAllowOpenMap(boolean allowOpenMap) {
        this.allowOpenMap = allowOpenMap;
    }

    /**
     * Applies only keys that are present; a value of the wrong type throws ClassCastException, and
     * a null Boolean throws when logged. The login host steps run whatever keys are present.
     * Policy domains "a\nb" become the default origins followed by a and b.
     */
    @SuppressWarnings("unchecked")
    public void updatePolicy(Map<String, Object> appPolicy) {

        // Handle policy changes
        if (appPolicy.containsKey(ALLOW_DOMAIN)) {
            String allDomain = (String) appPolicy.get(ALLOW_DOMAIN);
            allDomain = DEFAULT_ALLOW_DOMAIN + allDomain;
            setAllowDomains(allDomain);
        }
        if (appPolicy.containsKey(ALLOW_BROWSER_LINK)) {
            Boolean allowLink = (Boolean) appPolicy.get(ALLOW_BROWSER_LINK);
            Log.i("AppPolicyManager.UpdatePolicy", ALLOW_BROWSER_LINK + ":" + allowLink.toString());
            setAllowBrowserLink(allowLink);
        }
        if (appPolicy.containsKey(ALLOW_OPEN_MAP)) {
            Boolean allowLink = (Boolean) appPolicy.get(ALLOW_OPEN_MAP);
            Log.i("AppPolicyManager.UpdatePolicy", ALLOW_OPEN_MAP + ":" + allowLink.toString());
            setAllowOpenMap(allowLink);
        }
        if (appPolicy.containsKey(ALLOW_GEOLOCATION)) {
            Boolean allowLink = (Boolean) appPolicy.get(ALLOW_GEOLOCATION);
            Log.i("AppPolicyManager.UpdatePolicy", ALLOW_GEOLOCATION + ":" + allowLink.toString());
            setGeolocationEnabled(allowLink);
        }

        // initLoginHost must run first so the comparison in setLoginHost(String) uses the
        // persisted selection instead of an empty value, which would turn a real change into a
        // silent first assignment.
        initLoginHost();
        setLoginHost(appPolicy);
    }

    /**
     * A known alias selects its fixed host; otherwise customHost and otherHosts are merged into
     * the server list, keeping a previously chosen host when it is in the list, else taking the
     * custom host or the first list entry. Without LOGIN_HOST the production host is used. Push
     * and default-domain settings are applied afterwards in every case.
     */
    private void setLoginHost(Map<String, Object> appPolicy) {
        if (appPolicy.containsKey(LOGIN_HOST)) {
            String loginHostName = hostMap.get(appPolicy.get(LOGIN_HOST));

            // The list is first set to this single entry, whose url is null for an unknown alias;
            // each branch below replaces it.
            LoginServerManager.LoginServer loginServer = new LoginServerManager.LoginServer((String) appPolicy.get(LOGIN_HOST), loginHostName, false);
            setMultipleCustomHosts(loginServer);

            if (loginHostName == null) {

                if (appPolicy.containsKey(CUSTOM_HOST)) {
                    loginHostName = (String) appPolicy.get(CUSTOM_HOST);
                    Log.d(TAG, "Default custom host:" + Log.obfuscatePath(loginHostName));
                }

                if (appPolicy.containsKey(ADDITIONAL_CUSTOM_HOST)) {
                    //[\r\n ] these symbols to parse the set
                    String loginHostsFrom = (String) appPolicy.get(ADDITIONAL_CUSTOM_HOST);
                    if (loginHostName != null) {
                        loginHostsFrom = loginHostName + '\n' + loginHostsFrom;
                    }

                    // Lower-casing lets the exact production and sandbox comparisons in
                    // setMultipleCustomHosts match mixed-case input.
                    loginHostsFrom = loginHostsFrom.toLowerCase();
                    assert loginHostsFrom != null;
                    setMultipleCustomHosts(loginHostsFrom);

                    //After get multiple login hosts, to decide default login host, if the login host has not been setup before, set host as custom
                    List<LoginServerManager.LoginServer> serverList = getMultipleCustomHosts();
                    if (serverList != null &&
                            serverList.size() > 0) {
                        boolean isHistoricalLoginHostFound = false;
                        Log.d(TAG, "Historical login server:" + getLoginHost());
                        for (LoginServerManager.LoginServer loginServerTmp : serverList) {
                            Log.d(TAG, "server:" + loginServerTmp.url);
                            if (getLoginHost().equals("https://" + loginServerTmp.url)) {
                                isHistoricalLoginHostFound = true;
                                break;
                            }
                        }
                        if (!isHistoricalLoginHostFound) {
                            if (loginHostName == null || loginHostName.equals("")) {
                                // The first entry is the production host when present, else the
                                // sandbox host, else the first sorted custom host.
                                loginHostName = serverList.get(0).url;
                                setLoginHost(loginHostName);
                            } else {
                                setLoginHost(loginHostName);
                            }
                        }
                    } else {
                        //If no multiple
                        loginHostName = "login.salesforce.com";
                        // Reached only when the merged string held no hosts, for example only
                        // separators.
                        setLoginHost(loginHostName);
                        setMultipleCustomHosts(loginHostName);
                    }
                } else {
                    //If no multiple
                    if (loginHostName == null || loginHostName.equals("")) {
                        loginHostName = "login.salesforce.com";
                        setLoginHost(loginHostName);
                        setMultipleCustomHosts(loginHostName);
                    } else {
                        setLoginHost(loginHostName);
                        setMultipleCustomHosts(loginHostName);
                    }
                }
            } else {
                //If it is normal host, such as salesforce.com.
                setMultipleCustomHosts(loginHostName);
                // The list is rebuilt before the host is set, so INTENT_SERVER_LIST_CHANGE goes
                // out before any server-change alarm is scheduled.
                setLoginHost(loginHostName);
            }
        } else {
            Log.e(TAG, "Can not get LOGIN_HOST from onUpdatePolicy...");
            String loginHostName = "login.salesforce.com";
            setLoginHost(loginHostName);
            setMultipleCustomHosts(loginHostName);
        }


        //Handle PN
        if (appPolicy.containsKey(ALLOW_PN)) {
            Boolean allowLink = (Boolean) appPolicy.get(ALLOW_PN);
            Log.i("AppPolicyManager.UpdatePolicy", ALLOW_PN + ":" + allowLink.toString());
            // true maps to 1 and false to -1.
            setEnableNotification((allowLink) ? 1 : -1);
        }

        //If no whiteListdomain info from server, then add default
        if (allowDomainString == null) {
            // Applies the default origins only when no policy has ever supplied allowDomains.
            setAllowDomains(DEFAULT_ALLOW_DOMAIN);
        }
    }

    /**
     * Loads the persisted host only while the in-memory one is empty; the "" default keeps the
     * first-assignment behaviour of setLoginHost.
     */
    private void initLoginHost() {
        if (loginHost == null || loginHost.equals("")) {
            SecurePreferences sp = SecurePreferences.getPreferences("settings_pref");
            loginHost = sp.getString(SERVER_URL_CURRENT_SELECTION, "");
        }
    }

    /**
     * Policy is applied before config, and the initialized flag is set before the push thread
     * starts; that thread reads the notification flag that updatePolicy set.
     */
    public void init() {

        initClipboardListenerIfNot();

        Map<String, Object> appPolicy = GDAndroid.getInstance().getApplicationPolicy();
        this.updatePolicy(appPolicy);

        Map<String, Object> appSetting = GDAndroid.getInstance().getApplicationConfig();
        this.updateConfig(appSetting);

        setInitialized(true);

        // Runs off the calling thread; registration happens only when the policy gave 1 and the
        // current account is valid, while isRegistered and isInProgress are only logged.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Context ctx = SalesforceSDKManager.getInstance().getAppContext();
                UserAccount ua = UserAccountManager.getInstance().getCurrentUser();
                boolean isRegistered = PushMessaging.isRegistered(ctx, ua);
                boolean isInProgress = PushMessaging.isInProgress(ctx, ua);
                boolean isValidUserAccount = UserAccountManager.getInstance().isValidUserAccount(ua);
                Log.i(TAG, "isRegistered:" + isRegistered);
                Log.i(TAG, "isInProgress:" + isInProgress);
                Log.i(TAG, "isValidUserAccount:" + isValidUserAccount);

                if (isEnableNotification() == 1 && isValidUserAccount) {
                    Log.i(TAG, "Register PN");
                    PushMessaging.register(ctx, ua);
                }
            }
        });
        t.start();
    }


    /**
     * Builds the listener lazily; called from the constructor and before each use of the listener.
     */
    private void initClipboardListenerIfNot() {
        if (clearClipboardListener == null) {
            Context appContext = SalesforceSDKManager.getInstance().getAppContext();
            clearClipboardListener = new ClearClipboardListener((ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE));
        }
    }

    public void updateConfig(Map<String, Object> appSetting) {
        // Handle application configuration changes
        if (appSetting.containsKey("copyPasteOn")) {
            Boolean allowLink = (Boolean) appSetting.get("copyPasteOn");
            Log.i("HybridGD4SFApp.UpdatePolicy", "copyPasteOn:" + allowLink.toString());
            setAllowCopyPaste(allowLink);
        }
    }

    public boolean isAllowBrowserLink() {
        return allowBrowserLink;
    }

    public void setAllowBrowserLink(boolean allowOpenBrowser) {
        this.allowBrowserLink = allowOpenBrowser;
    }

    /**
     * Acts only on a real change, so repeated calls with the same value neither clear the
     * clipboard again nor re-attach the listener.
     */
    public void disableClipboard(boolean shouldDisableClipboard) {
        if (mDisableClipboard != shouldDisableClipboard) {
            mDisableClipboard = shouldDisableClipboard;
            updateClipboardListener();
        }
    }

    public boolean isClipboardDisabled() {
        return mDisableClipboard;
    }

    private void updateClipboardListener() {
        initClipboardListenerIfNot();

        if (isClipboardDisabled()) {
            Log.d(TAG, "Disable copy/paste from/to clipboard. dlp: " + mDisableClipboard);
            clearClipData();
            clearClipboardListener.attach();
        } else {
            clearClipboardListener.detach();
        }
    }

    private void clearClipData() {
        // Clears only while an activity is visible and clipboard use is disabled, by replacing the
        // primary clip with empty text.
        if (mNumActiveActivities > 0 && isClipboardDisabled()) {
            Log.d(TAG, "Clearing clipboard data");
            ClipboardManager systemService = (ClipboardManager) SalesforceSDKManager
                    .getInstance().getAppContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            systemService.setPrimaryClip(ClipData.newPlainText("", ""));// clear
        }
    }

    /**
     * Counts as a return from background when no activity was visible for more than two seconds:
     * paused at 10000 ms and resumed at 13000 ms gives 3000 > 2000. The first resume also counts,
     * since mZeroActivitiesTime starts at 0. The clipboard is cleared on the step from 0 to 1
     * visible activities.
     */
    public void activityResumed(Activity activity) {
        currentActivity = activity;
        if (mNumActiveActivities == 0
                && SystemClock.elapsedRealtime() - mZeroActivitiesTime > BACKGROUND_TIMEOUT) {
            mCameFromBackground = true;
        }

        mNumActiveActivities++;

        if (mNumActiveActivities == 1) {
            clearClipData();
        }

        updateClipboardListener();
    }

    /**
     * The count never goes below zero, and the time is recorded when it reaches zero; the listener
     * is detached on every pause and re-attached by the next resume when clipboard use is
     * disabled.
     */
    public void activityPaused() {
        initClipboardListenerIfNot();

        if (mNumActiveActivities > 0) {
            mNumActiveActivities--;
        }

        if (mNumActiveActivities == 0) {
            mZeroActivitiesTime = SystemClock.elapsedRealtime();
        }

        clearClipboardListener.detach();
    }


    //set a policy configuration state
    public void set(String key, boolean checked) {
        SecurePreferences sp = SecurePreferences.getPreferences("settings_pref");
        Log.i(TAG, "set " + key + " with value:" + checked);
        sp.putBoolean(key, checked);
        sp.save();
    }

    /**
     * Keys never stored read as true.
     */
    public boolean get(String key) {
        SecurePreferences sp = SecurePreferences.getPreferences("settings_pref");
        boolean flag = sp.getBoolean(key, true);
        Log.d(TAG, "get " + key + " with value:" + flag);
        return flag;
    }

    /**
     * Returns the same live list as getMultipleCustomHosts, so callers see later rebuilds.
     */
    public List<LoginServerManager.LoginServer> getLoginHosts() {
        return multipleCustomHosts;
    }

    public boolean getGeolocationEnabled() {
        return geoLocationEnabled;
    }

    public void setGeolocationEnabled(boolean value) {
        geoLocationEnabled = value;
    }
}
