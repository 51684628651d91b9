// Stand-in for the support library's ViewPager.SavedState: the current page and the adapter's state.
package state;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

public class PagerState extends AbsSavedState {
    public int position;
    public Parcelable adapterState;
    public ClassLoader loader;

    public PagerState(Parcel source, ClassLoader loader) {
        super(source, loader);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(position);
        dest.writeParcelable(adapterState, flags);
    }
}
