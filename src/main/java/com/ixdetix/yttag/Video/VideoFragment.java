/*
 * Shows a scrolling feed of uploads from two channels, fetched from the YouTube Data API, with
 * five filter chips, infinite scroll and an MREC ad row after every sixth video. onCreateView
 * starts loadAllVideosFast on a three-thread executor. That task fetches each channel's first
 * page, sorts the pages newest first into allVideos and loads their durations. It then selects the
 * ALL chip on the UI thread and starts one loop per channel that pages through the rest of the
 * uploads. applyFilter picks a base list, resetPaging shows its first PAGE_SIZE videos, the scroll
 * listener's prefetchVideos adds PREFETCH_SIZE more at a time, and rebuildDisplayList mixes in
 * AdSlot markers for VideosAdapter. The video lists are guarded by the fragment's lock, and the
 * page tokens by the token map's lock.
 */
package com.ixdetix.yttag.Video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ixdetix.yttag.R;
import com.startapp.sdk.ads.banner.Mrec;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoFragment extends Fragment {

    /**
     * Appended as the key query parameter to every request URL built below.
     */
    private static final String API_KEY = "YOUR_API_KEY";

    /**
     * The two channels whose uploads, logos and live streams are loaded; every fetch runs the
     * first id, then the second.
     */
    private static final String CHANNEL_ID_1 = "UCWbXz3Vye3vvhxBaB0-s0-Q";
    private static final String CHANNEL_ID_2 = "UCCjSiMoAiHBg3b24UIysW4A";


    /**
     * maxResults for each channel's first page and for each page loadMoreFromApi requests, so the
     * first screen's source holds at most 40 videos.
     */
    private static final int FIRST_LOAD_PER_CHANNEL = 20;
    /**
     * How many videos resetPaging shows at once after a filter is chosen.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Both how many base-list videos one prefetch appends and how close to the end the last
     * visible row must be to start one.
     */
    private static final int PREFETCH_SIZE = 3;

    // ===== Start.io MREC ad =====
    private static final int AD_INTERVAL = 6; // after 6 videos => insert ad
    /**
     * Raised once per inserted ad and never reset, so slot ids keep growing across rebuilds: two
     * rebuilds of 12 videos give ids 1, 2 and then 3, 4.
     */
    private int adCounter = 0;


    RecyclerView recyclerView;
    LinearLayout shimmerWrapper;

    /**
     * The first-load task ends after queueing the two upload loops, and while both loops run only
     * one thread is left for prefetch, live and popular tasks.
     */
    ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * Every upload fetched so far from both channels: the first batch sorted newest first, and
     * later pages appended in arrival order.
     */
    List<Video> allVideos = new ArrayList<>();
    /**
     * Filled on the UI thread by showLoaded; while it is empty, applyFilter treats the live list
     * as not yet loaded and fetches it.
     */
    List<Video> liveVideos = new ArrayList<>();
    /**
     * Same rule as liveVideos: empty means the popular list is fetched again when its chip is
     * chosen.
     */
    List<Video> popularVideos = new ArrayList<>();

    // filtered data source (raw videos only)
    List<Video> currentBaseList = new ArrayList<>();

    // for paging/infinite scroll
    List<Video> pagedList = new ArrayList<>();

    // mixed list (videos + ads)
    List<Object> displayList = new ArrayList<>();

    /**
     * Index in currentBaseList of the first video not yet copied into pagedList.
     */
    int currentIndex = 0;
    /**
     * Set when neither channel returns another page; it stops the scroll listener until
     * resetPaging clears it.
     */
    boolean isAllLoaded = false;
    /**
     * Keeps at most one prefetch task queued or running; the task clears it at its end and
     * resetPaging clears it on a filter change.
     */
    boolean isPrefetching = false;

    VideosAdapter adapter;

    HorizontalScrollView layoutChips;
    LinearLayout chipsShimmerWrapper;

    LinearLayout chipAll, chipVideos, chipShorts, chipLive, chipPopular;
    TextView txtAll, txtVideos, txtShorts, txtLive, txtPopular;

    /**
     * Read by runnables posted from background work, at the time they run, to decide whether a
     * result still belongs on screen.
     */
    FilterType currentFilter = FilterType.ALL;

    /**
     * VIDEOS pages through the same list as ALL; SHORTS is a title match over that list.
     */
    enum FilterType {
        ALL, VIDEOS, SHORTS, LIVE, POPULAR
    }

    /**
     * Caches filled on the first successful lookup per channel; a failed lookup stores nothing, so
     * the next call retries.
     */
    Map<String, String> uploadsPlaylistMap = new HashMap<>();
    /**
     * Token from each channel's latest playlistItems response; a stored null means the last page
     * was reached, and paging calls for that channel then return nothing.
     */
    Map<String, String> nextPageTokenMap = new HashMap<>();
    Map<String, String> channelLogoMap = new HashMap<>();

    /**
     * Finds the views, gives the adapter displayList, shows both shimmers and starts the first
     * load. The chip shimmer ends after 1500 ms or when the first load finishes, whichever comes
     * first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_video, container, false);

        recyclerView = v.findViewById(R.id.recyclerVideos);

        // existing videos shimmer
        shimmerWrapper = v.findViewById(R.id.shimmerWrapper);

        // chips views
        chipsShimmerWrapper = v.findViewById(R.id.chipsShimmerWrapper);
        layoutChips = v.findViewById(R.id.layoutChips);

        chipAll = v.findViewById(R.id.layoutChipAll);
        chipVideos = v.findViewById(R.id.layoutChipVideos);
        chipShorts = v.findViewById(R.id.layoutChipShorts);
        chipLive = v.findViewById(R.id.layoutChipLive);
        chipPopular = v.findViewById(R.id.layoutChipPopular);

        txtAll = v.findViewById(R.id.textChipAll);
        txtVideos = v.findViewById(R.id.textChipVideos);
        txtShorts = v.findViewById(R.id.textChipShorts);
        txtLive = v.findViewById(R.id.textChipLive);
        txtPopular = v.findViewById(R.id.textChipPopular);

        // RecyclerView setup
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // Only this first list is displayList itself; every later setItems call passes a copy.
        adapter = new VideosAdapter(getContext(), displayList);
        recyclerView.setAdapter(adapter);

        // start loading states
        setListLoading(true);
        setChipLoading(true);

        setupChipClicks();
        setupInfiniteScroll(layoutManager);
        updateChipStyles(FilterType.ALL);

        // fake delay for chips
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> setChipLoading(false),
                1500
        );

        // Started last because its UI runnable calls applyFilter, which needs the adapter and the
        // chip views set up above.
        loadAllVideosFast();
        return v;
    }

    // ================= INFINITE SCROLL =================

    private void setupInfiniteScroll(LinearLayoutManager layoutManager) {
        // A downward scroll triggers a prefetch once the last visible row is within PREFETCH_SIZE
        // + 1 of the adapter's end, and ad rows count toward that end.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                // An upward or still scroll (dy <= 0) never starts loading.
                if (dy <= 0) return;

                int totalItems = layoutManager.getItemCount();
                int lastVisible = layoutManager.findLastVisibleItemPosition();

                // With no rows there is nothing to measure; the first rows come from resetPaging
                // instead.
                if (totalItems == 0) return;

                // With 10 videos and one ad there are 11 rows, so the threshold is 11 - 4 = 7, and
                // showing row 7 starts a prefetch.
                int threshold = totalItems - (PREFETCH_SIZE + 1);

                if (!isPrefetching && !isAllLoaded && lastVisible >= threshold) {
                    prefetchVideos();
                }
            }
        });
    }

    /**
     * Runs on the executor. It first moves up to PREFETCH_SIZE waiting videos from the base list
     * into pagedList. If the base list is then used up, it fetches one more page per channel and
     * moves up to PREFETCH_SIZE of those. Each move posts a display rebuild to the UI thread.
     */
    private void prefetchVideos() {
        if (isPrefetching) return;
        // With nothing to page through the flag stays false, so a later scroll can try again.
        if (currentBaseList == null || currentBaseList.isEmpty()) return;

        // Set before the task is queued, so scroll events arriving while it waits for a thread
        // queue nothing more.
        isPrefetching = true;

        executor.execute(() -> {

            // 1) local base list এ রাখা কন্টেন্ট show করি
            // The paged list and index change under the fragment's lock, which resetPaging,
            // rebuildDisplayList and the upload loops also hold, so no step sees another's half.
            synchronized (this) {
                if (currentIndex < currentBaseList.size()) {
                    // With 25 base videos and index 10, end is 13, so videos 10 to 12 are
                    // appended.
                    int end = Math.min(currentIndex + PREFETCH_SIZE, currentBaseList.size());

                    // subList is a view of the base list; addAll copies its elements into
                    // pagedList.
                    List<Video> more = currentBaseList.subList(currentIndex, end);
                    pagedList.addAll(more);
                    currentIndex = end;

                    // If the fragment is detached, pagedList still grows but nothing is redrawn.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            rebuildDisplayList();
                            adapter.setItems(new ArrayList<>(displayList));
                        });
                    }
                }
            }

            // 2) যখন base list শেষ হয়ে যায় → API থেকে নতুন ভিডিও আনো
            if (currentIndex >= currentBaseList.size()) {
                // A blocking network call on this worker thread; it appends to allVideos and may
                // post a base-list change to the UI thread.
                boolean newAdded = loadMoreFromApi();

                // Both channels returned nothing: no token left, a failed request, or empty pages.
                if (!newAdded) {
                    // আর কিছু পাওয়া গেলো না → real end
                    isAllLoaded = true;
                } else {
                    // নতুন ভিডিওগুলো base list এ add হয়ে গেছে
                    synchronized (this) {
                        // Under ALL or VIDEOS the base list is allVideos itself, so the videos
                        // loadMoreFromApi just appended are already counted in this size.
                        if (currentIndex < currentBaseList.size()) {
                            int end = Math.min(currentIndex + PREFETCH_SIZE, currentBaseList.size());

                            List<Video> more = currentBaseList.subList(currentIndex, end);
                            pagedList.addAll(more);
                            currentIndex = end;

                            if (getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    rebuildDisplayList();
                                    adapter.setItems(new ArrayList<>(displayList));
                                });
                            }
                        }
                    }
                }
            }

            // Cleared only after both steps, so scroll events during the network wait start
            // nothing.
            isPrefetching = false;
        });
    }

    /**
     * Fetches the next page, up to 20 videos, of each channel from the stored tokens, loads their
     * durations and appends both pages to allVideos. It returns true if either page had videos. A
     * channel with no stored token adds nothing, and because the upload loops share the token map,
     * the page fetched is whichever one comes next.
     */
    private boolean loadMoreFromApi() {
        // যেটাই filter select করা থাকুক – ALL + VIDEOS-এর জন্য real API page লাগবে
        // তাই first load মতোই fetchUploadsPage ব্যবহার করবো

        List<Video> result1 = fetchUploadsPage(
                CHANNEL_ID_1,
                FIRST_LOAD_PER_CHANNEL,
                false        // firstLoad == false → এখন paging (nextPageToken) ব্যবহার হবে
        );

        List<Video> result2 = fetchUploadsPage(
                CHANNEL_ID_2,
                FIRST_LOAD_PER_CHANNEL,
                false
        );

        // Durations are set before the videos join allVideos, so their rows show a duration as
        // soon as they appear.
        if (!result1.isEmpty()) {
            loadDurations(result1);
        }
        if (!result2.isEmpty()) {
            loadDurations(result2);
        }

        boolean hasNew;

        synchronized (this) {
            // New pages go after earlier videos without re-sorting.
            hasNew = !result1.isEmpty() || !result2.isEmpty();
            if (hasNew) {
                allVideos.addAll(result1);
                allVideos.addAll(result2);
            }
        }

        // যদি নতুন কিছু আসে এবং filter ALL/VIDEOS অবস্থায় থাকে,
        // তাইলে currentBaseList আপডেট করে দেবো
        if (hasNew && getActivity() != null) {
            // Only ALL and VIDEOS page through allVideos; the shorts, live and popular base lists
            // are left unchanged.
            getActivity().runOnUiThread(() -> {
                if (currentFilter == FilterType.ALL || currentFilter == FilterType.VIDEOS) {
                    currentBaseList = allVideos;
                }
            });
        }

        return hasNew;
    }


    // ================= PAGING HELPERS =================

    private synchronized void resetPaging(List<Video> source) {
        // Called on the UI thread from applyFilter and showLoaded. A 7-video source puts all 7 on
        // screen with index 7, so the next prefetch finds the base used up and goes to the API.
        if (source != null) {
            currentBaseList = source;
        } else {
            currentBaseList = new ArrayList<>();
        }

        pagedList.clear();
        currentIndex = 0;
        // Both flags are cleared so the new source pages from its start and may reach the API
        // again.
        isAllLoaded = false;
        isPrefetching = false;

        if (!currentBaseList.isEmpty()) {
            int initialCount = Math.min(PAGE_SIZE, currentBaseList.size());

            List<Video> firstBatch = currentBaseList.subList(0, initialCount);
            pagedList.addAll(firstBatch);
            currentIndex = initialCount;

            rebuildDisplayList();
            // The adapter gets a copy, so later clears of displayList change nothing on screen
            // until the next setItems.
            adapter.setItems(new ArrayList<>(displayList));
        } else {
            displayList.clear();
            adapter.setItems(new ArrayList<>());
        }
    }

    /**
     * Rebuilds the whole mixed list from pagedList each time, so ads follow the video count: 13
     * videos give six videos, an ad, six videos, an ad and one video, 15 rows in all.
     */
    private synchronized void rebuildDisplayList() {
        displayList.clear();
        int count = 0;
        for (int i = 0; i < pagedList.size(); i++) {
            // normal video
            displayList.add(pagedList.get(i));
            count++;

            // after every 6 videos -> MREC ad
            if (count % AD_INTERVAL == 0) {
                // Each rebuild makes new AdSlot objects; the adapter binds every ad the same way,
                // whatever its id.
                adCounter++;
                displayList.add(new AdSlot(adCounter));
            }
        }
    }


    // ================= CHIP LOGIC =================


    private void setupChipClicks() {

        // Tapping the chip that is already selected runs its filter again and resets paging to the
        // top.
        chipAll.setOnClickListener(v -> applyFilter(FilterType.ALL));
        chipVideos.setOnClickListener(v -> applyFilter(FilterType.VIDEOS));
        chipShorts.setOnClickListener(v -> applyFilter(FilterType.SHORTS));
        chipLive.setOnClickListener(v -> applyFilter(FilterType.LIVE));
        chipPopular.setOnClickListener(v -> applyFilter(FilterType.POPULAR));
    }

    /**
     * Runs on the UI thread. currentFilter is set first, so results posted by background loads for
     * another chip are dropped by showLoaded.
     */
    private void applyFilter(FilterType filter) {
        currentFilter = filter;
        updateChipStyles(filter);

        switch (filter) {
            // Synchronous: the list resets from videos already loaded, so the loading state ends
            // at once.
            case ALL:
                setListLoading(true);
                // আগে যা পেইজ/API থেকে লোড করা আছে—তা-ই base হিসেবে ব্যবহার
                resetPaging(allVideos);
                setListLoading(false);
                break;

            case VIDEOS:
                setListLoading(true);
                // এখানেও allVideos ব্যবহার করছি, VIDEOS == ALL এর মতোই
                resetPaging(allVideos);
                setListLoading(false);
                break;

            case SHORTS:
                setListLoading(true);

                // A copy, so uploads appended later appear only when the chip is chosen again.
                List<Video> shortsLoaded = new ArrayList<>();
                // The upload loops append to allVideos under the same lock.
                synchronized (this) {
                    for (Video v : allVideos) {
                        String title = v.getTitle();
                        // Matches "short" in any case, so a title with "#Shorts" in it is
                        // included.
                        if (title != null &&
                                title.toLowerCase(Locale.US).contains("short")) {
                            shortsLoaded.add(v);
                        }
                    }
                }

                resetPaging(shortsLoaded);
                setListLoading(false);
                break;

            case LIVE:
                setListLoading(true);

                // The screen is cleared while the shimmer shows, and loadLiveVideos fills it later
                // through showLoaded. A fetch that returned nothing leaves the list empty, so it
                // is fetched again on every selection.
                if (liveVideos.isEmpty()) {
                    resetPaging(liveVideos);
                    loadLiveVideos();
                } else {
                    resetPaging(liveVideos);
                    setListLoading(false);
                }
                break;

            case POPULAR:
                setListLoading(true);

                // Same flow as LIVE, with view counts fetched for a snapshot of allVideos.
                if (popularVideos.isEmpty()) {
                    resetPaging(popularVideos);
                    loadPopularVideos();
                } else {
                    resetPaging(popularVideos);
                    setListLoading(false);
                }
                break;
        }
    }


    /**
     * Resets all five chips and then highlights one, so exactly one chip has the selected
     * background.
     */
    private void updateChipStyles(FilterType filter) {

        resetChip(chipAll, txtAll);
        resetChip(chipVideos, txtVideos);
        resetChip(chipShorts, txtShorts);
        resetChip(chipLive, txtLive);
        resetChip(chipPopular, txtPopular);

        switch (filter) {
            case ALL:
                setChipSelected(chipAll, txtAll);
                break;
            case VIDEOS:
                setChipSelected(chipVideos, txtVideos);
                break;
            case SHORTS:
                setChipSelected(chipShorts, txtShorts);
                break;
            case LIVE:
                setChipSelected(chipLive, txtLive);
                break;
            case POPULAR:
                setChipSelected(chipPopular, txtPopular);
                break;
        }
    }

    // ================= THEME HELPER =================

    private int getThemeColor(int attrResId) {
        // requireContext throws IllegalStateException if the fragment is detached; for a color
        // attribute, tv.data holds the resolved color.
        TypedValue tv = new TypedValue();
        requireContext().getTheme().resolveAttribute(attrResId, tv, true);
        return tv.data;
    }

    private void resetChip(LinearLayout layout, TextView text) {
        // Both chip states use the same text color; only the background drawable differs.
        layout.setBackgroundResource(R.drawable.bg_drawer_selected_pill);
        text.setTextColor(
                getThemeColor(com.google.android.material.R.attr.colorOnSurface)
        );
    }

    private void setChipSelected(LinearLayout layout, TextView text) {
        layout.setBackgroundResource(R.drawable.bg_drawer_selected_pill_3);
        text.setTextColor(
                getThemeColor(com.google.android.material.R.attr.colorOnSurface)
        );
    }


    // ================= SHIMMER HELPERS =================

    private void setChipLoading(boolean loading) {
        if (chipsShimmerWrapper == null || layoutChips == null) return;

        if (loading) {
            chipsShimmerWrapper.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the chip row's space while the shimmer shows.
            layoutChips.setVisibility(View.INVISIBLE);
        } else {
            chipsShimmerWrapper.setVisibility(View.GONE);
            layoutChips.setVisibility(View.VISIBLE);
        }
    }

    private void setListLoading(boolean loading) {
        if (shimmerWrapper == null || recyclerView == null) return;

        if (loading) {
            shimmerWrapper.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
        } else {
            shimmerWrapper.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    // ================= FAST LOAD =================

    private void loadAllVideosFast() {

        // Runs on the executor: the first page of each channel, then the upload loops.
        executor.execute(() -> {

            // প্রথম বার — প্রতিটা চ্যানেল থেকে FIRST_LOAD_PER_CHANNEL ভিডিও
            List<Video> result1 = fetchUploadsPage(CHANNEL_ID_1, FIRST_LOAD_PER_CHANNEL, true);
            // firstLoad true ignores any stored token and starts at the first page, then stores
            // the next token for later paging.
            List<Video> result2 = fetchUploadsPage(CHANNEL_ID_2, FIRST_LOAD_PER_CHANNEL, true);

            List<Video> merged = new ArrayList<>();
            merged.addAll(result1);
            merged.addAll(result2);

            // newest first
            Collections.sort(merged, new Comparator<Video>() {
                @Override
                public int compare(Video a, Video b) {
                    // Comparing b before a gives descending order; a date that fails to parse
                    // becomes the current time and sorts first.
                    Date db = parseDate(b.getPublishedAt());
                    Date da = parseDate(a.getPublishedAt());
                    return db.compareTo(da);
                }
            });

            // Replaces rather than appends, so allVideos holds just this first batch.
            synchronized (this) {
                allVideos.clear();
                allVideos.addAll(merged);
            }

            // প্রাথমিক duration লোড করো
            loadDurations(merged);

            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    setListLoading(false);
                    setChipLoading(false);
                    // Makes allVideos the base list and shows its first 10 videos.
                    applyFilter(FilterType.ALL);
                });
            }

            // ======== BACKGROUND: বাকি সব আপলোড লোড করা ========
            executor.execute(() -> loadAllRemainingUploads(CHANNEL_ID_1));
            // Each channel's loop takes a pool thread of its own; both start after the first pages
            // stored their next tokens, so they continue from page two.
            executor.execute(() -> loadAllRemainingUploads(CHANNEL_ID_2));
        });
    }


    /**
     * Pages through the channel 50 uploads at a time until fetchUploadsPage returns an empty list,
     * which happens at the last page, on a failed request or on an empty page.
     */
    private void loadAllRemainingUploads(String channelId) {

        while (true) {

            // এখানে পরেরবার নিয়ে আসবে → firstLoad=false মানে paging চালিয়ে যাবে
            List<Video> more = fetchUploadsPage(channelId, 50, false);

            // The token only goes null after the last page, so every loop ends.
            if (more.isEmpty()) break;

            loadDurations(more);

            synchronized (this) {
                allVideos.addAll(more);
            }

            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    // Checked when the runnable runs, against whichever chip is selected then.
                    if (currentFilter == FilterType.ALL || currentFilter == FilterType.VIDEOS) {
                        currentBaseList = allVideos;
                    }
                });
            }
        }
    }


    // ================= API =================

    private String getUploadsPlaylist(String channelId) {
        // Looks up the channel's uploads playlist id from the channels endpoint. It returns null
        // on any failure, such as a network error or an empty items array, and stores nothing
        // then.
        try {
            if (uploadsPlaylistMap.containsKey(channelId))
                return uploadsPlaylistMap.get(channelId);

            String url =
                    "https://www.googleapis.com/youtube/v3/channels" +
                            "?part=contentDetails" +
                            "&id=" + channelId +
                            "&key=" + API_KEY;

            JSONObject json = new JSONObject(fetch(url));
            // Takes the first item, the one channel asked for; an empty array throws into the
            // catch.
            String playlistId = json.getJSONArray("items")
                    .getJSONObject(0)
                    .getJSONObject("contentDetails")
                    .getJSONObject("relatedPlaylists")
                    .getString("uploads");

            uploadsPlaylistMap.put(channelId, playlistId);
            return playlistId;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same lookup and cache rule as the playlist id, reading the channel's high thumbnail URL.
     */
    private String getChannelLogo(String channelId) {
        try {
            if (channelLogoMap.containsKey(channelId))
                return channelLogoMap.get(channelId);

            String url =
                    "https://www.googleapis.com/youtube/v3/channels" +
                            "?part=snippet" +
                            "&id=" + channelId +
                            "&key=" + API_KEY;

            JSONObject json = new JSONObject(fetch(url));
            String logo = json.getJSONArray("items")
                    .getJSONObject(0)
                    .getJSONObject("snippet")
                    .getJSONObject("thumbnails")
                    .getJSONObject("high")
                    .getString("url");

            channelLogoMap.put(channelId, logo);
            return logo;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns one page of the channel's uploads playlist as Video objects, each with the channel
     * logo attached, and stores the next page token. On a parse or network error it returns the
     * videos parsed before the failure, and the stored token stays as it was, because the token is
     * written only after the loop.
     */
    private List<Video> fetchUploadsPage(String channelId,
                                         int maxResults,
                                         boolean firstLoad) {

        List<Video> list = new ArrayList<>();

        // One page request at a time, under the token map's lock: the scroll prefetch and the
        // upload loops each read the token the request before them stored, so no page is
        // fetched twice.
        synchronized (nextPageTokenMap) {
            try {
                String playlistId = getUploadsPlaylist(channelId);
                // With no playlist the token is not touched and the caller gets an empty list.
                if (playlistId == null) return list;

                // A failed logo lookup gives null; the videos still load without it.
                String channelLogo = getChannelLogo(channelId);

                String pageToken = firstLoad ? null : nextPageTokenMap.get(channelId);
                // Paging with no token means the channel is exhausted or has never loaded.
                if (!firstLoad && (pageToken == null || pageToken.isEmpty())) {
                    return list;
                }

                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append("https://www.googleapis.com/youtube/v3/playlistItems")
                        .append("?part=snippet")
                        .append("&playlistId=").append(playlistId)
                        .append("&key=").append(API_KEY)
                        .append("&maxResults=").append(maxResults);

                if (pageToken != null && pageToken.length() > 0) {
                    urlBuilder.append("&pageToken=").append(pageToken);
                }

                String url = urlBuilder.toString();

                JSONObject json = new JSONObject(fetch(url));
                JSONArray items = json.getJSONArray("items");

                for (int i = 0; i < items.length(); i++) {

                    JSONObject snippet = items.getJSONObject(i)
                            .getJSONObject("snippet");

                    String videoId =
                            snippet.getJSONObject("resourceId")
                                    .getString("videoId");

                    String thumbnail =
                            snippet.getJSONObject("thumbnails")
                                    .getJSONObject("high")
                                    .getString("url");

                    Video video = new Video(
                            snippet.getString("title"),
                            videoId,
                            snippet.getString("channelTitle"),
                            snippet.getString("publishedAt"),
                            thumbnail
                    );

                    video.setChannelLogo(channelLogo);
                    list.add(video);
                }

                String newToken = json.optString("nextPageToken", null);
                // An empty token is stored as null so the next paging call sees the end.
                nextPageTokenMap.put(channelId, newToken == null || newToken.isEmpty() ? null : newToken);

            } catch (Exception ignored) {
            }
        }

        return list;
    }


    /**
     * Sets each video's duration text from batched videos-endpoint requests. Videos missing from
     * the response get "0:00". If a request fails, no duration is set; if conversion fails,
     * durations stop at that video.
     */
    private void loadDurations(List<Video> videos) {
        try {
            Map<String, String> durations = fetchDurations(videos);

            for (Video v : videos) {
                String d = durations.get(v.getVideoId());
                // convertDuration turns "PT4M5S" into "4:05".
                v.setDuration(d != null ? convertDuration(d) : "0:00");
            }
        } catch (Exception ignored) {
        }
    }

    private Map<String, String> fetchDurations(List<Video> videos) throws Exception {
        return fetchVideoField(videos, "contentDetails", "duration");
    }

    /** One string field of one part of each video, by id. */
    private Map<String, String> fetchVideoField(List<Video> videos, String part, String field) throws Exception {

        // Ids are sent in batches of 50, so 120 ids make three requests of 50, 50 and 20. A failed
        // batch throws, and the results of earlier batches are lost with it.
        Map<String, String> map = new HashMap<>();

        List<String> ids = new ArrayList<>();
        for (Video v : videos) {
            ids.add(v.getVideoId());
        }

        // An empty list makes no request and returns an empty map.
        for (int i = 0; i < ids.size(); i += 50) {

            int end = Math.min(i + 50, ids.size());

            String idString = joinIds(ids, i, end);

            String url =
                    "https://www.googleapis.com/youtube/v3/videos" +
                            "?part=" + part +
                            "&id=" + idString +
                            "&key=" + API_KEY;

            JSONObject json = new JSONObject(fetch(url));
            JSONArray items = json.getJSONArray("items");

            for (int j = 0; j < items.length(); j++) {

                JSONObject item = items.getJSONObject(j);
                String value =
                        item.getJSONObject(part)
                                .getString(field);

                map.put(item.getString("id"), value);
            }
        }

        return map;
    }

    /**
     * Joins ids from start up to, but not including, end with commas: for ids a, b, c with 0 and 2
     * it gives "a,b".
     */
    private String joinIds(List<String> ids, int start, int end) {

        StringBuilder builder = new StringBuilder();

        for (int i = start; i < end; i++) {
            if (i > start) builder.append(",");
            builder.append(ids.get(i));
        }

        return builder.toString();
    }

    /**
     * Converts an ISO 8601 duration by stripping each unit in turn: "PT1H2M3S" gives "1:02:03" and
     * "PT45S" gives "0:45". A malformed number makes parseInt throw, which the caller catches.
     */
    private String convertDuration(String iso) {

        iso = iso.replace("PT", "");

        int h = 0, m = 0, s = 0;

        if (iso.contains("H")) {
            // The text before H is the hour count; the remainder keeps the minutes and seconds.
            h = Integer.parseInt(iso.split("H")[0]);
            iso = iso.substring(iso.indexOf("H") + 1);
        }

        if (iso.contains("M")) {
            m = Integer.parseInt(iso.split("M")[0]);
            iso = iso.substring(iso.indexOf("M") + 1);
        }

        if (iso.contains("S")) {
            s = Integer.parseInt(iso.split("S")[0]);
        }

        // Hours appear only when nonzero, and then minutes are padded; without hours minutes are
        // not padded, so "PT12M3S" gives "12:03".
        return (h > 0)
                ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%d:%02d", m, s);
    }

    /**
     * A GET whose body lines are joined without line breaks, which keeps JSON intact. For an error
     * status, getInputStream throws an IOException, and every caller catches it.
     */
    private String fetch(String url) throws Exception {

        HttpURLConnection conn =
                (HttpURLConnection) new URL(url).openConnection();

        // The reader is closed after the read, which frees the connection's stream.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream())
        )) {

            StringBuilder builder = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            return builder.toString();
        }
    }

    /**
     * Creates a new SimpleDateFormat on each call; the format is not thread-safe, and sort
     * comparisons call this often.
     */
    private Date parseDate(String isoDate) {
        try {
            SimpleDateFormat format =
                    new SimpleDateFormat(
                            "yyyy-MM-dd'T'HH:mm:ss",
                            Locale.US
                    );

            // The trailing Z is dropped, so the time is read in the device zone; all dates shift
            // alike, so ordering is unchanged. On failure the current time is returned.
            return format.parse(isoDate.replace("Z", ""));

        } catch (Exception e) {
            return new Date();
        }
    }

    /**
     * Each channel's live videos from the search endpoint, with the same fields the uploads carry.
     * The result is shown only while LIVE is still the selected chip.
     */
    private void loadLiveVideos() {
        executor.execute(() -> {
            // The first channel's live videos come first, unsorted.
            List<Video> result = new ArrayList<>();
            result.addAll(fetchLiveVideos(CHANNEL_ID_1));
            result.addAll(fetchLiveVideos(CHANNEL_ID_2));
            loadDurations(result);

            showLoaded(FilterType.LIVE, liveVideos, result);
        });
    }

    /** Called off the main thread: fills the chip's list and shows it if the chip is still selected. */
    private void showLoaded(FilterType filter, List<Video> target, List<Video> result) {
        // If the fragment is detached, the result is dropped and the chip's list stays empty, so
        // it is fetched again next time.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            // Filled even when another chip is selected now, so choosing this chip later shows the
            // list without a fetch.
            target.clear();
            target.addAll(result);
            // The chip changed while loading: the list is stored but not shown.
            if (currentFilter != filter) return;
            resetPaging(target);
            setListLoading(false);
        });
    }

    private List<Video> fetchLiveVideos(String channelId) {
        List<Video> list = new ArrayList<>();
        // Any failure returns what was parsed before it, as fetchUploadsPage does.
        try {
            String url =
                    "https://www.googleapis.com/youtube/v3/search" +
                            "?part=snippet" +
                            "&channelId=" + channelId +
                            "&eventType=live" +
                            "&type=video" +
                            "&key=" + API_KEY;

            // The logo is looked up after the search succeeds, so a failed search does not call
            // it.
            JSONArray items = new JSONObject(fetch(url)).getJSONArray("items");
            String channelLogo = getChannelLogo(channelId);

            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONObject snippet = item.getJSONObject("snippet");

                // Search results hold the video id under id.videoId, not under snippet.resourceId
                // as playlist items do.
                Video video = new Video(
                        snippet.getString("title"),
                        item.getJSONObject("id").getString("videoId"),
                        snippet.getString("channelTitle"),
                        snippet.getString("publishedAt"),
                        snippet.getJSONObject("thumbnails").getJSONObject("high").getString("url")
                );

                video.setChannelLogo(channelLogo);
                list.add(video);
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    /**
     * The videos loaded so far, most viewed first. Shown only while POPULAR is still selected.
     */
    private void loadPopularVideos() {
        List<Video> loaded;
        synchronized (this) {
            // A snapshot taken under the lock, so the upload loops can keep appending while the
            // counts load. The Video objects are shared, so setViews also changes them inside
            // allVideos.
            loaded = new ArrayList<>(allVideos);
        }

        executor.execute(() -> {
            // A failed lookup leaves the counts at 0, so the list keeps its loaded order.
            try {
                Map<String, String> counts = fetchVideoField(loaded, "statistics", "viewCount");
                for (Video v : loaded) {
                    String c = counts.get(v.getVideoId());
                    // viewCount comes as a string; a missing entry counts as 0.
                    v.setViews(c != null ? Long.parseLong(c) : 0);
                }
            } catch (Exception ignored) {
            }
            // Most viewed first; Collections.sort is stable, so equal counts keep their loaded
            // order.
            Collections.sort(loaded, (a, b) -> Long.compare(b.getViews(), a.getViews()));

            showLoaded(FilterType.POPULAR, popularVideos, loaded);
        });
    }

    /**
     * A marker row in displayList; the adapter shows an ad for it and never reads slotId.
     */
    static class AdSlot {
        final int slotId;
        AdSlot(int slotId) { this.slotId = slotId; }
    }

    /**
     * Two row types chosen by instanceof AdSlot; any other item is cast to Video.
     */
    class VideosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int VT_VIDEO = 0;
        private static final int VT_MREC  = 1;

        Context ctx;
        List<Object> items;

        VideosAdapter(Context context, List<Object> list) {
            ctx = context;
            items = list;
        }

        /**
         * Swaps the list reference and redraws every row; callers pass copies of displayList.
         */
        void setItems(List<Object> list) {
            items = list;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return (items.get(position) instanceof AdSlot) ? VT_MREC : VT_VIDEO;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            if (viewType == VT_MREC) {
                View v = LayoutInflater.from(ctx)
                        .inflate(R.layout.item_startio_banner, parent, false);
                return new MrecHolder(v);
            }

            View v = LayoutInflater.from(ctx)
                    .inflate(R.layout.item_video, parent, false);
            return new VideoHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            int type = getItemViewType(position);

            if (type == VT_MREC) {
                bindMrec((MrecHolder) holder);
                return;
            }

            Video video = (Video) items.get(position);
            bindVideo((VideoHolder) holder, video);
        }

        private void bindMrec(MrecHolder h) {
            // Clears the host first, so a recycled holder shows one fresh banner rather than
            // stacked ones.
            h.bannerHost.removeAllViews();

            // If the banner cannot be built, the host stays empty.
            try {
                Mrec banner = new Mrec(ctx);
                h.bannerHost.addView(banner);
            } catch (Exception ignored) {}
        }

        private void bindVideo(VideoHolder h, Video video) {
            // Thumbnail height is 16:9 of the screen width minus 16 dp: at 1080 px and density 3,
            // 1080 - 48 = 1032 wide, so 1032 * 9 / 16 = 580 high.
            int screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
            int margin = dp(16);
            int thumbWidth = screenWidth - margin;
            int thumbHeight = thumbWidth * 9 / 16;

            ViewGroup.LayoutParams params = h.thumb.getLayoutParams();
            params.height = thumbHeight;
            h.thumb.setLayoutParams(params);

            h.title.setText(video.getTitle());

            String duration = video.getDuration();
            if (duration == null || duration.length() == 0) {
                duration = "0:00";
            }
            h.duration.setText(duration);

            h.meta.setText(video.getChannelTitle());

            Glide.with(ctx)
                    .load(video.getThumbnail())
                    .into(h.thumb);

            Glide.with(ctx)
                    .load(video.getChannelLogo())
                    .circleCrop()
                    .into(h.channelIcon);

            // Opens the watch URL in the YouTube app package; if no activity handles that package,
            // the same URL goes to any viewer, such as a browser.
            h.thumb.setOnClickListener(v -> {

                Uri appUri =
                        Uri.parse("https://www.youtube.com/watch?v=" + video.getVideoId());

                Intent intent = new Intent(Intent.ACTION_VIEW, appUri);
                // Restricts the intent to one package, so startActivity throws
                // ActivityNotFoundException when that app is absent.
                intent.setPackage("com.google.android.youtube");

                try {
                    // A failure here is caught and falls back to the unrestricted intent.
                    ctx.startActivity(intent);
                } catch (Exception e) {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, appUri);
                    ctx.startActivity(webIntent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return (items == null) ? 0 : items.size();
        }

        /**
         * Truncates rather than rounds: 16 dp at density 2.625 gives 42 px.
         */
        int dp(int value) {
            float density = ctx.getResources().getDisplayMetrics().density;
            return (int) (value * density);
        }

        class VideoHolder extends RecyclerView.ViewHolder {

            ImageView thumb;
            ImageView channelIcon;
            TextView title;
            TextView duration;
            TextView meta;

            VideoHolder(@NonNull View v) {
                super(v);

                thumb = v.findViewById(R.id.imageThumbnail);
                channelIcon = v.findViewById(R.id.imageChannelIcon);
                title = v.findViewById(R.id.textTitle);
                duration = v.findViewById(R.id.textDuration);
                meta = v.findViewById(R.id.textMeta);
            }
        }

        class MrecHolder extends RecyclerView.ViewHolder {
            LinearLayout bannerHost;

            MrecHolder(@NonNull View v) {
                super(v);
                bannerHost = v.findViewById(R.id.bannerHost);
            }
        }
    }

    /**
     * One feed item; duration is set by loadDurations and views only by the popular load, staying
     * 0 until then.
     */
    class Video {
        String title, id, channel, published, thumb, duration, channelLogo;
        long views;

        Video(String t, String i, String c, String p, String th) {
            title = t;
            id = i;
            channel = c;
            published = p;
            thumb = th;
        }

        String getTitle() {
            return title;
        }

        String getVideoId() {
            return id;
        }

        String getChannelTitle() {
            return channel;
        }

        String getPublishedAt() {
            return published;
        }

        String getThumbnail() {
            return thumb;
        }

        void setDuration(String dur) {
            duration = dur;
        }

        String getDuration() {
            return duration;
        }

        void setChannelLogo(String logo) {
            channelLogo = logo;
        }

        String getChannelLogo() {
            return channelLogo;
        }

        void setViews(long v) {
            views = v;
        }

        long getViews() {
            return views;
        }
    }
}
