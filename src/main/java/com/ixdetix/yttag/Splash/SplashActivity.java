package com.ixdetix.yttag.Splash;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.ixdetix.yttag.MainActivity;
import com.ixdetix.yttag.R;
import com.ixdetix.yttag.Settings.ThemeOnboardingActivity;

public class SplashActivity extends AppCompatActivity {

    private static final int SPLASH_DELAY = 3000; // 3 seconds
    private static final String PREFS = "theme_prefs";
    private static final String KEY_THEME = "theme_mode";   // 0=system,1=dark,2=light
    private static final String KEY_FIRST = "first_open_done";

    private AlertDialog dialog;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Apply last chosen theme (system/dark/light)
        int mode = getSharedPreferences(PREFS, MODE_PRIVATE).getInt(KEY_THEME, 0);
        // Night mode is set before super.onCreate so the activity is first created in the chosen
        // theme. Only 1 and 2 force a mode; 0, a missing key or any other value follows the
        // system.
        if (mode == 1) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        else if (mode == 2) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        else AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

        super.onCreate(savedInstanceState);

        // Keep content inside the system bars
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

        setContentView(R.layout.activity_splash);

        // Make status/nav bars and background follow theme tokens
        applyBarsAndBg();

        // If opened via Share intent
        Intent intent = getIntent();
        String sharedText = null;
        // Only a plain-text ACTION_SEND is read. Other actions or types leave sharedText null.
        if (Intent.ACTION_SEND.equals(intent.getAction())
                && intent.getType() != null
                && "text/plain".equals(intent.getType())) {
            String rawText = intent.getStringExtra(Intent.EXTRA_TEXT);
            // Blank or whitespace-only text counts as no share, so no extra is passed on.
            if (rawText != null && !rawText.trim().isEmpty()) {
                sharedText = rawText.trim();
            }
        }

        // Defer navigation after 3s
        String finalSharedText = sharedText;
        // Navigation runs on the main looper after SPLASH_DELAY (3000 ms), unless this splash is
        // destroyed first (onDestroy removes it). Offline, the dialog shows on this screen and the
        // next one opens once the dialog is closed.
        handler.postDelayed(() -> {
            // If no internet, show the offline dialog
            if (!isNetworkConnected()) {
                showNoInternetDialog();
                dialog.setOnDismissListener(d -> openNext(finalSharedText));
                return;
            }
            openNext(finalSharedText);
        }, SPLASH_DELAY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A rotated splash posts its own delay; a left one opens nothing.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-apply in case theme changed while splash active
        applyBarsAndBg();
    }

    /** Apply background and status/nav bar icon contrast based on night mode. */
    private void applyBarsAndBg() {
        // Only the night bits of uiMode are compared. NO and UNDEFINED both count as light.
        int night = getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        boolean isDark = (night == android.content.res.Configuration.UI_MODE_NIGHT_YES);

        // Root background from theme token
        int bgColor = ContextCompat.getColor(this, R.color.app_bg);
        View root = findViewById(R.id.root_splash);
        if (root != null) root.setBackgroundColor(bgColor);

        // Make bars match app bg
        getWindow().setStatusBarColor(bgColor);
        getWindow().setNavigationBarColor(bgColor);

        // Icon contrast on status & nav bars
        WindowInsetsControllerCompat ctl = new WindowInsetsControllerCompat(
                getWindow(), getWindow().getDecorView());
        // If background is light, icons should be dark; if dark, icons should be light
        ctl.setAppearanceLightStatusBars(!isDark);
        // Light navigation-bar icons are only requested on API 26 (O) and above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            ctl.setAppearanceLightNavigationBars(!isDark);
        }

        // Restyle the small chip to match theme
        View sajibbd = findViewById(R.id.sajibbd);
        if (sajibbd != null) {
            sajibbd.setBackgroundResource(isDark ? R.drawable.bg_chip_dark : R.drawable.bg_chip_light);
        }
    }

    /** Navigate to onboarding on first run, otherwise go to main. */
    private void openNext(String sharedText) {
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        // The flag defaults to false, so onboarding opens until the flag is stored as true. This
        // class only reads it.
        boolean firstDone = sp.getBoolean(KEY_FIRST, false);

        Intent next;
        if (!firstDone) {
            next = new Intent(this, ThemeOnboardingActivity.class);
        } else {
            next = new Intent(this, MainActivity.class);
        }
        // Either target gets the same "sharedLink" extra.
        if (sharedText != null) next.putExtra("sharedLink", sharedText);

        startActivity(next);
        // Finishing keeps the splash out of the back stack.
        finish();
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A null active network counts as offline.
        return ni != null && ni.isConnected();
    }

    private void showNoInternetDialog() {
        // Avoids stacking a second dialog over one already showing.
        if (dialog != null && dialog.isShowing()) return;

        View v = LayoutInflater.from(this).inflate(R.layout.ixdetix_no_internet, null);
        AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.FullScreenDialogStyle);
        b.setView(v);
        b.setCancelable(true);

        TextView textView = v.findViewById(R.id.sajibno);
        if (textView != null) {
            // Each tap re-checks the network. The dialog closes only when connected and stays up
            // otherwise.
            textView.setOnClickListener(view -> {
                if (isNetworkConnected()) {
                    if (dialog != null) dialog.dismiss();
                    Toast.makeText(this, "Back Online ✅", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
                }
            });
        }
        dialog = b.create();
        dialog.show();
    }
}
