// Stand-in for the support library's ActionBar: makes the Toolbar the activity's framework action bar (title, menu, Up).
package android.support.v7.app;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v7.widget.Toolbar;

public class ActionBar {
    public final Toolbar toolbar;
    private android.app.ActionBar frame;
    private boolean homeAsUp;

    public ActionBar(Toolbar toolbar) {
        this.toolbar = toolbar;
        Context context = toolbar.getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            try {
                // The Up arrow then arrives as android.R.id.home in onOptionsItemSelected.
                ((Activity) context).setActionBar(toolbar);
            } catch (IllegalStateException e) {
                // The theme already gives the window an action bar, which is used instead.
            }
            frame = ((Activity) context).getActionBar();
        }
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        homeAsUp = enabled;
        if (frame != null) {
            frame.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    public void T() {
    }

    public void S() {
    }

    public void P() {
    }
}
