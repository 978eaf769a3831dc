/*
 * Runs once per process before any activity. It initializes Firebase, turns on Firestore's local
 * persistence, applies the saved night mode and initializes the ad SDK. Firestore settings must be
 * applied before any other use of the instance, so they come first.
 */
package com.ixdetix.yttag;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.startapp.sdk.adsbase.StartAppSDK;

public class MyApp extends Application {
    private static final String PREFS = "theme_prefs";
    private static final String KEY_THEME = "theme_mode";

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        FirebaseFirestore.getInstance().setFirestoreSettings(
                new FirebaseFirestoreSettings.Builder()
                        .setPersistenceEnabled(true)
                        .build()
        );
        // Apply saved theme at process start so every activity starts in right mode
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        int mode = sp.getInt(KEY_THEME, 0);          // 0=System, 1=Dark, 2=Light

        int nightMode;
        if (mode == 1) nightMode = AppCompatDelegate.MODE_NIGHT_YES;
        else if (mode == 2) nightMode = AppCompatDelegate.MODE_NIGHT_NO;
        else nightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;

        // Sets the process-wide default. MainActivity sets it again from the same preference
        // before its own creation.
        AppCompatDelegate.setDefaultNightMode(nightMode);

        StartAppSDK.init(this, getString(R.string.startapp_app_id), false);
        StartAppSDK.setTestAdsEnabled(false); // Release এ FALSE

    }


}
