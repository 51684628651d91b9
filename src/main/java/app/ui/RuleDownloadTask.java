/*
 * Runs one of two network jobs, chosen by which constructor built it. The PremiumActivity
 * constructor sets mode 0: it submits the name and dialog strings, joined by a fixed character,
 * through FirewallService, and refreshes the activity on success. The RuleDetailActivity
 * constructor sets mode 1: it downloads the list at args[0], parses it into the activity's rule as
 * an IP or domain list, and signals a config change when the update call succeeds. Both modes show
 * a progress dialog in onPreExecute and dismiss it in onPostExecute.
 */
package app.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.TextView;
import android.widget.Toast;

import app.support.ActivityBase;
import app.util.AppRefresher;
import co.torverel.firewall.FirewallService;
import co.torverel.firewall.PremiumActivity;
import co.torverel.firewall.Firewall;
import co.torverel.firewall.R;
import co.torverel.firewall.RuleDetailActivity;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Request;
import okhttp3.Response;

public final class RuleDownloadTask extends AsyncTask<String, Void, Object> {
    public final int mode;
    public final ActivityBase target;
    public final String name;
    /**
     * Holds the second submission string in mode 0; in mode 1 it holds the ProgressDialog created
     * in onPreExecute.
     */
    public Object dialog;

    public RuleDownloadTask(PremiumActivity premiumActivity, String name, String dialog) {
        this.mode = 0;
        this.target = premiumActivity;
        this.name = name;
        this.dialog = dialog;
    }

    public RuleDownloadTask(RuleDetailActivity ruleActivity, String name) {
        this.mode = 1;
        this.target = ruleActivity;
        this.name = name;
    }

    @Override
    public Object doInBackground(String[] args) {
        switch (mode) {
            case 0:
                // A submission result of 0 gives TRUE; anything else gives FALSE, and
                // onPostExecute shows no toast for FALSE.
                return FirewallService.submitRuleWithName(name + "\u548c" + (String) dialog) == 0 ? Boolean.TRUE : Boolean.FALSE;
            default:
                RuleDetailActivity activity = (RuleDetailActivity) target;

                // args[0] must be the list URL, so execute has to be called with it.
                Request request = new Request.Builder().url(args[0]).build();
                try (Response response = RuleConfig.HTTP_CLIENT.newCall(request).execute()) {

                    final int code = response.code();
                    // Result codes: -2 for a network or HTTP failure, -1 for cancellation, and 0
                    // or 1 for a false or true result from the update call.
                    if (!(code >= 200 && code < 300)) {
                        return -2;
                    }
                    if (isCancelled()) {
                        return -1;
                    }
                    String result = response.body().string();
                    boolean ret;
                    // subdomainMatching 0 parses the body as an IP list; any other value parses it
                    // as a domain list, with the flag true only for names ending in the suffix
                    // checked here.
                    if (activity.rule.subdomainMatching == 0) {
                        ret = RuleConfig.updateIpList(result, activity.rule);
                    } else {
                        if (name.endsWith(".yoyo.org")) {
                            ret = RuleConfig.updateDomainList(result, true, activity.rule);
                        } else {
                            ret = RuleConfig.updateDomainList(result, false, activity.rule);
                        }
                    }
                    Objects.toString(activity.rule);
                    if (ret) {
                        // Listeners hear of the change only when the update call returned true,
                        // but contentChanged is set after every downloaded body.
                        Firewall.install(activity.getApplicationContext()).notifyConfigChanged("rule_item_change");
                    }
                    activity.contentChanged = true;


                    return ret ? 1 : 0;
                } catch (IOException e) {
                    return -2;
                }
        }
    }

    @Override
    public void onPreExecute() {
        switch (mode) {
            case 0:
                PremiumActivity premiumActivity = (PremiumActivity) target;
                premiumActivity.progressDialog = ProgressDialog.show(premiumActivity, "",
                        premiumActivity.getString(R.string.app_operating));
                break;
            default:
                RuleDetailActivity ruleActivity = (RuleDetailActivity) target;
                this.dialog = ProgressDialog.show(ruleActivity, ruleActivity.rule.note,
                        ruleActivity.getString(R.string.app_operating));
                break;
        }
    }

    @Override
    public void onPostExecute(Object res) {
        switch (mode) {
            case 0:
                PremiumActivity premiumActivity = (PremiumActivity) target;
                premiumActivity.progressDialog.dismiss();
                if ((Boolean) res) {
                    Toast.makeText(premiumActivity.getApplicationContext(), R.string.submit_rule_successful,
                            Toast.LENGTH_LONG).show();
                    AppRefresher.refresh(premiumActivity);
                }
                break;
            default:
                Integer resultCode = (Integer) res;
                ((ProgressDialog) dialog).dismiss();
                RuleDetailActivity ruleActivity = (RuleDetailActivity) target;
                // A failure shows the failure toast. Codes 0 and 1 both show success, and only 1
                // refreshes the shown rule text and the list.
                if (resultCode == -2) {
                    Toast.makeText(ruleActivity.getApplicationContext(), R.string.update_internet_rule_failed,
                            Toast.LENGTH_LONG).show();
                } else if (resultCode >= 0) {
                    if (resultCode == 1) {
                        final TextView content = (TextView) ruleActivity.findViewById(R.id.last_modification_time);
                        content.setText(ruleActivity.rule.toString());
                        // The adapter is refreshed only while no filter is active.
                        if (!ruleActivity.filterActive)
                            ruleActivity.adapter.notifyDataSetChanged();
                    }
                    Toast.makeText(ruleActivity.getApplicationContext(), R.string.update_rule_successful,
                            Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
