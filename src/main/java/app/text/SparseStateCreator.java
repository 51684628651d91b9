/*
 * Restores one of two saved-state types from a parcel, chosen by the kind given at construction.
 * Kind 1 yields a SparseSavedState holding a sparse map of child states, and any other kind yields
 * a PagerState with a position and adapter state. newArray uses the same switch so arrays match
 * the created type.
 */
package app.text;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import parcel.StateCreator;
import state.PagerState;
import ui.SparseSavedState;

public final class SparseStateCreator implements StateCreator {

    public final int kind;

    public SparseStateCreator(int kind) {
        this.kind = kind;
    }
    
    @Override
    public Object createFromParcel(Parcel source, ClassLoader loader) {
        PagerState state;
        switch (kind) {
            case 1 : {
                SparseSavedState sparseState = new SparseSavedState(source, loader);
                // The parcel holds a count, then the keys as an int array, then the values as a
                // parcelable array; for count 2 with keys 4 and 9, key 4 maps to values[0] and key
                // 9 to values[1].
                final int length = source.readInt();
                final int[] keys = new int[length];
                source.readIntArray(keys);
                final Parcelable[] values = source.readParcelableArray(loader);
                sparseState.states = new SparseArray<>(length);
                for (int i = 0; i < length; i++) {
                    // append is used because keys arrive in the order written, and it is cheapest
                    // when they ascend.
                    sparseState.states.append(keys[i], values[i]);
                }
                return sparseState;
            }
            default: {
                //null classloader OK
                state = new PagerState(source, loader);
                if (loader == null) {
                    loader = PagerState.class.getClassLoader();
                }
                state.position = source.readInt();
                state.adapterState = source.readParcelable(loader);
                // The resolved loader, which is never null here, is also kept on the state.
                state.loader = loader;
                return state;
            }
        }
    }

    @Override
    public Object[] newArray(int size) {
        switch (kind) {
            case 1 : return new SparseSavedState[size];
            default: return new PagerState[size];
        }
    }
}
