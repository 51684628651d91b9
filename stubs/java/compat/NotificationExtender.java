// Stand-in for the support library's NotificationCompat.BigTextStyle.
package compat;

import app.support.NotificationBuilder;

public final class NotificationExtender {
    public NotificationBuilder builder;
    /**
     * Only the big text is kept; there is no big content title or summary text.
     */
    public CharSequence text;

    public NotificationExtender() {
    }

    public void apply(NotificationBuilder builder) {
        if (this.builder != builder) {
            this.builder = builder;
            if (builder != null) {
                builder.style = this;
            }
        }
    }
}
