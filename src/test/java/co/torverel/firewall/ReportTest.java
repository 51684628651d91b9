/*
 * Checks the traffic report screens against log files that the test writes itself. One is a
 * connection log of fixed 40-byte slots after a 52-byte header, and the other is a block log of
 * variable-length records. The report pager shows connections on page 0, blocked requests on page
 * 1, and traffic totals per uid on page 2. Rows open AppDetailActivity, whose dialogs add hosts to
 * and remove them from the default block list in rule.conf. Swipe-to-refresh and the reload menu
 * re-read the files after the test rewrites them, and every test clears the Firewall singleton
 * afterwards.
 */
package co.torverel.firewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import app.ui.LogEntry;
import compat.DialogHolder;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private int uid;

    private VpnControlActivity main;

    // A fresh start, premium mode set by the test.
    private Firewall launch() {
        // The package's launch intent makes the main screen start as it would from the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(VpnControlActivity.class, launch).setup().get();
        Host.until(() -> main.appState.ruleStore != null && FirewallApp.instance.serviceReady);
        // Premium mode is needed; without it the report button would open PremiumActivity, as
        // PremiumTest shows.
        Firewall fw = Firewall.install(app);
        fw.setProxyMode(2);
        // Entries are logged under the app's own uid so the report can resolve its label.
        uid = app.getApplicationInfo().uid;
        return fw;
    }

    // The G4 §9 sample, written by the test into the engine's files in place, as the engine would.
    private Firewall start() throws Exception {
        Firewall fw = launch();
        // 400052 bytes is the 52-byte header plus 10000 slots of 40 bytes, the layout that entry()
        // addresses.
        ByteBuffer b = ByteBuffer.allocate(400052).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, 7).putInt(4, 3).putInt(8, 3).putInt(12, 1).putInt(16, 1);
        // There are three slots: the app's uid on ports 443 and 53, and uid 0 on port 80. Across
        // all three they add up to 3+4+1+1+10+12 = 31 packets and 300+4000+60+120+1000+20000 =
        // 25480 bytes, which the traffic page header shows.
        entry(b, 0, uid, 443, 0xCB007105L, 1, 1, 1700000300, 0, 1700000400, 3, 4, 300, 4000);
        entry(b, 1, uid, 53, 0xC0000201L, 1, 2, 1700000000, 1700000060, 1700000060, 1, 1, 60, 120);
        entry(b, 2, 0, 80, 0xC6336407L, 2, 1, 1700000100, 1700000200, 1700000200, 10, 12, 1000, 20000);
        // Records in the block log start at offset 8, and their total byte length is kept at
        // offset 4.
        ByteBuffer c = ByteBuffer.allocate(65275).order(ByteOrder.LITTLE_ENDIAN);
        c.position(8);
        c.putShort((short) uid).put((byte) 1).put((byte) 1).putInt(1700000000).put((byte) 0).put((byte) 3)
                .put((byte) 1).put((byte) 0).putInt(0xC0000201).putShort((short) 443);
        // This 23-byte record ends in the 11-byte name and is shown as [DNS][UDP]example.com. Its
        // later time puts it first in the list.
        c.putShort((short) uid).put((byte) 2).put((byte) 3).putInt(1700000010).put((byte) 0).put((byte) 1)
                .put((byte) 0).put((byte) 11).put("example.com".getBytes());
        // The records end at 8+18+23 = 49, so the value stored is 49-9 = 40.
        c.putShort(4, (short) (c.position() - 9));
        // Both files go into the app's files directory, where the report reads them when it opens.
        write(new File(fw.context.getFilesDir(), "log.db"), b);
        write(new File(fw.context.getFilesDir(), "block_log.db"), c);
        // The click only records a request for ReportActivity, and openReport builds the activity
        // from that intent.
        main.findViewById(R.id.button_report).performClick();
        return fw;
    }

    // Each test is a fresh process: the next app start makes its own Firewall.
    @After
    public void tearDown() {
        Firewall.instance = null;
    }

    private static void entry(ByteBuffer b, int slot, int uid, int port, long ip, int net, int proto,
            long st, long end, long ts, int txp, int rxp, int txb, int rxb) {
        // Slot 0 starts at 52, slot 1 at 92 and slot 2 at 132. Each field sits at a fixed offset
        // within its 40 bytes, in little-endian order as set on the buffer.
        int p = 52 + 40 * slot;
        // Values are narrowed to their field widths, so uid and port keep only 16 bits and the
        // times keep only 32.
        b.putShort(p, (short) uid).putShort(p + 2, (short) port).putInt(p + 4, (int) ip)
                .put(p + 8, (byte) net).put(p + 9, (byte) proto).put(p + 10, (byte) 1)
                .putInt(p + 12, (int) st).putInt(p + 16, (int) end).putInt(p + 20, (int) ts)
                .putInt(p + 24, txp).putInt(p + 28, rxp).putInt(p + 32, txb).putInt(p + 36, rxb);
    }

    private static void write(File file, ByteBuffer buffer) throws Exception {
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // The whole backing array is written, unused zero slots included, so the file length
            // always equals the buffer's capacity.
            out.write(buffer.array());
        }
    }

    private ReportActivity openReport() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), intent.getComponent().getClassName());
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        // The pager is set up only after loading finishes, so a non-null pager shows that the
        // pages are ready.
        Host.until(() -> report.pager != null);
        return report;
    }

    // Row i of the list in page `page` of the report.
    private static View row(ReportActivity report, int page, int i) {
        ViewGroup list = report.pager.getChildAt(page).findViewById(R.id.list);
        // The rows are the children of the list's first child.
        return ((ViewGroup) list.getChildAt(0)).getChildAt(i);
    }

    private static int rows(ReportActivity report, int page) {
        ViewGroup list = report.pager.getChildAt(page).findViewById(R.id.list);
        return ((ViewGroup) list.getChildAt(0)).getChildCount();
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        // Views that are neither text nor groups contribute nothing. Groups are walked depth
        // first, so a row's text lines come out in layout order, one per line.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    @Test
    public void freshStartReportShowsEmptyPages() {
        launch();
        main.findViewById(R.id.button_report).performClick();
        ReportActivity report = openReport();
        // With no log files, pages 0 and 1 are empty, and the traffic page holds only its header
        // with a zero total.
        assertEquals(0, rows(report, 0));
        assertEquals(0, rows(report, 1));
        assertEquals(1, rows(report, 2));
        String header = text(row(report, 2, 0));
        assertTrue(header, header.contains(report.getString(R.string.label_total) + ": 0|" + LogEntry.formatSize(0)));
    }

    // Screens opened before the rules are loaded send the user to the main screen and leave the load count as it was.
    @Test
    public void screensOpenedBeforeRulesLoadKeepLoadCount() {
        // install alone creates the Firewall without loading rules, so ruleStore stays null until
        // a main screen loads it.
        Firewall fw = Firewall.install(app);
        assertTrue(fw.ruleStore == null);
        Robolectric.buildActivity(ReportActivity.class).create().destroy();
        Robolectric.buildActivity(AppDetailActivity.class).create().destroy();
        Robolectric.buildActivity(WhitelistActivity.class).create().destroy();
        assertTrue(fw.ruleStore == null);
        // loadCount stays 0, which shows that none of the three screens started a load.
        assertEquals(0, fw.loadCount);
    }

    @Test
    public void reportShowsConnectionsBlockedLogAndTraffic() throws Exception {
        start();
        ReportActivity report = openReport();
        String label = app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString();
        // There are three connection rows, newest first by the ts argument (1700000400,
        // 1700000200, 1700000060): the app's port 443 entry, then uid 0, then the app's port 53
        // entry.
        assertEquals(3, rows(report, 0));
        String newest = text(row(report, 0, 0));
        assertTrue(newest, newest.contains("203.0.113.5:443") && newest.contains(label));
        // The "in" figures come from the rx arguments of slot 0: 4 packets and 4000 bytes.
        assertTrue(newest, newest.contains(report.getString(R.string.label_in) + ": 4|" + LogEntry.formatSize(4000)));
        assertEquals(2, rows(report, 1));
        assertTrue(text(row(report, 1, 0)).startsWith("[DNS][UDP]example.com("));
        assertTrue(text(row(report, 1, 1)), text(row(report, 1, 1)).startsWith("[IP][TCP]192.0.2.1:443("));
        // Page 2 has three rows: the header and one row per uid, with the app's row last.
        assertEquals(3, rows(report, 2));
        String header = text(row(report, 2, 0));
        assertTrue(header, header.contains(report.getString(R.string.label_total) + ": 31|" + LogEntry.formatSize(25480)));
        String app0 = text(row(report, 2, 2));
        // The app's two slots add up to 3+4+1+1 = 9 packets and 300+4000+60+120 = 4480 bytes.
        assertTrue(app0, app0.contains(label) && app0.contains(": 9|" + LogEntry.formatSize(4480)));
    }

    @Test
    public void rowTapOpensDetailAndBlockDialogAddsHost() throws Exception {
        Firewall fw = start();
        ReportActivity report = openReport();
        // Row 1 is the uid 0 entry, so its detail intent carries uid 0.
        row(report, 0, 1).performClick();
        Intent detail = shadowOf(report).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(0, detail.getIntExtra("uid", -1));
        row(report, 0, 0).performClick();
        detail = shadowOf(report).getNextStartedActivity();
        assertEquals(uid, detail.getIntExtra("uid", -1));
        AppDetailActivity activity = Robolectric.buildActivity(AppDetailActivity.class, detail).setup().get();
        // The app's detail screen lists both of its addresses in one row and highlights it at
        // position 0. Its "in" figures add the rx values of the two slots: 4+1 = 5 packets and
        // 4000+120 = 4120 bytes.
        assertEquals(0, activity.highlightPosition);
        String rowText = text(((ViewGroup) activity.recyclerView.getChildAt(0)).getChildAt(0));
        assertTrue(rowText, rowText.contains("192.0.2.1, 203.0.113.5")
                && rowText.contains(activity.getString(R.string.label_in) + ": 5|" + LogEntry.formatSize(4120)));
        // The stand-in engine knows no host names (a12 gives null), so the one-host dialog is opened as the tap does.
        AppDetailActivity.showInfoDialog(activity, "ads.example.com");
        ((DialogHolder) ShadowDialog.getLatestDialog()).controller.positiveButton.performClick();
        // Confirming the dialog adds the host to the default rule at once; the file is written
        // asynchronously, so it is polled.
        assertTrue(activity.defaultRule.itemSet.contains("ads.example.com"));
        File conf = new File(app.getFilesDir(), "conf/rule.conf");
        // The saved file must hold the host directly under the default_block section header.
        Host.until(() -> read(conf).contains("[DOMAINLIST::default_block]\nads.example.com\n"));
        // A long press on a row whose host this entry covers asks to remove it.
        activity.showConfirmDialog("ads.example.com");
        ((DialogHolder) ShadowDialog.getLatestDialog()).controller.positiveButton.performClick();
        // Removal is checked both in the in-memory set and in the file, which is again written
        // asynchronously.
        Host.until(() -> !activity.defaultRule.itemSet.contains("ads.example.com") && !read(conf).contains("ads.example.com"));
    }

    @Test
    public void pullAndReloadShowNewEntriesAndHelpShows() throws Exception {
        Firewall fw = start();
        ReportActivity report = openReport();
        // The engine logs a new connection over the oldest slot (192.0.2.1:53).
        ByteBuffer b = ByteBuffer.allocate(400052).order(ByteOrder.LITTLE_ENDIAN);
        // The new log starts as a copy of the loaded connection log taken from the Firewall's
        // buffer, so only the changed fields need writing.
        b.put(fw.primaryBuffer.duplicate().position(0));
        // The header word at offset 12 goes from 1 to 2, and the other header words are kept from
        // the copy.
        b.putInt(12, 2);
        // Slot 1 held the port 53 entry with 1+1 packets. Replacing it with 5+5 packets makes the
        // traffic total 31-2+10 = 39.
        entry(b, 1, uid, 8080, 0xC0000202L, 1, 1, 1700000500, 0, 1700000500, 5, 5, 1000, 1000);
        write(new File(fw.context.getFilesDir(), "log.db"), b);
        // Refreshing page 2 alone is enough for its header to change.
        pull(report, 2);
        Host.until(() -> text(row(report, 2, 0)).contains(": 39|"));
        // Page 0 still shows the old row; its address is gone from the detail screen, so nothing is highlighted.
        row(report, 0, 2).performClick();
        Intent detail = shadowOf(report).getNextStartedActivity();
        assertEquals("192.0.2.1", detail.getStringExtra("ip"));
        assertEquals(-1, Robolectric.buildActivity(AppDetailActivity.class, detail).setup().get().highlightPosition);
        // After page 0 is refreshed, the new entry comes first because its ts of 1700000500 is the
        // newest.
        pull(report, 0);
        Host.until(() -> text(row(report, 0, 0)).contains("192.0.2.2:8080"));
        // And blocks one more domain; the reload menu reloads every page.
        ByteBuffer c = ByteBuffer.allocate(65275).order(ByteOrder.LITTLE_ENDIAN);
        // Position 49 is where the two existing block records end, so the new record is appended
        // after them.
        c.put(fw.secondaryBuffer.duplicate().position(0)).position(49);
        // This 20-byte record ends in the 8-byte name, so the records now end at 69 and offset 4
        // gets 60.
        c.putShort((short) uid).put((byte) 1).put((byte) 3).putInt(1700000600).put((byte) 0).put((byte) 1)
                .put((byte) 0).put((byte) 8).put("test.org".getBytes());
        c.putShort(4, (short) (c.position() - 9));
        write(new File(fw.context.getFilesDir(), "block_log.db"), c);
        // menu_filters reloads every page. The test waits until page 1 has three rows and the
        // pager is visible.
        shadowOf(report).clickMenuItem(R.id.menu_filters);
        Host.until(() -> rows(report, 1) == 3 && report.pager.getVisibility() == View.VISIBLE);
        // The new record has the latest time, so it is listed first.
        assertTrue(text(row(report, 1, 0)).startsWith("[DNS][TCP]test.org("));
        shadowOf(report).clickMenuItem(R.id.menu_help);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private static void pull(ReportActivity report, int page) {
        View swipe = report.pager.getChildAt(page).findViewById(R.id.swipe_refresh);
        // A down, move and up sequence covering 790 pixels downward, at 0, 10 and 20 ms, makes the
        // swipe layout start its refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 400, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 800, 0));
    }

    private static String read(File f) {
        try {
            // A missing or unreadable file gives an empty string, so polling continues.
            return new String(Files.readAllBytes(f.toPath()));
        } catch (Exception e) {
            return "";
        }
    }
}
