/*
 * Relays a broadcast to FirewallService as a "set-inactive" start intent. It copies screenStateKey
 * (default 0), stop (default true), is_from_alert (default false) and both package-name lists, and
 * missing lists are passed on as null.
 */
package co.torverel.firewall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class SetInactiveReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive( Context context, Intent intent )
    {
        int screenStateKey = intent.getIntExtra( "screenStateKey", 0 );
        boolean stop = intent.getBooleanExtra( "stop", true );
        boolean isFromAlert = intent.getBooleanExtra( "is_from_alert", false );
        ArrayList<String> packageNames = intent.getStringArrayListExtra( "packageNames" );
        ArrayList<String> systemAppNames = intent.getStringArrayListExtra( "system_packageNames" );
        // The target is FirewallService, not SetInactiveService, so the service decides how these
        // extras are used.
        Intent setInactiveIntent = new Intent( context, FirewallService.class );
        setInactiveIntent.setAction( "set-inactive" );
        setInactiveIntent.putExtra( "screenStateKey", screenStateKey );
        setInactiveIntent.putExtra( "stop", stop );
        setInactiveIntent.putExtra( "is_from_alert", isFromAlert );
        setInactiveIntent.putStringArrayListExtra( "packageNames", packageNames );
        setInactiveIntent.putStringArrayListExtra( "system_packageNames", systemAppNames );
        context.startService( setInactiveIntent );
    }
}
