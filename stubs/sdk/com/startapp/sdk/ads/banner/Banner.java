// Stand-in for the Start.io SDK (not served here): no ad network is reached; banners and
// interstitials never get an ad, and nothing is shown.
package com.startapp.sdk.ads.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class Banner extends FrameLayout {
    private BannerListener listener;

    public Banner(Context context) {
        super(context);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }

    /** No ad network here: the load fails at once. */
    public void loadAd() {
        if (listener != null) listener.onFailedToReceiveAd(this);
    }
}
