/*
 * The start (README): plays the phone's part. Starts the stand-in servers, then the app's launcher
 * activity under Robolectric, follows each activity the app starts, and for the screen it reaches prints
 * each visible view's id and text and writes a PNG of it (target/start.png). Nothing here does the
 * app's own work.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(Integer.parseInt(System.getProperty("standin.port", "0")));
        System.setProperty("clientacct.wsurl", server.clientAcctUrl());
        System.out.println("stand-in servers on " + server.baseUrl());
        ShadowBuild.setTags("release-keys");

        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = null;
        while (intent != null) {
            ActivityInfo info = pm.getActivityInfo(intent.getComponent(), 0);
            System.out.println("starting " + info.name);
            activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
            intent = null;
            for (int i = 0; i < 400 && intent == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (intent != null && intent.getComponent() == null) {
                    System.out.println("(not an app screen: " + intent.getAction() + ")");
                    intent = null;
                }
                if (intent == null && !activity.isFinishing()) {
                    Thread.sleep(25);
                }
            }
        }
        System.out.println("screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        print(activity, activity.findViewById(android.R.id.content));
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/start.png");
        server.stop();
    }

    private static void print(Activity a, View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v.getId() != View.NO_ID) {
            String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\""
                + (((TextView) v).getHint() != null ? " hint \"" + ((TextView) v).getHint() + "\"" : "") : "";
            System.out.println("  " + a.getResources().getResourceEntryName(v.getId()) + " (" + v.getClass().getSimpleName() + ")" + text);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(a, ((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
