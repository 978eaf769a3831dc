// Stand-in for the AdMob SDK (not served whole here): no ad network is reached; every load
// answers "no ad" through the caller's failure callback and nothing is shown.
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
