// Stand-in for the support library's FragmentManager: runs the transactions and the fragments' lifecycle.
package app.service;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import fragments.ServiceFragment;
import fragments.ServiceOp;
import fragments.ServiceTransaction;

import java.util.ArrayList;

public final class ServiceState {
    public final ServiceHolder host;
    public final ArrayList<ServiceFragment> active = new ArrayList<>();
    public ArrayList pendingRecords;
    public ArrayList pendingIsPop;
    public ArrayList backStack;
    public boolean executing;
    // state saved: no commits allowed until the next resume
    public boolean pending;
    // 0 none, 1 created, 2 activity created (views made), 3 stopped, 4 started, 5 resumed
    public int currentState;

    public ServiceState(ServiceHolder host) {
        this.host = host;
    }

    public ServiceFragment findFragmentByTag(String tag) {
        // Searches in add order and returns the first match; the support library's FragmentManager
        // searches its added fragments newest first.
        for (ServiceFragment fragment : active) {
            if (tag != null && tag.equals(fragment.tag)) {
                return fragment;
            }
        }
        return null;
    }

    public void prepareExecution() {
        // Only reentry is checked; the support library also throws when this is called off the
        // host's main thread or after the manager is destroyed.
        if (executing) {
            throw new IllegalStateException("FragmentManager is already executing transactions");
        }
        if (pendingRecords == null) {
            pendingRecords = new ArrayList();
            pendingIsPop = new ArrayList();
        }
    }

    public void executeRecords(ArrayList records, ArrayList isPop) {
        for (Object record : records) {
            for (ServiceOp op : ((ServiceTransaction) record).ops) {
                ServiceFragment fragment = op.fragment;
                // Only commands 1, 6 and 7 act, and 6 only takes the view out; the support
                // library's FragmentManager also runs replace, remove, hide and show, and a detach
                // there destroys the view.
                if (op.command == 1) {
                    if (!active.contains(fragment)) {
                        active.add(fragment);
                    }
                    moveTo(fragment, currentState);
                } else if (op.command == 6) {
                    removeView(fragment);
                } else if (op.command == 7) {
                    addView(fragment);
                }
            }
        }
    }

    public void endExecution() {
        executing = false;
        if (pendingRecords != null) {
            pendingRecords.clear();
            pendingIsPop.clear();
        }
    }

    public void afterExecution() {
    }

    public boolean commit() {
        if (executing || pendingRecords == null || pendingRecords.isEmpty()) {
            return false;
        }
        executing = true;
        try {
            executeRecords(pendingRecords, pendingIsPop);
        } finally {
            endExecution();
        }
        afterExecution();
        return true;
    }

    public void applyState(int newState, boolean always) {
        if (!always && newState == currentState) {
            return;
        }
        currentState = newState;
        for (ServiceFragment fragment : new ArrayList<>(active)) {
            moveTo(fragment, newState);
        }
        if (newState == 0) {
            active.clear();
        }
    }

    private void moveTo(ServiceFragment fragment, int target) {
        if (fragment.state < 1 && target >= 1) {
            fragment.host = host;
            fragment.manager = this;
            fragment.onAttach(host.context);
            fragment.onCreate(null);
            fragment.state = 1;
        }
        if (fragment.state < 2 && target >= 2) {
            ViewGroup container = (ViewGroup) host.context.findViewById(fragment.containerId);
            fragment.view = fragment.onCreateView(LayoutInflater.from(host.context), container);
            addView(fragment);
            fragment.state = 2;
        }
        if (fragment.state < 5 && target >= 5) {
            fragment.onResume();
            fragment.state = 5;
        } else if (target >= 2 && target < fragment.state) {
            // Moving down only records the state; the support library calls onPause and onStop
            // along the way.
            fragment.state = target;
        }
        // Teardown calls only onDestroy; the support library also calls onDestroyView and
        // onDetach.
        if (target == 0 && fragment.state > 0) {
            fragment.onDestroy();
            removeView(fragment);
            fragment.state = 0;
            fragment.host = null;
        }
    }

    private void addView(ServiceFragment fragment) {
        View view = fragment.view;
        if (view == null || view.getParent() != null || host.context.findViewById(fragment.containerId) == null) {
            return;
        }
        ((ViewGroup) host.context.findViewById(fragment.containerId)).addView(view);
    }

    private void removeView(ServiceFragment fragment) {
        View view = fragment.view;
        ViewParent parent = view == null ? null : view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }
}
