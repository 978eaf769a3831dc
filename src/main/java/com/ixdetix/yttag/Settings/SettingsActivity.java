/*
 * A theme picker that lets the user preview system, dark or light colours and then either save the
 * choice app-wide or discard it. onCreate reads the stored code, restores any unsaved preview
 * after recreation, and sets this activity's local night mode once. applyPreview then recolours
 * the bars, root, cards and selection marks. Option clicks only change previewPrefCurrent and
 * rerun applyPreview with animation; the local night mode is not touched again. Save writes the
 * code and sets the default night mode; Cancel resets the local mode. Both then finish.
 */
package com.ixdetix.yttag.Settings;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.ixdetix.yttag.R;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Preference file and key that hold the int theme code; STATE_PREVIEW is only a Bundle key for
     * the unsaved preview.
     */
    private static final String PREFS = "theme_prefs";
    private static final String KEY_THEME = "theme_mode";
    private static final String STATE_PREVIEW = "state_preview_theme";

    private View root;

    private MaterialCardView optSystem, optLight, optDark;
    private ImageView indicatorSystem, indicatorLight, indicatorDark;
    private MaterialButton btnCancel, btnSave;

    private TextView tvSystemTitle, tvLightTitle, tvDarkTitle;
    private TextView tvSystemSub, tvLightSub, tvDarkSub;

    /**
     * Cancel restores this value. Codes other than 1 and 2 behave like 0 in both
     * mapPrefToNightMode and isDarkPreview.
     */
    private int savedPrefBeforeOpen = 0; // 0 system, 1 dark, 2 light
    /**
     * The pick Save will write. It survives recreation through onSaveInstanceState.
     */
    private int previewPrefCurrent = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Content fits inside the system bars
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // The default 0 means a first launch with nothing stored previews and saves as system.
        savedPrefBeforeOpen = prefs.getInt(KEY_THEME, 0);

        // Preview theme: restore if recreated; else follow saved theme
        if (savedInstanceState != null) {
            // After recreation the user's unsaved pick wins; the stored value is used only if the
            // bundle lacks the key.
            previewPrefCurrent = savedInstanceState.getInt(STATE_PREVIEW, savedPrefBeforeOpen);
        } else {
            previewPrefCurrent = savedPrefBeforeOpen;
        }

        // Apply preview immediately (this activity only)
        getDelegate().setLocalNightMode(mapPrefToNightMode(previewPrefCurrent));

        // The local night mode is set before inflation. Since onPick never changes it, clicks
        // restyle views by hand instead of switching resources.
        setContentView(R.layout.activity_settings);

        // Pad the root sheet for the system bars
        root = findViewById(R.id.root_sheet);
        // The insets are returned unconsumed, so children still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            Insets nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            int dp18 = dp(18);

            // For example, with a 24px status bar at density 2, dp18 is 36 and the top padding is
            // 60px.
            v.setPadding(dp18, bars.top + dp18, dp18, nav.bottom + dp18);
            return insets;
        });

        bindViews();

        // Ripple color for the option cards
        int accent = ContextCompat.getColor(this, R.color.brand_accent_light);
        optSystem.setRippleColor(ColorStateList.valueOf(accent));
        optLight.setRippleColor(ColorStateList.valueOf(accent));
        optDark.setRippleColor(ColorStateList.valueOf(accent));

        // Press feedback: gentle scale only, no color animation
        attachPressEffect(optSystem);
        attachPressEffect(optLight);
        attachPressEffect(optDark);

        // The initial state is applied instantly, so the enter animation fades in already-coloured
        // views.
        applyPreview(previewPrefCurrent, false);
        playEnterAnimation();

        // Click handlers
        optSystem.setOnClickListener(v -> onPick(0, indicatorSystem));
        // The codes do not follow screen order: dark is 1 and light is 2, matching
        // mapPrefToNightMode.
        optDark.setOnClickListener(v -> onPick(1, indicatorDark));
        optLight.setOnClickListener(v -> onPick(2, indicatorLight));

        // Cancel -> revert to what it was when opened
        btnCancel.setOnClickListener(v -> {
            // This only resets this activity's local mode; the stored code and the app default
            // mode are left as they were.
            getDelegate().setLocalNightMode(mapPrefToNightMode(savedPrefBeforeOpen));
            Toast.makeText(this, "Cancel", Toast.LENGTH_SHORT).show();
            finish();
        });

        // Save -> commit & apply globally
        btnSave.setOnClickListener(v -> {
            // apply() writes asynchronously, while setDefaultNightMode takes effect for AppCompat
            // activities at once.
            prefs.edit().putInt(KEY_THEME, previewPrefCurrent).apply();
            AppCompatDelegate.setDefaultNightMode(mapPrefToNightMode(previewPrefCurrent));
            Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
            finish();
        });

        // Set bars color + icon contrast once, before the first draw
        root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                // Removing the listener first makes this run only for the first draw; returning
                // true lets that draw proceed.
                root.getViewTreeObserver().removeOnPreDrawListener(this);

                // Determine "dark" from the current preview preference
                boolean darkPreview = isDarkPreview(previewPrefCurrent);
                int screenColor = getColor(darkPreview ? R.color.screen_dark_bg : R.color.screen_light_bg);

                applySystemBars(screenColor, darkPreview);
                return true;
            }
        });
    }

    /**
     * The state is updated before applyPreview, so a later save or recreation sees the new pick.
     */
    private void onPick(int pref, View indicator) {
        previewPrefCurrent = pref;
        applyPreview(previewPrefCurrent, true);
        tickPop(indicator);
    }

    /**
     * Bar colours switch instantly, while backgrounds fade over 220ms when animating.
     */
    private void applyPreview(int pref, boolean animate) {
        boolean darkPreview = isDarkPreview(pref);

        int screenColor = getColor(darkPreview ? R.color.screen_dark_bg : R.color.screen_light_bg);
        int cardColor = getColor(darkPreview ? R.color.card_dark_bg : R.color.card_light_bg);

        applySystemBars(screenColor, darkPreview);

        // Root background
        if (animate) animateViewBgColor(root, screenColor, 220);
        else root.setBackgroundColor(screenColor);

        // Card backgrounds
        if (animate) {
            animateCardBg(optSystem, cardColor, 220);
            animateCardBg(optLight, cardColor, 220);
            animateCardBg(optDark, cardColor, 220);
        } else {
            optSystem.setCardBackgroundColor(cardColor);
            optLight.setCardBackgroundColor(cardColor);
            optDark.setCardBackgroundColor(cardColor);
        }

        updateSelectionUI(pref, darkPreview);
    }

    /**
     * In dark preview the default title uses the light screen background colour, so the text stays
     * readable on dark cards.
     */
    private void updateSelectionUI(int pref, boolean darkPreview) {
        int red = getColor(R.color.select_red);

        // titles/subs: keep visible depending on dark/light preview
        int titleColorDefault = getColor(darkPreview ? R.color.screen_light_bg : R.color.option_title_light);
        int subColor = getColor(darkPreview ? R.color.option_sub_dark : R.color.option_sub_light);

        setSelected(optSystem, indicatorSystem, tvSystemTitle, tvSystemSub, pref == 0, red, titleColorDefault, subColor);
        setSelected(optLight,  indicatorLight,  tvLightTitle,  tvLightSub,  pref == 2, red, titleColorDefault, subColor);
        setSelected(optDark,   indicatorDark,   tvDarkTitle,   tvDarkSub,   pref == 1, red, titleColorDefault, subColor);
    }

    /**
     * Only the selected card gets a 2dp red stroke, a checked indicator and a red title. Subtitles
     * take subColor either way.
     */
    private void setSelected(MaterialCardView card, ImageView indicator,
                             TextView title, TextView sub, boolean selected,
                             int red, int titleDefault, int subColor) {

        card.setStrokeWidth(selected ? dp(2) : 0);
        card.setStrokeColor(selected ? red : Color.TRANSPARENT);

        indicator.setBackgroundResource(selected ? R.drawable.theme_radio_checked : R.drawable.theme_radio_unchecked);

        title.setTextColor(selected ? red : titleDefault);
        sub.setTextColor(subColor);
    }

    /**
     * For 0 (system), this reads the device's configuration, not this activity's, whose night mode
     * the stored choice may force, so the answer can differ between devices and over time.
     */
    private boolean isDarkPreview(int pref) {
        // Any code other than 1 or 2 falls through to the device setting. For example, 0 on a
        // device in night mode gives true.
        if (pref == 1) return true;
        if (pref == 2) return false;
        // system: follow the device's night uiMode
        return (Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * - Bars use same color as screen.
     * - Light screen => dark icons => appearanceLight=true
     * - Dark screen  => light icons => appearanceLight=false
     */
    private void applySystemBars(int barColor, boolean darkPreview) {
        // The bars take the screen colour, so they blend with the sheet.
        getWindow().setStatusBarColor(barColor);
        getWindow().setNavigationBarColor(barColor);

        WindowInsetsControllerCompat c =
                new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());

        boolean lightIcons = !darkPreview; // light bg => dark icons
        c.setAppearanceLightStatusBars(lightIcons);

        // Light navigation-bar icons exist only from API 26. Below that, the navigation icons keep
        // the platform default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            c.setAppearanceLightNavigationBars(lightIcons);
        }
    }

    // Enter animation: fade in root, then stagger the cards in
    private void playEnterAnimation() {
        // The root fades in over 220ms. The cards start at 200, 270 and 340ms, 70ms apart, and
        // each runs 320ms, so the last one ends at 660ms.
        root.setAlpha(0f);
        root.animate().alpha(1f).setDuration(220).setInterpolator(new DecelerateInterpolator()).start();

        // reset cards
        prepCard(optSystem);
        prepCard(optLight);
        prepCard(optDark);

        // stagger
        animateCardIn(optSystem, 200);
        animateCardIn(optLight, 270);
        animateCardIn(optDark, 340);
    }

    private void prepCard(View v) {
        v.setAlpha(0f);
        // The 34 here is in pixels, not dp, so the slide distance varies with screen density.
        v.setTranslationY(34f);
    }

    private void animateCardIn(View v, long delay) {
        v.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(delay)
                .setDuration(320)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    /**
     * Press effect without background animation: tiny scale down/up only.
     */
    private void attachPressEffect(View v) {
        v.setOnTouchListener((view, event) -> {
            // A scale of 0.985 shrinks the card by 1.5%, about 4.5px on a 300px-wide card. Other
            // actions, such as MOVE, are ignored.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.animate().scaleX(0.985f).scaleY(0.985f)
                        .setDuration(70)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .start();
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                view.animate().scaleX(1f).scaleY(1f)
                        .setDuration(140)
                        .setInterpolator(new DecelerateInterpolator())
                        .start();
            }
            return false; // allow ripple & click
        });
    }

    /**
     * The indicator jumps to 75% size, then grows back to full over 160ms.
     */
    private void tickPop(View view) {
        view.setScaleX(0.75f);
        view.setScaleY(0.75f);
        view.animate().scaleX(1f).scaleY(1f)
                .setDuration(160).setInterpolator(new DecelerateInterpolator()).start();
    }

    private void animateViewBgColor(View v, int toColor, long dur) {
        // After the first setBackgroundColor the background is a ColorDrawable. Otherwise the fade
        // starts from transparent.
        int fromColor = (v.getBackground() instanceof ColorDrawable)
                ? ((ColorDrawable) v.getBackground()).getColor()
                : Color.TRANSPARENT;

        ValueAnimator va = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        va.setDuration(dur);
        // Each frame writes the interpolated ARGB value, so colour and alpha blend together.
        va.addUpdateListener(a -> v.setBackgroundColor((int) a.getAnimatedValue()));
        va.start();
    }

    private void animateCardBg(MaterialCardView card, int toColor, long dur) {
        // The start colour is the default colour of the card's current ColorStateList.
        int fromColor = card.getCardBackgroundColor().getDefaultColor();

        ValueAnimator va = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        va.setDuration(dur);
        va.addUpdateListener(a -> card.setCardBackgroundColor((int) a.getAnimatedValue()));
        va.start();
    }

    private int dp(int v) {
        // The result is truncated: 18 at density 2.75 gives 49, not 49.5.
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    private void bindViews() {
        optSystem = findViewById(R.id.opt_system);
        optLight  = findViewById(R.id.opt_light);
        optDark   = findViewById(R.id.opt_dark);

        indicatorSystem = findViewById(R.id.indicator_system);
        indicatorLight  = findViewById(R.id.indicator_light);
        indicatorDark   = findViewById(R.id.indicator_dark);

        btnCancel = findViewById(R.id.btn_cancel);
        btnSave   = findViewById(R.id.btn_save);

        tvSystemTitle = findViewById(R.id.tv_system_title);
        tvLightTitle  = findViewById(R.id.tv_light_title);
        tvDarkTitle   = findViewById(R.id.tv_dark_title);

        tvSystemSub = findViewById(R.id.tv_system_sub);
        tvLightSub  = findViewById(R.id.tv_light_sub);
        tvDarkSub   = findViewById(R.id.tv_dark_sub);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // The preview is written before calling super, so it lands in the same bundle that
        // onCreate reads back.
        outState.putInt(STATE_PREVIEW, previewPrefCurrent);
        super.onSaveInstanceState(outState);
    }

    /**
     * 1 maps to forced night and 2 to forced day. Any other code, including 0, follows the system.
     */
    static int mapPrefToNightMode(int pref) {
        if (pref == 1) return AppCompatDelegate.MODE_NIGHT_YES;
        if (pref == 2) return AppCompatDelegate.MODE_NIGHT_NO;
        return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
    }
}
