// Stand-in for the support library's RecyclerView.State.
package android.support.v7.widget;

/**
 * Holds nothing; the support library's RecyclerView.State tracks item counts and layout steps.
 */
public class b1 {
}
