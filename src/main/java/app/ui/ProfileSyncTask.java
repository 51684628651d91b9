/*
 * Downloads a list, fills the rule being edited with it and saves the rule, with a progress dialog
 * shown meanwhile. doInBackground fetches the first URL passed to execute and parses the body as
 * an IP or domain list, depending on the rule type. It returns TRUE only after a 2xx body was
 * parsed and saved. onPostExecute then returns the result to the activity or shows an error toast.
 */
package app.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import co.torverel.firewall.RuleEditActivity;
import co.torverel.firewall.R;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Request;
import okhttp3.Response;

public final class ProfileSyncTask
extends AsyncTask {
    public final RuleEditActivity activity;
    public final int index;
    public final String name;
    public ProgressDialog progressDialog;
    public final String userKey;
    public final String host;
    public final String title;

    /**
     * The arguments are title, host, userKey, name and index, in that order; the title also
     * becomes the rule's note and the dialog title.
     */
    public ProfileSyncTask(RuleEditActivity ruleEditActivity, String string, String string2, String string3, String string4, int n) {
        this.activity = ruleEditActivity;
        this.title = string;
        this.host = string2;
        this.userKey = string3;
        this.name = string4;
        this.index = n;
    }

    @Override
    public final Object doInBackground(Object[] objectArray) {
        String[] urls = (String[])objectArray;
        String title = this.title;
        RuleEditActivity ruleEditActivity = this.activity;
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(urls[0]);
        Request request = requestBuilder.build();
        // Try-with-resources closes the response on every path, including the early returns.
        try (Response response = RuleConfig.HTTP_CLIENT.newCall(request).execute()) {
            int code = response.code();
            // Only codes 200 to 299 count as success, e.g. 204 goes on to read the body while 304
            // returns FALSE.
            if (code >= 200 && code < 300) {
                // A cancelled task stops before the body is read or the rule is changed.
                if (this.isCancelled()) {
                    return Boolean.FALSE;
                }
                String body = response.body().string();
                // The items are set up only if not yet initialised, before the list update writes
                // into them.
                if (!ruleEditActivity.editingRule.isInitialized()) {
                    ruleEditActivity.editingRule.initItems();
                }
                AccessRule accessRule = ruleEditActivity.editingRule;
                accessRule.note = title;
                if (ruleEditActivity.ruleType == 0) {
                    RuleConfig.updateIpList(body, accessRule);
                } else if (this.host.endsWith(".yoyo.org")) {
                    RuleConfig.updateDomainList(body, true, ruleEditActivity.editingRule);
                } else {
                    RuleConfig.updateDomainList(body, false, ruleEditActivity.editingRule);
                }
                ruleEditActivity.saveRule(this.userKey, this.name, this.index, title);
                Objects.toString(ruleEditActivity.editingRule);
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        catch (IOException iOException) {
            iOException.getMessage();
            return Boolean.FALSE;
        }
    }

    @Override
    public final void onPostExecute(Object object) {
        Boolean result = (Boolean)object;
        this.progressDialog.dismiss();
        boolean bl = result;
        RuleEditActivity ruleEditActivity = this.activity;
        if (bl) {
            ruleEditActivity.returnRuleResult();
            return;
        }
        Toast.makeText(ruleEditActivity.getApplicationContext(), R.string.error_reading_rule_file, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onPreExecute() {
        RuleEditActivity ruleEditActivity = this.activity;
        this.progressDialog = ProgressDialog.show(ruleEditActivity, this.title, ruleEditActivity.getString(R.string.app_operating));
    }
}
