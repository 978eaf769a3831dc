/*
 * Turns a pasted, shared or restored YouTube link into a video ID, previews its four standard
 * thumbnail sizes from img.youtube.com with Glide, and hands a chosen size to the system
 * DownloadManager. Size labels are filled off the main thread: fetchImageSize queues each probe on
 * a single-thread executor, which follows redirects and then tries HEAD, a one-byte Range GET and
 * a plain GET until one yields a length, then posts the text back to the label. showThumbs and
 * clearAll share videoId, the view fields and the banner flag; showThumbs fills and rebinds the
 * preview, and clearAll resets it and re-arms the banner load. An AdMob interstitial and four
 * Start.io banners run alongside the preview.
 */
package com.ixdetix.yttag.ThumbDownload;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ixdetix.yttag.R;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerListener;
import com.startapp.sdk.adsbase.StartAppSDK;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbDownloadFragment extends Fragment {

    private EditText editThumbUrl;
    private LinearLayout btnShowThumb, btnClearThumb, btnPasteThumb;

    private LinearLayout previewBox;
    private ImageView imgMax, imgHq, imgMq, imgSd;

    private LinearLayout btnDlMax, btnDlHq, btnDlMq, btnDlSd;

    private TextView tvVideoId;
    private TextView tvSizeMax, tvSizeHq, tvSizeMq, tvSizeSd;

    /**
     * Last ID shown, empty when none. It drives the duplicate check on Show, is written to saved
     * state, and is read at click time for the download file name.
     */
    private String videoId = "";
    /**
     * One thread, so the four size probes run in turn and never in parallel. onDestroyView shuts
     * it down and onCreateView replaces it.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    // ✅ Admob Ads
    private InterstitialAd mInterstitialAd;

    // ✅ Start.io Ads (4 banners) - ALWAYS load together
    private ViewGroup bannerHolder1, bannerHolder2, bannerHolder3, bannerHolder4;
    /**
     * Each field holds the Banner most recently created for that slot by loadSingleBanner.
     */
    private Banner startIoBanner1, startIoBanner2, startIoBanner3, startIoBanner4;

    private static final String KEY_SAVED_VIDEO_ID = "saved_video_id";
    private static final String KEY_SAVED_URL_TEXT = "saved_url_text";
    /**
     * Set by loadStartIoBannersOnce and reset only by clearAll, so showing a second video without
     * clearing keeps the existing banners.
     */
    private boolean startIoBannersLoadedOnce = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_thumb_download, container, false);
        // A view recreated from the back stack gets a new executor: onDestroyView shut the last one.
        if (executor.isShutdown()) executor = Executors.newSingleThreadExecutor();

        // ✅ Admob setup
        if (getString(R.string.show_admob_ad).contains("ON")) {
            // AdMob starts only when the resource text contains "ON". Otherwise mInterstitialAd
            // stays null and every showInterstitialIfReady call does nothing.
            initAdmobAd();
            loadFullscreenAd();
        }

        // ✅ Start.io init
        initStartIo();

        // Views
        editThumbUrl = v.findViewById(R.id.edit_thumb_url);
        btnShowThumb = v.findViewById(R.id.btn_show_thumb);
        btnClearThumb = v.findViewById(R.id.btn_clear_thumb);
        btnPasteThumb = v.findViewById(R.id.btn_paste_thumb);

        previewBox = v.findViewById(R.id.preview_box);

        imgMax = v.findViewById(R.id.img_max);
        imgHq = v.findViewById(R.id.img_hq);
        imgMq = v.findViewById(R.id.img_mq);
        imgSd = v.findViewById(R.id.img_sd);

        btnDlMax = v.findViewById(R.id.btn_dl_max);
        btnDlHq = v.findViewById(R.id.btn_dl_hq);
        btnDlMq = v.findViewById(R.id.btn_dl_mq);
        btnDlSd = v.findViewById(R.id.btn_dl_sd);

        tvVideoId = v.findViewById(R.id.tv_video_id);

        tvSizeMax = v.findViewById(R.id.tv_size_max);
        tvSizeHq = v.findViewById(R.id.tv_size_hq);
        tvSizeMq = v.findViewById(R.id.tv_size_mq);
        tvSizeSd = v.findViewById(R.id.tv_size_sd);

        // ✅ Start.io banner holders
        bannerHolder1 = v.findViewById(R.id.startio_banner_1);
        bannerHolder2 = v.findViewById(R.id.startio_banner_2);
        bannerHolder3 = v.findViewById(R.id.startio_banner_3);
        bannerHolder4 = v.findViewById(R.id.startio_banner_4);

        // Slots stay hidden until their banner reports a received ad, so empty slots take no
        // space.
        hideAllBanners();

        btnShowThumb.setOnClickListener(view -> {

            // Runs before any validation, so the ad can appear even when the link is empty or
            // invalid.
            showInterstitialIfReady();

            String link = editThumbUrl.getText().toString().trim();

            if (TextUtils.isEmpty(link)) {
                toast("Paste a YouTube link first");
                return;
            }

            String id = extractVideoId(link);

            if (TextUtils.isEmpty(id)) {
                toast("Invalid YouTube link!");
                return;
            }

            // Same ID with the preview still visible is rejected. After clearAll hides the
            // preview, the same link can be shown again.
            if (id.equals(videoId) && previewBox.getVisibility() == View.VISIBLE) {
                toast("Already generated. Please change link.");
                return;
            }

            videoId = id;
            showThumbs(videoId);
            // ✅ Banners are loaded inside showThumbs()
        });

        btnClearThumb.setOnClickListener(view -> clearAll());

        btnPasteThumb.setOnClickListener(view -> {
            // Only the first clip item is used. Cursor goes to the end so further typing appends.
            String clip = getClipboardText();
            if (!TextUtils.isEmpty(clip)) {
                editThumbUrl.setText(clip);
                editThumbUrl.setSelection(clip.length());
                toast("Pasted!");
            } else {
                toast("Clipboard empty");
            }
        });

        // ✅ restore saved state
        if (savedInstanceState != null) {
            // The new view starts blank, so a restored ID is shown again to reload the images, the
            // size labels and the banners.
            videoId = savedInstanceState.getString(KEY_SAVED_VIDEO_ID, "");
            String oldText = savedInstanceState.getString(KEY_SAVED_URL_TEXT, "");

            if (!TextUtils.isEmpty(oldText)) {
                editThumbUrl.setText(oldText);
            }

            if (!TextUtils.isEmpty(videoId)) {
                // ✅ also loads banners after restore
                showThumbs(videoId);
            }
        }

        // Arguments stay with the fragment, so this runs after every view recreation. It comes
        // after the restore, so a shared link overrides the restored text and ID.
        Bundle bundle = getArguments();
        if (bundle != null) {
            String sharedLink = bundle.getString("sharedLink");
            if (sharedLink != null && !sharedLink.trim().isEmpty()) {
                String link = sharedLink.trim();

                editThumbUrl.setText(link);
                editThumbUrl.setSelection(link.length());

                String id = extractVideoId(link);
                if (!TextUtils.isEmpty(id)) {
                    videoId = id;
                    showThumbs(videoId);
                }
            }
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The text field is null if no view was ever created, hence the empty-string fallback.
        outState.putString(KEY_SAVED_VIDEO_ID, videoId);
        outState.putString(KEY_SAVED_URL_TEXT,
                editThumbUrl == null ? "" : editThumbUrl.getText().toString());
    }

    // ================= THUMBNAIL PREVIEW + DOWNLOAD =================

    private void showThumbs(String id) {

        // Every call reloads all four images and reprobes all four sizes, even for an ID already
        // shown.
        previewBox.setVisibility(View.VISIBLE);

        tvVideoId.setVisibility(View.VISIBLE);
        tvVideoId.setText("Video ID: " + id);

        // The ID is inserted into the path as is. Its only source is extractVideoId, which strips
        // query parts but does not check characters.
        String maxUrl = "https://img.youtube.com/vi/" + id + "/maxresdefault.jpg";
        String hqUrl  = "https://img.youtube.com/vi/" + id + "/hqdefault.jpg";
        String mqUrl  = "https://img.youtube.com/vi/" + id + "/mqdefault.jpg";
        String sdUrl  = "https://img.youtube.com/vi/" + id + "/sddefault.jpg";

        Glide.with(this).load(maxUrl).into(imgMax);
        Glide.with(this).load(hqUrl).into(imgHq);
        Glide.with(this).load(mqUrl).into(imgMq);
        Glide.with(this).load(sdUrl).into(imgSd);

        // The dimensions are fixed text, not measured from the images; only the part after the
        // last bullet is replaced when a probe finishes.
        if (tvSizeMax != null) tvSizeMax.setText("• 1280×720 • loading…");
        if (tvSizeHq != null)  tvSizeHq.setText("• 480×360 • loading…");
        if (tvSizeMq != null)  tvSizeMq.setText("• 320×180 • loading…");
        if (tvSizeSd != null)  tvSizeSd.setText("• 640×480 • loading…");

        // The callback runs on the executor thread. isAdded drops results that arrive after
        // detach, and post moves setText onto the UI thread.
        fetchImageSize(maxUrl, s -> {
            if (!isAdded()) return;
            if (tvSizeMax != null)
                tvSizeMax.post(() -> tvSizeMax.setText("• 1280×720 • " + s));
        });

        fetchImageSize(hqUrl, s -> {
            if (!isAdded()) return;
            if (tvSizeHq != null)
                tvSizeHq.post(() -> tvSizeHq.setText("• 480×360 • " + s));
        });

        fetchImageSize(mqUrl, s -> {
            if (!isAdded()) return;
            if (tvSizeMq != null)
                tvSizeMq.post(() -> tvSizeMq.setText("• 320×180 • " + s));
        });

        fetchImageSize(sdUrl, s -> {
            if (!isAdded()) return;
            if (tvSizeSd != null)
                tvSizeSd.post(() -> tvSizeSd.setText("• 640×480 • " + s));
        });

        // ✅ Load all 4 start.io banners together, only once until cleared
        loadStartIoBannersOnce();

        // Listeners are replaced on every call, and each captures this call's URL, so the buttons
        // always fetch the currently shown ID.
        btnDlMax.setOnClickListener(x -> {
            downloadImage(maxUrl, "MAX");
            showInterstitialIfReady();
        });

        btnDlHq.setOnClickListener(x -> {
            downloadImage(hqUrl, "HQ");
            showInterstitialIfReady();
        });

        btnDlMq.setOnClickListener(x -> {
            downloadImage(mqUrl, "MQ");
            showInterstitialIfReady();
        });

        btnDlSd.setOnClickListener(x -> {
            downloadImage(sdUrl, "SD");
            showInterstitialIfReady();
        });
    }

    // ================= START.IO (4 BANNERS) =================

    private void initStartIo() {
        // Returns early if the fragment is not attached, because getString and requireContext
        // would throw.
        if (!isAdded()) return;

        String appId = getString(R.string.startapp_app_id);
        // The SDK is initialised only when the ID resource is non-empty and at least 5 characters
        // long; anything shorter skips init. Exceptions from init are swallowed.
        if (!TextUtils.isEmpty(appId) && appId.length() >= 5) {
            try {
                StartAppSDK.init(requireContext(), appId, false);
            } catch (Exception e) {
                // ✅ never crash
            }
        }
    }

    private void hideAllBanners() {
        if (bannerHolder1 != null) bannerHolder1.setVisibility(View.GONE);
        if (bannerHolder2 != null) bannerHolder2.setVisibility(View.GONE);
        if (bannerHolder3 != null) bannerHolder3.setVisibility(View.GONE);
        if (bannerHolder4 != null) bannerHolder4.setVisibility(View.GONE);
    }

    // ✅ IMPORTANT: load all 4 banners together (only once)
    private void loadStartIoBannersOnce() {
        if (!isAdded()) return;
        if (startIoBannersLoadedOnce) return;
        // The flag is set before loading, so slots that fail are not retried until clearAll resets
        // it.
        startIoBannersLoadedOnce = true;

        loadSingleBanner(1);
        loadSingleBanner(2);
        loadSingleBanner(3);
        loadSingleBanner(4);
    }

    /**
     * Maps slot 1 to 4 to its holder. Any other number gives null, and loadSingleBanner then does
     * nothing.
     */
    private ViewGroup getHolderByPos(int pos) {
        if (pos == 1) return bannerHolder1;
        if (pos == 2) return bannerHolder2;
        if (pos == 3) return bannerHolder3;
        if (pos == 4) return bannerHolder4;
        return null;
    }

    private void loadSingleBanner(int pos) {
        ViewGroup holder = getHolderByPos(pos);
        if (holder == null) return;

        // Hiding and emptying the holder first makes a reload replace the old banner instead of
        // stacking a second one.
        holder.setVisibility(View.GONE);
        holder.removeAllViews();

        Banner banner = new Banner(requireContext());

        if (pos == 1) startIoBanner1 = banner;
        if (pos == 2) startIoBanner2 = banner;
        if (pos == 3) startIoBanner3 = banner;
        if (pos == 4) startIoBanner4 = banner;

        holder.addView(banner);

        // The holder becomes visible only on a received ad and is hidden again on failure.
        banner.setBannerListener(new BannerListener() {
            @Override
            public void onReceiveAd(View view) {
                // Ad callbacks can arrive after the fragment is detached; the guard skips view
                // changes then.
                if (!isAdded()) return;
                holder.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailedToReceiveAd(View view) {
                if (!isAdded()) return;
                holder.setVisibility(View.GONE);
            }

            @Override
            public void onImpression(View view) {
                // ✅ impression not needed here
            }

            @Override
            public void onClick(View view) {
                // ✅ clicks not handled
            }
        });

        banner.loadAd();
    }

    // ================= ACCURATE SIZE CALC =================

    private interface SizeCallback { void onResult(String text); }

    private void fetchImageSize(String url, SizeCallback cb) {
        executor.execute(() -> {
            try {
                String finalUrl = resolveFinalUrl(url);

                long size = tryHead(finalUrl);
                // Each probe returns a value of zero or less when it can't tell the size, so the
                // next one is tried. The first positive value wins.
                if (size <= 0) size = tryRange(finalUrl);
                if (size <= 0) size = tryFullGet(finalUrl);

                // Any exception, including a failed redirect lookup, ends as "Not available"
                // rather than an error.
                String out = (size > 0) ? formatBytes(size) : "Not available";
                cb.onResult(out);

            } catch (Exception e) {
                cb.onResult("Not available");
            }
        });
    }

    /**
     * Follows at most 5 redirects by hand with HEAD requests. A non-3xx response returns the
     * current URL. A 3xx without Location, or running out of hops, returns the last URL reached.
     */
    private String resolveFinalUrl(String urlStr) throws IOException {
        String current = urlStr;

        // follow up to 5 redirects manually
        for (int i = 0; i < 5; i++) {
            HttpURLConnection conn = null;
            try {
                URL u = new URL(current);
                conn = (HttpURLConnection) u.openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestMethod("HEAD");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Asking for identity encoding keeps Content-Length equal to the raw image bytes
                // instead of a compressed size.
                conn.setRequestProperty("Accept-Encoding", "identity");

                int code = conn.getResponseCode();

                if (code >= 300 && code < 400) {
                    String loc = conn.getHeaderField("Location");
                    if (loc == null) break;

                    // Absolute http or https targets are taken as they are. A relative one such as
                    // "/vi/x.jpg" is resolved against the URL that answered.
                    if (loc.startsWith("http")) current = loc;
                    else current = new URL(u, loc).toString();
                } else {
                    return current;
                }

            } finally {
                if (conn != null) conn.disconnect();
            }
        }

        return current;
    }

    /**
     * Only a 200 counts. getContentLength gives -1 when the header is missing or too large for an
     * int, which maps to "unknown".
     */
    private long tryHead(String urlStr) throws IOException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("HEAD");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setRequestProperty("Accept-Encoding", "identity");

            conn.connect();

            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) return -1;

            int len = conn.getContentLength();
            return (len > 0) ? len : -1;

        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Asks for just the first byte. A 206 carries the full size after the slash, e.g. "bytes
     * 0-0/53421" gives 53421. A 200 means the range was ignored and Content-Length is the whole
     * file.
     */
    private long tryRange(String urlStr) throws IOException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Range", "bytes=0-0");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setRequestProperty("Accept-Encoding", "identity");

            conn.connect();

            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_PARTIAL && code != HttpURLConnection.HTTP_OK) return -1;

            String cr = conn.getHeaderField("Content-Range");
            if (cr != null && cr.contains("/")) {
                String total = cr.substring(cr.lastIndexOf("/") + 1).trim();
                // A total of "*" or other non-numeric text fails to parse and falls through to
                // Content-Length.
                try { return Long.parseLong(total); } catch (Exception ignored) {}
            }

            int len = conn.getContentLength();
            return (len > 0) ? len : -1;

        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Last resort: a full GET, but only the response headers are consulted for the length. The
     * body is never read.
     */
    private long tryFullGet(String urlStr) throws IOException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setRequestProperty("Accept-Encoding", "identity");

            conn.connect();

            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) return -1;

            int len = conn.getContentLength();
            return (len > 0) ? len : -1;

        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Uses 1024-based units. 53421 bytes is 52.17 KB, shown as "52 KB". 2,500,000 bytes is 2.38
     * MB. String.format uses the default locale, so the decimal mark can differ.
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format("%.0f KB", kb);
        double mb = kb / 1024.0;
        return String.format("%.2f MB", mb);
    }

    // ================= DOWNLOAD =================

    private void downloadImage(String url, String tag) {
        // Any exception, for example a rejected destination, becomes a "Download failed" toast
        // rather than a crash.
        try {
            DownloadManager dm = (DownloadManager) requireContext()
                    .getSystemService(Context.DOWNLOAD_SERVICE);

            DownloadManager.Request request =
                    new DownloadManager.Request(Uri.parse(url));

            request.setAllowedNetworkTypes(
                    DownloadManager.Request.NETWORK_WIFI
                            | DownloadManager.Request.NETWORK_MOBILE
            );

            // The notification stays visible while downloading and after completion. It is the
            // only progress the user sees, since the enqueue ID is not kept.
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            );

            request.setTitle("YouTube Thumbnail " + tag);

            // File name is built from the tag and the current videoId, e.g. tag "HQ" and ID "abc"
            // give Downloads/YT_THUMB_HQ_abc.jpg.
            request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    "YT_THUMB_" + tag + "_" + videoId + ".jpg"
            );

            dm.enqueue(request);
            toast("Downloading " + tag + "...");

        } catch (Exception e) {
            toast("Download failed");
        }
    }

    private void clearAll() {
        // Emptying videoId also disarms the duplicate check, so the next Show reloads.
        videoId = "";

        if (editThumbUrl != null) editThumbUrl.setText("");
        if (previewBox != null) previewBox.setVisibility(View.GONE);
        if (tvVideoId != null) tvVideoId.setVisibility(View.GONE);

        // Labels go back to their fixed dimension text with a "0 MB" size until the next preview.
        if (tvSizeMax != null) tvSizeMax.setText("• 1280×720 • 0 MB");
        if (tvSizeHq != null) tvSizeHq.setText("• 480×360 • 0 MB");
        if (tvSizeMq != null) tvSizeMq.setText("• 320×180 • 0 MB");
        if (tvSizeSd != null) tvSizeSd.setText("• 640×480 • 0 MB");

        hideAllBanners();
        // Resetting the flag lets the next showThumbs reload all four banners.
        startIoBannersLoadedOnce = false;
    }

    // ================= LINK EXTRACT =================

    private String extractVideoId(String url) {

        // Patterns are tried in order and the first match wins. "watch?v=abc123&t=10" gives
        // "abc123", "youtu.be/abc123?si=x" gives "abc123", and "shorts/abc123/?feature=share"
        // gives "abc123". No match returns empty, which the Show handler reports as invalid.
        if (TextUtils.isEmpty(url)) return "";

        // Any URL containing "v=" anywhere takes this branch, even a short or embed link with such
        // a query.
        if (url.contains("v=")) {
            String id = url.substring(url.indexOf("v=") + 2);
            if (id.contains("&")) id = id.substring(0, id.indexOf("&"));
            return id;
        }

        if (url.contains("youtu.be/")) {
            String id = url.substring(url.lastIndexOf("/") + 1);
            if (id.contains("?")) id = id.substring(0, id.indexOf("?"));
            return id;
        }

        if (url.contains("/shorts/")) {
            String id = url.substring(url.indexOf("/shorts/") + 8);
            if (id.contains("?")) id = id.substring(0, id.indexOf("?"));
            if (id.contains("/")) id = id.substring(0, id.indexOf("/"));
            return id;
        }

        if (url.contains("/embed/")) {
            String id = url.substring(url.indexOf("/embed/") + 7);
            if (id.contains("?")) id = id.substring(0, id.indexOf("?"));
            return id;
        }

        return "";
    }

    private String getClipboardText() {
        ClipboardManager cm = (ClipboardManager) requireContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);

        // The service lookup can return null, so it falls back to an empty string like an empty
        // clipboard.
        if (cm == null) return "";

        ClipData clip = cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return "";

        // coerceToText turns non-text items, such as URIs, into text, so the field can receive a
        // link in any clip form.
        CharSequence text = clip.getItemAt(0).coerceToText(requireContext());
        return text == null ? "" : text.toString();
    }

    private void toast(String s) {
        // Probe and ad callbacks can finish after detach, when requireContext would throw.
        if (!isAdded()) return;
        Toast.makeText(requireContext(), s, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears only when the fragment is being removed or the activity is finishing. Ordinary
        // backgrounding and rotation keep the preview, which onSaveInstanceState carries over.
        if (isRemoving() || (getActivity() != null && getActivity().isFinishing())) {
            clearAll();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // shutdownNow drops queued probes and interrupts the running one, so their callbacks don't
        // run against the old views.
        executor.shutdownNow();
    }

    // ================= ADMOB =================

    private void initAdmobAd() {
        if (!isAdded()) return;

        // Test device IDs are set only when the resource is longer than 12 characters.
        if (getString(R.string.device_id).length() > 12) {
            List<String> testDeviceIds = Arrays.asList(getString(R.string.device_id));
            RequestConfiguration configuration = new RequestConfiguration.Builder()
                    .setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);
        }

        // The completion listener is empty; loading does not wait for it.
        MobileAds.initialize(requireContext(), initializationStatus -> {});
    }

    private void loadFullscreenAd() {
        if (!isAdded()) return;

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(requireContext(),
                getString(R.string.admob_INTERSTITIAL_UNIT_ID),
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The loaded ad is kept until shown. Its callbacks clear the field so a
                        // used ad is never shown twice.
                        mInterstitialAd = interstitialAd;

                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // After dismissal the next ad is requested at once, so a later
                                // click can show another.
                                mInterstitialAd = null;
                                loadFullscreenAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // A failed show clears the ad without requesting a new one. Only a
                                // later onCreateView or a dismissal loads again.
                                mInterstitialAd = null;
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // A failed load leaves no ad, and showInterstitialIfReady then does
                        // nothing.
                        mInterstitialAd = null;
                    }
                });
    }

    private void showInterstitialIfReady() {
        if (!isAdded()) return;
        // Shows the ad only when one is loaded; an ad not yet loaded just skips the interstitial.
        if (mInterstitialAd != null) mInterstitialAd.show(requireActivity());
    }
}
