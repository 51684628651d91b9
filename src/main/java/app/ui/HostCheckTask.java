package app.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.EditText;

import java.net.InetAddress;
import java.net.UnknownHostException;
import co.torverel.firewall.R;

/**
 * Resolves a proxy host off the main thread before the proxy entry is saved. The editing dialog
 * stays open until the lookup finishes.
 */
public final class HostCheckTask extends AsyncTask {
   public ProgressDialog progressDialog;
   public final RuleItem owner;
   public final String host;
   public final boolean isNewRule;
   public final ShadowsocksConfig rule;
   public final String oldValue;
   public final String newValue;
   public final String port;
   public final String password;
   public final String method;
   public final String auth;
   public final String obfs;
   public final AlertDialog dialog;
   public final EditText inputText;

   public HostCheckTask(RuleItem owner, String host, boolean isNewRule, ShadowsocksConfig rule, String oldValue, String newValue, String port, String password, String method, String auth, String obfs, AlertDialog dialog, EditText inputText) {
      this.owner = owner;
      this.host = host;
      this.isNewRule = isNewRule;
      this.rule = rule;
      this.oldValue = oldValue;
      this.newValue = newValue;
      this.port = port;
      this.password = password;
      this.method = method;
      this.auth = auth;
      this.obfs = obfs;
      this.dialog = dialog;
      this.inputText = inputText;
   }

   @Override
   public final Object doInBackground(Object[] params) {
      // Returns null only when both lookups fail. A literal IP address resolves without a network
      // lookup.
      String host = this.host;
      try {
         return InetAddress.getByName(host);
      } catch (UnknownHostException e) {
         // one more lookup before giving up
         InetAddress address;
         try {
            address = InetAddress.getByName(host);
         } catch (UnknownHostException retryError) {
            address = null;
         }
         return address;
      }
   }

   @Override
   public final void onPostExecute(Object result) {
      // The progress dialog opened in onPreExecute is closed in both outcomes.
      InetAddress address = (InetAddress)result;
      this.progressDialog.dismiss();
      if (address != null) {
         String hostAddress = address.getHostAddress();
         // Both the host as typed and its resolved address are passed on. The editor closes only
         // after the proxy is applied.
         this.owner.applyProxy(this.isNewRule, this.rule, this.oldValue, this.newValue, this.port, this.host, this.password, hostAddress, this.method, this.auth, this.obfs);
         this.dialog.dismiss();
      } else {
         // On failure the editor stays open so the host can be corrected.
         this.inputText.setError("Invalid host");
         this.inputText.requestFocus();
      }
   }

   @Override
   public final void onPreExecute() {
      RuleItem owner = this.owner;
      this.progressDialog = ProgressDialog.show(owner.context, "Check " + this.host, owner.context.getString(R.string.app_operating));
   }
}
