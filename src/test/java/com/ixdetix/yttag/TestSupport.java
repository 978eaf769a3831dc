package com.ixdetix.yttag;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import standin.YouTubeStandIn;

/** Shared by the tests: the YouTube stand-in on its sample data, and waiting on the main looper. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void startYouTubeStandIn() throws Exception {
        YouTubeStandIn.start(Paths.get("stubs/youtube/sample-data.json"));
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
