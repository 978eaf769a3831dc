// Stand-in for the Start.io SDK (not served here): no ad network is reached; banners and
// interstitials never get an ad, and nothing is shown.
package com.startapp.sdk.ads.banner;

import android.content.Context;
import android.widget.FrameLayout;

public class Mrec extends FrameLayout {
    public Mrec(Context context) {
        super(context);
    }
}
