/*
 * Fetches the page behind a pasted or shared video link and shows its title, description and tags
 * in editable sections, each of which the user can copy. A collect click checks the link and the
 * connection, then starts CollectInformationTask, which reads the checkbox choices on the UI
 * thread, parses the page with Jsoup in the background and hands the result to onPostExecute. The
 * lastTitleText, lastDescText and lastTagsCsv fields hold the latest output. Redraws after a
 * fetch, a checkbox change or a rotation restore read from these fields, and the fields are saved
 * across configuration changes. Checkbox states persist in shared preferences, tags appear as
 * removable chips, and long descriptions are cut to a preview with a bottom sheet for the full
 * text. Copies and successful fetches offer an interstitial ad, banners show only once an ad
 * arrives, and an immediate in-app update check runs on each view creation.
 */
package com.ixdetix.yttag.Tags;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.ixdetix.yttag.R;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerListener;
import com.startapp.sdk.adsbase.StartAppSDK;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class TagsFragment extends Fragment {
    /**
     * Shared-preferences file and keys for the three section checkboxes; each key stores whether
     * that section is fetched and shown, and a missing key reads as true.
     */
    private static final String PREFS = "checkbox_prefs";
    private static final String KEY_TITLE = "with_title";
    private static final String KEY_DESC = "with_desc";
    private static final String KEY_TAGS = "with_tags";

    // Short preview
    private static final int DESC_PREVIEW_LIMIT = 1000;

    // In-App Update
    public static final int RC_APP_UPDATE = 100;
    /**
     * A new manager is created in each onCreateView by inAppUpdate, and onDestroyView unregisters
     * the install listener from it.
     */
    private AppUpdateManager mAppUpdateManager;
    /**
     * Holds a loaded interstitial only from onAdLoaded until its dismissal or failure; null means
     * nothing is ready, and showInterstitialIfReady then does nothing.
     */
    private InterstitialAd mInterstitialAd;
    private ProgressDialog progressDialog;

    private EditText sajibeditUrl;

    private TextView ixdetix_button_collect, ixdetix_pasteLinkButton, ixdetix_clear;
    private EditText ixdetix_edit_title, ixdetix_edit_description, ixdetix_edit_tags;

    private ChipGroup chipGroupTags;
    private TextView tv_tag_count;

    private MaterialCheckBox cbWithDescription, cbWithTitle, cbWithTags;
    private View titleCard, descCard, tagBoxCard;

    private View btnCopyTitle, btnCopyDescription, btnCopyTags;

    /**
     * The last task started, kept so that a second collect click or onDestroyView can cancel it.
     */
    private CollectInformationTask collectInformationTask;

    // Banners
    private Banner banner1, banner2, banner3, banner4;

    // Short desc "more"
    private TextView btnDescMore;

    // Store last collected values
    private String lastTitleText = "";
    /**
     * Holds the whole description, while the description field may show only a preview of it, so
     * copying reads this field rather than the view.
     */
    private String lastDescText = "";
    private String lastTagsCsv = "";       // comma-separated (raw tags string)
    private String fullDescriptionText = ""; // full description (for bottom sheet)

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tags, container, false);

        // Runs before the views are looked up, since the update check and ad setup need only the
        // context and activity, which are attached by the time onCreateView runs.
        inAppUpdate();
        // Ads are switched by a string resource: any value containing ON turns on the mobile ads
        // setup and the first interstitial load.
        if (getString(R.string.show_admob_ad).contains("ON")) {
            initAdmobAd();
            loadFullscreenAd();
        }

        // StartApp init
        if (getString(R.string.startapp_app_id) != null && getString(R.string.startapp_app_id).length() > 5) {
            // The banner SDK is initialised only when the app id resource is longer than five
            // characters; the banner views below are wired up either way.
            StartAppSDK.init(requireContext(), getString(R.string.startapp_app_id), false);
        }

        // Find Start.io banners and load them
        banner1 = root.findViewById(R.id.startio_banner_1);
        banner2 = root.findViewById(R.id.startio_banner_2);
        banner3 = root.findViewById(R.id.startio_banner_3);
        banner4 = root.findViewById(R.id.startio_banner_4);

        // Each banner starts hidden and becomes visible only when an ad arrives, so empty slots
        // take no space.
        loadStartIoBanner(banner1);
        loadStartIoBanner(banner2);
        loadStartIoBanner(banner3);
        loadStartIoBanner(banner4);

        // Views
        sajibeditUrl = root.findViewById(R.id.sajibedit_url);
        ixdetix_button_collect = root.findViewById(R.id.ixdetix_button_collect);
        ixdetix_pasteLinkButton = root.findViewById(R.id.ixdetix_pasteLinkButton);
        ixdetix_clear = root.findViewById(R.id.ixdetix_clear);

        ixdetix_edit_title = root.findViewById(R.id.ixdetix_edit_title);
        ixdetix_edit_description = root.findViewById(R.id.ixdetix_edit_description);
        ixdetix_edit_tags = root.findViewById(R.id.ixdetix_edit_tags);

        chipGroupTags = root.findViewById(R.id.chipGroupTags);
        tv_tag_count = root.findViewById(R.id.tv_tag_count);

        cbWithDescription = root.findViewById(R.id.cb_with_description);
        cbWithTitle = root.findViewById(R.id.cb_with_title);
        cbWithTags = root.findViewById(R.id.cb_with_tags);

        titleCard = root.findViewById(R.id.titleCard);
        descCard = root.findViewById(R.id.descCard);
        tagBoxCard = root.findViewById(R.id.tagBoxCard);

        btnDescMore = root.findViewById(R.id.btn_desc_more);
        // Reads fullDescriptionText at click time, so the sheet shows whatever
        // setDescriptionPreview stored last.
        btnDescMore.setOnClickListener(v -> showFullDescriptionBottomSheet(fullDescriptionText));

        btnCopyTitle = root.findViewById(R.id.btn_copy_title);
        btnCopyDescription = root.findViewById(R.id.btn_copy_description);
        btnCopyTags = root.findViewById(R.id.btn_copy_tags);

        // ✅ Safe restore (keeps output on rotation)
        if (savedInstanceState != null) {
            // Only the three last values are restored here; the views are filled from them at the
            // end of this method, after the checkboxes are set.
            lastTitleText = savedInstanceState.getString("lastTitleText", "");
            lastDescText = savedInstanceState.getString("lastDescText", "");
            lastTagsCsv = savedInstanceState.getString("lastTagsCsv", "");
            fullDescriptionText = lastDescText;
        }

        // Prefs to store checkbox states (AUTO SAVE on change)
        SharedPreferences prefs = requireContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        // The states are set before the listeners are attached, so restoring them neither rewrites
        // preferences nor triggers extra redraws.
        cbWithDescription.setChecked(prefs.getBoolean(KEY_DESC, true));
        cbWithTitle.setChecked(prefs.getBoolean(KEY_TITLE, true));
        cbWithTags.setChecked(prefs.getBoolean(KEY_TAGS, true));

        // initial visibility
        applySectionVisibility();

        // Each change saves the new state asynchronously with apply and redraws all three sections
        // from the last values.
        cbWithDescription.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean(KEY_DESC, isChecked).apply();
            applySectionVisibility();
        });

        cbWithTitle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean(KEY_TITLE, isChecked).apply();
            applySectionVisibility();
        });

        cbWithTags.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean(KEY_TAGS, isChecked).apply();
            applySectionVisibility();
        });

        // Copy buttons
        btnCopyTitle.setOnClickListener(v -> {
            // Copies the stored fetched title, not the text field, so text typed into the title
            // field is not copied. An interstitial is offered after every copy attempt, even when
            // there was nothing to copy.
            if (lastTitleText.trim().isEmpty()) {
                toast("No title to copy");
            } else {
                copyToClipboard("title", lastTitleText);
                toast("Title Copied");
            }
            showInterstitialIfReady();
        });

        btnCopyDescription.setOnClickListener(v -> {
            if (lastDescText.trim().isEmpty()) {
                toast("No description to copy");
            } else {
                copyToClipboard("description", lastDescText);
                toast("Description Copied");
            }
            showInterstitialIfReady();
        });

        btnCopyTags.setOnClickListener(v -> {
            // Tags come from the chips currently shown, so chips removed with their close icon are
            // left out; the result is the chip texts joined by a comma and a space.
            String tagsNow = getTagsFromChips();
            if (tagsNow.isEmpty()) {
                toast("No tags to copy");
            } else {
                copyToClipboard("tags", tagsNow);
                toast("Tags Copied");
            }
            showInterstitialIfReady();
        });

        // Paste link
        ixdetix_pasteLinkButton.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // Only a plain-text primary clip is read, and only its first item; any other clip
            // leaves the URL field unchanged.
            if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                if (item != null && item.getText() != null) {
                    sajibeditUrl.setText(item.getText().toString());
                }
            }
        });

        // Clear all
        ixdetix_clear.setOnClickListener(v -> {
            // Resets the views and the last values together, so a later checkbox change or
            // rotation does not bring the old output back; checkbox preferences are left as they
            // are.
            sajibeditUrl.setText("");

            ixdetix_edit_title.setText("");
            ixdetix_edit_description.setText("");
            ixdetix_edit_tags.setText("");

            // With no chips, the tags text field is shown again in place of the empty chip group.
            chipGroupTags.removeAllViews();
            updateTagCount();

            ixdetix_edit_tags.setVisibility(View.VISIBLE);
            chipGroupTags.setVisibility(View.GONE);

            // hide "more" in description
            btnDescMore.setVisibility(View.GONE);
            fullDescriptionText = "";

            // reset last values
            lastTitleText = "";
            lastDescText = "";
            lastTagsCsv = "";
        });

        // Progress
        progressDialog = new ProgressDialog(requireContext());
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        // Collect
        ixdetix_button_collect.setOnClickListener(v -> {
            // The checks run in order: empty input, link pattern, then connectivity, and only the
            // first failing check shows its toast.
            String videoUrl = sajibeditUrl.getText().toString().trim();

            if (!videoUrl.isEmpty()) {
                if (isValidYouTubeUrl(videoUrl)) {
                    if (isNetworkConnected()) {
                        // A cancelled AsyncTask reports to onCancelled instead of onPostExecute,
                        // so only the newest fetch writes to the views and dismisses the dialog.
                        if (collectInformationTask != null && collectInformationTask.getStatus() == AsyncTask.Status.RUNNING) {
                            collectInformationTask.cancel(true);
                        }

                        collectInformationTask = new CollectInformationTask();
                        collectInformationTask.execute(videoUrl);
                        // The dialog cannot be cancelled and is dismissed only in onPostExecute of
                        // the task that finishes, or when the view goes.
                        progressDialog.show();
                    } else {
                        toast("No internet connection");
                    }
                } else {
                    toast("Please enter valid video URL");
                }
            } else {
                toast("Please enter a video URL.");
            }
        });

        // ✅ If a shared link was passed in the arguments
        Bundle args = getArguments();
        // A link passed as the sharedLink argument prefills the URL field with the cursor at its
        // end; it is not fetched until collect is clicked.
        if (args != null) {
            String sharedLink = args.getString("sharedLink");
            if (sharedLink != null && !sharedLink.isEmpty()) {
                sajibeditUrl.setText(sharedLink);
                sajibeditUrl.setSelection(sharedLink.length());
            }
        }

        // ✅ restore UI from last values
        ixdetix_edit_title.setText(lastTitleText);
        setDescriptionPreview(lastDescText);
        showTagsAsChips(lastTagsCsv);

        return root;
    }

    /**
     * A missing banner view is ignored. The listener only toggles visibility, and impressions and
     * clicks are left unhandled.
     */
    private void loadStartIoBanner(Banner banner) {
        if (banner == null) return;

        banner.setVisibility(View.GONE);

        banner.setBannerListener(new BannerListener() {
            @Override
            public void onReceiveAd(View view) {
                banner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailedToReceiveAd(View view) {
                banner.setVisibility(View.GONE);
            }

            @Override
            public void onImpression(View view) {
            }

            @Override
            public void onClick(View view) {
            }
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only the three last values go into the bundle; checkbox states live in preferences, and
        // chip removals are not kept.
        super.onSaveInstanceState(outState);
        outState.putString("lastTitleText", lastTitleText);
        outState.putString("lastDescText", lastDescText);
        outState.putString("lastTagsCsv", lastTagsCsv);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A fetch still running belongs to these views, so it is cancelled and never reaches them;
        // the next view creation registers its own update listener.
        if (collectInformationTask != null) collectInformationTask.cancel(true);
        // Dismisses a dialog left showing by the cancelled fetch, whose onPostExecute will not
        // run.
        progressDialog.dismiss();
        mAppUpdateManager.unregisterListener(installStateUpdatedListener);
    }

    /**
     * Puts a shared link into the URL field while the fragment's views exist.
     */
    public void receiveSharedUrl(String url) {
        // When called before the views exist, the link is not stored anywhere; a link known at
        // creation goes through the sharedLink argument instead.
        if (sajibeditUrl != null) {
            sajibeditUrl.setText(url);
            sajibeditUrl.setSelection(url.length());
        }
    }

    /**
     * Shows or hides each card by its checkbox and redraws every shown card from the last values,
     * which replaces text typed into the fields and brings back chips removed by their close icon.
     * The null checks skip a section whose card is absent from the layout.
     */
    private void applySectionVisibility() {
        // Title
        if (titleCard != null) {
            if (cbWithTitle.isChecked()) {
                titleCard.setVisibility(View.VISIBLE);
                ixdetix_edit_title.setText(lastTitleText);
            } else {
                titleCard.setVisibility(View.GONE);
            }
        }

        // Description
        if (descCard != null) {
            if (cbWithDescription.isChecked()) {
                descCard.setVisibility(View.VISIBLE);
                setDescriptionPreview(lastDescText);
            } else {
                descCard.setVisibility(View.GONE);
            }
        }

        // Tags
        if (tagBoxCard != null) {
            if (cbWithTags.isChecked()) {
                tagBoxCard.setVisibility(View.VISIBLE);
                showTagsAsChips(lastTagsCsv);
            } else {
                tagBoxCard.setVisibility(View.GONE);
            }
        }
    }

    private void copyToClipboard(String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The label only describes the clip; the copied content is the plain text.
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    private void toast(String msg) {
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
    }

    private void showInterstitialIfReady() {
        // Shows the ad at most once per load, because the content callback clears the field on
        // dismissal or on a failure to show.
        if (mInterstitialAd != null) {
            mInterstitialAd.show(requireActivity());
        }
    }

    private void setDescriptionPreview(String fullText) {
        // A null description counts as empty. fullDescriptionText always receives the whole text,
        // which the more button passes to the bottom sheet.
        if (fullText == null) fullText = "";
        fullDescriptionText = fullText;

        // With the 1000-character limit, a 1000-character text is shown whole with more hidden,
        // while a 1500-character text shows its first 1000 characters plus " ..." and the more
        // button.
        if (fullText.length() <= DESC_PREVIEW_LIMIT) {
            ixdetix_edit_description.setText(fullText);
            btnDescMore.setVisibility(View.GONE);
        } else {
            String preview = fullText.substring(0, DESC_PREVIEW_LIMIT) + " ...";
            ixdetix_edit_description.setText(preview);
            btnDescMore.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the full description in a bottom sheet:
     * - Opens collapsed
     * - Scrolling the content upward expands it to 90% of the screen
     * - Once expanded, it cannot be dragged back down
     */
    private void showFullDescriptionBottomSheet(String fullDesc) {
        // A new dialog and view are built on each click, and the handlers below capture fullDesc,
        // so copy and share use the text passed in.
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        View view = requireActivity().getLayoutInflater().inflate(R.layout.bottom_desc, null);

        TextView tvFullDesc = view.findViewById(R.id.tv_full_desc);
        ImageView btnClose = view.findViewById(R.id.btn_close_sheet);
        ImageView btnCopy = view.findViewById(R.id.btn_copy_sheet);
        ImageView btnShare = view.findViewById(R.id.btn_share_sheet);
        NestedScrollView descScroll = view.findViewById(R.id.desc_scroll);

        tvFullDesc.setText(fullDesc);

        btnClose.setOnClickListener(v -> dialog.dismiss());

        btnCopy.setOnClickListener(v -> {
            copyToClipboard("description", fullDesc);
            toast("Description Copied");
        });

        btnShare.setOnClickListener(v -> {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, fullDesc);
            // A chooser lets the user pick the receiving app each time.
            startActivity(Intent.createChooser(shareIntent, "Share Description"));
        });

        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.show();

        // The sheet container is found by the Material library's id only after show attaches it;
        // when it is missing, the sheet keeps its default behaviour and no scroll handling is
        // added.
        final View sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (sheet == null) return;

        // ✅ Open collapsed, still draggable
        final BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet);
        // With skipCollapsed false the collapsed state stays reachable, and dragging stays on
        // until expandBottomSheet90 turns it off.
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        behavior.setSkipCollapsed(false);
        behavior.setDraggable(true);

        // Touch state for detecting the first upward scroll
        final boolean[] expanded = {false};
        final boolean[] touching = {false};
        final int[] lastY = {0};

        // Every branch returns false, so the scroll view still receives each event and scrolls
        // normally; the listener only watches.
        descScroll.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();

            if (action == MotionEvent.ACTION_DOWN) {
                touching[0] = true;

                lastY[0] = (int) event.getY();
                return false; // allow normal scroll
            }

            if (action == MotionEvent.ACTION_MOVE) {
                if (expanded[0]) return false; // already full -> keep normal scroll

                int currentY = (int) event.getY();
                int dy = lastY[0] - currentY; // + = finger up (scroll down), - = finger down (scroll up)

                // dy is measured against the previous move, not the down point: a move from y 400
                // to 390 gives dy 10, which is above 8 and expands the sheet. Slower moves of 8
                // pixels or less per event never trigger it, and expanded never resets, so this
                // happens once per dialog.
                if (touching[0] && dy > 8) {
                    expanded[0] = true;
                    expandBottomSheet90(dialog);
                }

                // Updating lastY on every move keeps dy a per-event delta.
                lastY[0] = currentY;
                return false;
            }

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touching[0] = false;
                return false;
            }

            return false;
        });
    }

    private void expandBottomSheet90(BottomSheetDialog dialog) {
        final View bottomSheetInternal = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheetInternal == null) return;

        // On a 2000-pixel-tall display this gives 1800 pixels, used both as the sheet height and
        // as its peek height, so the collapsed and expanded states are the same size.
        int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.90f);

        ViewGroup.LayoutParams lp = bottomSheetInternal.getLayoutParams();
        lp.height = height;
        bottomSheetInternal.requestLayout();

        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheetInternal);
        behavior.setPeekHeight(height, true);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        // ✅ After expanded, lock drag so DOWN scroll cannot collapse it
        behavior.setSkipCollapsed(true);
        behavior.setDraggable(false);
    }

    /**
     * Fetches one page per execution. The three flags are snapshots of the checkboxes taken on the
     * UI thread in onPreExecute, so the background thread never reads views and a checkbox change
     * during the fetch does not alter what this fetch fills in.
     */
    private class CollectInformationTask extends AsyncTask<String, Void, VideoInformation> {
        private boolean withTitle;
        private boolean withTags;
        private boolean withDescription;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            withTitle = cbWithTitle.isChecked();
            withTags = cbWithTags.isChecked();
            withDescription = cbWithDescription.isChecked();
        }

        @Override
        protected VideoInformation doInBackground(String... strings) {
            String url = strings[0];
            // isValidYouTubeUrl accepts a link without a scheme; it is fetched over https.
            if (!url.matches("^https?://.*")) url = "https://" + url;
            VideoInformation videoInformation = new VideoInformation();

            try {
                // Jsoup fetches and parses the page with its default settings; any IOException,
                // including an HTTP error status, ends in the catch below.
                Document document = Jsoup.connect(url).get();

                if (withTitle) {
                    // The title comes from the og:title meta tag and the tags from the keywords
                    // meta tag's content, a comma-separated string; a missing tag gives an empty
                    // string, not null.
                    Element titleElement = document.selectFirst("meta[property=og:title]");
                    videoInformation.title = (titleElement != null) ? titleElement.attr("content") : "";
                }

                if (withTags) {
                    Element tagsElement = document.selectFirst("meta[name=keywords]");
                    videoInformation.tags = (tagsElement != null) ? tagsElement.attr("content") : "";
                }

                if (withDescription) {
                    // The description is not read from the parsed elements but searched for in the
                    // serialized HTML as a JSON-style string field.
                    String html = document.html();
                    videoInformation.description = extractFullDescription(html);
                }

            } catch (IOException e) {
                // On a network or HTTP failure there is no result: the earlier output stays and
                // onPostExecute shows the failure toast.
                e.printStackTrace();
                return null;
            }

            return videoInformation;
        }

        @Override
        protected void onPostExecute(VideoInformation videoInformation) {
            progressDialog.dismiss();

            if (videoInformation != null) {
                // The interstitial is offered only after a successful fetch.
                showInterstitialIfReady();

                // Only the sections selected when the fetch started are replaced; a section
                // unchecked at that time keeps its earlier value, which shows again once it is
                // checked.
                if (withTitle) lastTitleText = videoInformation.title;
                if (withDescription) lastDescText = videoInformation.description;
                if (withTags) lastTagsCsv = videoInformation.tags;

                ixdetix_edit_title.setText(lastTitleText);
                setDescriptionPreview(lastDescText);
                showTagsAsChips(lastTagsCsv);

                applySectionVisibility();
            } else {
                toast("Failed to retrieve video information");
            }
        }
    }

    /**
     * Plain holder passed from the background thread; its fields start empty, so an unselected
     * section reads as empty rather than null.
     */
    private static class VideoInformation {
        String title = "";
        String tags = "";
        String description = "";
    }

    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) requireContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Having no active network gives false, and a network that is still connecting counts as
        // connected.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    private boolean isValidYouTubeUrl(String url) {
        String youtubeRegex = "^(https?\\:\\/\\/)?(www\\.)?(youtube\\.com|youtu\\.?be)\\/.+$";
        return url.matches(youtubeRegex);
    }

    private String extractFullDescription(String html) {
        try {
            // Captures the text after the first "shortDescription":" up to the closing double-quote;
            // escaped characters such as \" belong to the text. It returns "" when there is no match
            // or when anything throws, so the description field is never null.
            Pattern pattern = Pattern.compile("\"shortDescription\":\"([^\"\\\\]*(?:\\\\.[^\"\\\\]*)*)\"", Pattern.DOTALL);
            Matcher matcher = pattern.matcher(html);
            // Only the first occurrence is used; group 1 is still JSON-escaped, so it is unescaped
            // before it is returned.
            if (matcher.find()) {
                return unescapeJson(matcher.group(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private String unescapeJson(String str) {
        if (str == null) return "";
        return str.replace("\\n", "\n")
                .replace("\\\"", "\"")
                .replace("\\u0026", "&")
                .replace("\\u003c", "<")
                .replace("\\u003e", ">")
                .replace("\\/", "/");
    }

    /// In-app update

    private final InstallStateUpdatedListener installStateUpdatedListener = state -> {
        // Acts only on the DOWNLOADED state, offering an Install action that calls completeUpdate;
        // the indefinite snackbar stays until it is acted on or replaced.
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            Snackbar snackbar = Snackbar.make(requireActivity().findViewById(android.R.id.content),
                    "New app is ready!",
                    Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction("Install", view -> mAppUpdateManager.completeUpdate());
            snackbar.show();
        }
    };

    private void inAppUpdate() {
        // Starts the immediate, full-screen update only when an update is available and that type
        // is allowed; the activity receives the outcome under request code RC_APP_UPDATE.
        mAppUpdateManager = AppUpdateManagerFactory.create(requireContext());
        mAppUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(appUpdateInfo -> {
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                            && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        try {
                            mAppUpdateManager.startUpdateFlowForResult(
                                    appUpdateInfo,
                                    AppUpdateType.IMMEDIATE,
                                    requireActivity(),
                                    RC_APP_UPDATE);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }
                });
        // The listener is registered on every onCreateView, since a new manager is created each
        // time, and unregistered in onDestroyView.
        mAppUpdateManager.registerListener(installStateUpdatedListener);
    }

    private void initAdmobAd() {
        // The device id resource is registered as a test device only when it is longer than 12
        // characters, and this global configuration is set before initialize.
        if (getString(R.string.device_id).length() > 12) {
            List<String> testDeviceIds = Arrays.asList(getString(R.string.device_id));
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);
        }

        // The completion callback does nothing, and the interstitial load that follows does not
        // wait for it.
        MobileAds.initialize(requireContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
    }

    private void loadFullscreenAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // The unit id comes from a string resource. After a dismissal a fresh ad is loaded, while
        // a failure to show or to load just clears the field with no retry until the next
        // onCreateView.
        InterstitialAd.load(
                requireContext(),
                getString(R.string.admob_INTERSTITIAL_UNIT_ID),
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;

                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                mInterstitialAd = null;
                                loadFullscreenAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                mInterstitialAd = null;
                            }

                            @Override
                            public void onAdClicked() {
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        mInterstitialAd = null;
                    }
                }
        );
    }

    // Chips / tags

    private void addChip(String tag) {
        // Duplicates are skipped without regard to case, so the keywords Music, music and MUSIC
        // yield a single chip reading Music, the first spelling seen.
        for (int i = 0; i < chipGroupTags.getChildCount(); i++) {
            View child = chipGroupTags.getChildAt(i);
            if (child instanceof Chip) {
                String existing = ((Chip) child).getText().toString();
                if (existing.equalsIgnoreCase(tag)) return;
            }
        }

        // The theme wrapper applies the pill chip style to this chip; the chip is neither
        // clickable nor checkable, and only its close icon reacts.
        Chip chip = new Chip(new ContextThemeWrapper(requireContext(), R.style.YouTubePillChip));
        chip.setText(tag);
        chip.setClickable(false);
        chip.setCheckable(false);
        chip.setEnsureMinTouchTargetSize(false);

        chip.setCloseIconVisible(true);
        // Removing a chip changes only the view, not lastTagsCsv, so the tag copy skips it; when
        // the last chip goes, the empty tags field is shown again.
        chip.setOnCloseIconClickListener(v -> {
            chipGroupTags.removeView(chip);
            updateTagCount();
            if (chipGroupTags.getChildCount() == 0) {
                ixdetix_edit_tags.setVisibility(View.VISIBLE);
                chipGroupTags.setVisibility(View.GONE);
            }
        });

        chipGroupTags.addView(chip);
        updateTagCount();
    }

    private void showTagsAsChips(String tags) {
        // The group is cleared first, so it is rebuilt from the string rather than appended to.
        chipGroupTags.removeAllViews();
        if (tags == null) tags = "";

        tags = tags.trim();
        if (tags.isEmpty()) {
            ixdetix_edit_tags.setVisibility(View.VISIBLE);
            chipGroupTags.setVisibility(View.GONE);
            updateTagCount();
            return;
        }

        ixdetix_edit_tags.setVisibility(View.GONE);
        chipGroupTags.setVisibility(View.VISIBLE);

        // Splits on commas, trims each part and drops empty parts, so "a, , b ,a" gives chips a
        // and b.
        for (String t : tags.split(",")) {
            String clean = t.trim();
            if (!clean.isEmpty()) addChip(clean);
        }
        // addChip already updates the count per chip; this call covers a string such as " , "
        // whose parts are all empty and leave zero chips.
        updateTagCount();
    }

    private String getTagsFromChips() {
        // Non-chip children are skipped and the separator goes only between items, so chips a and
        // b give "a, b" and no chips give an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chipGroupTags.getChildCount(); i++) {
            View v = chipGroupTags.getChildAt(i);
            if (v instanceof Chip) {
                String t = ((Chip) v).getText().toString();
                if (sb.length() > 0) sb.append(", ");
                sb.append(t);
            }
        }
        return sb.toString();
    }

    private void updateTagCount() {
        // Counts every child of the group, and only addChip adds children to it.
        tv_tag_count.setText("Tags: " + chipGroupTags.getChildCount());
    }
}
