// Stand-in for the support library's RecyclerView.LayoutParams: a row's layout params; a is its view holder.
package android.support.v7.widget;

import android.view.ViewGroup;
import android.widget.LinearLayout;

public class T0 extends LinearLayout.LayoutParams {
    public e1 a;

    public T0(int width, int height) {
        super(width, height);
    }

    public T0(ViewGroup.MarginLayoutParams source) {
        super(source);
    }
}
