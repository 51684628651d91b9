/*
 * Mutable holder whose string fields start null and whose servers list starts empty. The int
 * constructor argument is ignored.
 */
package common;

import app.ui.ServerAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * The [DNS] section of the rule store. The flags are "0"/"1" strings and cacheTime is digits.
 */
public final class DnsConfig {
    public List<ServerAddress> servers = new ArrayList<>();
    public String blackIp;
    public String cacheTime;
    public String useSystemDns;
    public String preventDnsLeak;

    public DnsConfig(int unused) {
    }
}
