/*
 * Starts FirewallService with the action "start_from_boot" after the device boots. This happens
 * only below Android O, only when the "start_on_boot" flag in the "aabb" preferences is set, and
 * only when VPN consent is already held.
 */
package co.torverel.firewall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive( Context context, Intent intent )
    {
        intent.getAction();
        intent.getDataString();
        // VpnService.prepare returns null only when this app already has VPN consent. Without
        // consent, starting at boot would need a user prompt, so nothing is started.
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())&& Build.VERSION.SDK_INT < Build.VERSION_CODES.O && context.getSharedPreferences("aabb", Context.MODE_PRIVATE).getBoolean("start_on_boot",false) && VpnService.prepare(context)==null)
        {
            Intent t = new Intent(context,FirewallService.class);
            t.setAction("start_from_boot");
            context.startService(t);
        }
    }
}
