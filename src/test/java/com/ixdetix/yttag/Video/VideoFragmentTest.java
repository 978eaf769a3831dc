/*
 * Checks the videos tab of `MainActivity` against the sample data of two channels. `openVideosTab`
 * opens the tab, finds `VideoFragment` by its "VIDEO" tag and waits for its adapter to hold items.
 * The tests then read the adapter's package-visible `items` list, where a `VideoFragment.Video` is
 * a video and anything else is an ad slot. They cover merge order and paging with ad slots,
 * opening a tapped video, and the Shorts, Live and Popular chips.
 */
package com.ixdetix.yttag.Video;

import static com.ixdetix.yttag.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixdetix.yttag.MainActivity;
import com.ixdetix.yttag.R;
import com.ixdetix.yttag.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoFragmentTest {

    private MainActivity activity;
    private VideoFragment fragment;

    @Before
    public void openVideosTab() throws Exception {
        TestSupport.startYouTubeStandIn();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_tech_Video);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("VIDEO") != null);
        // Read only after the wait, so the cast sees the fragment the tab switch added.
        fragment = (VideoFragment) activity.getSupportFragmentManager().findFragmentByTag("VIDEO");
        // The first page loads in the background; tests start only once it has arrived.
        waitFor(() -> fragment.adapter.getItemCount() > 0);
    }

    /**
     * Gives each item's title in adapter order, with "AD" for every non-video item.
     */
    private List<String> titles() {
        List<String> out = new ArrayList<>();
        for (Object o : fragment.adapter.items) {
            out.add(o instanceof VideoFragment.Video ? ((VideoFragment.Video) o).getTitle() : "AD");
        }
        return out;
    }

    @Test
    public void feedMergesBothChannelsNewestFirstInPagesWithAdSlots() {
        List<Object> items = fragment.adapter.items;
        // 10 videos, an ad slot after the 6th.
        assertEquals(11, items.size());
        assertTrue(items.get(6) instanceof VideoFragment.AdSlot);
        VideoFragment.Video first = (VideoFragment.Video) items.get(0);
        VideoFragment.Video second = (VideoFragment.Video) items.get(1);
        // Newest first across both channels, so consecutive items can come from different
        // channels.
        assertEquals("lab00000018", first.getVideoId());
        assertEquals("Creator Lab", first.getChannelTitle());
        assertEquals("gad00000017", second.getVideoId());
        assertEquals("Gadget Corner", second.getChannelTitle());
        assertEquals("22:54", first.getDuration());

        RecyclerView list = activity.findViewById(R.id.recyclerVideos);
        // Scrolling far past the end loads the next page, which grows the list to 15 items with
        // another ad slot at index 13.
        list.scrollBy(0, 100_000);
        waitFor(() -> fragment.adapter.getItemCount() == 15);
        assertTrue(fragment.adapter.items.get(13) instanceof VideoFragment.AdSlot);
    }

    @Test
    public void tapOpensTheVideoInTheYouTubeAppElseTheBrowser() {
        RecyclerView list = activity.findViewById(R.id.recyclerVideos);
        waitFor(() -> list.getChildCount() > 0);
        View thumb = list.getChildAt(0).findViewById(R.id.imageThumbnail);
        // The first tap targets the YouTube app package with the watch link.
        thumb.performClick();
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.youtube", app.getPackage());
        assertEquals("https://www.youtube.com/watch?v=lab00000018", app.getDataString());

        // Lets only a browser resolve the plain view intent and makes any unresolvable start
        // throw. The next tap must therefore fall back to an intent with no package set.
        TestSupport.onlyBrowserFor(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=lab00000018")));
        thumb.performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void shortsChipKeepsTitlesContainingShort() {
        // The Shorts chip keeps loaded videos whose titles contain "short"; a title that appears
        // twice is kept twice.
        activity.findViewById(R.id.layoutChipShorts).performClick();
        assertEquals(List.of("Writing better titles #shorts", "Tag research basics #shorts",
                "Writing better titles #shorts"), titles());
    }

    @Test
    public void liveChipLoadsEachChannelsLiveVideos() {
        activity.findViewById(R.id.layoutChipLive).performClick();
        waitFor(() -> fragment.adapter.getItemCount() > 0);
        // Live loads one video from each of the two channels.
        assertEquals(2, fragment.liveVideos.size());
        assertTrue(titles().containsAll(List.of("Scripting a video - full guide", "Editing on a phone - full guide")));
        // The Live item's duration is looked up by its title's index in the adapter.
        assertEquals("11:21", ((VideoFragment.Video) fragment.adapter.items.get(titles().indexOf("Scripting a video - full guide"))).getDuration());
    }

    @Test
    public void popularChipSortsLoadedVideosByViews() {
        // Popular orders the loaded videos by view count, highest first; the top one has 23000
        // views.
        activity.findViewById(R.id.layoutChipPopular).performClick();
        waitFor(() -> fragment.adapter.getItemCount() > 0);
        assertEquals(List.of("lab00000018", "gad00000013", "lab00000008"), List.of(
                ((VideoFragment.Video) fragment.adapter.items.get(0)).getVideoId(),
                ((VideoFragment.Video) fragment.adapter.items.get(1)).getVideoId(),
                ((VideoFragment.Video) fragment.adapter.items.get(2)).getVideoId()));
        assertEquals(23000, ((VideoFragment.Video) fragment.adapter.items.get(0)).getViews());
    }
}
