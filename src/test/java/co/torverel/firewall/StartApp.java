/*
 * Renders any activity of the app as a screenshot file and a list of its visible texts, for
 * inspecting screens without a device. The start intent is resolved first. The activity is then
 * built from it and the main looper is drained. Finally the window is measured, laid out and drawn
 * into a bitmap at a fixed phone size before the view tree is walked for text.
 */
package co.torverel.firewall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start command (not a test of the default run): Robolectric hosts the app as Android does, FirewallApp
 * first, then the launcher activity of the manifest, or the main screen and then the activity named by
 * -Dactivity=Name. It writes
 * target/screen.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // An empty property means the launcher activity is used, resolved through the package
        // manager exactly as the launcher would.
        String name = System.getProperty("activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        } else {
            // As a person gets there: the main screen first, which loads the rules, then the named screen.
            VpnControlActivity main = Robolectric.buildActivity(VpnControlActivity.class).setup().get();
            Host.until(() -> main.appState.ruleStore != null);
            // A name without a dot gets the app's package prefix, so -Dactivity=SettingsActivity
            // resolves to co.torverel.firewall.SettingsActivity. A name containing a dot is used
            // as given.
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(),
                    name.contains(".") ? name : "co.torverel.firewall." + name);
        }
        // asSubclass throws ClassCastException when the named class is not an Activity, which ends
        // the run before anything is built.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Work the activity posted during setup runs now, so the drawing reflects its settled
        // state.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // Nothing has sized the decor view, so it is measured and laid out at exactly 1080 by
        // 1920. Without this it would be drawn at zero size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // -Dscreen overrides where the file goes. The default path is relative to the working
        // directory.
        String file = System.getProperty("screen", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + cls.getSimpleName() + " written to " + file + "; its texts:");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // Any view that is not VISIBLE, whether INVISIBLE or GONE, is skipped together with
        // everything below it, so only text a person could see is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
