/*
 * Checks that three helper calls carry their arguments unchanged into the platform objects they
 * build or change, by reading each value back.
 */
package com.ixdetix.yttag;

import static org.junit.Assert.assertEquals;

import android.app.job.JobInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.WindowManager;

import androidx.tracing.TraceApiHelper;

import com.google.android.gms.common.util.zzc$$ExternalSyntheticApiModelOutline0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void helpersForwardEachCallUnchanged() {
        Uri uri = Uri.parse("content://media/external");
        // The built trigger must keep both the parsed uri and the flags value 1.
        JobInfo.TriggerContentUri trigger = TraceApiHelper.createTriggerContentUri(uri, 1);
        assertEquals(uri, trigger.getUri());
        assertEquals(1, trigger.getFlags());

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The test expects the options' outConfig to hold RGB_565 after this call, and later the
        // params' layoutInDisplayCutoutMode to hold 1.
        zzc$$ExternalSyntheticApiModelOutline0.m(options, Bitmap.Config.RGB_565);
        assertEquals(Bitmap.Config.RGB_565, options.outConfig);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        zzc$$ExternalSyntheticApiModelOutline0.m(params, 1);
        assertEquals(1, params.layoutInDisplayCutoutMode);
    }
}
