// Stand-in for the support library's BackStackRecord.Op.
package fragments;

public final class ServiceOp {
    // 1 add, 6 detach, 7 attach
    public int command;
    public ServiceFragment fragment;

    public ServiceOp() {
    }
}
