// Stand-in for the support library's TaskStackBuilder.
package nav;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;

public final class IntentStack {
    public final Context context;
    public final ArrayList<Intent> intents = new ArrayList<>();

    public IntentStack(Context context) {
        this.context = context;
    }

    // Inserts the parent chain of the component, outermost first, before the intents added after it.
    public IntentStack addParentStack(ComponentName component) {
        int insertAt = intents.size();
        try {
            PackageManager pm = context.getPackageManager();
            ActivityInfo info = pm.getActivityInfo(component, 0);
            // Only parentActivityName is followed; the support library also reads a parent named
            // in the activity's meta-data.
            while (info.parentActivityName != null) {
                ComponentName parent = new ComponentName(info.packageName, info.parentActivityName);
                intents.add(insertAt, new Intent().setComponent(parent));
                info = pm.getActivityInfo(parent, 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public void startActivities() {
        if (intents.isEmpty()) {
            throw new IllegalStateException("No intents added to IntentStack; cannot startActivities");
        }
        Intent[] array = intents.toArray(new Intent[0]);
        array[0] = new Intent(array[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        context.startActivities(array);
    }
}
