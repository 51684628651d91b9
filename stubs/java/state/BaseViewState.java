// Stand-in for the support library's AbsSavedState: EMPTY_STATE is the state of a view with nothing to keep.
package state;

import android.os.Parcel;
import android.os.Parcelable;

public class BaseViewState implements Parcelable {
    public static final BaseViewState EMPTY_STATE = new BaseViewState();

    private BaseViewState() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(null, flags);
    }
}
