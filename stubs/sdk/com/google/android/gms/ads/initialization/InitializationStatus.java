// Stand-in for the AdMob SDK (not served whole here): no ad network is reached; every load
// answers "no ad" through the caller's failure callback and nothing is shown.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, Object> getAdapterStatusMap();
}
