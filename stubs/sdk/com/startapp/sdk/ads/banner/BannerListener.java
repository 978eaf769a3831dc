// Stand-in for the Start.io SDK (not served here): no ad network is reached; banners and
// interstitials never get an ad, and nothing is shown.
package com.startapp.sdk.ads.banner;

import android.view.View;

public interface BannerListener {
    void onReceiveAd(View view);

    void onFailedToReceiveAd(View view);

    void onImpression(View view);

    void onClick(View view);
}
