/*
 * Gathers static helpers that each make one platform or library call and return its result. Three
 * build new objects: a tracing-config builder, a topics-request builder and a job trigger content
 * URI. Two forward a call to a ViewPager2 or a SystemForegroundService. The methods share no state
 * and need no call order.
 */
package androidx.tracing;

import android.adservices.topics.GetTopicsRequest;
import android.app.Notification;
import android.app.job.JobInfo;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.TracingConfig;

import androidx.viewpager2.widget.ViewPager2;
import androidx.work.impl.foreground.SystemForegroundService;

public final class TraceApiHelper {

    public static TracingConfig.Builder createTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }

    /**
     * The URI and flags reach the platform constructor unchanged.
     */
    public static JobInfo.TriggerContentUri createTriggerContentUri(Uri uri, int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    public static GetTopicsRequest.Builder createGetTopicsRequestBuilder() {
        return new GetTopicsRequest.Builder();
    }

    public static void doNothing() {
        // Do nothing
    }

    /**
     * All six trailing arguments are passed on in the same order.
     */
    public static void saveAttributeDataForStyleable(ViewPager2 view, Context context, int[] attrs,
                                                     AttributeSet attrsAttr, TypedArray t, int defStyleAttr, int defStyleRes) {
        view.saveAttributeDataForStyleable(context, attrs, attrsAttr, t, defStyleAttr,
                defStyleRes);
    }

    /**
     * Uses the three-argument startForeground overload, which also takes the foreground service
     * type.
     */
    public static void startForeground(SystemForegroundService service, int notificationId, Notification
            notification, int foregroundServiceType) {
        service.startForeground(notificationId, notification, foregroundServiceType);
    }
}
