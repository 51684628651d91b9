// Stand-in for the design library's CoordinatorLayout.SavedState: states are the behaviours' states by view id.
package ui;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.AbsSavedState;

public class SparseSavedState extends AbsSavedState {
    public SparseArray<Parcelable> states;

    /**
     * Reads no behaviour states back, leaving states null, unlike the library, which restores
     * them.
     */
    public SparseSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        int size = states == null ? 0 : states.size();
        int[] keys = new int[size];
        Parcelable[] values = new Parcelable[size];
        for (int i = 0; i < size; i++) {
            keys[i] = states.keyAt(i);
            values[i] = states.valueAt(i);
        }
        dest.writeInt(size);
        dest.writeIntArray(keys);
        dest.writeParcelableArray(values, flags);
    }
}
