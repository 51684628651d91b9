/*
 * Walks the VPN on/off path: the activity's switch, the system consent flow, the service start and
 * stop, the sticky restart, revocation and the app whitelist. Robolectric only records
 * startService calls, so deliver passes each recorded intent to the bound FirewallService, and the
 * test then waits on the status text. ShadowVpnService.setPrepareResult decides whether a consent
 * activity must be shown first. After each test, stop brings the shared Firewall back to status 0
 * and clears it.
 */
package co.torverel.firewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import app.ui.NotificationHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VpnSwitchTest {
    /**
     * JUnit builds a new test object for each method, so this field is read again for every test.
     */
    private final FirewallApp app = (FirewallApp) RuntimeEnvironment.getApplication();

    private VpnControlActivity open() {
        VpnControlActivity activity = Robolectric.buildActivity(VpnControlActivity.class).setup().get();
        // Opening waits for three things: the rule store, the application's service and an enabled
        // switch. Only then do clicks reach the code under test.
        Host.until(() -> activity.appState.ruleStore != null && app.serviceReady && activity.vpnSwitch.isEnabled());
        shadowOf(app).clearStartedServices(); // the application's bindService is recorded there too
        return activity;
    }

    private String status(VpnControlActivity activity) {
        return ((TextView) activity.findViewById(R.id.vpn_status)).getText().toString();
    }

    // Hands the recorded startService intent to the bound service, as the host would.
    private void deliver(String action) {
        // Takes the oldest recorded start, so an unexpected extra start earlier in the test would
        // fail the action check here.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(action, started.getAction());
        assertEquals(FirewallService.class.getName(), started.getComponent().getClassName());
        app.service.onStartCommand(started, 0, 1);
    }

    // Firewall is one instance for the whole run: leave it stopped for the next test.
    @After
    public void stop() {
        // Status 1 is the value the tests assert once the started text shows. A running tunnel is
        // stopped and awaited before the instance is dropped.
        if (Firewall.install(app).status == 1) {
            app.dispatchCommand("stop");
            Host.until(() -> Firewall.install(app).status == 0);
        }
        Firewall.instance = null;
    }

    @Test
    public void switchStartsAndStopsTheService() {
        // A null prepare result means no consent is needed, so the click goes straight to a
        // "start" request for the service.
        ShadowVpnService.setPrepareResult(null);
        VpnControlActivity activity = open();
        SwitchCompat vpnSwitch = activity.findViewById(R.id.vpn_switch);
        vpnSwitch.performClick();
        deliver("start");
        Host.until(() -> status(activity).equals(activity.getString(R.string.vpn_started)));
        assertEquals(1, Firewall.install(app).status);
        assertTrue(vpnSwitch.isChecked());
        // Starting persists vpn_enable as true and stopping persists false; the defaults in both
        // reads are the opposite values, so each assertion proves a write happened.
        assertTrue(app.getSharedPreferences("aabb", 0).getBoolean("vpn_enable", false));
        assertNotNull(app.service.tunInterface);

        vpnSwitch.performClick();
        deliver("stop");
        Host.until(() -> status(activity).equals(activity.getString(R.string.vpn_stopped)));
        assertEquals(0, Firewall.install(app).status);
        assertFalse(vpnSwitch.isChecked());
        assertFalse(app.getSharedPreferences("aabb", 0).getBoolean("vpn_enable", true));
        assertNull(app.service.tunInterface);
    }

    @Test
    public void consentRefusedLeavesItStopped() {
        Intent consent = new Intent("android.net.vpn.CONFIRM");
        // A non-null prepare result makes the activity start this consent intent for a result,
        // under request code 11.
        ShadowVpnService.setPrepareResult(consent);
        VpnControlActivity activity = open();
        SwitchCompat vpnSwitch = activity.findViewById(R.id.vpn_switch);
        vpnSwitch.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(consent.getAction(), asked.intent.getAction());
        assertEquals(11, asked.requestCode);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertFalse(vpnSwitch.isChecked());
        assertEquals(activity.getString(R.string.vpn_stopped), status(activity));
        // A cancelled consent must leave the switch off and the status stopped, and no service
        // start may have been recorded.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void consentGivenStartsAndOffersBatterySetting() {
        Intent consent = new Intent("android.net.vpn.CONFIRM");
        ShadowVpnService.setPrepareResult(consent);
        Intent battery = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        // Registers an activity for the battery-optimization settings action in the shadow package
        // manager, so that intent resolves in this test.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("android", "Battery"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("android", "Battery"),
                new IntentFilter(battery.getAction()));
        VpnControlActivity activity = open();
        ((SwitchCompat) activity.findViewById(R.id.vpn_switch)).performClick();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        deliver("start");
        Host.until(() -> status(activity).equals(activity.getString(R.string.vpn_started)));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // Activities started earlier, such as the consent intent, are cleared so the next started
        // activity can only come from the dialog button.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(battery.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void stickyRestartBringsTheTunnelBackWhenEnabled() {
        VpnControlActivity activity = open();
        // A null intent is what the system passes when it restarts a sticky service. With
        // vpn_enable unset, the tunnel stays stopped.
        app.service.onStartCommand(null, 0, 1);
        Host.idle();
        assertEquals(0, Firewall.install(app).status);
        // commit writes synchronously, so the preference is stored before the second restart reads
        // it.
        app.getSharedPreferences("aabb", 0).edit().putBoolean("vpn_enable", true).commit();
        app.service.onStartCommand(null, 0, 2);
        Host.until(() -> status(activity).equals(activity.getString(R.string.vpn_started)));
        assertEquals(1, Firewall.install(app).status);
    }

    @Test
    public void revokePostsNotification102() {
        open();
        // Revocation by the system does not stop the tunnel directly; it records a "stop" start,
        // which deliver hands back to the service.
        app.service.onRevoke();
        deliver("stop");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the id 102 it is posted under, and it must belong to
        // the default channel, which must also exist.
        Notification notification = shadowOf(manager).getNotification(102);
        assertNotNull(notification);
        assertEquals(NotificationHelper.DEFAULT_CHANNEL_ID, notification.getChannelId());
        assertNotNull(manager.getNotificationChannel(NotificationHelper.DEFAULT_CHANNEL_ID));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(VpnControlActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void whitelistedAppsStartWithTheVpnAndUninstalledOnesAreSkipped() {
        // Two apps are installed so that both can be whitelisted before one of them is removed
        // again.
        WhitelistTest.install("com.example.notes", "Notes", 10123, false);
        WhitelistTest.install("com.example.gone", "Gone", 10124, false);
        ShadowVpnService.setPrepareResult(null);
        VpnControlActivity activity = open();
        activity.findViewById(R.id.whitelist).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        WhitelistActivity apps = Robolectric.buildActivity(WhitelistActivity.class, next).setup().get();
        // The whitelist screen loads installed apps after setup, so the rows are searched only
        // once pendingReload is set.
        Host.until(() -> apps.pendingReload);
        for (String label : new String[] {"Notes", "Gone"}) {
            ArrayList<View> found = new ArrayList<>();
            apps.recycler.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
            // A long press on each app's label opens a confirmation dialog, and its positive
            // button adds the app to the whitelist.
            found.get(0).performLongClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        Host.idle();
        // Both packages are stored in the "apps_whitelist" string set before one of them is
        // uninstalled.
        assertEquals(2, app.getSharedPreferences("aabb", 0).getStringSet("apps_whitelist", null).size());
        shadowOf(app.getPackageManager()).deletePackage("com.example.gone");
        // Services recorded while the whitelist was saved are cleared, so deliver sees the "start"
        // from the switch first.
        shadowOf(app).clearStartedServices();
        activity.vpnSwitch.performClick();
        deliver("start");
        Host.until(() -> status(activity).equals(activity.getString(R.string.vpn_started)));
        // Starting must still succeed even though one whitelisted package no longer exists.
        assertEquals(1, Firewall.install(app).status);
        assertNotNull(app.service.tunInterface);
    }
}
