/*
 * Robolectric tests for the whitelist screen: each test installs six packages that ask for the
 * INTERNET permission, opens the main activity, taps its whitelist button and builds
 * WhitelistActivity from the intent that tap started. The tests then act on the screen's rows,
 * spinner, toolbar menu and dialogs. They check the resulting rule flags, the saved config file
 * and the shared preferences. Both helpers read only what the screen currently shows: row finds a
 * row by its visible label, and labels reads the adapter's list, so each sees only the apps that
 * the spinner and search let through.
 */
package co.torverel.firewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Set;

import app.ui.AppInfo;

@RunWith(RobolectricTestRunner.class)
public class WhitelistTest {
    private Context app;
    private ActivityController<WhitelistActivity> controller;
    private WhitelistActivity screen;

    /**
     * Registers a package with Robolectric's package manager. uid is passed in so that two
     * packages can share one, as Alpha and Gamma do. system sets FLAG_SYSTEM, which decides
     * whether the app appears in the user list or in the system list of the spinner.
     */
    static void install(String pkg, String label, int uid, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.requestedPermissions = new String[] {"android.permission.INTERNET"};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.icon = 0;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        install("com.example.notes", "Notes", 10123, false);
        install("com.example.maps", "Maps", 10124, false);
        install("com.example.phone", "Phone", 10200, true);
        install("com.example.alpha", "Alpha", 10300, true);
        install("com.example.beta", "Beta", 10301, true);
        install("com.example.gamma", "Gamma", 10300, true);
        VpnControlActivity main = Robolectric.buildActivity(VpnControlActivity.class).setup().get();
        // The whitelist button is clicked only once the main screen's ruleStore is set, and
        // WhitelistActivity is then built from the very intent that click started.
        Host.until(() -> main.appState.ruleStore != null);
        main.findViewById(R.id.whitelist).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity(WhitelistActivity.class, next).setup();
        screen = controller.get();
        Host.until(() -> screen.pendingReload);
    }

    @After
    public void reset() {
        // Clears the static instance so one test's Firewall does not carry into the next.
        Firewall.instance = null;
    }

    private View row(String label) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the label, ignoring case, so
        // the size check fails if the label is also part of another row's text.
        screen.recycler.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        // The label's TextView sits two levels below the row's root, so its grandparent is the
        // whole row, which holds the toggles and subtitle.
        return (View) found.get(0).getParent().getParent();
    }

    private ArrayList<String> labels() {
        ArrayList<String> out = new ArrayList<>();
        // adapter.apps is the list currently shown, so the result follows the spinner choice and
        // the search query.
        for (AppInfo info : screen.adapter.apps) {
            out.add(info.label);
        }
        return out;
    }

    @Test
    public void listsUserAppsAndSpinnerSwitchesToSystemApps() {
        TextView subtitle = row("Notes").findViewById(R.id.subtitle);
        // The subtitle shows the app's uid.
        assertEquals("10123", subtitle.getText().toString());
        assertFalse(labels().contains("Phone"));
        // Position 1 of the spinner lists system apps only; Host.idle is called before the list is
        // read again.
        screen.spinner.setSelection(1);
        Host.idle();
        assertTrue(labels().contains("Phone"));
        assertFalse(labels().contains("Notes"));
    }

    @Test
    public void systemAppsSharingAUidAreListedTogetherWithTogglesOnce() {
        screen.spinner.setSelection(1);
        Host.idle();
        ArrayList<String> names = labels();
        // Alpha and Gamma share uid 10300, so their indexes must differ by exactly 1, whichever of
        // them comes first.
        assertEquals(1, Math.abs(names.indexOf("Alpha") - names.indexOf("Gamma")));
        // Of the pair, only the later row hides its toggles, so the shared uid's flags are edited
        // from a single row.
        AppInfo second = screen.adapter.apps.get(Math.max(names.indexOf("Alpha"), names.indexOf("Gamma")));
        AppInfo first = screen.adapter.apps.get(Math.min(names.indexOf("Alpha"), names.indexOf("Gamma")));
        assertTrue(second.togglesHidden);
        assertFalse(first.togglesHidden);
    }

    @Test
    public void toggleTapCyclesFlagAndPauseSavesIt() throws Exception {
        // After one tap, index 0 (the wifi flag) of uid 10123 reads 1.
        row("Notes").findViewById(R.id.t_wifi).performClick();
        assertEquals(1, screen.ruleConfig.getAppFlags(10123)[0]);
        // Pausing saves the config into files/conf under ruleConfig.fileName, one line per app in
        // the form uid=flags,package, here 10123=1,com.example.notes.
        controller.pause();
        File conf = new File(app.getFilesDir(), "conf/" + screen.ruleConfig.fileName);
        Host.until(() -> {
            try {
                return Files.readAllLines(conf.toPath()).contains("10123=1,com.example.notes");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void searchFiltersByLabelOrPackage() {
        // Advances the main looper by 100 ms, so that work posted with a delay has run before the
        // toolbar menu is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        android.widget.Toolbar toolbar = screen.findViewById(R.id.toolbar);
        android.view.MenuItem search = toolbar.getMenu().findItem(R.id.menu_search);
        assertTrue(search.isEnabled());
        search.expandActionView();
        // An expanded search with an empty query shows no apps.
        assertTrue(labels().isEmpty());
        ((android.widget.SearchView) search.getActionView()).setQuery("MAP", false);
        assertEquals("[Maps]", labels().toString());
        ((android.widget.SearchView) search.getActionView()).setQuery("example.notes", true);
        assertEquals("[Notes]", labels().toString());
        // Collapsing the search restores the full list.
        search.collapseActionView();
        assertTrue(labels().contains("Maps") && labels().contains("Notes"));
    }

    @Test
    public void longPressAddsAppToWhitelist() {
        // A long press on the title opens a dialog; its positive button adds the package to the
        // apps_whitelist set in the aabb preferences.
        row("Notes").findViewById(R.id.title).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Set<String> saved = app.getSharedPreferences("aabb", 0).getStringSet("apps_whitelist", null);
        assertTrue(saved.contains("com.example.notes"));
        // Once an app is whitelisted, its row's wifi toggle is disabled.
        assertFalse(row("Notes").findViewById(R.id.t_wifi).isEnabled());
    }

    @Test
    public void blockAllSetsUserAppsToZeroAndSystemAppsToOne() {
        // The Notes cell flag is changed first, so the check below shows that block all overwrites
        // an earlier choice.
        row("Notes").findViewById(R.id.t_cell).performClick();
        shadowOf(screen).clickMenuItem(R.id.menu_block_all);
        // Each app has four flags: block all sets all four to 0 for the user app Notes and to 1
        // for the system app Phone, uid 10200.
        assertEquals("[0, 0, 0, 0]", java.util.Arrays.toString(screen.ruleConfig.getAppFlags(10123)));
        assertEquals("[1, 1, 1, 1]", java.util.Arrays.toString(screen.ruleConfig.getAppFlags(10200)));
        // configDirty must be set so that the changed flags are saved later, as pause does in
        // toggleTapCyclesFlagAndPauseSavesIt.
        assertTrue(screen.configDirty);
    }
}
