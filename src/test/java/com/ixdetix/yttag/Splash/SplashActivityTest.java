/*
 * Robolectric tests of SplashActivity's shared-text handling, offline dialog and single hand-off.
 * nextAfterShare launches the splash with an ACTION_SEND intent of the given type and text,
 * advances three seconds and returns the intent the splash started. No first-open flag is stored
 * in these tests, so the hand-off target is the onboarding screen.
 */
package com.ixdetix.yttag.Splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.ixdetix.yttag.R;
import com.ixdetix.yttag.Settings.ThemeOnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Intent nextAfterShare(String type, String text) {
        Intent share = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, text);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, share).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void plainTextShareIsPassedOnTrimmedAndOtherSharesAreNot() {
        // Plain text is trimmed of its spaces and newline. Blank text and a non-text type carry no
        // sharedLink extra at all.
        assertEquals("https://youtu.be/abc", nextAfterShare("text/plain", "  https://youtu.be/abc \n").getStringExtra("sharedLink"));
        assertFalse(nextAfterShare("text/plain", "   ").hasExtra("sharedLink"));
        assertFalse(nextAfterShare("image/png", "https://youtu.be/abc").hasExtra("sharedLink"));
    }

    @Test
    public void offlineShowsTheDialogAndTryAgainRechecks() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the splash is offline. The dialog shows only once the delay has
        // passed, not during setup.
        shadowOf(cm).setActiveNetworkInfo(null);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(splash.isFinishing());

        // Try again while offline shows a toast and keeps the dialog open. Once online, it shows a
        // different toast, closes the dialog and, after the looper drains, starts onboarding and
        // finishes the splash.
        dialog.findViewById(R.id.sajibno).performClick();
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        shadowOf(cm).setActiveNetworkInfo(online);
        dialog.findViewById(R.id.sajibno).performClick();
        assertEquals("Back Online ✅", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ThemeOnboardingActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aSplashLeftOrRotatedBeforeTheDelayOpensTheNextScreenOnce() {
        // One splash is destroyed and another recreated before the delay ends. Together they must
        // start exactly one activity: the first poll returns an intent and the second returns
        // null.
        Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
        Robolectric.buildActivity(SplashActivity.class).setup().recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertTrue(app.getNextStartedActivity() != null);
        assertNull(app.getNextStartedActivity());
    }
}
