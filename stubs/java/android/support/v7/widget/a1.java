// Stand-in for the support library's RecyclerView.SavedState: c is the layout manager's state.
package android.support.v7.widget;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

public class a1 extends AbsSavedState {
    public Parcelable c;

    /**
     * c is not read back here, unlike the support library's class, so it restores as null.
     */
    public a1(Parcel source, ClassLoader loader) {
        super(source, loader);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(c, 0);
    }
}
