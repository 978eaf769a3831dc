/*
 * Lets a first-time user pick the system, dark or light theme, then records the choice and moves
 * on to MainActivity. onCreate wires the three option cards to select, which stores the index in
 * selected and swaps the three indicator drawables so that only the matching one shows as checked.
 * The stored theme_mode preselects a card. The next button writes theme_mode and the first-open
 * flag, applies the matching night mode through SettingsActivity.mapPrefToNightMode, forwards any
 * sharedLink extra and finishes this screen.
 */
package com.ixdetix.yttag.Settings;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.ixdetix.yttag.MainActivity;
import com.ixdetix.yttag.R;

/**
 * First-run theme choice. Uses the same prefs, keys and numbering as SettingsActivity and
 * SplashActivity: 0 system, 1 dark, 2 light.
 */
public class ThemeOnboardingActivity extends AppCompatActivity {

    private static final String PREFS = "theme_prefs";
    private static final String KEY_THEME = "theme_mode";
    /**
     * Set to true when the user leaves through the next button. The tests show that later launches
     * then go from the splash straight to MainActivity.
     */
    private static final String KEY_FIRST = "first_open_done";

    private ImageView indicatorSystem, indicatorDark, indicatorLight;
    /**
     * Index of the highlighted option, from 0 to 2. It starts at 0 but is overwritten by the
     * preselect in onCreate.
     */
    private int selected = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_onboarding);

        indicatorSystem = findViewById(R.id.indicator_system);
        indicatorDark = findViewById(R.id.indicator_dark);
        indicatorLight = findViewById(R.id.indicator_light);

        MaterialCardView optSystem = findViewById(R.id.opt_system);
        MaterialCardView optDark = findViewById(R.id.opt_dark);
        MaterialCardView optLight = findViewById(R.id.opt_light);
        optSystem.setOnClickListener(v -> select(0));
        optDark.setOnClickListener(v -> select(1));
        optLight.setOnClickListener(v -> select(2));
        // Preselects the stored mode, or 0 (system) when nothing is stored. A stored value outside
        // 0 to 2 is kept in selected and checks none of the indicators.
        select(getSharedPreferences(PREFS, MODE_PRIVATE).getInt(KEY_THEME, 0));

        MaterialButton btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(v -> {
            // apply writes in the background. The night mode below is taken from selected, not
            // read back, so it does not wait for the write.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putInt(KEY_THEME, selected)
                    .putBoolean(KEY_FIRST, true)
                    .apply();
            AppCompatDelegate.setDefaultNightMode(SettingsActivity.mapPrefToNightMode(selected));

            Intent next = new Intent(this, MainActivity.class);
            // The splash's "sharedLink" is passed on unchanged.
            String sharedLink = getIntent().getStringExtra("sharedLink");
            if (sharedLink != null) next.putExtra("sharedLink", sharedLink);
            startActivity(next);
            // Finishing takes onboarding off the back stack, so back from MainActivity does not
            // return here.
            finish();
        });
    }

    /**
     * Runs both for clicks and for the preselect. It needs the indicator fields, so it can only be
     * called after onCreate has looked them up.
     */
    private void select(int pref) {
        selected = pref;
        indicatorSystem.setBackgroundResource(pref == 0 ? R.drawable.theme_radio_checked : R.drawable.theme_radio_unchecked);
        indicatorDark.setBackgroundResource(pref == 1 ? R.drawable.theme_radio_checked : R.drawable.theme_radio_unchecked);
        indicatorLight.setBackgroundResource(pref == 2 ? R.drawable.theme_radio_checked : R.drawable.theme_radio_unchecked);
    }
}
