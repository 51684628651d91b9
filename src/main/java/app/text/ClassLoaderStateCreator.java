/*
 * Restores an a1 saved state whose c field is a nested Parcelable, and offers a helper that builds
 * a Notification from a builder.
 */
package app.text;

import android.app.Notification;
import android.os.Parcel;
import android.support.v7.widget.S0;
import android.support.v7.widget.a1;

import compat.NotificationBuilder;
import parcel.StateCreator;

public class ClassLoaderStateCreator implements StateCreator {
    @Override
    public Object createFromParcel(Parcel source, ClassLoader loader) {
        a1 state = new a1(source, loader);
        //null classloader falls back to the one of S0
        state.c = source.readParcelable(loader == null ? S0.class.getClassLoader() : loader);
        return state;
    }

    @Override
    public Object[] newArray(int size) {
        return new a1[size];
    }

    public Notification build(app.support.NotificationBuilder utils, NotificationBuilder builder) {
        Notification notification = builder.build();
        // Calling getClass() on utils only throws a NullPointerException when utils is null and
        // has no other effect.
        utils.getClass();
        return notification;
    }
}
