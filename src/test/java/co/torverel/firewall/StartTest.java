/*
 * Checks that the manifest wires the app up as expected: FirewallApp is the application class and
 * the launcher intent opens VpnControlActivity, which, once its rules are loaded, shows the VPN
 * switch with the stopped status.
 */
package co.torverel.firewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    // Firewall is static and outlives the test's application: the next test starts a fresh one.
    @After
    public void freshProcess() {
        Firewall.instance = null;
    }

    @Test
    public void launcherShowsVpnSwitchAndStatus() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof FirewallApp);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("co.torverel.firewall");
        assertEquals(VpnControlActivity.class.getName(), launch.getComponent().getClassName());
        VpnControlActivity activity = Robolectric.buildActivity(VpnControlActivity.class, launch).setup().get();
        // The activity loads the rule store after setup, so the status is read only once
        // appState.ruleStore is set.
        Host.until(() -> activity.appState.ruleStore != null);
        SwitchCompat vpnSwitch = activity.findViewById(R.id.vpn_switch);
        assertNotNull(vpnSwitch);
        // With no tunnel started in this test, the status text must be the stopped string.
        assertEquals(activity.getString(R.string.vpn_stopped), ((TextView) activity.findViewById(R.id.vpn_status)).getText().toString());
    }
}
