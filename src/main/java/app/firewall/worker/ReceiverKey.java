/*
 * Reacts to a broadcast according to the mode fixed at construction. Only mode 2 acts, casting
 * target to VpnControlActivity. Every other mode ignores the intent, and the intent's contents are
 * never read.
 */
package app.firewall.worker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.torverel.firewall.VpnControlActivity;

/**
 * Receiver with a mode. 2: the local "RECEIVE_VPN_STATE" broadcast updates VpnControlActivity.
 */
public final class ReceiverKey extends BroadcastReceiver {
    public final int mode;
    public final Object target;

    public ReceiverKey(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mode == 2) {
            VpnControlActivity.onVpnStateChanged((VpnControlActivity) target);
        }
    }
}
