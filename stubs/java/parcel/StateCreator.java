// Stand-in for Parcelable.ClassLoaderCreator as the support library's saved states use it.
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

public interface StateCreator extends Parcelable.ClassLoaderCreator<Object> {
    @Override
    Object createFromParcel(Parcel source, ClassLoader loader);

    @Override
    Object[] newArray(int size);

    @Override
    default Object createFromParcel(Parcel source) {
        return createFromParcel(source, null);
    }
}
