/*
 * Builds and parses inter-device address strings. These start with "!!GDWEAR!!" and may carry a
 * node ID between NODE_S!! and NODE_E!!.
 */
package com.solmetro.gt.interdevice_icc;

public class InterDeviceUtils {

    public static boolean isInterDeviceAddress(String address) {
        // GDWear address starts from the beginning
        if (isGDWearAddress(address)) return true;

        return false;
    }

    static final String GD_WEAR_ADDRESS_PREFIX = "!!GDWEAR!!";

    private static boolean isGDWearAddress(String address) {
        return address != null && address.startsWith(GD_WEAR_ADDRESS_PREFIX);
    }

    // address format: !!GDWEAR!!NODE_S!!<nodeId>NODE_E!!<address>
    private static final String SPECIFIC_NODE_START = "NODE_S!!";
    private static final String SPECIFIC_NODE_END = "NODE_E!!";

    public static boolean isSpecificNodeGDWearAddress(String address) {
        return address != null && address.contains(SPECIFIC_NODE_START) && address.contains(SPECIFIC_NODE_END);
    }

    /**
     * Any existing node ID is replaced: "!!GDWEAR!!NODE_S!!a1NODE_E!!app" with "b2" gives
     * "!!GDWEAR!!NODE_S!!b2NODE_E!!app". Both "app" and "!!GDWEAR!!app" give the same result. A
     * null server throws NullPointerException.
     */
    public static String createSpecificNodeGDWearAddress(String server, String nodeID)
    {
        if(isSpecificNodeGDWearAddress(server))
        {
            //replace node ID
            String serverWithoutNodeId = server.substring(server.indexOf(SPECIFIC_NODE_END) + SPECIFIC_NODE_END.length());
            return GD_WEAR_ADDRESS_PREFIX + SPECIFIC_NODE_START + nodeID+ SPECIFIC_NODE_END + serverWithoutNodeId;
        }
        else
        {
            if(server.startsWith(GD_WEAR_ADDRESS_PREFIX))
            { //do not duplicate the prefix of the GDWEAR
                server = server.substring(GD_WEAR_ADDRESS_PREFIX.length());
            }
        }
        return GD_WEAR_ADDRESS_PREFIX + SPECIFIC_NODE_START + nodeID+ SPECIFIC_NODE_END + server;
    }

    /**
     * Keeps the text after NODE_E!!. Without that marker, indexOf is -1, so the first 7 characters
     * are dropped.
     */
    public static String createGenericAddress(String address)
    {
        return address.substring(address.indexOf(SPECIFIC_NODE_END) + SPECIFIC_NODE_END.length());
    }

    /**
     * For example, "!!GDWEAR!!NODE_S!!b2NODE_E!!app" gives "b2".
     */
    public static String getNodeID(String address) {
        if(!isSpecificNodeGDWearAddress(address))
            return null;

        return address.substring(address.indexOf(SPECIFIC_NODE_START) + SPECIFIC_NODE_START.length(), address.indexOf(SPECIFIC_NODE_END));
    }
}
