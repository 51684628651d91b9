/*
 * Checks the two-step relay for the "set-inactive" request. A broadcast to SetInactiveReceiver
 * becomes a FirewallService start, and FirewallService then starts SetInactiveService with the
 * package list unchanged. Robolectric only records started services, so the test hands the first
 * recorded intent to the bound service itself and then reads the second.
 */
package co.torverel.firewall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SetInactiveTest {
    // Firewall is static and outlives the test's application: the next test starts a fresh one.
    @After
    public void freshProcess() {
        Firewall.instance = null;
    }

    @Test
    public void broadcastStartsSetInactiveServiceWithTheList() {
        FirewallApp app = (FirewallApp) RuntimeEnvironment.getApplication();
        // app.service is used below, so the test first waits until the application reports its
        // service is ready.
        Host.until(() -> app.serviceReady);
        shadowOf(app).clearStartedServices(); // the application's bindService is recorded there too
        ArrayList<String> packages = new ArrayList<>(Arrays.asList("com.example.one", "com.example.two"));
        // The intent is addressed explicitly to the receiver and carries the packages under the
        // key "packageNames", which the final assertion expects to survive both hops.
        app.sendBroadcast(new Intent(app, SetInactiveReceiver.class).putStringArrayListExtra("packageNames", packages));
        Host.idle();

        Intent relayed = shadowOf(app).getNextStartedService();
        assertEquals(FirewallService.class.getName(), relayed.getComponent().getClassName());
        assertEquals("set-inactive", relayed.getAction());
        // Calling onStartCommand directly stands in for the system delivering the recorded start.
        // Flags 0 and start id 1 are what a first plain start would carry.
        app.service.onStartCommand(relayed, 0, 1);
        // The service starts SetInactiveService asynchronously, so the test waits until a second
        // start has been recorded before taking it.
        Host.until(() -> shadowOf(app).peekNextStartedService() != null);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SetInactiveService.class.getName(), started.getComponent().getClassName());
        assertEquals("set-inactive", started.getAction());
        // The list is compared by equality, so order and contents must match what was broadcast.
        assertEquals(packages, started.getStringArrayListExtra("packageNames"));
    }
}
