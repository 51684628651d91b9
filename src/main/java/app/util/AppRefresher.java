/*
 * A static helper. CLEAR_TOP removes any activities above an existing VpnControlActivity, and
 * finish() closes the calling activity whether or not it was among them.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;

import co.torverel.firewall.VpnControlActivity;

/**
 * Goes back to the main screen as a fresh task, e.g. when the rule store is lost or the licence
 * changed, and closes the caller.
 */
public final class AppRefresher {
    public static void refresh(Activity activity) {
        Intent intent = new Intent(activity, VpnControlActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
