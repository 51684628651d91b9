// Stand-in for the support library's NotificationBuilderWithBuilderAccessor.
package compat;

import android.app.Notification;

/**
 * The support library's interface also declares getBuilder(); only build() is declared here.
 */
public interface NotificationBuilder {
    Notification build();
}
