/*
 * Takes the firewall object from a bound service's binder into FirewallApp and uses serviceReady
 * to track whether the binding is live.
 */
package app.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import co.torverel.firewall.FirewallApp;

public final class VpnServiceConnection implements ServiceConnection {
   public final FirewallApp controller;

   public VpnServiceConnection(FirewallApp app) {
      this.controller = app;
   }

   @Override
   public final void onServiceConnected(ComponentName className, IBinder service) {
      FirewallApp context = this.controller;
      // Assumes the binder is a FirewallBinder. A disconnect clears serviceReady but leaves
      // service set, so the flag is what tells whether the service is usable.
      context.service = ((FirewallBinder)service).firewall;
      context.serviceReady = true;
   }

   @Override
   public final void onServiceDisconnected(ComponentName className) {
      this.controller.serviceReady = false;
   }
}
