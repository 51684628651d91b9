// Stand-in for the image loader library's check that its executor may be adjusted.
package app.firewall.worker;

public final class NetworkStates {
    public static boolean isAvailable(NetworkStateListener executor) {
        return executor != null && !executor.isShutdown();
    }
}
