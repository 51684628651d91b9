// Stand-in for the image loader library's check that its executor can be resized.
package app.firewall.worker;

public final class NetworkStates {
    private NetworkStates() {
    }

    public static boolean isAvailable(NetworkStateListener executor) {
        return executor != null;
    }
}
