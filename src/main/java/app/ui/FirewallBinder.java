/*
 * Binder that hands a bound client the FirewallService instance it was created with.
 */
package app.ui;

import android.os.Binder;

import co.torverel.firewall.FirewallService;

public final class FirewallBinder extends Binder {
    public final FirewallService firewall;

    public FirewallBinder(FirewallService firewall) {
        this.firewall = firewall;
    }
}
