// Stand-in for the support library's Fragment: ServiceState drives these callbacks.
package fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.service.ServiceHolder;
import app.service.ServiceState;
import app.support.ActivityBase;

public class ServiceFragment {
    public ServiceState manager;
    public ServiceHolder host;
    public String tag;
    public int containerId;
    public int fragmentId;
    public View view;
    // 0 new, 1 created, 2 view created, 5 resumed
    public int state;
    public int index = -1;
    public int pendingIndex = -1;
    public boolean menuVisible = true;
    public boolean userVisibleHint = true;
    public boolean called;

    public void onAttach(ActivityBase activity) {
        called = true;
    }

    public void onCreate(Bundle savedInstanceState) {
        called = true;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    public void onResume() {
        called = true;
    }

    public void onDestroy() {
        called = true;
    }

    public final ActivityBase getActivity() {
        return host == null ? null : host.context;
    }

    public final Resources getResources() {
        if (host == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        return host.context.getResources();
    }

    public final String g(int resId) {
        return getResources().getString(resId);
    }

    public void startActivity(Intent intent) {
        if (host == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        host.context.startActivity(intent);
    }

    /**
     * Only stores the hint; the support library's Fragment also starts a deferred fragment when
     * the hint turns visible.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        userVisibleHint = isVisibleToUser;
    }
}
