// Stand-in for the AdMob SDK (not served whole here): no ad network is reached; every load
// answers "no ad" through the caller's failure callback and nothing is shown.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
