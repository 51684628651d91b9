// Stand-in for the image loader library's network request handler; the app registers none.
package app.firewall.worker;

public abstract class NetworkRetryPolicy extends RetryPolicy {
}
