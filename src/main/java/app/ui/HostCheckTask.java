/*
 * Resolves the host typed for a proxy off the main thread before the proxy is saved. onPreExecute
 * opens a progress dialog. doInBackground looks the host up, tries once more on
 * UnknownHostException, and returns null if both tries fail. onPostExecute closes the progress
 * dialog. On success it hands every entered field and the resolved address text to
 * owner.applyProxy and closes the edit dialog. Otherwise it marks inputText with an error and
 * leaves the dialog open.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.EditText;

import java.net.InetAddress;
import java.net.UnknownHostException;
import co.torverel.firewall.R;

public final class HostCheckTask extends AsyncTask {
   /**
    * Assigned in onPreExecute, so onPostExecute depends on the task having been started through
    * the normal AsyncTask path.
    */
   public ProgressDialog progressDialog;
   public final RuleItem owner;
   public final String host;
   public final boolean isNew;
   public final ShadowsocksConfig config;
   public final String proxyName;
   public final String method;
   public final String password;
   public final String port;
   public final String protocol;
   public final String obfs;
   public final String obfsParam;
   public final AlertDialog dialog;
   public final EditText inputText;

   public HostCheckTask(RuleItem owner, String host, boolean isNew, ShadowsocksConfig config, String proxyName, String method, String password, String port, String protocol, String obfs, String obfsParam, AlertDialog dialog, EditText inputText) {
      this.owner = owner;
      this.host = host;
      this.isNew = isNew;
      this.config = config;
      this.proxyName = proxyName;
      this.method = method;
      this.password = password;
      this.port = port;
      this.protocol = protocol;
      this.obfs = obfs;
      this.obfsParam = obfsParam;
      this.dialog = dialog;
      this.inputText = inputText;
   }

   @Override
   public final Object doInBackground(Object[] params) {
      String host = this.host;
      try {
         // For an IP literal, getByName returns without a DNS lookup, so numeric hosts always
         // resolve.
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
      InetAddress address = (InetAddress)result;
      this.progressDialog.dismiss();
      if (address != null) {
         // getHostAddress gives the numeric text form, which is passed alongside the host as
         // typed.
         String hostAddress = address.getHostAddress();
         this.owner.applyProxy(this.isNew, this.config, this.proxyName, this.method, this.password, this.host, this.port, hostAddress, this.protocol, this.obfs, this.obfsParam);
         this.dialog.dismiss();
      } else {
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
