/*
 * Robolectric tests of the DNS settings screen. Each test finds rows by their title text, clicks
 * or long-presses them and fills the dialogs they open. It then checks three things: the enabled
 * state and text of rows, the in-memory RuleConfig reached through
 * Firewall.install(app).ruleStore, and the saved conf/rule.conf. waitSaved gives Host.until a
 * check of the file text and treats a missing or unreadable file as not yet saved.
 */
package co.torverel.firewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.ui.RuleConfig;
import app.ui.RuleItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DnsSettingsTest {
    private Application app;
    private DnsSettingsActivity activity;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // Each test needs loadConfig to return 0 and the service to be ready before the screen is
        // built.
        assertEquals(0, RuleConfig.loadConfig(app));
        Host.until(() -> FirewallApp.instance.serviceReady);
        activity = Robolectric.buildActivity(DnsSettingsActivity.class).setup().get();
    }

    @After
    public void freshProcess() {
        // Clearing the singleton keeps state held there from carrying into the next test.
        Firewall.instance = null;
    }

    /**
     * Titles are matched ignoring case, and only direct children of settings_list are searched; a
     * missing row fails the test with its title.
     */
    private View row(String title) {
        ViewGroup list = activity.findViewById(R.id.settings_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.list_item_text_title);
            if (text != null && text.getText().toString().equalsIgnoreCase(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private void click(View view) {
        // The click must report true, so a view with no click handler fails the test.
        assertTrue(shadowOf(view).checkedPerformClick());
    }

    /**
     * Sets host, port and, when given, password in the dialog the row opens, then presses the
     * positive button. The dialog is returned so the caller can check whether validation let it
     * close.
     */
    private AlertDialog fill(View row, String host, String port, String password) {
        click(row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.raw_host)).setText(host);
        ((EditText) dialog.findViewById(R.id.port)).setText(port);
        if (password != null) {
            ((EditText) dialog.findViewById(R.id.password)).setText(password);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private void confirmDelete(View row) {
        // The long press must be handled, and the positive button of the dialog it opens confirms
        // the deletion.
        assertTrue(row.performLongClick());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    private String saved() throws Exception {
        // Reads the whole file as text in the platform's default charset.
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "conf/rule.conf").toPath()));
    }

    private void waitSaved(String text) {
        Host.until(() -> {
            try {
                return saved().contains(text);
            } catch (Exception e) {
                // Any read error, such as the file not existing yet, counts as not saved.
                return false;
            }
        });
    }

    @Test
    public void addProxyWithIpIsSavedAndEnablesUdpForwarding() throws Exception {
        // UDP forwarding is disabled while no proxy exists.
        assertFalse(activity.udpForwardItem.rowView.isEnabled());
        // The row titled R.string.description opens the proxy dialog, and filling it adds a proxy.
        AlertDialog dialog = fill(row(activity.getString(R.string.description)), "192.0.2.10", "8388", "secret");
        assertFalse(dialog.isShowing());
        // The test never picks a cipher, so chacha20-ietf is the one the dialog supplies, and the
        // subtitle shows host#cipher.
        assertEquals("192.0.2.10#chacha20-ietf",
                ((TextView) row("proxy").findViewById(R.id.list_item_text_subtitle)).getText().toString());
        assertTrue(activity.udpForwardItem.rowView.isEnabled());
        waitSaved("proxy=ss://chacha20-ietf:secret@192.0.2.10:8388");
        // A fresh RuleConfig reads the file back, so the proxy must survive a reload and not only
        // live in memory.
        RuleConfig reread = new RuleConfig();
        reread.fileName = "rule.conf";
        reread.loadFromFile(app.getFilesDir().getAbsolutePath());
        assertEquals("192.0.2.10", reread.proxies.get(0).host);

        SwitchCompat udp = activity.udpForwardItem.rowView.findViewById(R.id.row_switch);
        // Adding a proxy also switched UDP forwarding on; clicking the row switches it off, and
        // that is saved as well.
        assertTrue(udp.isChecked());
        click(activity.udpForwardItem.rowView);
        assertFalse(udp.isChecked());
        waitSaved("udp_forward=0");
    }

    @Test
    public void badPortShowsTheFieldErrorAndSavesNothing() {
        AlertDialog dialog = fill(row(activity.getString(R.string.description)), "192.0.2.10", "70000", "secret");
        assertTrue(dialog.isShowing());
        // Port 70000 is above 65535, so the port field gets the error text and the dialog stays
        // open.
        assertEquals("Error", ((EditText) dialog.findViewById(R.id.port)).getError().toString());
        // Nothing reached the rule store.
        assertTrue(Firewall.install(app).ruleStore.proxies.isEmpty());
    }

    @Test
    public void useSystemDnsGreysTheDnsRowsAndIsStored() {
        RuleConfig config = Firewall.install(app).ruleStore;
        // The stored default is "1", which keeps DNS 1 greyed out. One click stores "0" and
        // enables the DNS rows and leak prevention, and a second click greys them again.
        assertEquals("1", config.dns.useSystemDns);
        assertFalse(activity.dns1Item.rowView.isEnabled());
        click(row(activity.getString(R.string.use_system_dns)));
        assertTrue(activity.dns1Item.rowView.isEnabled());
        assertTrue(activity.dns2Item.rowView.isEnabled());
        assertTrue(activity.preventDnsLeakItem.rowView.isEnabled());
        assertEquals("0", config.dns.useSystemDns);
        waitSaved("use_system_dns=0");
        click(row(activity.getString(R.string.use_system_dns)));
        assertFalse(activity.dns2Item.rowView.isEnabled());
        waitSaved("use_system_dns=1");
    }

    @Test
    public void dnsServerDeletedByLongPressThenAdded() {
        // System DNS is switched off first, because its rows are greyed out while it is on.
        click(row(activity.getString(R.string.use_system_dns)));
        confirmDelete(activity.dns2Item.rowView);
        // Deleting DNS 2 leaves one server and hides that row's subtitle, and a second long press
        // on the now empty row is not handled.
        assertEquals(1, Firewall.install(app).ruleStore.dns.servers.size());
        assertEquals(View.GONE, activity.dns2Item.rowView.findViewById(R.id.list_item_text_subtitle).getVisibility());
        assertFalse(activity.dns2Item.rowView.performLongClick());
        // The saved file still has a DNS 1 entry after the deletion.
        waitSaved("DNS 1=");

        // Refilling the empty DNS 2 row adds a server; no password is passed, so fill leaves that
        // field alone.
        fill(activity.dns2Item.rowView, "192.0.2.53", "53", null);
        // The server is shown and saved as host:port.
        assertEquals("192.0.2.53:53", activity.dns2Item.subtitle);
        waitSaved("DNS 2=192.0.2.53:53");
    }

    @Test
    public void deletingTheProxyClearsItsDnsRouteAndDisablesUdp() {
        fill(row(activity.getString(R.string.description)), "192.0.2.10", "8388", "secret");
        click(row(activity.getString(R.string.use_system_dns)));
        click(activity.dns1Item.rowView);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.dns_route)).setSelection(1);
        // Choosing spinner item 1 routes DNS 1 through the proxy, which the subtitle shows as an
        // "@proxy" suffix.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(activity.dns1Item.subtitle.toString().endsWith("@proxy"));

        // Deleting the proxy must also drop the DNS route to it and disable UDP forwarding, while
        // the row for adding a proxy stays.
        confirmDelete(row("proxy"));
        assertTrue(Firewall.install(app).ruleStore.proxies.isEmpty());
        assertFalse(activity.dns1Item.subtitle.toString().contains("@"));
        assertFalse(activity.udpForwardItem.rowView.isEnabled());
        assertNotNull(row(activity.getString(R.string.description)));
    }

    @Test
    public void cacheTimeTakesDigitsOnly() {
        View cache = row(activity.getString(R.string.cache_time));
        // "10m" contains a letter, so the dialog stays open; "120" is accepted, shown with the
        // seconds unit and saved.
        AlertDialog dialog = fillCache(cache, "10m");
        assertTrue(dialog.isShowing());
        dialog = fillCache(cache, "120");
        assertFalse(dialog.isShowing());
        assertEquals("120 " + activity.getString(R.string.seconds),
                ((TextView) cache.findViewById(R.id.list_item_text_subtitle)).getText().toString());
        waitSaved("cache_time=120");
    }

    private AlertDialog fillCache(View row, String text) {
        // Same steps as fill, for the single cache_time field.
        click(row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.cache_time)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void preventIpv6IsKeptInPrefsAndHelpOpens() {
        click(row(activity.getString(R.string.prevent_ipv6)));
        // prevent_ipv6 is kept in the "aabb" SharedPreferences, not in rule.conf; the default of
        // true passed here means only a stored false passes.
        assertFalse(app.getSharedPreferences("aabb", 0).getBoolean("prevent_ipv6", true));
        // The help menu item must be handled and opens a dialog titled with the DNS settings
        // summary.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_help));
        assertEquals(activity.getString(R.string.summary_dns_settings),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
