package com.ixdetix.yttag;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;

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
