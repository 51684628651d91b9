// Stand-in for the support library's AppCompatActivity and FragmentActivity: toolbar as action bar, Up, and the fragment host.
package app.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import app.firewall.worker.MessageHandler;
import app.service.ServiceHolder;
import app.service.ServiceState;

public class ActivityBase extends Activity {

    // The fragment controller: its host owns the fragment manager.
    public static final class Controller {
        public final ServiceHolder host;

        Controller(ActivityBase activity) {
            host = new ServiceHolder(activity);
        }
    }

    public final Controller controller = new Controller(this);
    // Mode 2: what 1 finishes a stop, what 2 resumes the fragments.
    private final MessageHandler handler = new MessageHandler(this);
    // True from onStop until the stop is finished by restart(false).
    public boolean running;
    private Toolbar toolbar;
    private ActionBar actionBar;

    private ServiceState fragments() {
        return controller.host.manager;
    }

    // Finishes a stop: the fragments go to the stopped state.
    public void restart(boolean retaining) {
        running = false;
        fragments().applyState(3, false);
    }

    public void setSupportActionBar(Toolbar toolbar) {
        this.toolbar = toolbar;
        if (toolbar == null) {
            actionBar = null;
            return;
        }
        toolbar.setTitle(getTitle());
        actionBar = new ActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        return actionBar;
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up: back to the manifest parent, clearing what is above it.
            Intent up = getParentActivityIntent();
            // Finishes even when no parent intent exists; in that case the support library leaves
            // the activity open and returns false.
            if (up != null) {
                startActivity(up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragments().applyState(1, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        handler.removeMessages(1);
        running = false;
        fragments().applyState(4, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.sendEmptyMessage(2);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pending resume message is dropped without running; the support library's
        // FragmentActivity first resumes the fragments when that message is still pending.
        handler.removeMessages(2);
        fragments().applyState(4, false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        running = true;
        handler.sendEmptyMessage(1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeMessages(1);
        handler.removeMessages(2);
        fragments().applyState(0, false);
    }
}
