/*
 * Robolectric tests that run the bug report flow end to end against a local BugReportServer. Each
 * test points the app at the server through the "bug_report_url" system property and may write
 * crash.txt into the app's files directory. It then opens the report screen from the settings
 * list, fills the comment page and submits. The assertions check the bodies the server recorded,
 * the toast shown, whether crash.txt survives and whether the screen finishes. tearDown clears the
 * property and stops the server, so no test shares them.
 */
package co.torverel.firewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.RuleConfig;
import bugserver.BugReportServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BugReportTest {
    private BugReportServer server;
    private File crash;

    @Before
    public void setUp() throws IOException {
        server = new BugReportServer();
        // Set before any report screen is built; tearDown removes it again.
        System.setProperty("bug_report_url", server.url());
        // The file is written only when a test asks for a crash log; the other tests need it to be
        // absent.
        crash = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash.txt");
        RuleConfig.loadConfig(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        System.clearProperty("bug_report_url");
        server.stop();
    }

    private BugReportActivity open(boolean withCrash) throws IOException {
        if (withCrash) {
            try (FileWriter w = new FileWriter(crash)) {
                // This marker line must appear later in the sent report body.
                w.write("native crash at a13\n");
            }
        }
        // The screen is opened as a user does: the settings row "submit_bug".
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View row = findText(settings.findViewById(R.id.list), settings.getString(R.string.submit_bug));
        // findViewsWithText finds the text view itself; climbing its parents reaches the clickable
        // row that holds it.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Under Robolectric the click only records the Intent, and the report screen is then built
        // from that same Intent.
        Intent next = shadowOf(settings).getNextStartedActivity();
        BugReportActivity activity = Robolectric.buildActivity(BugReportActivity.class, next).setup().get();
        Host.until(() -> activity.pager != null);
        return activity;
    }

    private static View findText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first match and throws if there is none.
        return found.get(0);
    }

    // Fills the comment page as a user would and taps its submit button.
    private void submit(BugReportActivity activity) {
        // Selecting page 3 first makes sure the comment page exists before its fields and tag are
        // looked up.
        activity.pager.setCurrentItem(3);
        ((EditText) activity.findViewById(R.id.report_title)).setText("Tester");
        ((EditText) activity.findViewById(R.id.report_description)).setText("VPN stops after sleep");
        // The search for the submit text is limited to the comment page, which is found by the tag
        // BugReportPagerAdapter gives it.
        findText(activity.pager.findViewWithTag("page_item_3"), activity.getString(R.string.bug_report_submit_report)).performClick();
    }

    @Test
    public void reportReachesServerAndDeletesCrashLog() throws IOException {
        BugReportActivity activity = open(true);
        submit(activity);
        String ok = activity.getString(R.string.bug_report_submit_successful);
        Host.until(() -> ShadowToast.showedToast(ok));
        // Exactly one body reached the server, and it must carry both typed fields and the crash
        // log line.
        assertEquals(1, server.reports.size());
        String body = server.reports.get(0);
        assertTrue(body.contains("Name: Tester"));
        assertTrue(body.contains("Description: VPN stops after sleep"));
        assertTrue(body.contains("native crash at a13"));
        // A successful send removes crash.txt and finishes the screen; the refused case below
        // expects the opposite.
        assertFalse(crash.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedReportKeepsCrashLog() throws IOException {
        // The server still records the body when it answers 500, so reports.size() is 1 even
        // though the send failed.
        server.status = 500;
        BugReportActivity activity = open(true);
        submit(activity);
        String failed = activity.getString(R.string.bug_report_submit_failed);
        Host.until(() -> ShadowToast.showedToast(failed));
        assertEquals(1, server.reports.size());
        assertTrue(crash.exists());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutCrashLogAsksFirst() throws IOException {
        BugReportActivity activity = open(false);
        submit(activity);
        // Without crash.txt, submitting first shows a "nothing to send" dialog, and nothing has
        // been posted at this point.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.nothing_to_send), shadowOf(dialog).getTitle().toString());
        assertTrue(server.reports.isEmpty());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog posts the report anyway.
        Host.until(() -> server.reports.size() == 1);
    }

    @Test
    public void deleteMenuClearsCrashPage() throws IOException {
        BugReportActivity activity = open(true);
        // The menu action deletes the file and refreshes the crash page in place, without
        // rebuilding the pager.
        shadowOf(activity).clickMenuItem(R.id.menu_delete_crash_log);
        assertFalse(crash.exists());
        // The crash page is found by its "page_item_1" tag and its log view id, both set by
        // BugReportPagerAdapter.
        TextView page = activity.pager.findViewWithTag("page_item_1").findViewById(R.id.bugreport_log_content);
        assertEquals("no crash.txt", page.getText().toString());
    }
}
