/*
 * Finds the activity that up navigation should return to, first from the platform's parent intent
 * and then from the parentActivityName declared for the activity in the package manager. It also
 * acts as a menu callback whose close and submenu hooks do nothing, and a single shared instance
 * is provided.
 */
package app.text;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import menu.MenuCallback;
import menu.MenuModel;
import menu.SubMenuModel;

public final class UpNavigator implements MenuCallback {
    public static final UpNavigator impl = new UpNavigator();

    public static String getParentActivityName(Context context, ComponentName componentName)
            throws PackageManager.NameNotFoundException {
        // Flags 0 request no extra metadata; the declared parent name is part of the basic
        // activity info and is null when none is declared.
        ActivityInfo info = context.getPackageManager().getActivityInfo(componentName, 0);
        return info.parentActivityName;
    }

    @Override
    public void onCloseMenu(MenuModel menu, boolean allMenusAreClosing) { }

    @Override
    public boolean onOpenSubMenu(SubMenuModel subMenu) {
        return false;
    }

    public Intent getUpIntent(Activity activity) {
        // The platform lookup is tried first, and a non-null result is returned as is.
        final Intent parent = activity.getParentActivityIntent();
        if (parent != null) {
            return parent;
        }
        String parentClassName = null;
        try {
            //retrieve parent class name
            parentClassName = getParentActivityName(activity ,activity.getComponentName());
        } catch (PackageManager.NameNotFoundException exception) {
            // A miss for the caller's own component becomes an unchecked exception, unlike a
            // missing parent below, which returns null.
            throw new IllegalArgumentException(exception);
        }
        if (parentClassName != null) {
            //the string is a class name, create parent component from context
            final ComponentName target = new ComponentName(activity, parentClassName);
            // A parent with no parent of its own gets a main-activity intent carrying the main
            // action and launcher category; deeper parents get a plain component intent.
            try {
                //check whether the parent has a parent of its own
                if (getParentActivityName(activity, target) == null) {
                    //the parent is a root activity
                    return Intent.makeMainActivity(target);
                }
                return new Intent().setComponent(target);
            } catch (PackageManager.NameNotFoundException exception) {
                //requested component does not exist
                return null;
            }
        }
        //no parent metadata
        return null;
    }
}
