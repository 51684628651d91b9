/*
 * Holder of one network's state that toString prints with one line per field. networkType must be
 * non-null, since toString calls equals on it.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Arrays;

public final class NetworkDetails {

    public String networkType;
    public ArrayList dnsServers;
    public int mtu;
    public ArrayList ips;

    public int flags;

    @Override
    public String toString() {
        // For "None" only the type is printed, so dnsServers and ips are not touched and may be
        // null.
        return networkType.equals("None") ? "Netwok Type: "+networkType : "Netwok Type: "+networkType+"\nSystem Dns: " + Arrays.toString(dnsServers.toArray()) + "\nMTU: "+mtu+"\nIPs: " + Arrays.toString(ips.toArray());
    }
}
