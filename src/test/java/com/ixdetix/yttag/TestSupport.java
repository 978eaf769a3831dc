package com.ixdetix.yttag;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import standin.YouTubeStandIn;

/** Shared by the tests: the YouTube stand-in on its sample data, and waiting on the main looper. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void startYouTubeStandIn() throws Exception {
        YouTubeStandIn.start(Paths.get("stubs/youtube/sample-data.json"));
    }

    /**
     * Robolectric leaves each test's activities undestroyed, and AppCompat would recreate them when
     * a later night-mode change comes: tests that change the mode forget them before and after,
     * and leave the mode as the app starts it.
     */
    public static void forgetActivitiesAndNightMode() throws Exception {
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** Lets a browser answer this one intent, with every other unresolvable start throwing. */
    public static void onlyBrowserFor(Intent intent) {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /** Runs the main looper until the condition holds; background work goes on meanwhile. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
