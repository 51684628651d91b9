/*
 * Forwards broadcasts to a FirewallService's handler, with kind choosing the path. Kind 0 checks
 * the screen state, increments runState and sends message 2; every other kind sends message 3.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.torverel.firewall.FirewallService;

public final class FirewallReceiver extends BroadcastReceiver {
    public final int kind;
    public final FirewallService firewall;

    public FirewallReceiver(FirewallService firewall, int kind) {
        this.kind = kind;
        this.firewall = firewall;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0:
                firewall.isScreenOn();
                firewall.runState++;
                firewall.handler.sendEmptyMessage(2);
                break;
            default:
                firewall.handler.sendEmptyMessage(3);
                break;
        }
    }
}
