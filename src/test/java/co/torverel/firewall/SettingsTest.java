/*
 * Exercises the settings screen: each test finds a row by its visible title, clicks it, and checks
 * either the activity it started, a stored preference, the clipboard or a toast. setUp loads the
 * default rules and waits for the application's service before building the activity, because rows
 * such as rule reset work on the shared Firewall instance. Rule reset is checked end to end: the
 * new object in the store, the toast, and the configuration file written afterwards.
 */
package co.torverel.firewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.RuleConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private SettingsActivity activity;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        assertEquals(0, RuleConfig.loadConfig(app));
        // FirewallApp.instance must report its service ready before the activity is built, since
        // the activity's actions depend on it.
        Host.until(() -> FirewallApp.instance.serviceReady);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @After
    public void freshProcess() {
        // Firewall.instance is static, so clearing it gives the next test a store built from the
        // defaults instead of one changed here.
        Firewall.instance = null;
    }

    /**
     * Scans only the direct children of the list and compares titles ignoring case, because rows
     * may show titles with different capitalization. checkedPerformClick also asserts the row was
     * clickable and enabled. The return value is the next activity started, or null when the row
     * only changes state.
     */
    private Intent click(String title) {
        ViewGroup list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.list_item_text_title);
            if (text != null && text.getText().toString().equalsIgnoreCase(title)) {
                assertTrue(shadowOf(list.getChildAt(i)).checkedPerformClick());
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void bootRowOpensVpnSettingsAndNewAppSwitchIsStored() {
        // The start-on-launch row opens the system VPN settings instead of holding its own switch.
        assertEquals("android.net.vpn.SETTINGS", click(activity.getString(R.string.start_on_launch)).getAction());
        click(activity.getString(R.string.notify_new_app));
        // The default passed here is true, so the assertion only passes if the click actually
        // wrote false to the "aabb" preferences.
        assertFalse(app.getSharedPreferences("aabb", 0).getBoolean("notify_new_app", true));
    }

    @Test
    public void resetRulesReplacesAChangedRuleSetByTheDefaultsAndSavesThem() throws Exception {
        RuleConfig changed = Firewall.install(app).ruleStore;
        // The cache time is changed to a recognizable value so the test can later show that the
        // reset store does not carry it over.
        changed.dns.cacheTime = "4242";
        click(activity.getString(R.string.reset_rules_title));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        RuleConfig reset = Firewall.install(app).ruleStore;
        // A reset must replace the store object, not edit it in place, so the reference held
        // before the click must differ from the one installed now.
        assertNotSame(changed, reset);
        assertEquals(activity.getString(R.string.rules_reset_done), ShadowToast.getTextOfLatestToast());
        File conf = new File(app.getFilesDir(), "conf/rule.conf");
        // The file is written after the confirm click returns, so reading is retried. A missing or
        // unreadable file counts as not yet written.
        Host.until(() -> {
            try {
                return new String(Files.readAllBytes(conf.toPath())).contains("cache_time=" + reset.dns.cacheTime);
            } catch (Exception e) {
                return false;
            }
        });
        assertFalse("4242".equals(reset.dns.cacheTime));
    }

    @Test
    public void aboutLongPressCopiesTheDebugInfo() {
        // The long press must be consumed, which performLongClick reports by returning true.
        assertTrue(activity.networkItem.rowView.performLongClick());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text starts with a fixed header and must contain a non-empty address list, so
        // "IPs: []" must not appear.
        assertTrue(copied, copied.startsWith("About\n---------\nDevice: "));
        assertTrue(copied, copied.contains("Product: 0.30/release/torverel"));
        assertFalse(copied, copied.contains("IPs: []"));
        assertEquals(activity.getString(R.string.copy_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkRowsStartTheirIntents() {
        assertEquals("twitter://user?screen_name=sampledev", click("twitter@sampleteam").getDataString());
        assertEquals("https://github.com/sampledev/firewall/issues", click("Github issues").getDataString());
        assertEquals("https://sampledev.example/", click(activity.getString(R.string.rating_reviews)).getDataString());
        // Sharing goes through a chooser, and the real ACTION_SEND intent is wrapped inside it as
        // EXTRA_INTENT.
        Intent share = click(activity.getString(R.string.share_with_friends));
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void submitBugRowOpensBugReport() {
        Intent next = click(activity.getString(R.string.submit_bug));
        assertEquals(BugReportActivity.class.getName(), next.getComponent().getClassName());
    }
}
