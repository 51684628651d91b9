package app.ui;

import co.torverel.firewall.WhitelistActivity;

import java.util.Comparator;

public final class AppComparator
implements Comparator {
    public final WhitelistActivity host;

    public AppComparator(WhitelistActivity whitelistActivity) {
        this.host = whitelistActivity;
    }

    /* Apps that have rules come first, the rest is ordered by label. */
    @Override
    public final int compare(Object object, Object object2) {
        AppInfo appInfo = (AppInfo)object;
        AppInfo appInfo2 = (AppInfo)object2;
        int n = appInfo.uid;
        // The same uid compares equal even if the labels differ.
        if (n == appInfo2.uid) {
            return 0;
        }
        WhitelistActivity whitelistActivity = this.host;
        int n2 = RuleConfig.toBitmask(whitelistActivity.ruleConfig.getAppFlags(n));
        // Each bitmask is reduced to 0 or 1. For example, masks 5 and 0 give -1, which puts the
        // first app ahead.
        int n3 = n2 != 0 ? 1 : n2;
        int n4 = RuleConfig.toBitmask(whitelistActivity.ruleConfig.getAppFlags(appInfo2.uid));
        int n5 = -n3 + (n4 == 0 ? n4 : 1);
        if (n5 != 0) {
            return n5;
        }
        return appInfo.label.compareTo(appInfo2.label);
    }
}
