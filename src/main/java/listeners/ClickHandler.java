/*
 * Acts only when mode is 2; every other mode, 3 included, returns without doing anything. In mode
 * 2 target must be a RuleItem whose context is an Activity, because the detail screen is started
 * for a result through that cast.
 */
package listeners;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.ui.AccessRule;
import app.ui.RuleItem;

import co.torverel.firewall.RuleDetailActivity;

/**
 * Click listener with a mode. 2: a RuleItem of an IP or domain list opens the list's items in
 * RuleDetailActivity, whose result comes back to RulesActivity under request 10. 3: the donation
 * button of VpnControlActivity; the page it opens is not known, so it does nothing.
 */
public final class ClickHandler implements View.OnClickListener {
    public final int mode;
    public final Object target;

    public ClickHandler(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        if (mode == 2) {
            RuleItem item = (RuleItem) target;
            // The "add" rows hold no list and open nothing.
            if (!(item.value instanceof AccessRule)) {
                return;
            }
            // Only an AccessRule value gets this far, so the extras below can read its fields.
            AccessRule rule = (AccessRule) item.value;
            Intent intent = new Intent(item.context, RuleDetailActivity.class);
            // rule_type carries subdomainMatching, and the from_rulesettingsActivity flag marks
            // where the screen was opened from.
            intent.putExtra("rule_type", rule.subdomainMatching);
            intent.putExtra("rule_name", rule.name);
            intent.putExtra("from_rulesettingsActivity", true);
            ((Activity) item.context).startActivityForResult(intent, 10);
        }
    }
}
