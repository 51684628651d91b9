// Stand-in for the support library's RecyclerView.LayoutManager.
package android.support.v7.widget;

public abstract class S0 {
    RecyclerView recycler;
}
