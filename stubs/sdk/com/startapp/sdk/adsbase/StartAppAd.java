// Stand-in for the Start.io SDK (not served here): no ad network is reached; banners and
// interstitials never get an ad, and nothing is shown.
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppAd {
    public enum AdMode { AUTOMATIC }

    public StartAppAd(Context context) {
    }

    public boolean loadAd(AdMode mode) {
        return false;
    }

    public boolean isReady() {
        return false;
    }

    public boolean showAd() {
        return false;
    }
}
