/*
 * Walks the app from its launcher activity one screen at a time. `start` opens each screen, saves
 * it, and gives it three seconds of main-looper time. It then taps `btn_next` if the screen has
 * one and opens whatever activity that screen started. The walk stops at the first `MainActivity`,
 * or when a screen starts nothing. `save` idles the looper before drawing, so posted layout work
 * has already run.
 */
package com.ixdetix.yttag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (README): runs the app in Robolectric from its launcher, with the YouTube stand-in on
 * its sample data, lets the splash pass and writes a PNG of each screen it reaches under
 * target/screens/. It only plays the host's part; the app's own classes do the rest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Runs before any activity is built, so screens that load data during setup can already
        // reach the sample data.
        TestSupport.startYouTubeStandIn();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = open(launch);
        // `n` numbers the pictures in visiting order, e.g. one earlier screen gives 1-<name>, then
        // 2-MainActivity-tags and 3-MainActivity-videos.
        int n = 1;
        while (screen != null) {
            String name = screen.getClass().getSimpleName();
            // The method returns here, so `MainActivity` is the last screen pictured even if it
            // could start others.
            if (screen instanceof MainActivity) {
                save(screen, n + "-" + name + "-tags");
                showVideos(screen);
                save(screen, (n + 1) + "-" + name + "-videos");
                return;
            }
            save(screen, n++ + "-" + name);
            // Three seconds of simulated time let delayed main-thread work, such as a timed move
            // to the next screen, run before looking for a started activity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // Screens without `btn_next` must move on by themselves during the idle; otherwise
            // `getNextStartedActivity` gives null and the loop ends.
            if (screen.findViewById(R.id.btn_next) != null) screen.findViewById(R.id.btn_next).performClick();
            Intent next = shadowOf(screen).getNextStartedActivity();
            screen = next == null ? null : open(next);
        }
    }

    /**
     * Switches the bottom navigation to the videos tab and waits until the list has at least one
     * row, so the second picture is not an empty list; `waitFor` fails the test after about 20
     * seconds.
     */
    private static void showVideos(Activity main) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_tech_Video);
        TestSupport.waitFor(() -> main.findViewById(R.id.recyclerVideos) != null
                && ((RecyclerView) main.findViewById(R.id.recyclerVideos)).getChildCount() > 0);
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // Needs an explicit component in the intent; `asSubclass` throws `ClassCastException` if
        // the named class is not an `Activity`.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // `setup` drives the activity through create, start, post-create, resume and becoming
        // visible, so its views are laid out before `save` draws them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void save(Activity activity, String name) throws Exception {
        // Drains posted work first, so the decor view has a real size; a zero width or height
        // would make `createBitmap` throw.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + name + ".png");
        // Creates target/screens under the working directory; a picture with the same name
        // replaces the older file.
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screen: " + out);
    }
}
