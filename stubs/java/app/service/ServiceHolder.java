// Stand-in for the support library's FragmentHostCallback: the host activity and its fragment manager.
package app.service;

import app.support.ActivityBase;

public final class ServiceHolder {
    public final ActivityBase context;
    public final ServiceState manager;

    public ServiceHolder(ActivityBase context) {
        this.context = context;
        manager = new ServiceState(this);
    }
}
