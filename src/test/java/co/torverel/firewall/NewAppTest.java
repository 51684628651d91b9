/*
 * Checks what happens when a package is installed or removed while the VPN runs. An install
 * creates and saves a default app rule and posts a notification that opens the per-app rules
 * screen, unless that notification is turned off. A toggle changed on that screen is saved when
 * the screen pauses, and removing the package drops its rule. Each test starts the VPN through the
 * main screen's switch in startVpn. It stops the VPN in reset, which also clears the Firewall
 * singleton so the next test builds a new one.
 */
package co.torverel.firewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NewAppTest {
    private final FirewallApp app = (FirewallApp) RuntimeEnvironment.getApplication();
    private Firewall firewall;

    @Before
    public void startVpn() {
        // A null prepare result makes VpnService.prepare report the permission as already granted,
        // so the switch click starts the service without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        VpnControlActivity main = Robolectric.buildActivity(VpnControlActivity.class).setup().get();
        Host.until(() -> main.appState.ruleStore != null && app.serviceReady && main.vpnSwitch.isEnabled());
        // The list is cleared so that the next started service read below is the one the click
        // starts, not one started during setup.
        shadowOf(app).clearStartedServices();
        main.vpnSwitch.performClick();
        // Robolectric only records the start request, so the service's onStartCommand is called
        // here by hand with that intent.
        app.service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        firewall = main.appState;
        Host.until(() -> firewall.status == 1);
    }

    @After
    public void reset() {
        app.dispatchCommand("stop");
        Host.until(() -> firewall.status == 0);
        Firewall.instance = null;
    }

    private void installNew(String pkg, String label, int uid) {
        WhitelistTest.install(pkg, label, uid, false);
        // The broadcast carries the uid that the rule is keyed on, and Host.idle delivers it to
        // receivers on the main looper.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_UID, uid));
        Host.idle();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
    }

    private boolean saved(String line) {
        try {
            // Any failure, such as the file not being written yet, counts as not saved, so
            // Host.until keeps polling.
            return Files.readAllLines(new File(app.getFilesDir(), "conf/" + firewall.ruleStore.fileName).toPath()).contains(line);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void installPostsNotificationAndAddsDefaultRule() {
        installNew("com.example.chat", "Chat", 10400);
        // A new app gets four zero flags, and the file gets the uid, then =0, then the package
        // name.
        assertEquals("[0, 0, 0, 0]", Arrays.toString(firewall.ruleStore.getAppFlags(10400)));
        Host.until(() -> saved("10400=0,com.example.chat"));
        Notification notification = notification();
        assertEquals("Chat", shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppRulesActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void noNotificationWhenNotifyNewAppIsOff() {
        app.getSharedPreferences("aabb", 0).edit().putBoolean("notify_new_app", false).commit();
        installNew("com.example.chat", "Chat", 10400);
        assertNull(notification());
        assertNotNull(firewall.ruleStore.getAppFlags(10400));
    }

    @Test
    public void rulesScreenShowsNewAppAndSavesToggleOnPause() {
        installNew("com.example.chat", "Chat", 10400);
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        ActivityController<AppRulesActivity> controller = Robolectric.buildActivity(AppRulesActivity.class, open).setup();
        ArrayList<View> found = new ArrayList<>();
        controller.get().appList.findViewsWithText(found, "Chat", View.FIND_VIEWS_WITH_TEXT);
        // The matched label's grandparent is taken as the row that holds the toggles.
        View row = (View) found.get(0).getParent().getParent();
        row.findViewById(R.id.app_toggle_mobile_wifi).performClick();
        // Pausing writes the toggle into the store at once, so the first flag reads 1 right away,
        // while the file write follows later and is polled.
        controller.pause();
        assertEquals(1, firewall.ruleStore.getAppFlags(10400)[0]);
        Host.until(() -> saved("10400=1,com.example.chat"));
    }

    @Test
    public void removedPackageLosesItsRule() {
        installNew("com.example.chat", "Chat", 10400);
        shadowOf(app.getPackageManager()).deletePackage("com.example.chat");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.chat")).putExtra(Intent.EXTRA_UID, 10400));
        Host.idle();
        assertNull(firewall.ruleStore.getAppFlags(10400));
    }
}
