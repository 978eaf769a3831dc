/*
 * Robolectric tests of SettingsActivity's theme picker. A picked option is previewed and survives
 * recreation, save writes theme_mode and applies the night mode, cancel keeps the stored value,
 * and the system option previews according to the device's night setting. titleColor reads an
 * option title's text colour, and select_red on a title marks the chosen option. Each test resets
 * activities and the static night mode before and after, and prefs reads the theme_prefs file the
 * activity uses.
 */
package com.ixdetix.yttag.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.ixdetix.yttag.R;
import com.ixdetix.yttag.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    @After
    public void forgetActivitiesAndNightMode() throws Exception {
        TestSupport.forgetActivitiesAndNightMode();
    }

    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("theme_prefs", 0);

    private int titleColor(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void previewSurvivesRecreationAndSaveAppliesItAppWide() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        controller.get().findViewById(R.id.opt_dark).performClick();
        // Recreation must keep the unsaved dark pick, so its title is red and the system title is
        // not.
        controller.recreate();
        SettingsActivity activity = controller.get();
        int red = activity.getColor(R.color.select_red);
        assertEquals(red, titleColor(activity, R.id.tv_dark_title));
        assertTrue(red != titleColor(activity, R.id.tv_system_title));

        activity.findViewById(R.id.btn_save).performClick();
        // Save stores 1 for dark, sets MODE_NIGHT_YES and closes the screen.
        assertEquals(1, prefs.getInt("theme_mode", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelKeepsTheStoredMode() {
        prefs.edit().putInt("theme_mode", 2).commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(activity.getColor(R.color.select_red), titleColor(activity, R.id.tv_light_title));
        // Picking dark and then cancelling leaves the stored 2 in place and finishes the screen.
        activity.findViewById(R.id.opt_dark).performClick();
        activity.findViewById(R.id.btn_cancel).performClick();
        assertEquals(2, prefs.getInt("theme_mode", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "night")
    public void systemPreviewFollowsTheDeviceNotTheStoredMode() {
        prefs.edit().putInt("theme_mode", 2).commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.findViewById(R.id.opt_system).performClick();
        // A dark preview draws the other options' titles in the light screen colour.
        assertEquals(activity.getColor(R.color.screen_light_bg), titleColor(activity, R.id.tv_light_title));
    }
}
