// Stand-in for the support library's Toolbar.SavedState: c the expanded menu item id, d whether the overflow is open.
package android.support.v7.widget;

import android.os.Parcel;
import android.view.AbsSavedState;

public class M1 extends AbsSavedState {
    public int c;
    public boolean d;

    /**
     * c and d are not read back here, unlike the support library's class, so they restore as 0 and
     * false.
     */
    public M1(Parcel source, ClassLoader loader) {
        super(source, loader);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(c);
        dest.writeInt(d ? 1 : 0);
    }
}
