/*
 * Drives the rule-list screen, its rule editor, its detail screen and their dialogs through
 * Robolectric, then checks both the widgets and the shared rule store. Each test builds
 * RulesActivity over the rule set that setUp loads. Helpers find rows by name or by the title text
 * shown on screen. Editors are opened from the intent the list started and are built as separate
 * activities, so their results are handed back to the list by hand with receiveResult. Changes
 * written to conf/rule.conf appear later, so those checks go through Host.until.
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
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.ui.AccessRule;
import app.ui.RuleConfig;
import app.ui.RuleItem;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Every test starts from the default rule set, which includes an IP list named "local" with
 * priority 10, action direct and five items, and a "default_block" entry.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private Application app;
    /**
     * This is the same object the activities edit, so tests can read it directly instead of going
     * back through the UI.
     */
    private RuleConfig store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // loadConfig must return 0 before anything else runs; the assertion stops the test early
        // if the default configuration cannot be loaded.
        assertEquals(0, RuleConfig.loadConfig(app));
        Firewall.install(app).setProxyMode(2);
        // install is called a second time to reach the same instance whose proxy mode was just
        // set, and its ruleStore is kept for the assertions.
        store = Firewall.install(app).ruleStore;
    }

    @After
    public void freshProcess() {
        // Firewall.instance is static and survives between tests, so clearing it makes the next
        // setUp build a new instance over a freshly loaded store.
        Firewall.instance = null;
    }

    /**
     * setup() runs the activity through create, start and resume, so its list rows and ruleItems
     * are filled in before it is returned.
     */
    private RulesActivity rules() {
        return Robolectric.buildActivity(RulesActivity.class).setup().get();
    }

    /**
     * Looks up a row by its stored rule name, not by its displayed title. The match is exact and
     * case-sensitive, and it returns null when no item has that name, so assertNull can test for
     * deletion.
     */
    private static RuleItem row(RulesActivity activity, String name) {
        for (RuleItem item : activity.ruleItems) {
            if (name.equals(item.name)) {
                return item;
            }
        }
        return null;
    }

    private static String subtitle(RuleItem item) {
        return ((TextView) item.rowView.findViewById(R.id.list_item_text_subtitle)).getText().toString();
    }

    /**
     * Depth-first search in child order that returns the first TextView whose whole text equals
     * the argument, or null. Partial or differently cased text does not match.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View rowWithTitle(Activity activity, String title) {
        // Titles are shown through RuleItem.capitalizeWords, so the raw string resource is
        // converted the same way before the search. The matched TextView sits two levels below the
        // clickable row, hence the two getParent calls. An unknown title makes findText return
        // null and the call fails with a NullPointerException instead of returning null.
        return (View) findText(activity.findViewById(R.id.list), RuleItem.capitalizeWords(title)).getParent().getParent();
    }

    /**
     * Selects an entry by its adapter value instead of its index, so tests do not depend on the
     * order of the spinner entries. If a value appears more than once, the last match stays
     * selected.
     */
    private static void setSpinner(Spinner spinner, String value) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (value.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
            }
        }
    }

    /**
     * Clicks an "add" row and checks that it starts RuleEditActivity for a result with request
     * code 11. The editor is then built from that exact intent, so it receives whatever extras the
     * list put on it.
     */
    private RuleEditActivity openEditor(RulesActivity rules, String addTitle) {
        rowWithTitle(rules, addTitle).performClick();
        ShadowActivity.IntentForResult started = shadowOf(rules).getNextStartedActivityForResult();
        assertEquals(11, started.requestCode);
        assertEquals(RuleEditActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(RuleEditActivity.class, started.intent).setup().get();
    }

    private static void fillEditor(RuleEditActivity edit, String name, String priority) {
        ((EditText) edit.findViewById(R.id.rule_name)).setText(name);
        ((EditText) edit.findViewById(R.id.rule_priority)).setText(priority);
        // Every editor test uses the "block" action, which is why new lists show "Rule: block" in
        // their subtitle.
        setSpinner(edit.findViewById(R.id.rule_action), "block");
    }

    private static void clickSave(RuleEditActivity edit) {
        // The Save control is found by its label text anywhere in the window's view tree, and it
        // is clicked before Host.idle runs so that the save work has been handled when the caller
        // asserts.
        findText(edit.getWindow().getDecorView(), edit.getString(R.string.save)).performClick();
        Host.idle();
    }

    @Test
    public void listRowsShown() {
        RulesActivity activity = rules();
        assertNotNull(rowWithTitle(activity, activity.getString(R.string.default_rule)));
        // The subtitle packs action, priority and item count into one string, which later tests
        // compare after edits.
        assertEquals("Rule: direct, Priority: 10, Items: 5", subtitle(row(activity, "local")));
        assertNotNull(row(activity, "default_block"));
        assertNotNull(rowWithTitle(activity, activity.getString(R.string.add_new_rule_title)));
        assertNotNull(rowWithTitle(activity, activity.getString(R.string.add_new_domain_title)));
    }

    @Test
    public void defaultRuleChoiceSaved() {
        RulesActivity activity = rules();
        rowWithTitle(activity, activity.getString(R.string.default_rule)).performClick();
        // Item index 1 of the default-rule chooser is the one this test expects to store the
        // "block" policy.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("block", store.defaultPolicy);
    }

    @Test
    public void quickEditorChangesPriorityAndAction() {
        RulesActivity activity = rules();
        row(activity, "local").rowView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.priority)).setText("20");
        setSpinner(dialog.findViewById(R.id.dest), "block");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AccessRule rule = store.findIpList("local");
        assertEquals(20, rule.priority);
        assertEquals("block", rule.action);
        // After the quick edit the row's subtitle is rebuilt from the rule itself, so it must
        // equal AccessRule.toString of the updated rule.
        assertEquals(rule.toString(), subtitle(row(activity, "local")));
    }

    @Test
    public void addIpListThroughEditor() throws Exception {
        RulesActivity rules = rules();
        RuleEditActivity edit = openEditor(rules, rules.getString(R.string.add_new_rule_title));
        fillEditor(edit, "office", "5");
        clickSave(edit);
        // The editor only records its result; Robolectric does not deliver it between separately
        // built activities, so the list receives it by hand in the next call.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        shadowOf(rules).receiveResult(new Intent(rules, RuleEditActivity.class), Activity.RESULT_OK,
                shadowOf(edit).getResultIntent());
        // A list made through the editor starts empty, so the count is 0 while priority 5 and
        // action block come from fillEditor.
        assertEquals("Rule: block, Priority: 5, Items: 0", subtitle(row(rules, "office")));
        File conf = new File(app.getFilesDir(), "conf/rule.conf");
        // The configuration file is written after the save returns, so the check is retried until
        // the new list name appears in it.
        Host.until(() -> readFile(conf).contains("office"));
    }

    /**
     * Every exception, including a file that does not exist yet, turns into an empty string, so
     * Host.until simply keeps waiting.
     */
    private static String readFile(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A name containing '=' must be refused: the field shows the error, the editor stays open and
     * no type-0 rule with that name reaches the store.
     */
    @Test
    public void nameWithEqualsRefused() {
        RulesActivity rules = rules();
        RuleEditActivity edit = openEditor(rules, rules.getString(R.string.add_new_rule_title));
        fillEditor(edit, "a=b", "5");
        clickSave(edit);
        assertEquals(edit.getString(R.string.input_rule_name_err),
                ((EditText) edit.findViewById(R.id.rule_name)).getError().toString());
        assertFalse(edit.isFinishing());
        assertFalse(store.hasRule(0, "a=b"));
    }

    @Test
    public void subscriptionServedLocallyFillsList() throws Exception {
        // Port 0 lets the system pick a free port, and the URL below is built from the port
        // actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Four lines: one CIDR range, one comment, one bare address and one line that is not an
        // address. The expected count of 2 means only the two addresses are kept.
        byte[] body = "198.51.100.0/24\n# note\n203.0.113.7\nnot an ip\n".getBytes(StandardCharsets.UTF_8);
        server.createContext("/list.txt", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            RulesActivity rules = rules();
            RuleEditActivity edit = openEditor(rules, rules.getString(R.string.add_new_rule_title));
            fillEditor(edit, "remote", "3");
            ((android.widget.CompoundButton) edit.findViewById(R.id.group_switch)).setChecked(true);
            ((EditText) edit.findViewById(R.id.edit_note)).setText(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/list.txt");
            // With the group switch on, the note field is read as a subscription URL. The download
            // finishes after the click, so the result code is awaited instead of asserted straight
            // away.
            clickSave(edit);
            Host.until(() -> shadowOf(edit).getResultCode() == Activity.RESULT_OK);
            AccessRule rule = store.findIpList("remote");
            assertEquals(2, rule.itemCount);
            assertTrue(rule.orderedItems.contains("198.51.100.0/24"));
        } finally {
            // Stopping with a zero delay frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void longPressDeletesList() {
        RulesActivity activity = rules();
        row(activity, "local").rowView.performLongClick();
        // A long press asks for confirmation. Only the positive button removes the list from the
        // store and its row from the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertNull(store.findIpList("local"));
        assertNull(findText(activity.findViewById(R.id.list), "local"));
    }

    @Test
    public void innerViewOpensRuleDetail() {
        RulesActivity activity = rules();
        // Clicking the inner clickHandler view, and not the row itself, opens the detail screen.
        // That is what separates this from the quick editor opened in
        // quickEditorChangesPriorityAndAction.
        row(activity, "local").rowView.findViewById(R.id.clickHandler).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10, started.requestCode);
        assertEquals(RuleDetailActivity.class.getName(), started.intent.getComponent().getClassName());
        // rule_type 0 is the type under which "local" is stored, the same type hasRule is queried
        // with in nameWithEqualsRefused.
        assertEquals(0, started.intent.getIntExtra("rule_type", -1));
        assertEquals("local", started.intent.getStringExtra("rule_name"));
        assertTrue(started.intent.getBooleanExtra("from_rulesettingsActivity", false));
    }

    /**
     * Adds one address through the menu dialog. Returns null when the dialog closed, meaning the
     * item was accepted. When it stays open it returns the address field, so the caller can read
     * the error shown on it.
     */
    private static TextView addIp(RuleDetailActivity detail, String address, String netmask) {
        shadowOf(detail).clickMenuItem(R.id.add_item);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.address)).setText(address);
        ((EditText) dialog.findViewById(R.id.netmask)).setText(netmask);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        return dialog.isShowing() ? (EditText) dialog.findViewById(R.id.address) : null;
    }

    private static RuleDetailActivity detail(Intent intent) {
        RuleDetailActivity detail = Robolectric.buildActivity(RuleDetailActivity.class, intent).setup().get();
        // The detail screen loads its rule after setup, so the helper waits for initialization and
        // for the adapter's a() to return 5. It is therefore only suited to the default "local"
        // list.
        Host.until(() -> detail.rule.isInitialized() && detail.adapter.a() == 5);
        return detail;
    }

    @Test
    public void detailAddsIpItemAndRowCountsIt() {
        RulesActivity rules = rules();
        row(rules, "local").rowView.findViewById(R.id.clickHandler).performClick();
        ShadowActivity.IntentForResult started = shadowOf(rules).getNextStartedActivityForResult();
        RuleDetailActivity detail = detail(started.intent);

        assertNull(addIp(detail, "198.51.100.0", "24"));
        assertTrue(store.findIpList("local").orderedItems.contains("198.51.100.0/24"));
        RecyclerView list = detail.findViewById(R.id.rule_items);
        // The first child of the RecyclerView holds the item rows, and it grows from five to six
        // after the add.
        assertEquals(6, ((ViewGroup) list.getChildAt(0)).getChildCount());

        assertEquals("Duplicate item", addIp(detail, "10.0.0.0", "8").getError().toString());
        assertEquals("Error", addIp(detail, "300.1.1.1", "32").getError().toString());
        assertEquals(6, store.findIpList("local").itemCount);

        // Leaving the detail screen sets its result, which is then handed to the list so the row's
        // count is refreshed to 6.
        detail.onBackPressed();
        shadowOf(rules).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertEquals("Rule: direct, Priority: 10, Items: 6", subtitle(row(rules, "local")));
    }

    @Test
    public void detailEditToDuplicateIsRefused() {
        // Built straight from an intent carrying only rule_type and rule_name, without going
        // through the list screen.
        RuleDetailActivity detail = detail(new Intent(app, RuleDetailActivity.class)
                .putExtra("rule_type", 0).putExtra("rule_name", "local"));
        AccessRule rule = store.findIpList("local");
        String first = rule.orderedItems.get(0);
        // Items are kept as "address/mask" strings, so splitting on '/' gives the two values the
        // edit dialog expects.
        String[] other = rule.orderedItems.get(1).split("/");
        RecyclerView list = detail.findViewById(R.id.rule_items);
        ((ViewGroup) list.getChildAt(0)).getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.address)).setText(other[0]);
        ((EditText) dialog.findViewById(R.id.netmask)).setText(other[1]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Editing the first item into a copy of the second is refused: the dialog stays open with
        // the duplicate error and the first item is left unchanged in the store.
        assertTrue(dialog.isShowing());
        assertEquals("Duplicate item", ((EditText) dialog.findViewById(R.id.address)).getError().toString());
        assertEquals(first, rule.orderedItems.get(0));
    }
}
