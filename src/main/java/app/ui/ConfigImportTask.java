/*
 * Imports a rule configuration from an intent's content URI on a background thread and makes it
 * the app's current rule store. The file is parsed into a new RuleConfig and the existing per-app
 * routes are merged in. The store is then swapped and the change announced, and the integer result
 * picks one of three toasts. onPreExecute shows a progress dialog that onPostExecute dismisses, so
 * the two rely on the usual task order.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import co.torverel.firewall.Firewall;
import co.torverel.firewall.VpnControlActivity;
import co.torverel.firewall.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Objects;

public final class ConfigImportTask
extends AsyncTask {
    public final VpnControlActivity context;
    /**
     * Holds at most the first 20 characters of a format error's message, for the failure toast.
     */
    public String errorMessage = "";
    public final Intent intent;
    public ProgressDialog progressDialog;

    public ConfigImportTask(VpnControlActivity vpnControlActivity, Intent intent) {
        this.context = vpnControlActivity;
        this.intent = intent;
    }

    /* Returns 0 on success, -1 on a format error, -2 on a read error. */
    @Override
    public final Object doInBackground(Object[] objectArray) {
        Uri uri = this.intent.getData();
        Objects.toString(uri);
        BufferedReader bufferedReader = null;
        try {
            try {
                // If the stream cannot be opened, -2 is returned before any reader exists, so the
                // finally block has nothing to close.
                InputStream inputStream = this.context.getContentResolver().openInputStream(uri);
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            }
            catch (IOException iOException) {
                return -2;
            }
            try {
                RuleConfig ruleConfig = new RuleConfig();
                // Parsing finishes before the live store is touched, so a format or read error
                // leaves the current config in place.
                ruleConfig.parseConfig(bufferedReader, true, true);
                Firewall appState = this.context.appState;
                // Per-app routes from the running state are merged into the new config before it
                // replaces the old store.
                ruleConfig.mergeAppRoutes(appState, appState.ruleStore);
                this.context.getApplicationContext();
                // The import keeps the current store's name and fileName; only the content is
                // replaced. Without a store (its file failed to load) the import takes its place.
                ruleConfig.fileName = "rule.conf";
                if (appState.ruleStore != null) {
                    ruleConfig.name = this.context.appState.ruleStore.name;
                    ruleConfig.fileName = this.context.appState.ruleStore.fileName;
                }
                this.context.appState.ruleStore = ruleConfig;
                // The change is announced with the reason "conf_import" only after the new store
                // is in place.
                this.context.appState.notifyConfigChanged("conf_import");
                return 0;
            }
            catch (ConfigFormatException configFormatException) {
                // Messages longer than 20 characters are cut, e.g. a 35-character message keeps
                // its first 20.
                if ((this.errorMessage = configFormatException.getMessage()).length() > 20) {
                    this.errorMessage = configFormatException.getMessage().substring(0, 20);
                }
                return -1;
            }
            catch (IOException iOException) {
                return -2;
            }
        }
        finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                }
                catch (IOException iOException) {
                }
            }
        }
    }

    @Override
    public final void onPostExecute(Object object) {
        Integer result = (Integer)object;
        this.progressDialog.dismiss();
        VpnControlActivity vpnControlActivity = this.context;
        if (result == 0) {
            Toast.makeText(vpnControlActivity.getApplicationContext(), R.string.import_completed, Toast.LENGTH_LONG).show();
            return;
        }
        if (result.intValue() == -2) {
            Toast.makeText(vpnControlActivity.getApplicationContext(), R.string.import_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // Only -1 reaches here; the toast shows the failure text followed by the saved message
        // between bars.
        Toast.makeText(vpnControlActivity.getApplicationContext(), vpnControlActivity.getString(R.string.import_failed) + " |" + this.errorMessage + "|", Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onPreExecute() {
        VpnControlActivity vpnControlActivity = this.context;
        this.progressDialog = ProgressDialog.show(vpnControlActivity, null, vpnControlActivity.getString(R.string.app_operating));
    }
}
