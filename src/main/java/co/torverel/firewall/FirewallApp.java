/*
 * Application object that sets the firewall up at process start and forwards string commands to
 * the bound FirewallService as Handler messages. onCreate installs the Firewall store, runs
 * FirewallService.a16 with the files directory and SDK level, maps log.db and block_log.db into
 * the store's buffers, calls FirewallService.a13, binds the service through serviceConnection and
 * publishes itself in instance. serviceReady and service are never assigned in this class, and
 * dispatchCommand drops every command while serviceReady is false.
 */
package co.torverel.firewall;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import app.ui.VpnServiceConnection;

public class FirewallApp extends Application
{
    /**
     * Guard read by dispatchCommand. While it is false, every command is ignored.
     */
    public boolean serviceReady = false;
    /**
     * Bound service whose handler receives the command messages. It is only read after
     * serviceReady has been checked.
     */
    public FirewallService service;
    /**
     * Passed to bindService in onCreate and built with this application as its argument.
     */
    public final VpnServiceConnection
            serviceConnection
            = new VpnServiceConnection(this );

    /**
     * Set near the end of onCreate, after binding has been requested, so it stays null until
     * onCreate gets that far.
     */
    public static FirewallApp instance;

    /**
     * Turns each known command name into a message code on service.handler. Unknown names are
     * ignored. The three start variants (boot, VpnService, restart) send message 1 with
     * "first_stop" false, while "start" sends message 1 with "first_stop" true.
     */
    public final void dispatchCommand( String cmd )
    {
        if( serviceReady )
        {
            FirewallService service = this.service;
            switch( cmd )
            {
                case "start_from_boot":
                case "android.net.VpnService":
                case "start_from_restart":
                {
                    Message message = service.handler.obtainMessage( 1 );
                    Bundle bundle = new Bundle();
                    bundle.putBoolean( "first_stop", false );
                    message.setData( bundle );
                    service.handler.sendMessage( message );
                    break;
                }
                case "reload_dns":
                {
                    service.handler.sendEmptyMessage( 12 );
                    return;
                }
                case "udp_forward":
                {
                    service.handler.sendEmptyMessage( 61 );
                    return;
                }
                case "reload":
                {
                    service.handler.sendEmptyMessage( 5 );
                    return;
                }
                case "reload_apps_rule":
                {
                    service.handler.sendEmptyMessage( 6 );
                    return;
                }
                case "reload_network":
                {
                    service.handler.sendEmptyMessage( 3 );
                    return;
                }
                case "a":
                {
                    service.handler.sendEmptyMessage( 11 );
                    return;
                }
                case "stop":
                {
                    service.handler.sendEmptyMessage( 0 );
                    return;
                }
                case "start":
                {
                    Message message = service.handler.obtainMessage( 1 );
                    Bundle bundle = new Bundle();
                    bundle.putBoolean( "first_stop", true );
                    message.setData( bundle );
                    service.handler.sendMessage( message );
                    return;
                }
                case "save_config":
                {
                    service.handler.sendEmptyMessage( 4 );
                    return;
                }
                case "restart":
                {
                    // Messages sent without delay are handled in the order they were sent, so 0
                    // runs before 1. This message 1 carries no "first_stop" bundle.
                    service.handler.sendEmptyMessage( 0 );
                    service.handler.sendEmptyMessage( 1 );
                    return;
                }
                case "close_remote_process":
                {
                    service.handler.sendEmptyMessage( 8 );
                    return;
                }
                case "reload_cache_time":
                {
                    service.handler.sendEmptyMessage( 13 );
                    return;
                }
                case "clear_ruleList_items":
                {
                    // Both messages are delayed, 14 by 3 seconds and 15 by 180 seconds (three
                    // minutes), so other commands sent meanwhile can be handled before them.
                    service.handler.sendEmptyMessageDelayed( 14, 3000L );
                    service.handler.sendEmptyMessageDelayed( 15, 180000L );
                    return;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public final void onCreate()
    {
        super.onCreate();
        // Runs first because every later step reads firewall.context or writes firewall's buffers.
        Firewall firewall = Firewall.install( getApplicationContext() );
        int r = FirewallService.a16(
                firewall.context.getFilesDir().getAbsolutePath(), getApplicationContext(), Build.VERSION.SDK_INT );
        // A nonzero result only shows a long toast, and startup carries on.
        if( r != 0 )
        {
            Toast.makeText( this,R.string.toast_a019, Toast.LENGTH_LONG ).show();
        }
        Context context = firewall.context;
        try
        {
            // Maps the first 400052 bytes of log.db read-only and little-endian. The mapping stays
            // usable after the file is closed. Any failure, such as a missing file, leaves
            // primaryBuffer unset and is ignored.
            File file = new File( context.getFilesDir().getAbsolutePath(), "/log.db" );
            try( RandomAccessFile randomAccessFile = new RandomAccessFile( file, "r" ) )
            {
                ( firewall.primaryBuffer = randomAccessFile.getChannel().map( FileChannel.MapMode.READ_ONLY, 0L, 400052L ) )
                        .order( ByteOrder.LITTLE_ENDIAN );
            }
        }
        catch( Exception ignored )
        {
        }
        // Each map call is inside its own try, so a missing log.db does not stop block_log.db from
        // being mapped.
        try
        {
            // Same for block_log.db over 65275 bytes. On failure secondaryBuffer stays unset.
            File file = new File( context.getFilesDir().getAbsolutePath(), "/block_log.db" );
            try( RandomAccessFile randomAccessFile = new RandomAccessFile( file, "r" ) )
            {
                ( firewall.secondaryBuffer = randomAccessFile.getChannel().map( FileChannel.MapMode.READ_ONLY, 0L, 65275L ) )
                        .order( ByteOrder.LITTLE_ENDIAN );
            }
        }
        catch( Exception ignored )
        {
        }
        FirewallService.a13();
        // BIND_AUTO_CREATE creates the service if it is not running. The connection callback
        // arrives later, not during this call.
        bindService( new Intent( this, FirewallService.class ), serviceConnection, BIND_AUTO_CREATE );
        instance = this;
        // On devices whose manufacturer is "samsung", calls ClipboardUIManager.getInstance by
        // reflection with this application as its Context. Any failure, such as the class not
        // existing, is swallowed.
        try
        {
            if( Build.MANUFACTURER.toLowerCase().equals( "samsung" ) )
            {
                Class .forName( "android.sec.clipboard.ClipboardUIManager" )
                        .getDeclaredMethod( "getInstance", Context.class ).invoke( null, this );
            }
        }
        catch( Exception ignored )
        {
        }
    }
}
