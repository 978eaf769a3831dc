/*
 * Checks the thumbnail download tab of `MainActivity`. The first test reads a link with Show and
 * waits for the four size rows to load. It then checks the `DownloadManager` request made by the
 * HQ button, and that Show still works after visiting the notifications screen and coming back.
 * The second test checks the link messages, the accepted link forms, the repeat-link toast, the
 * hidden Start.io banner, Clear and Paste. Each step finds views afresh after a navigation,
 * because returning may rebuild the fragment's views.
 */
package com.ixdetix.yttag.ThumbDownload;

import static com.ixdetix.yttag.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixdetix.yttag.MainActivity;
import com.ixdetix.yttag.R;
import com.ixdetix.yttag.TestSupport;
import com.startapp.sdk.ads.banner.Banner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ThumbDownloadFragmentTest {

    @Test
    public void showListsTheFourSizesAndDownloadNamesTheFile() throws Exception {
        TestSupport.startYouTubeStandIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_thumb_download);
        // The tab's fragment is added asynchronously, so the test polls until its link field
        // exists.
        waitFor(() -> activity.findViewById(R.id.edit_thumb_url) != null);

        ((EditText) activity.findViewById(R.id.edit_thumb_url)).setText("https://youtu.be/lab00000004?si=x");
        activity.findViewById(R.id.btn_show_thumb).performClick();
        assertEquals("Video ID: lab00000004", ((TextView) activity.findViewById(R.id.tv_video_id)).getText().toString());

        // Expected pixel sizes for each row, e.g. the hq row must read 480×360.
        String[][] rows = {{"tv_size_max", "1280×720"}, {"tv_size_hq", "480×360"},
                {"tv_size_mq", "320×180"}, {"tv_size_sd", "640×480"}};
        for (String[] row : rows) {
            // Looks up the view id from its resource name at runtime, so the rows can be listed as
            // strings.
            TextView size = activity.findViewById(activity.getResources().getIdentifier(row[0], "id", activity.getPackageName()));
            // Each row reads "loading" until its size arrives; the assertion waits for that to
            // change.
            waitFor(() -> !size.getText().toString().contains("loading"));
            // A loaded row looks like "• 480×360 • 12 KB": size, then a byte count in B or KB.
            assertTrue(size.getText().toString(), size.getText().toString().matches("• " + row[1] + " • \\d+ (B|KB)"));
        }

        activity.findViewById(R.id.btn_dl_hq).performClick();
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // One tap on the HQ button makes exactly one download request.
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals("https://img.youtube.com/vi/lab00000004/hqdefault.jpg", shadowOf(request).getUri().toString());
        // The file is saved in the public Download folder as `YT_THUMB_HQ_<id>.jpg`.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/YT_THUMB_HQ_lab00000004.jpg"));

        // Back from the notifications screen, the same screen shows another link's sizes.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.findViewById(R.id.btn_right_notification).performClick();
        // The notifications screen is the fragment tagged "NEW_NO".
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("NEW_NO") != null);
        // Back returns to the thumbnail tab; its views may be new, so they are found again below.
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> activity.findViewById(R.id.edit_thumb_url) != null);
        ((EditText) activity.findViewById(R.id.edit_thumb_url)).setText("https://youtu.be/lab00000002");
        activity.findViewById(R.id.btn_show_thumb).performClick();
        // Looked up after returning, so it is the row now on screen and not one from before.
        TextView hq = activity.findViewById(R.id.tv_size_hq);
        waitFor(() -> !hq.getText().toString().contains("loading"));
        assertTrue(hq.getText().toString(), hq.getText().toString().matches("• 480×360 • \\d+ (B|KB)"));
    }

    @Test
    public void linkFormsChecksPasteClearAndAdsThatShowNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_thumb_download);
        waitFor(() -> activity.findViewById(R.id.edit_thumb_url) != null);
        EditText url = activity.findViewById(R.id.edit_thumb_url);
        TextView id = activity.findViewById(R.id.tv_video_id);
        View show = activity.findViewById(R.id.btn_show_thumb);

        show.performClick();
        assertEquals("Paste a YouTube link first", ShadowToast.getTextOfLatestToast());
        // A link to another host and a watch link with an empty v= value both count as invalid.
        for (String bad : new String[]{"https://example.com/video", "https://www.youtube.com/watch?v="}) {
            url.setText(bad);
            show.performClick();
            assertEquals("Invalid YouTube link!", ShadowToast.getTextOfLatestToast());
        }
        // The four accepted forms are watch, youtu.be, shorts and embed. The id ends at "&", "?"
        // or "/", e.g. "shorts/ccc/?feature=share" gives "ccc".
        String[][] forms = {{"https://www.youtube.com/watch?v=aaa&t=5", "aaa"}, {"https://youtu.be/bbb?si=x", "bbb"},
                {"https://www.youtube.com/shorts/ccc/?feature=share", "ccc"}, {"https://www.youtube.com/embed/ddd?start=1", "ddd"}};
        for (String[] form : forms) {
            url.setText(form[0]);
            show.performClick();
            assertEquals("Video ID: " + form[1], id.getText().toString());
        }
        // Show with the link already shown gives a toast instead of loading again.
        show.performClick();
        assertEquals("Already generated. Please change link.", ShadowToast.getTextOfLatestToast());

        // The Start.io banners were asked for an ad, got none and stay hidden.
        ViewGroup holder = activity.findViewById(R.id.startio_banner_1);
        // The holder contains a Banner yet stays `GONE`, because no ad was delivered.
        assertTrue(holder.getChildAt(0) instanceof Banner);
        assertEquals(View.GONE, holder.getVisibility());

        // Clear hides the preview and empties the link field.
        activity.findViewById(R.id.btn_clear_thumb).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.preview_box).getVisibility());
        assertEquals("", url.getText().toString());

        activity.findViewById(R.id.btn_paste_thumb).performClick();
        // The clipboard starts empty in a fresh test, so Paste only shows a toast.
        assertEquals("Clipboard empty", ShadowToast.getTextOfLatestToast());
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("link", "https://www.youtube.com/embed/ddd?start=1"));
        // After Clear, the same ddd link is accepted again, so Clear also forgets the last link
        // shown.
        activity.findViewById(R.id.btn_paste_thumb).performClick();
        show.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_box).getVisibility());
        assertEquals("Video ID: ddd", id.getText().toString());
    }
}
