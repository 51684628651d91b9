// Stand-in for the support library's BackStackRecord (a fragment transaction).
package fragments;

import app.service.ServiceState;

import java.util.ArrayList;

public final class ServiceTransaction {
    public final ServiceState manager;
    public boolean addToBackStack;
    public final ArrayList<ServiceOp> ops = new ArrayList<>();

    public ServiceTransaction(ServiceState manager) {
        this.manager = manager;
    }

    public void addOp(ServiceOp op) {
        ops.add(op);
    }

    public int commit() {
        manager.prepareExecution();
        manager.pendingRecords.add(this);
        manager.pendingIsPop.add(Boolean.FALSE);
        manager.commit();
        // Always -1, even with addToBackStack set, where the support library returns the back
        // stack index.
        return -1;
    }
}
