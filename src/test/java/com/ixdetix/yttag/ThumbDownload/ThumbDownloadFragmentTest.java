package com.ixdetix.yttag.ThumbDownload;

import static com.ixdetix.yttag.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixdetix.yttag.MainActivity;
import com.ixdetix.yttag.R;
import com.ixdetix.yttag.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThumbDownloadFragmentTest {

    @Test
    public void showListsTheFourSizesAndDownloadNamesTheFile() throws Exception {
        TestSupport.startYouTubeStandIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_thumb_download);
        waitFor(() -> activity.findViewById(R.id.edit_thumb_url) != null);

        ((EditText) activity.findViewById(R.id.edit_thumb_url)).setText("https://youtu.be/lab00000004?si=x");
        activity.findViewById(R.id.btn_show_thumb).performClick();
        assertEquals("Video ID: lab00000004", ((TextView) activity.findViewById(R.id.tv_video_id)).getText().toString());

        String[][] rows = {{"tv_size_max", "1280×720"}, {"tv_size_hq", "480×360"},
                {"tv_size_mq", "320×180"}, {"tv_size_sd", "640×480"}};
        for (String[] row : rows) {
            TextView size = activity.findViewById(activity.getResources().getIdentifier(row[0], "id", activity.getPackageName()));
            waitFor(() -> !size.getText().toString().contains("loading"));
            assertTrue(size.getText().toString(), size.getText().toString().matches("• " + row[1] + " • \\d+ (B|KB)"));
        }

        activity.findViewById(R.id.btn_dl_hq).performClick();
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals("https://img.youtube.com/vi/lab00000004/hqdefault.jpg", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/YT_THUMB_HQ_lab00000004.jpg"));
    }
}
