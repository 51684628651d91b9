/*
 * Checks how the rule configuration is created, saved, reloaded, exported and imported. Each test
 * starts the main screen and waits for its rule store to load. Stores are compared by the text
 * that writeConfig prints, so a store matches its reload from rule.conf only if saving and parsing
 * agree. Imports go through the real menu: the test answers the document picker with a file it
 * wrote to the cache directory, then waits for the resulting toast. After each test the Firewall
 * singleton is cleared, so the next start reads the file again.
 */
package co.torverel.firewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.ui.RuleConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RuleStoreTest {
    /**
     * A complete rule file used for imports. It has a proxy named proxy, two DNS servers with the
     * second routed through that proxy, rule lines that refer to three named lists, and two app
     * lines. Its local list has three entries, and the tracker.example.net line in the saved file
     * shows that an import was written.
     */
    static final String SAMPLE_A = "#name=Sample rules\n[PROXY]\n"
            + "proxy=ss://chacha20-ietf:secret@203.0.113.10:8388?auth=origin&obfs=plain&obfs_param=\n"
            + "[DNS]\nblack_ip=1\ncache_time=600\nuse_system_dns=1\nprevent_dns_leak=0\n"
            + "DNS 1=8.8.8.8:53\nDNS 2=9.9.9.9:53@proxy\n"
            + "[RULE]\ndefault=direct\nudp_forward=1\nip::local=direct,10\ndomain::default_block=block,100\n"
            + "domain::Ad Malware Tracking=block,1,https://rules.example/files/amt.txt\n"
            + "[IPLIST::local]\n10.0.0.0/8\n192.168.0.0/16\n127.0.0.1\n"
            + "[DOMAINLIST::default_block]\n.ads.example.com\ntracker.example.net\n"
            + "[DOMAINLIST::Ad Malware Tracking]\n.doubleclick.example\n"
            + "[APP]\n0=85\n10123=85,com.example.browser\n";

    VpnControlActivity activity;

    /** A new process: statics outlive the test's application, so the next test starts from none. */
    @After
    public void freshProcess() {
        Firewall.instance = null;
    }

    @Before
    public void serviceBound() {
        Host.until(() -> FirewallApp.instance.serviceReady);
    }

    private VpnControlActivity start() {
        VpnControlActivity a = Robolectric.buildActivity(VpnControlActivity.class).setup().get();
        Host.until(() -> a.appState.ruleStore != null && FirewallApp.instance.serviceReady);
        return a;
    }

    private File conf() {
        return new File(activity.getFilesDir(), "conf/rule.conf");
    }

    private String root() {
        return activity.getFilesDir().getAbsolutePath();
    }

    /** The rules as writeConfig prints them. */
    private String text(RuleConfig rc) throws Exception {
        StringWriter out = new StringWriter();
        // saveDirtyRules runs before printing, with the files directory as root, so pending list
        // changes are written out before the text is taken.
        rc.saveDirtyRules(root());
        rc.writeConfig(new BufferedWriter(out));
        return out.toString();
    }

    /** A new store read from rule.conf, as the next start reads it. */
    private RuleConfig reload() throws Exception {
        RuleConfig rc = new RuleConfig();
        // Only the file name is set, and loadFromFile reads it relative to root, where conf()
        // shows the file at conf/rule.conf.
        rc.fileName = "rule.conf";
        rc.loadFromFile(root());
        return rc;
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    private File write(String name, String content) throws Exception {
        // Import sources go in the cache directory, kept apart from files/conf where rule.conf
        // lives.
        File f = new File(activity.getCacheDir(), name);
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    private void importFile(File f) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_import));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The toast is reset before the result arrives, so the wait below ends on this import's
        // toast and not on one left over from an earlier step.
        ShadowToast.reset();
        // The chosen file goes back as a file URI in the result data.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void firstStartWritesDefaults() throws Exception {
        activity = start();
        assertTrue(conf().exists());
        RuleConfig defaults = activity.appState.ruleStore;
        // The default local list has five entries, while the imported sample's local list has
        // three.
        assertEquals(5, defaults.findIpList("local").itemCount);
        assertTrue(read(conf()).contains("ip::local=direct,10\n"));
        // The store printed from memory must match one read back from the file that was just
        // written.
        assertEquals(text(defaults), text(reload()));
    }

    @Test
    public void changeIsSavedAndReadOnNextStart() throws Exception {
        activity = start();
        activity.appState.ruleStore.findDomainList("default_block").addItem(".ads.example.com");
        // notifyConfigChanged leads to the save. The write is asynchronous, so the file is polled.
        activity.appState.notifyConfigChanged("add_domain_to_default_block");
        Host.until(() -> read(conf()).contains(".ads.example.com"));
        // Clearing the singleton makes the next start build a new Firewall and read rule.conf
        // again.
        freshProcess();
        activity = start();
        RuleConfig next = activity.appState.ruleStore;
        // The list's items are read explicitly before they are checked, and the added domain must
        // come first.
        next.readRuleContent(root(), next.findDomainList("default_block"));
        assertEquals(".ads.example.com", next.findDomainList("default_block").orderedItems.get(0));
    }

    @Test
    public void exportWritesTheRuleFileToThePickedDocument() throws Exception {
        activity = start();
        Uri doc = Uri.parse("content://documents/nf_rule.conf");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Registering a stream makes the content resolver write the export into memory.
        shadowOf(activity.getContentResolver()).registerOutputStream(doc, out);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_export));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(doc));
        // The toast is checked without waiting, so the export must finish before result handling
        // returns.
        assertEquals(activity.getString(R.string.export_completed), ShadowToast.getTextOfLatestToast());
        // The exported bytes must equal rule.conf exactly.
        assertEquals(read(conf()), out.toString());
    }

    @Test
    public void importOfSampleReplacesRulesAndIsSaved() throws Exception {
        activity = start();
        importFile(write("a.conf", SAMPLE_A));
        assertEquals(activity.getString(R.string.import_completed), ShadowToast.getTextOfLatestToast());
        RuleConfig imported = activity.appState.ruleStore;
        // The proxy= key gives the proxy its name, and the @proxy suffix on the second DNS server
        // sets that server's proxyName.
        assertEquals("proxy", imported.proxies.get(0).name);
        assertEquals(3, imported.findIpList("local").orderedItems.size());
        assertEquals("proxy", ((app.ui.ServerAddress) imported.dns.servers.get(1)).proxyName);
        Host.until(() -> read(conf()).contains("tracker.example.net"));
        assertEquals(text(imported), text(reload()));
    }

    @Test
    public void importReplacesARuleFileThatFailedToLoad() throws Exception {
        // An unparsable rule.conf is put in place before the first start, so loading fails and
        // load_config_failed is shown.
        File broken = new File(RuntimeEnvironment.getApplication().getFilesDir(), "conf/rule.conf");
        broken.getParentFile().mkdirs();
        Files.write(broken.toPath(), "broken\n".getBytes());
        activity = Robolectric.buildActivity(VpnControlActivity.class).setup().get();
        Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.load_config_failed), ShadowToast.getTextOfLatestToast());
        // An import still works when no rules loaded, and its result is saved over the broken
        // file.
        importFile(write("a.conf", SAMPLE_A));
        assertEquals(activity.getString(R.string.import_completed), ShadowToast.getTextOfLatestToast());
        Host.until(() -> read(conf()).contains("tracker.example.net"));
    }

    @Test
    public void importOfMalformedFileFailsAndKeepsRules() throws Exception {
        activity = start();
        RuleConfig before = activity.appState.ruleStore;
        // This rule line lacks the number after the comma. The toast quotes the failing line
        // between bars.
        importFile(write("bad.conf", "#name=Bad\n[RULE]\nip::local=direct\n"));
        assertEquals(activity.getString(R.string.import_failed) + " |ip::local=direct|", ShadowToast.getTextOfLatestToast());
        // This name line has no equals sign.
        importFile(write("bad2.conf", "#name Bad\n[RULE]\n"));
        assertEquals(activity.getString(R.string.import_failed) + " |#name Bad|", ShadowToast.getTextOfLatestToast());
        // The same list name appears twice, and the second line is the one reported.
        importFile(write("dup.conf", "#name=Dup\n[RULE]\nip::a=direct,1\nip::a=block,2\n"));
        assertEquals(activity.getString(R.string.import_failed) + " |ip::a=block,2|", ShadowToast.getTextOfLatestToast());
        // After the three failed imports, the store is still the same object.
        assertTrue(before == activity.appState.ruleStore);
    }
}
