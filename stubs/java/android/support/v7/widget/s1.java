// Stand-in for the support library's SearchView.OnQueryTextListener: a(String) on submit, b(String) on each change.
package android.support.v7.widget;

public interface s1 {
    /**
     * Returns nothing here; the support library's listener methods return a boolean saying whether
     * the event was handled.
     */
    void a(String query);

    void b(String text);
}
