/*
 * main starts a CloudServer on its fixed port, runs this class's one test through JUnitCore,
 * prints the trace of any failure and exits with 0 or 1. launch() enables Bluetooth LE, starts a
 * band and routes upgrade-service binding to the real service. It then follows the launch intent
 * through each activity the previous one starts. show() lays out each screen at 480 by 800 pixels,
 * prints its texts and draws it to a file.
 */
package com.evrebex.tracker.pedometer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.evrebex.android.Upgrade.service.UpgradeService;
import com.evrebex.stub.band.StandInBand;
import com.evrebex.stub.server.CloudServer;
import com.evrebex.tracker.pedometer.common.PedometerApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not a test: surefire leaves it out). Runs the app under Robolectric as
 * Android's launcher would: the manifest's launcher activity first, then each activity it starts,
 * printing each screen's visible texts and writing it to target/screens/ as a PNG. The stand-in
 * cloud server and a stand-in band run beside it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = PedometerApplication.class)
public class AppStart {

    public static void main(String[] args) {
        // The server is started before the run and stopped only after the failures are printed, so
        // it stays up for the whole walk through the screens.
        CloudServer server = CloudServer.start(CloudServer.PORT);
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        server.stop();
        // The exit code lets a calling script tell a successful run from a failed one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        // a phone with Bluetooth LE switched on, and a stand-in band in reach
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Both the feature flag and the adapter state are set, so a check of either one finds
        // Bluetooth available.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StandInBand.start("A1B205C3D4E5");
        // binding the upgrade service reaches the real one, as on a phone
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), UpgradeService.class),
                Robolectric.setupService(UpgradeService.class).onBind(null));
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        // The walk stops when an activity starts nothing or after 10 screens. This bounds the loop
        // even if two activities keep starting each other.
        for (int screen = 1; intent != null && screen <= 10; screen++) {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // One second of main-looper time lets work the activity posted run before the screen
            // is captured and before its next started intent is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            show(activity, screen);
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void show(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view is measured exactly and laid out at 480 by 800, the same size as the
        // bitmap it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== screen " + screen + ": " + activity.getClass().getName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file name joins the screen number and the simple class name, so screen 2 showing a
        // class MainActivity gives 2-MainActivity.png.
        File file = new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png");
        // This creates target/screens on first use. Its result isn't checked, so a failure only
        // shows up when the stream is opened.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file);
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped along with everything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped so that only visible words are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
