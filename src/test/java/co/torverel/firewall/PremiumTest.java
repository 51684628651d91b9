/*
 * Checks the gate between free and premium use. With proxyMode 0, the rules and report buttons
 * lead to PremiumActivity and the free-premium banner is shown. Activation codes, the free-premium
 * request and a purchase result without extras are all refused, and none of them changes the mode.
 * A mode set directly to 2 opens the rules screen and hides the banner. Each test waits for the
 * service to bind first and clears the Firewall singleton afterwards.
 */
package co.torverel.firewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    /** A new process: statics outlive the test's application, so the next test starts from none. */
    @After
    public void freshProcess() {
        Firewall.instance = null;
    }

    @Before
    public void serviceBound() {
        Host.until(() -> FirewallApp.instance.serviceReady);
    }

    private static VpnControlActivity main() {
        VpnControlActivity a = Robolectric.buildActivity(VpnControlActivity.class).setup().get();
        // The main screen is usable only once its rule store has loaded; until then the store is
        // null.
        Host.until(() -> a.appState.ruleStore != null);
        return a;
    }

    private static String opened(Activity a) {
        // Each call consumes one recorded start, so the two button checks in the first test each
        // see their own intent.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static PremiumActivity premium() {
        return Robolectric.buildActivity(PremiumActivity.class).setup().get();
    }

    /** The "activate" button: the last one on the form. */
    private static View activate(PremiumActivity p) {
        // The form is taken as the parent of request_premium_layout, and the layout's child order
        // is what makes its last child the button.
        ViewGroup form = (ViewGroup) p.findViewById(R.id.request_premium_layout).getParent();
        return form.getChildAt(form.getChildCount() - 1);
    }

    private static String toast() {
        // The refusal toast is shown after asynchronous work, not within the click, so the helper
        // waits for it.
        Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void freshStartIsFreeAndRulesAndReportOpenPremium() {
        assertEquals(0, Firewall.getInstance().proxyMode);
        VpnControlActivity a = main();
        a.findViewById(R.id.button_rules).performClick();
        assertEquals(PremiumActivity.class.getName(), opened(a));
        a.findViewById(R.id.button_report).performClick();
        assertEquals(PremiumActivity.class.getName(), opened(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.freePremium).getVisibility());
    }

    @Test
    public void codeIsRefused() {
        PremiumActivity p = premium();
        ((EditText) p.findViewById(R.id.active_number)).setText("1234-5678");
        activate(p).performClick();
        assertEquals(p.getString(R.string.get_code_failed), toast());
        assertEquals(0, Firewall.getInstance().proxyMode);
    }

    @Test
    public void emptyCodeDoesNothing() {
        PremiumActivity p = premium();
        activate(p).performClick();
        // Idling lets any posted work run, so the two nulls below show that no task was started
        // and no toast was shown.
        Host.idle();
        assertNull(p.pendingTask);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freePremiumIsRefused() {
        // The first child of the request layout is the free-premium control that the next line
        // clicks.
        PremiumActivity p = premium();
        ((ViewGroup) p.findViewById(R.id.request_premium_layout)).getChildAt(0).performClick();
        assertEquals(p.getString(R.string.free_premium_failed), toast());
        // A refused request leaves have_getfree_premium unset in the aabb preferences.
        assertFalse(p.getSharedPreferences("aabb", 0).getBoolean("have_getfree_premium", false));
        assertEquals(0, Firewall.getInstance().proxyMode);
    }

    @Test
    public void purchaseResultWithoutExtrasIsRefused() {
        PremiumActivity p = premium();
        // The empty intent carries none of the purchase extras. The task still runs, so the test
        // waits for it to finish and for its progress dialog to close before checking that no
        // toast and no mode change followed.
        p.onActivityResult(10000, Activity.RESULT_OK, new Intent());
        Host.until(() -> p.pendingTask.getStatus() == android.os.AsyncTask.Status.FINISHED && !p.progressDialog.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, Firewall.getInstance().proxyMode);
    }

    @Test
    public void modeSetByTestOpensRules() {
        // The mode is set before the main screen is built, so the rules button skips
        // PremiumActivity.
        Firewall.install(RuntimeEnvironment.getApplication()).setProxyMode(2);
        VpnControlActivity a = main();
        a.findViewById(R.id.button_rules).performClick();
        assertEquals(RulesActivity.class.getName(), opened(a));
        assertEquals(View.GONE, a.findViewById(R.id.freePremium).getVisibility());
    }
}
