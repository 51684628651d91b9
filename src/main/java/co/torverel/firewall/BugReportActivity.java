/*
 * Screen for sending a bug report along with the app's run and crash logs. On creation it either
 * refreshes app data through AppRefresher, when the Firewall store has no rule store yet, or
 * starts a BackgroundTask. The menu rereads run_log.txt or deletes crash.txt, then writes the new
 * text into the matching pager page. Submitting reads the title, email, description and crash
 * checkbox and passes them to BugReportTask. Whichever task is running is cancelled when the
 * activity is destroyed.
 */
package co.torverel.firewall;

import util.EditTextReader;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.util.AppRefresher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import app.support.ActivityBase;

import app.ui.BackgroundTask;
import app.ui.NoOpClickListener;
import app.ui.BugReportTask;
import app.ui.DialogButtonListener;

public class BugReportActivity extends ActivityBase {

    /**
     * Shared Firewall instance from Firewall.install. In onCreate, a null ruleStore means data
     * must be refreshed before any loading task starts.
     */
    public Firewall dataStore;

    /**
     * The last AsyncTask started here, either the loading BackgroundTask or BugReportTask. It
     * stays null when onCreate took the refresh path.
     */
    public AsyncTask task;

    /**
     * Not assigned in this class. Both menu handlers skip the page update while it is null.
     */
    public ViewPager pager;

    /**
     * Text of run_log.txt as returned by readLogFile, so it may hold the "no ..." or "read ...
     * error" text instead of the log.
     */
    public String runLog;

    public String crashLog;

    public String reportTitle;

    public String reportText;

    /**
     * Click handler taking a View, as used for layout onClick, that leaves the screen exactly as
     * the back button would.
     */
    public void cancle_submit(View view) {
        onBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.submit_bug);
        setSupportActionBar((Toolbar) findViewById(R.id.appbar_default));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        dataStore = Firewall.install(getApplicationContext());
        if (dataStore.ruleStore==null) {
            AppRefresher.refresh(this);
        } else {
            task = new BackgroundTask(1,this).execute(new Void[0]);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.crash_log, menu);
        return true;
    }

    @Override
    public final void onDestroy() {
        if (task != null) {
            // cancel(false) asks the task to stop without interrupting a thread that is already
            // running it.
            task.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh_crashlog:
                View page;
                FirewallService.a20();
                // runLog is refreshed even when there is no pager yet, so the field stays current.
                runLog=readLogFile("run_log.txt");
                // Pages are looked up by tag: "page_item_0" holds the run log, "page_item_1" the
                // crash log. Until the loader sets up the pager there is no page to update.
                if (pager == null) return true;
                page = pager.findViewWithTag("page_item_0");
                ((TextView) page.findViewById(R.id.bugreport_log_content)).setText(runLog);
                return true;
            case R.id.menu_delete_crash_log:
                File crashLogFile = new File(getFilesDir().getAbsolutePath()+"/crash.txt");
                if (crashLogFile.exists() && crashLogFile.isFile()) {
                    crashLogFile.delete();
                }
                // Rereading right after the delete means a successful delete leaves crashLog as
                // "no crash.txt", and that text is what the page then shows.
                crashLog=readLogFile("crash.txt");
                if (pager == null) return true;
                page = pager.findViewWithTag("page_item_1");
                ((TextView) page.findViewById(R.id.bugreport_log_content)).setText(crashLog);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reads a file under the app's files directory line by line, ending every line with "\n".
     * Lines "a" and "b" therefore give "a\nb\n" even when the file lacks a final newline. A
     * missing file gives "no <name>", any other read error gives "read <name> error: <message>",
     * and a failure to close is ignored. The result is never null.
     */
    public final String readLogFile(String filePath) {
        BufferedReader br = null;
        String content = "";
        try {
            br = new BufferedReader(new FileReader(getFilesDir().getAbsolutePath()+"/" + filePath));
            StringBuilder sb=new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            content = sb.toString();
        } catch (FileNotFoundException fnfe) {
            content = "no " + filePath;
        } catch (IOException e) {
            content = "read " + filePath + " error: " + e.getMessage();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        return content;
    }

    /**
     * Replaces task with the submission task, so onDestroy also cancels a report that is still
     * being sent.
     */
    public final void sendBugReport() {
        String logTitle = EditTextReader.readText((EditText) findViewById(R.id.report_title));
        String logEmail = EditTextReader.readText((EditText) findViewById(R.id.report_email));
        String logText = EditTextReader.readText((EditText) findViewById(R.id.report_description));
        boolean submitCrash = ((CheckBox) findViewById(R.id.checkCrash)).isChecked();
        task = new BugReportTask(this,logTitle,logEmail, logText, submitCrash).execute(new Void[0]);
    }

    public void submit_bug(View view) {
        // With crash.txt present the report goes at once. Otherwise the user confirms first, and
        // OK goes through DialogButtonListener.
        if (new File(getFilesDir().getAbsolutePath()+"/crash.txt").exists()) {
            sendBugReport();
        } else {
            new AlertDialog.Builder(this).setTitle( R.string.nothing_to_send).setMessage(R.string.send_anyway).setNegativeButton(android.R.string.cancel, new NoOpClickListener(0)).setPositiveButton(android.R.string.ok, new DialogButtonListener(0,this)).create().show();
        }
    }
}
