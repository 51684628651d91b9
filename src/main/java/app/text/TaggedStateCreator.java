/*
 * Restores saved state by kind. Kind 1 builds a u1 whose c is a Boolean read as a generic parcel
 * value, and any other kind expects an empty super state and returns the shared
 * BaseViewState.EMPTY_STATE.
 */
package app.text;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.u1;

import parcel.StateCreator;
import state.BaseViewState;

public final class TaggedStateCreator implements StateCreator {
    public final int kind;

    public TaggedStateCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel in, ClassLoader loader) {
        switch (kind) {
            case 1 : {
                u1 state = new u1(in, loader);
                // A null loader is enough for a Boolean, and a null written by the sender comes
                // back as null.
                state.c = (Boolean) in.readValue(null);
                return state;
            }

            default: {
                Parcelable superState = in.readParcelable(loader);
                // A non-null super state means the parcel did not come from an empty state, so it
                // is rejected rather than dropped.
                if (superState != null) {
                    throw new IllegalStateException("superState must be null");
                }
                return BaseViewState.EMPTY_STATE;
            }
        }
    }

    @Override
    public Object[] newArray(int size) {
        switch (kind) {
            case 1: return new u1[size];
            default: return new BaseViewState[size];
        }
    }
}
