package app.ui;

import co.torverel.firewall.WhitelistActivity;

import java.util.Comparator;

public final class AppComparator
implements Comparator {
    public final WhitelistActivity host;

    public AppComparator(WhitelistActivity whitelistActivity) {
        this.host = whitelistActivity;
    }

    /* Apps that have rules come first, the rest is ordered by the label of their uid. */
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
        // Then by the label of the uid's own app, so all packages of a uid stay together and the
        // order is consistent; equal labels fall back to the uid.
        int n6 = AppComparator.uidLabel(whitelistActivity, appInfo).compareTo(AppComparator.uidLabel(whitelistActivity, appInfo2));
        return n6 != 0 ? n6 : Integer.compare(n, appInfo2.uid);
    }

    static String uidLabel(WhitelistActivity whitelistActivity, AppInfo appInfo) {
        AppInfo owner = whitelistActivity.firewall.getAppInfoByUid(appInfo.uid);
        return owner != null ? owner.label : appInfo.label;
    }
}
