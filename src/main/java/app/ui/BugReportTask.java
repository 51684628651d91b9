/*
 * Posts a plain-text bug report in the background while a progress dialog is shown. doInBackground
 * builds one UTF-8 body from the activity's premium state, the user's name, email and description,
 * and numbered sections holding the activity's report title, run log, crash log and, optionally,
 * its report text. It sends this as a POST through the shared RuleConfig HTTP client. On a 2xx
 * reply it clears the crash state and deletes crash.txt. onPostExecute then shows a toast and, on
 * success, leaves the screen through onBackPressed.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import co.torverel.firewall.BugReportActivity;
import co.torverel.firewall.FirewallService;
import co.torverel.firewall.R;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class BugReportTask extends AsyncTask<Void, Void, Boolean> {
    public final BugReportActivity activity;
    public final String userName;
    public final String email;
    public final String description;
    /**
     * When true, the body gains section 4, holding activity.reportText.
     */
    public final boolean includeExtra;
    public ProgressDialog progressDialog;

    public BugReportTask(BugReportActivity activity, String userName, String email, String description, boolean includeExtra) {
        this.activity = activity;
        this.userName = userName;
        this.email = email;
        this.description = description;
        this.includeExtra = includeExtra;
    }

    @Override
    public Boolean doInBackground(Void... voids) {
        StringBuilder data = new StringBuilder();
        data.append("submit local time: ").append(new Date().toString());
        // Records the proxy mode and a flag from the private preferences, read on the background
        // thread.
        data.append("\npremium: ").append(activity.dataStore.proxyMode)
                .append(", have_getfree_premium: ").append(activity.getSharedPreferences("aabb", Context.MODE_PRIVATE).getBoolean("have_getfree_premium", false));
        data.append("\nName: ").append(userName)
                .append(", Email: ").append(email);
        data.append("\nDescription: ").append(description)
                .append("\n1^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^\n").append(activity.reportTitle);
        data.append("\n2^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^\n").append(activity.runLog);
        data.append("\n3^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^\n").append(activity.crashLog);
        if (includeExtra) {
            data.append("\n4^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^\n").append(activity.reportText);
        }
        data.append("\nend^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^\n");
        final RequestBody body = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), data.toString());
        final Request request = new Request.Builder()
                .url(System.getProperty("bug_report_url", "https://files.app.example/submit_bug/"))
                .method("POST", body)
                .build();
        // try-with-resources closes the response on every path out of the block.
        try (final Response response = RuleConfig.HTTP_CLIENT.newCall(request).execute()) {
            final int code = response.code();
            final boolean ok = code >= 200 && code < 300;
            if (ok) {
                // If the task was cancelled after a successful upload, it returns false and keeps
                // the crash state and crash file.
                if (isCancelled()) return false;
                FirewallService.clearCrashState();
                File file = new File(activity.getFilesDir().getAbsolutePath() + "/crash.txt");
                if (file.exists() && file.isFile()) {
                    file.delete();
                }
                return true;
            }
        } catch (IOException e) {
            // Network errors and non-2xx codes both end in false.
            return false;
        }
        return false;
    }

    @Override
    public void onPreExecute() {
        progressDialog = ProgressDialog.show(activity, activity.getString(R.string.bug_report_submit_report), activity.getString(R.string.app_operating));
    }

    @Override
    public void onPostExecute(Boolean success) {
        progressDialog.dismiss();
        if (success) {
            Toast.makeText(activity.getApplicationContext(), R.string.bug_report_submit_successful, Toast.LENGTH_LONG).show();
            // The screen closes only after success, so on failure the form stays open for another
            // attempt.
            activity.onBackPressed();
        } else {
            Toast.makeText(activity.getApplicationContext(), R.string.bug_report_submit_failed, Toast.LENGTH_LONG).show();
        }
    }
}
