/*
 * Models a target app found through package resolution, optionally paired with an inter-container
 * service, and sends that app either a file path or a list of mail recipients through
 * GDServiceClient. The constructors fill fixed identity fields from a ResolveInfo, or blank ones
 * when the app's own intent is meant. equals and hashCode compare the service and localPath only
 * when a service is present. trigger reads the service's default version and method, removes
 * earlier shared data, then picks the payload by the intent's action.
 */
package com.solmetro.gdsf.model;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.solmetro.gd.icc.GDICCForegroundOptions;
import com.solmetro.gd.icc.GDServiceClient;
import com.solmetro.gd.icc.GDServiceException;
import com.solmetro.gdsf.Utils;
import com.solmetro.gdsf.icc.IccService;
import com.solmetro.gdsf.logging.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents an App that supports the Good ICC functionality.
 */
public class App {
    /**
     * Null for the app-own-intent constructor, in which case getName and getIcon return null.
     */
    public final ResolveInfo resolveInfo;
    /**
     * Null unless built with the four-argument constructor; hasService tests it, and trigger
     * dereferences it.
     */
    public final IccService service;
    public final String packageName;
    /**
     * The only mutable field, and it takes part in equals and hashCode when a service is set, so
     * changing it while the App is a map key or set member can lose the entry.
     */
    public String localPath;
    public final String name;
    public final String address;

    /**
     * Creates a new App model for a non Good service supported app.
     */
    public App(final ResolveInfo ri) {
        // Passes the activity class name as the server address and leaves localPath null, so
        // trigger on such an App logs an error and returns without sending.
        this(ri, ri.activityInfo.name, null);
    }

    /**
     * Creates a new App model for a non Good service supported app.
     */
    public App(final ResolveInfo ri, final String serverUrl, final String localPath) {
        resolveInfo = ri;
        service = null;
        packageName = ri.activityInfo.packageName;
        this.localPath = localPath;
        name = ri.activityInfo.name;
        address = serverUrl;
    }

    /**
     * Creates a new App model for a Good service supporting app.
     */
    public App(final ResolveInfo ri, final String serverUrl, final String localPath, final IccService service) {
        resolveInfo = ri;
        this.service = service;
        packageName = ri.activityInfo.packageName;
        this.localPath = localPath;
        name = ri.activityInfo.name;
        address = serverUrl;
    }

    /**
     * Creates a new App model for the use of this app's intent.
     */
    public App(final String serverUrl, final String localPath) {
        // Empty strings rather than null keep packageName and name usable in equals, hashCode and
        // toString.
        resolveInfo = null;
        service = null;
        packageName = "";
        this.localPath = localPath;
        name = "";
        address = serverUrl;
    }

    public boolean hasService() {
        return service != null;
    }

    @Override
    public int hashCode() {
        // Seeds with 527 plus localPath's hash only when a service is present, matching equals,
        // which ignores localPath for service-less apps; each later term multiplies the running
        // hash by 17 before adding.
        int hash = ((!hasService() || localPath == null ? 0 : localPath.hashCode()) + 527) * 17
                + (service == null ? 0 : service.hashCode());
        if (resolveInfo != null) {
            hash = hash * 17 + resolveInfo.hashCode();
        }
        return (hash * 17 + packageName.hashCode()) * 17 + name.hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        // Service-less apps with the same package, activity name and ResolveInfo are equal even
        // when their localPath differs; for service apps the service and localPath must also
        // match.
        return this == o || ((o instanceof App) && (hasService() == ((App) o).hasService()
                        && packageName.equals(((App) o).packageName)
                        && name.equals(((App) o).name)
                        && (!hasService() || (service.equals(((App) o).service) && Utils.nullSafeEquals(localPath, ((App) o).localPath)))
                        && Utils.nullSafeEquals(resolveInfo, ((App) o).resolveInfo)));
    }

    public CharSequence getName(final PackageManager packageManager) {
        return resolveInfo == null ? null : resolveInfo.loadLabel(packageManager);
    }

    public Drawable getIcon(final PackageManager packageManager) {
        return resolveInfo == null ? null : resolveInfo.activityInfo.loadIcon(packageManager);
    }

    @Override
    public String toString() {
        return packageName;
    }

    /**
     * Triggers this apps GD Service.
     */
    public void trigger(final Activity activity, final Intent intent) throws GDServiceException {
        final String to = address;
        // Read before the null-path check, so trigger needs a non-null service even on the
        // early-return path.
        final String version = service.getDefaultVersion();
        final String method = service.getDefaultMethod();
        final String path = localPath;

        if (path == null) {
            Log.e("App.trigger", "GD service." + method + " with null path!");
            return;
        }

        // Remove any existing data
        Utils.releaseAndRemoveDirectory();

        // Create the data package
        final Map<String, byte[]> data = new HashMap<String, byte[]>(1);
        // The path is encoded with the platform default charset; this map is sent only in the
        // ACTION_VIEW branch.
        data.put("identificationData", path.getBytes(Charset.defaultCharset()));

        Log.i(this, service.getServiceId() + " || " + Log.obfuscatePath(localPath));

        // Requires a non-null action; actions other than VIEW and SEND send nothing.
        if (intent.getAction().equals(Intent.ACTION_VIEW)) {
            // VIEW sends the path data plus localPath as the single attachment and asks for the
            // peer to come to the foreground.
            GDServiceClient.sendTo(to, service.getServiceId(), version, method, data, new String[] {localPath}, GDICCForegroundOptions.PreferPeerInForeground);
        } else if (intent.getAction().equals(Intent.ACTION_SEND)) {
            Map<String, Object> parameters = new HashMap<String, Object>(10);
            ArrayList<String> toList = new ArrayList<String>();
            // A missing extra leaves the "to" list empty rather than null.
            String[] mailTo = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);

            if (mailTo != null) {
                for (final String desc : mailTo) {
                    toList.add(desc);
                }
            }

            parameters.put("to", toList);
            parameters.put("classification", "NONE");
            // SEND passes only the recipient list and a fixed classification, with no attachments.
            GDServiceClient.sendTo(to, service.getServiceId(), version, method, parameters, null, GDICCForegroundOptions.PreferPeerInForeground);
        }
    }
}
