// Stands in for the GD wearable support library (com.solmetro.gt.wearsupport), which InterDeviceHardwareAdaptor loads
// by reflection, and for the watch link under it: the nodes created in this process are connected to each other.
// A message to a node reaches the GD app of the same package there: side-channel messages as ICC intents (the sender's
// address "!!GDWEAR!!NODE_S!!<node>NODE_E!!<package>" in EXTRA_CC), policy and data messages through the
// node's callback (with that address).
package com.solmetro.gt.wearsupport;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.solmetro.gt.icc.IccIntentParser;
import com.solmetro.gt.interdevice_icc.InterDeviceConnectedCallbackInterface;
import com.solmetro.gt.interdevice_icc.InterDeviceControl;
import com.solmetro.gt.interdevice_icc.InterDeviceControlCallbackInterface;
import com.solmetro.gt.interdevice_icc.InterDeviceObject;
import com.solmetro.gt.interdevice_icc.InterDeviceUtils;
import com.solmetro.gt.protocol.IccResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GTWearInterDeviceControl extends InterDeviceControl implements InterDeviceObject {
    private static final Map<String, GTWearInterDeviceControl> connected = new LinkedHashMap<>();
    private static int created;
    private final String nodeId;
    private Context context;
    private InterDeviceControlCallbackInterface callback;

    public static synchronized InterDeviceControl createInstance() {
        return new GTWearInterDeviceControl("node-" + (++created));
    }

    private GTWearInterDeviceControl(String nodeId) {
        this.nodeId = nodeId;
    }

    @Override
    public String getId() {
        return nodeId;
    }

    @Override
    public int connect(Context context) {
        this.context = context;
        for (GTWearInterDeviceControl other : connect(this)) {
            if (other.callback != null) {
                other.callback.onNodeConnected(nodeId);
            }
            if (callback != null) {
                callback.onNodeConnected(other.nodeId);
            }
        }
        return 0;
    }

    private static synchronized Collection<GTWearInterDeviceControl> connect(GTWearInterDeviceControl node) {
        connected.remove(node.nodeId);
        Collection<GTWearInterDeviceControl> others = new ArrayList<>(connected.values());
        connected.put(node.nodeId, node);
        return others;
    }

    @Override
    public void disconnect() {
        synchronized (GTWearInterDeviceControl.class) {
            connected.remove(nodeId);
        }
        for (GTWearInterDeviceControl other : connectedNodes()) {
            if (other.callback != null) {
                other.callback.onNodeDisconnected(nodeId);
            }
        }
    }

    private static synchronized Collection<GTWearInterDeviceControl> connectedNodes() {
        return new ArrayList<>(connected.values());
    }

    @Override
    public InterDeviceObject getLocalNode(Context context) {
        return this;
    }

    @Override
    public Collection<InterDeviceObject> getConnectedNodes() {
        Collection<InterDeviceObject> nodes = new ArrayList<>();
        for (GTWearInterDeviceControl node : connectedNodes()) {
            if (node != this) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /** @return 1 when delivered, 0 when the node is not connected */
    @Override
    public int sendMessageToNode(String destination, String targetPath, Bundle properties) {
        GTWearInterDeviceControl node;
        synchronized (GTWearInterDeviceControl.class) {
            node = connected.get(InterDeviceUtils.getNodeID(destination));
        }
        return node == null ? 0 : node.receive(nodeId, InterDeviceUtils.createGenericAddress(destination), targetPath, properties);
    }

    private int receive(String sendingNode, String packageName, String targetPath, Bundle properties) {
        if ("!interd_policy".equals(targetPath)) {
            callback.onPolicyMessageReceived(InterDeviceUtils.createSpecificNodeGDWearAddress(packageName, sendingNode),
                    properties.getString("interd_policy_body"));
            return 1;
        }
        if ("!interd_data".equals(targetPath)) {
            callback.onDataReceived(InterDeviceUtils.createSpecificNodeGDWearAddress(packageName, sendingNode),
                    properties.getString("interd_data_request_id"), properties.getString("interd_data_body"),
                    properties.getInt("interd_message_type"), properties.getString("interd_data_filename"),
                    properties.getInt("interd_data_sequence_id"), properties.getInt("interd_front_request_type"));
            return 1;
        }
        String version = properties.getString("interd_version", "2");
        Intent intent = new Intent(IccIntentParser.ACTION, Uri.fromParts(IccIntentParser.SCHEME, targetPath, version));
        intent.putExtra(Intent.EXTRA_CC, InterDeviceUtils.createSpecificNodeGDWearAddress(packageName, sendingNode));
        intent.putExtra(IccIntentParser.EXTRA_PACKAGE, packageName);
        HashMap<String, Object> data = new HashMap<>();
        for (String key : properties.keySet()) {
            data.put(key, properties.get(key));
        }
        intent.putExtra(IccIntentParser.EXTRA_DATA, data);
        intent.setComponent(new ComponentName(packageName, IccResolver.resolve(context, packageName).getActivityName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return 1;
    }

    @Override
    public int sendMessageToNode(String destination, String sourcePkgId, String targetDeviceId, String targetApplication, String targetService) {
        return 0;
    }

    @Override
    public int sendMessage(String destinationNode, String action, String content, String dataName) {
        return 0;
    }

    @Override
    public int sendMessage(String destinationNode, Bundle serializedBundle) {
        return 0;
    }

    @Override
    public void registerCallbackInterface(InterDeviceControlCallbackInterface callbackInterface) {
        callback = callbackInterface;
    }

    @Override
    public void registerDeviceConnectedCallbackInterface(InterDeviceConnectedCallbackInterface callbackInterface) {
    }
}
