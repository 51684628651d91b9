/*
 * Restores an M1 saved state from a parcel: the base constructor reads first, then an int into c
 * and an int into d, where any nonzero value means true.
 */
package app.text;

import android.os.Parcel;
import android.support.v7.widget.M1;

import parcel.StateCreator;

public final class CheckedStateCreator implements StateCreator {
    @Override
    public Object createFromParcel(Parcel source, ClassLoader loader) {
        M1 state = new M1(source, loader);
        state.c = source.readInt();
        state.d = source.readInt() != 0;
        return state;
    }

    @Override
    public Object[] newArray(int size) {
        return new M1[size];
    }
}
