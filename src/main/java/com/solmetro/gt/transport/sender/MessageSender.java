package com.solmetro.gt.transport.sender;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.solmetro.gt.icc.IccIntentParser;
import com.solmetro.gt.interdevice_icc.InterDeviceHardwareAdaptor;
import com.solmetro.gt.interdevice_icc.InterDeviceUtils;
import com.solmetro.gt.ndkproxy.util.DeviceIdProvider;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.protocol.IccResolution;
import com.solmetro.gt.protocol.IccResolver;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The ICC side channel: resolves ICC addresses and sends side-channel messages ("sc2" intents) to the peer's
 * receiving activity or GD ICC service; messages to wearable addresses go to the wearable link.
 */
public final class MessageSender {
    private static final String TAG = MessageSender.class.getSimpleName();
    private final Context context;

    /** Whether an application may be used, as the ICC knows it: it must be an installed ICC application. */
    public final class AppPolicy {
        private final boolean allowed;

        AppPolicy(boolean allowed) {
            this.allowed = allowed;
        }

        public final boolean isAllowed() {
            return allowed;
        }
    }

    public MessageSender(Context context) {
        this.context = context;
    }

    public final IccResolution resolve(String target) {
        return IccResolver.resolve(context, target);
    }

    public final AppPolicy getAppPolicy(String application) {
        // A null application is refused without resolving.
        return new AppPolicy(application != null && resolve(application).isResolved());
    }

    /** @return this device's id */
    public final String getUID() {
        try {
            return DeviceIdProvider.getDeviceId(context);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sends a side-channel message of the given type to the resolved peer.
     *
     * @return 1 when sent, else an error code
     */
    public final int send(String target, IccResolution resolution, String scheme, String version, String type, Map<String, Object> annotations) {
        if (InterDeviceUtils.isInterDeviceAddress(target)) {
            Bundle bundle = new Bundle();
            // Only Serializable values fit the Bundle. Others are dropped, and null annotations
            // send none.
            for (Map.Entry<String, Object> entry : annotations == null ? new HashMap<String, Object>().entrySet() : annotations.entrySet()) {
                if (entry.getValue() instanceof Serializable) {
                    bundle.putSerializable(entry.getKey(), (Serializable) entry.getValue());
                }
            }
            bundle.putString("interd_version", version);
            return sendMessage(target, type, bundle);
        }
        // The version travels as the URI fragment and the message type as its scheme-specific
        // part.
        Intent intent = new Intent(IccIntentParser.ACTION, Uri.fromParts(scheme, type, version));
        intent.putExtra(Intent.EXTRA_CC, context.getPackageName());
        intent.putExtra(IccIntentParser.EXTRA_PACKAGE, context.getPackageName());
        IccResolution own = resolve(context.getPackageName());
        // A peer with version info replies to the GD ICC service. Otherwise it replies to this
        // application's own receiving activity.
        intent.putExtra(IccIntentParser.EXTRA_COMPONENT, resolution.getVersionInfo() != null ? "com.solmetro.gd.service.GDIccService" : own.getActivityName());
        // Copied into a HashMap so the extra is serializable and later changes to the caller's map
        // do not reach it.
        intent.putExtra(IccIntentParser.EXTRA_DATA, annotations == null ? new HashMap<String, Object>() : new HashMap<String, Object>(annotations));
        try {
            if (resolution.getActivityName() != null) {
                intent.setComponent(new ComponentName(resolution.getPackageName(), resolution.getActivityName()));
                // Required when starting an activity from a context that is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                intent.setComponent(new ComponentName(resolution.getPackageName(), resolution.getServiceName()));
                context.startService(intent);
            }
        } catch (RuntimeException e) {
            GTLog.log(12, TAG, "send() " + type + " to " + target + " failed: " + e);
            return 500;
        }
        GTLog.log(16, TAG, "send() " + type + " to " + resolution.getPackageName());
        // Success is 1 here, unlike IccConnection.send, where it is 0.
        return 1;
    }

    /**
     * Sends a message to a wearable node over the wearable link, stamped with this node as sender.
     *
     * @return 1 when sent, else an error code
     */
    public final int sendMessage(String destination, String command, Bundle data) {
        InterDeviceHardwareAdaptor link = InterDeviceHardwareAdaptor.getInstance(context);
        // These keys are added to the caller's bundle itself.
        data.putString("interd_sending_node", link.getLocalNode(context).getId());
        data.putString("interd_gdappid", context.getPackageName());
        try {
            data.putString("interd_gdappversion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            GTLog.log(12, TAG, "sendMessage() no package info");
        }
        return link.sendMessageToNode(destination, command, data);
    }
}
