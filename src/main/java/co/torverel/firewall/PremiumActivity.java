/*
 * Offers three routes to premium, each starting an AsyncTask kept in pendingTask: a free-premium
 * request, an activation key typed by the user, and an in-app purchase result delivered to
 * onActivityResult. Only the most recently started task is cancelled in onDestroy.
 */
package co.torverel.firewall;

import util.EditTextReader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import app.support.ActivityBase;

import app.ui.BackgroundTask;
import app.ui.AppLoadTask;
import app.ui.RuleDownloadTask;

public class PremiumActivity extends ActivityBase {
  public ProgressDialog progressDialog;
  public AsyncTask pendingTask;

  @Override public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_premium);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    SharedPreferences pref = this.getSharedPreferences("aabb", 0);
    boolean get_free_premium = pref.getBoolean("have_getfree_premium", false);
    // Once the "have_getfree_premium" flag is set, the free-request section is hidden.
    if (get_free_premium) {
      View layout = findViewById(R.id.request_premium_layout);
      layout.setVisibility(View.GONE);
    }
  }

  public void request_free_premium(View view) {
    Firewall app = Firewall.install(getApplicationContext());
    int status = app.proxyMode;
    // The free request starts only when proxyMode is 0; otherwise the tap does nothing.
    if (status != 0) {
      return;
    }
    pendingTask = new BackgroundTask(2, this).execute();
    return;
  }

  public void active_premium2(View view) {
    EditText editText = (EditText) findViewById(R.id.active_number);
    String key = EditTextReader.readText(editText);
    // An empty key starts no task.
    if (key.equals("")) {
      return;
    }
    pendingTask = new AppLoadTask(this, key, 0).execute();
    return;
  }

  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 10000 && data != null) {
      Bundle bundle = data.getExtras();
      int responseCode = 0;
      // A missing RESPONSE_CODE leaves 0, which counts as success; an Integer or Long is narrowed
      // to int; any other type becomes -1 and blocks the task below.
      Object responseObject = bundle == null ? null : bundle.get("RESPONSE_CODE");
      if (responseObject != null) {
        if (responseObject instanceof Integer) {
          responseCode = (int) responseObject;
        } else if (responseObject instanceof Long) {
          responseCode = (int) ((long) responseObject);
        } else {
          responseCode = -1;
        }
      }
      String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
      String purchaseSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
      // Both the activity result and the response code must signal success; for example, RESULT_OK
      // with RESPONSE_CODE 1 starts no task.
      if (resultCode == Activity.RESULT_OK && responseCode == 0) {
        pendingTask = new RuleDownloadTask(this, purchaseData, purchaseSignature).execute();
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override public final void onDestroy() {
    if (pendingTask != null) {
      // cancel(false) lets a running background step finish, and AsyncTask then calls onCancelled
      // instead of onPostExecute, so results are not delivered to a destroyed activity.
      pendingTask.cancel(false);
    }
    super.onDestroy();
  }
}
