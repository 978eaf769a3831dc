/*
 * Robolectric tests of the launch path, which goes through the splash to onboarding on the first
 * run and straight to MainActivity on later runs, plus the application's startup theme handling.
 * afterSplash builds the splash, advances the main looper three seconds so its delayed hand-off
 * fires, checks that it is finishing and returns the intent it started. Each test starts and ends
 * with TestSupport.forgetActivitiesAndNightMode, so the static default night mode and the tracked
 * activities do not carry over between tests.
 */
package com.ixdetix.yttag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseApp;
import com.ixdetix.yttag.Settings.ThemeOnboardingActivity;
import com.ixdetix.yttag.Splash.SplashActivity;
import com.ixdetix.yttag.Tags.TagsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    @After
    public void forgetActivitiesAndNightMode() throws Exception {
        TestSupport.forgetActivitiesAndNightMode();
    }

    private Intent afterSplash(Intent launch) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Without advancing virtual time, the splash's delayed start would not run and no next
        // activity would be recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstRunGoesThroughOnboardingToTheMainScreen() {
        // A text/plain share enters at the splash. The test follows the link through onboarding
        // into the Tags URL field.
        Intent next = afterSplash(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://youtu.be/shared"));
        assertEquals(ThemeOnboardingActivity.class.getName(), next.getComponent().getClassName());

        ThemeOnboardingActivity onboarding =
                Robolectric.buildActivity(ThemeOnboardingActivity.class, next).setup().get();
        // Dark is index 1, so theme_mode must become 1 and the default night mode MODE_NIGHT_YES.
        onboarding.findViewById(R.id.opt_dark).performClick();
        onboarding.findViewById(R.id.btn_next).performClick();

        Context app = RuntimeEnvironment.getApplication();
        assertEquals(1, app.getSharedPreferences("theme_prefs", 0).getInt("theme_mode", 0));
        assertTrue(app.getSharedPreferences("theme_prefs", 0).getBoolean("first_open_done", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        Intent main = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(onboarding.isFinishing());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The Tags fragment is attached asynchronously, so the test polls for it under the YT_TECH
        // tag before reading its URL field.
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("YT_TECH") instanceof TagsFragment);
        assertEquals("https://youtu.be/shared", ((EditText) activity.findViewById(R.id.sajibedit_url)).getText().toString());
    }

    @Test
    public void appStartInitialisesFirebaseAndAppliesTheSavedTheme() {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        // Checks that Firebase was already initialised with the project id the test configuration
        // expects.
        assertEquals("yttag-placeholder", FirebaseApp.getInstance().getOptions().getProjectId());
        app.getSharedPreferences("theme_prefs", 0).edit().putInt("theme_mode", 2).commit();
        // Calling onCreate again re-reads theme_mode. The value 2 maps to MODE_NIGHT_NO, and the
        // out-of-range 7 falls back to MODE_NIGHT_FOLLOW_SYSTEM. commit makes each write land
        // before that read.
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        app.getSharedPreferences("theme_prefs", 0).edit().putInt("theme_mode", 7).commit();
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void laterRunsGoStraightToTheMainScreen() {
        // commit, not apply, so the flag is stored before the splash reads it. The null launch
        // intent carries no shared link.
        RuntimeEnvironment.getApplication().getSharedPreferences("theme_prefs", 0)
                .edit().putBoolean("first_open_done", true).commit();
        assertEquals(MainActivity.class.getName(), afterSplash(null).getComponent().getClassName());
    }
}
