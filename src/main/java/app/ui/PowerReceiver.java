/*
 * Responds to any broadcast by asking PowerManager whether the device is in idle (Doze) mode. That
 * call only exists from Android M, as the TargetApi annotation marks.
 */
package app.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

public final class PowerReceiver extends BroadcastReceiver {
    public PowerReceiver() {
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        powerManager.isDeviceIdleMode();
    }
}
