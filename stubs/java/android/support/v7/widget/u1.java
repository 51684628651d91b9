// Stand-in for the support library's SearchView.SavedState: c is whether the view is iconified.
package android.support.v7.widget;

import android.os.Parcel;
import android.view.AbsSavedState;

public class u1 extends AbsSavedState {
    public boolean c;

    public u1(Parcel source, ClassLoader loader) {
        // Does not read c back from the parcel, so c stays false; the support library's SavedState
        // reads back the iconified flag that writeToParcel wrote.
        super(source, loader);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(c);
    }
}
