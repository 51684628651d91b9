/*
 * IntentService that, for a "set-inactive" intent, marks each listed package inactive by running
 * "am set-inactive <package> true" in a root shell. Intents are handled one at a time on the
 * IntentService worker thread. A StreamReader collects the shell's stdout into a synchronized list
 * while a second reader drains stderr. The commands and a final "exit" are written, then the
 * method waits for the process and both readers.
 */
package co.torverel.firewall;

import shell.StreamReader;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class SetInactiveService extends IntentService
{
    public SetInactiveService()
    {
        // "Bg" is the name IntentService gives its worker thread.
        super( "Bg" );
    }

    @Override
    public final void onHandleIntent( Intent intent )
    {
        String action = intent.getAction();
        if( action == null || "".equals( action ) )
        {
            return;
        }
        if( "set-inactive".equals( action ) )
        {
            ArrayList<String> packageNames = intent.getStringArrayListExtra( "packageNames" );
            ArrayList<String> command = new ArrayList<>();
            for( String packageName : packageNames )
            {
                // Only plain package names may reach the root shell
                if( packageName != null && packageName.matches( "[A-Za-z0-9_.]+" ) )
                {
                    command.add( "am set-inactive " + packageName + " true" );
                }
            }
            Objects.toString( command );
            String[] commands = command.toArray( new String[ command.size() ] );
            String param = "su";
            // The list is shared with the stdout reader thread, which fills it while this thread
            // continues, hence the synchronized wrapper.
            List<String> output = Collections.synchronizedList( new ArrayList<String>() );
            List<String> shellOutput = null;
            try
            {
                // Feed the commands to a root shell and collect its output
                Process process = Runtime.getRuntime().exec( "su", null );
                DataOutputStream dataOutputStream = new DataOutputStream( process.getOutputStream() );
                StreamReader streamReader = new StreamReader(
                        param.toUpperCase( Locale.ENGLISH ) + "-", process.getInputStream(), output );
                StreamReader streamReader2 = new StreamReader(
                        param.toUpperCase( Locale.ENGLISH ) + "*", process.getErrorStream(), null );
                streamReader.start();
                streamReader2.start();
                try
                {
                    for( String cmd : commands )
                    {
                        dataOutputStream.write( ( cmd + "\n" ).getBytes( "UTF-8" ) );
                        dataOutputStream.flush();
                    }
                    dataOutputStream.write( "exit\n".getBytes( "UTF-8" ) );
                    dataOutputStream.flush();
                }
                catch( IOException e )
                {
                    // A shell that exits before every line is written causes a broken-pipe (EPIPE)
                    // error, which is tolerated so the method still waits for the exit. Any other
                    // IOException reaches the outer catch and leaves shellOutput null.
                    if( !e.getMessage().contains( "EPIPE" ) )
                    {
                        throw e;
                    }
                }
                // Waiting for exit first lets both streams reach their end, so the joins below can
                // finish.
                process.waitFor();
                try
                {
                    dataOutputStream.close();
                }
                catch( IOException ignored )
                {
                }
                streamReader.join();
                streamReader2.join();
                process.destroy();
                // An exit code of 255 leaves shellOutput null. Any other code, including 0, keeps
                // the collected lines.
                if( process.exitValue() != 0xff )
                {
                    shellOutput = output;
                }
            }
            catch( IOException | InterruptedException ignored )
            {
            }
            boolean result=shellOutput != null;
            param.toUpperCase( Locale.ENGLISH );
            if( result )
            {
                if( !shellOutput.isEmpty() )
                {
                    for( String s : shellOutput )
                    {

                    }
                }
            }
            else
            {
                command.toString();
            }
        }
    }
}
