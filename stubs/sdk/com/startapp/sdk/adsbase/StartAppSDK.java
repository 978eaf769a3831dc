// Stand-in for the Start.io SDK (not served here): no ad network is reached; banners and
// interstitials never get an ad, and nothing is shown.
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppSDK {
    public static void init(Context context, String appId, boolean returnAdsEnabled) {
    }

    public static void setTestAdsEnabled(boolean enabled) {
    }
}
