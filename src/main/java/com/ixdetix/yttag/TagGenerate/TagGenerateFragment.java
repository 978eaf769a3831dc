/*
 * Builds a list of video tags from a keyword, shows each tag as a removable chip, and lets the
 * user copy them as one comma-separated string or clear them. The Generate button takes the typed
 * keyword or a random seed and expands it with generateAutoTrendingTags, using the selected mode
 * and the default locale's language. It then replaces both generatedTags and the chip board
 * through showTagsAsChips. The listeners share generatedTags, selectedMode and the last generated
 * keyword and mode, and onSaveInstanceState stores them so a recreated view shows the same board.
 * Every button and chip click first goes through showStartIoInterstitialIfReady, and the ad
 * banners are shown only when the configured app id passes hasValidStartAppId.
 */
package com.ixdetix.yttag.TagGenerate;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.ixdetix.yttag.R;
import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

public class TagGenerateFragment extends Fragment {

    // UI
    private EditText etKeyword;
    private TextView btnGenerate, btnCopy, btnClear;
    private Chip chipYoutube, chipShort, chipTrending;
    /**
     * Copy reads its text from the chips in this group, not from generatedTags.
     */
    private ChipGroup chipGroupGenerated;

    // Ad Views (optional)
    private Banner bannerTop, bannerBottom;
    private TextView adLabelTop, adLabelBottom;

    // Tags
    private final ArrayList<String> generatedTags = new ArrayList<>();

    // State keys
    private static final String KEY_LAST_KEYWORD = "last_keyword";
    private static final String KEY_TAGS_LIST = "generated_tags_list";
    private static final String KEY_SELECTED_MODE = "selected_mode"; // 0=YouTube,1=Shorts,2=Trending
    private static final String KEY_LAST_GEN_KEYWORD = "last_gen_keyword"; // last seed used for generation
    private static final String KEY_LAST_GEN_MODE = "last_gen_mode";
    /**
     * Holds only the trimmed text typed at the last Generate click and is restored into the
     * EditText. An auto-picked seed is never stored here.
     */
    private String lastKeyword = "";
    private int selectedMode = 0;

    // For preventing repeated same-seed generation
    private String lastGeneratedKeyword = "";
    /**
     * -1 never equals a real mode (0 to 2), so the first Generate is never treated as a repeat.
     */
    private int lastGeneratedMode = -1;

    // Ads
    private StartAppAd startAppInterstitial;

    public TagGenerateFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tag_generate, container, false);

        // UI bind
        etKeyword = view.findViewById(R.id.et_keyword);
        btnGenerate = view.findViewById(R.id.btn_generate);
        btnCopy = view.findViewById(R.id.btn_copy);
        btnClear = view.findViewById(R.id.btn_clear);

        chipYoutube = view.findViewById(R.id.chip_youtube);
        chipShort = view.findViewById(R.id.chip_short);
        chipTrending = view.findViewById(R.id.chip_trending);

        chipGroupGenerated = view.findViewById(R.id.chipGroupGenerated);

        bannerTop = view.findViewById(R.id.startio_banner_top);
        bannerBottom = view.findViewById(R.id.startio_banner_bottom);
        adLabelTop = view.findViewById(R.id.tv_ad_label_top);
        adLabelBottom = view.findViewById(R.id.tv_ad_label_bottom);

        // Ads init
        if (hasValidStartAppId()) {
            initStartIo();
            loadStartIoInterstitial();
            showBannersSafe();
        }

        // Restore state
        if (savedInstanceState != null) {
            lastKeyword = savedInstanceState.getString(KEY_LAST_KEYWORD, "");
            ArrayList<String> savedTags = savedInstanceState.getStringArrayList(KEY_TAGS_LIST);
            selectedMode = savedInstanceState.getInt(KEY_SELECTED_MODE, 0);
            lastGeneratedKeyword = savedInstanceState.getString(KEY_LAST_GEN_KEYWORD, "");
            lastGeneratedMode = savedInstanceState.getInt(KEY_LAST_GEN_MODE, -1);

            if (etKeyword != null) etKeyword.setText(lastKeyword);
            // Passing false restores the chip checks without wiping the tags restored below.
            setModeUI(selectedMode, false);

            // If the bundle has no list, generatedTags and the board are left as they are.
            if (savedTags != null) {
                generatedTags.clear();
                generatedTags.addAll(savedTags);
                showTagsAsChips(generatedTags);
            }
        } else {
            // A new fragment starts in mode 0 with no tags; one whose view comes back from the back
            // stack shows the mode and tags it kept.
            setModeUI(selectedMode, false);
            showTagsAsChips(generatedTags);
        }

        // ==========
        // Listeners
        // ==========

        // Mode chips
        chipYoutube.setOnClickListener(v -> {
            // Switching mode clears the board and resets the repeat guard, so the next Generate
            // with the same keyword is not swapped for a seed.
            showStartIoInterstitialIfReady();
            setModeUI(0, true);
        });
        chipShort.setOnClickListener(v -> {
            showStartIoInterstitialIfReady();
            setModeUI(1, true);
        });
        chipTrending.setOnClickListener(v -> {
            showStartIoInterstitialIfReady();
            setModeUI(2, true);
        });

        // Generate
        btnGenerate.setOnClickListener(v -> {
            showStartIoInterstitialIfReady();

            // A missing EditText counts as empty input, which leads to a random seed.
            final String typedKeyword = (etKeyword == null) ? "" : etKeyword.getText().toString().trim();

            // Decide effective keyword:
            // - If user typed something, use it.
            // - If empty, pick a random seed.
            String effectiveKeyword = TextUtils.isEmpty(typedKeyword) ? pickAutoSeed() : typedKeyword;

            // Avoid generating for the same keyword and mode twice in a row.
            if (effectiveKeyword.equalsIgnoreCase(lastGeneratedKeyword) && selectedMode == lastGeneratedMode) {
                // pick another seed to avoid exact same look/feel
                effectiveKeyword = pickAutoSeed();
            }

            // Save last typed
            lastKeyword = typedKeyword;

            // Build tags using effectiveKeyword + mode and current locale (Bangla tags if locale is Bangla)
            List<String> tags = generateAutoTrendingTags(effectiveKeyword, selectedMode);

            // Replace chips with fresh ones (clean board)
            generatedTags.clear();
            generatedTags.addAll(tags);
            showTagsAsChips(generatedTags);

            // Save "what we generated for"
            lastGeneratedKeyword = effectiveKeyword;
            // Example: typing "cat" twice in mode 0. The second click matches "cat" ignoring case
            // in the same mode, so a random seed such as "tech" is used instead. A third "cat"
            // click generates for "cat" again, because the last keyword is now the seed.
            lastGeneratedMode = selectedMode;
        });

        // Copy
        btnCopy.setOnClickListener(v -> {
            showStartIoInterstitialIfReady();
            String tags = getTagsFromChips();
            // The tags are joined as "a, b, c". An empty board only shows the toast.
            if (tags.isEmpty()) { toast("Nothing to copy"); return; }

            ClipboardManager cm = (ClipboardManager) requireContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("tags", tags));
            // The label passed to ClipData is "tags"; the clip text is the joined chip string.
            toast("Tags copied");
        });

        // Clear
        btnClear.setOnClickListener(v -> {
            showStartIoInterstitialIfReady();
            clearGenerated();
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_LAST_KEYWORD, lastKeyword);
        // The list field itself is stored. Any later change to it before the bundle is written
        // would show up in the bundle.
        outState.putStringArrayList(KEY_TAGS_LIST, generatedTags);
        outState.putInt(KEY_SELECTED_MODE, selectedMode);
        outState.putString(KEY_LAST_GEN_KEYWORD, lastGeneratedKeyword);
        outState.putInt(KEY_LAST_GEN_MODE, lastGeneratedMode);
    }

    // Mode UI
    private void setModeUI(int mode, boolean clearTags) {
        // This only keeps the three mode chips exclusive; it does not regenerate anything.
        selectedMode = mode;
        chipYoutube.setChecked(mode == 0);
        chipShort.setChecked(mode == 1);
        chipTrending.setChecked(mode == 2);
        if (clearTags) {
            clearGenerated();
            lastGeneratedKeyword = ""; // reset after explicit mode change
            lastGeneratedMode = -1;
        }
    }

    // Clear
    private void clearGenerated() {
        // The chips and the list are cleared together because copy reads the chips and state
        // saving reads the list.
        if (chipGroupGenerated != null) chipGroupGenerated.removeAllViews();
        generatedTags.clear();
    }

    // ===========
    // Tag Logic
    // ===========
    private List<String> generateAutoTrendingTags(String keyword, int mode) {
        boolean bn = isBanglaLocale();

        // LinkedHashSet drops exact duplicates (case-sensitive) and keeps insertion order until
        // the shuffle.
        Set<String> set = new LinkedHashSet<>();
        String k = keyword.trim();
        // The Generate path always passes a non-empty trimmed keyword or a seed, so this fallback
        // only covers a blank argument from elsewhere.
        if (k.isEmpty()) k = bn ? "ট্রেন্ডিং" : "trending";

        // Base variants
        set.add(k);
        // Spaces are removed for the hashtag: "game tips" becomes "#gametips".
        set.add("#" + k.replace(" ", ""));
        set.add(k + " 2025");
        if (bn) set.add(k + " ২০২৫");

        boolean youtube = (mode == 0);
        boolean shorts  = (mode == 1);
        boolean trend   = (mode == 2);

        // Bangla mode adds one extra base variant, so its totals are 24, 21 and 22 for modes 0, 1
        // and 2.
        if (bn) {
            if (youtube) addAll(set,
                    k + " রিভিউ",
                    k + " টিপস",
                    k + " \u099f\u09bf\u0989\u099f\u09cb\u09b0\u09bf\u09af\u09bc\u09be\u09b2",
                    k + " গাইড",
                    "সেরা " + k,
                    "নতুন " + k,
                    k + " দাম",
                    k + " তুলনা",
                    k + " আপডেট");
            if (shorts) addAll(set,
                    k + " শর্টস",
                    k + " শর্ট ভিডিও",
                    k + " রিলস",
                    k + " দ্রুত টিপস",
                    k + " ১ মিনিট",
                    k + " ভাইরাল শর্টস");
            if (trend) addAll(set,
                    k + " ট্রেন্ডিং",
                    k + " ভাইরাল",
                    k + " নতুন ট্রেন্ড",
                    k + " লুকানো ফিচার",
                    k + " ফার্স্ট লুক",
                    "টপ ট্রেন্ডিং",
                    "সিক্রেট টিপস");
            // general bangla add-ons
            addAll(set,
                    "ভাইরাল ভিডিও",
                    "ট্রেন্ডিং ভিডিও",
                    "ফেসবুক ভাইরাল",
                    "ইউটিউব ট্রেন্ডিং",
                    "বাংলা টিপস",
                    "বাংলাদেশ ট্রেন্ড");
        } else {
            if (youtube) addAll(set,
                    k + " review",
                    k + " tutorial",
                    k + " guide",
                    "best " + k,
                    "new " + k,
                    k + " tips",
                    k + " tricks",
                    k + " update",
                    k + " vs",
                    k + " price");
            if (shorts) addAll(set,
                    k + " shorts",
                    k + " short video",
                    k + " reels",
                    k + " quick tips",
                    k + " in 30 sec",
                    k + " viral shorts");
            if (trend) addAll(set,
                    k + " trending",
                    k + " viral",
                    k + " new trend",
                    k + " hidden features",
                    k + " first look",
                    "top trending",
                    "secret tips");
            // English totals are 25 for mode 0 (3 base + 10 + 7 + 5), 21 for mode 1 and 22 for
            // mode 2, minus any duplicates.
            addAll(set,
                    "viral video",
                    "trending video",
                    "youtube trending",
                    "facebook viral",
                    "must watch",
                    "life hacks",
                    "latest update");
        }

        // General SEO boosters
        addAll(set,
                "content creator",
                "youtube creator",
                "video tips",
                "grow on youtube",
                "increase views");

        // The shuffle gives a different order on every Generate, even for the same keyword and
        // mode.
        List<String> all = new ArrayList<>(set);
        Collections.shuffle(all);
        int max = 25;
        // With the lists as written, the set never exceeds 25 entries, so this cap only reorders
        // and never truncates. subList returns a view backed by all.
        return (all.size() > max) ? all.subList(0, max) : all;
    }

    /**
     * Trims each entry and skips null or blank ones before adding, so padded strings cannot form
     * separate set entries.
     */
    private void addAll(Set<String> set, String... arr) {
        for (String s : arr) {
            if (s != null) {
                String t = s.trim();
                if (!t.isEmpty()) set.add(t);
            }
        }
    }

    // ===========
    // Auto Seeds
    // ===========
    private String pickAutoSeed() {
        boolean bn = isBanglaLocale();

        String[] EN = new String[]{
                "tech", "android", "iphone", "gaming", "football", "cricket",
                "recipe", "travel", "vlog", "ai", "editing", "fitness",
                "study", "motivation", "news", "shorts", "funny", "music"
        };

        String[] BN = new String[]{
                "টেক", "\u0985\u09cd\u09af\u09be\u09a8\u09cd\u09a1\u09cd\u09b0\u09af\u09bc\u09c7\u09a1", "আইফোন", "গেমিং", "ক্রিকেট", "ফুটবল",
                "রেসিপি", "ভ্রমণ", "ভ্লগ", "এআই", "এডিটিং", "ফিটনেস",
                "\u09aa\u09dc\u09be\u09b6\u09cb\u09a8\u09be", "মোটিভেশন", "সংবাদ", "শর্টস", "ফানি", "মিউজিক"
        };

        // Both arrays have 18 entries, so nextInt returns an index from 0 to 17. The pick is not
        // checked against the last generated keyword.
        Random r = new Random(System.currentTimeMillis());
        if (bn) {
            return BN[r.nextInt(BN.length)];
        } else {
            return EN[r.nextInt(EN.length)];
        }
    }

    /**
     * Only the language code is compared, so any region variant with language "bn" selects the
     * Bangla lists.
     */
    private boolean isBanglaLocale() {
        try {
            Locale def = Locale.getDefault();
            String lang = def != null ? def.getLanguage() : "";
            return "bn".equalsIgnoreCase(lang);
        } catch (Exception ignored) { }
        return false;
    }

    // Single chip (dupes-safe)
    private void addChip(String text) {
        // The duplicate check ignores case, so "Tech" is skipped when a "tech" chip exists.
        // generatedTags may then hold an entry that has no chip. Each insert scans all existing
        // chips.
        for (int i = 0; i < chipGroupGenerated.getChildCount(); i++) {
            View v = chipGroupGenerated.getChildAt(i);
            if (v instanceof Chip) {
                if (((Chip) v).getText().toString().equalsIgnoreCase(text)) return;
            }
        }

        Chip chip = new Chip(requireContext());
        chip.setText(text);

        // The chip body does nothing when tapped; only the close icon acts.
        chip.setClickable(false);
        chip.setCheckable(false);
        chip.setEnsureMinTouchTargetSize(false);
        chip.setTextAppearance(requireContext(), R.style.YouTubePillChip);

        chip.setCloseIconVisible(true);
        // The close icon removes this chip and the first equal string from generatedTags. text is
        // already trimmed, as the generator's entries are, so the two normally match.
        chip.setOnCloseIconClickListener(x -> {
            showStartIoInterstitialIfReady();
            chipGroupGenerated.removeView(chip);
            generatedTags.remove(text);
        });

        chipGroupGenerated.addView(chip);
    }

    private void showTagsAsChips(List<String> tags) {
        // Clears the board on every call and redraws it from scratch, so calling this twice does
        // not duplicate chips.
        chipGroupGenerated.removeAllViews();
        if (tags == null) return;
        for (String t : tags) {
            String cleaned = t.trim();
            // Blank entries are skipped without being removed from the caller's list.
            if (cleaned.isEmpty()) continue;
            addChip(cleaned);
        }
    }

    private String getTagsFromChips() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chipGroupGenerated.getChildCount(); i++) {
            View v = chipGroupGenerated.getChildAt(i);
            if (v instanceof Chip) {
                Chip chip = (Chip) v;
                // Inserts the separator only between chips, so there is no leading or trailing
                // comma.
                if (sb.length() > 0) sb.append(", ");
                sb.append(chip.getText().toString());
            }
        }
        return sb.toString();
    }

    private void toast(String msg) {
        // requireContext throws if the fragment is detached, so this must only run while it is
        // attached.
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
    }

    // ===========
    // Ads (StartIO)
    // ===========
    private boolean hasValidStartAppId() {
        try {
            String id = getString(R.string.startapp_app_id);
            // Returns true only when the trimmed id is longer than 5 characters and does not
            // contain "ON". Any exception while reading the string returns false.
            return id != null && id.trim().length() > 5 && !id.contains("ON");
        } catch (Exception ignored) {
            return false;
        }
    }

    private void initStartIo() {
        StartAppSDK.init(requireContext(), getString(R.string.startapp_app_id), false);
    }

    /**
     * This runs only after the id check passes. Otherwise the banners keep the visibility set by
     * the layout.
     */
    private void showBannersSafe() {
        if (bannerTop != null) bannerTop.setVisibility(View.VISIBLE);
        if (bannerBottom != null) bannerBottom.setVisibility(View.VISIBLE);
        if (adLabelTop != null) adLabelTop.setVisibility(View.VISIBLE);
        if (adLabelBottom != null) adLabelBottom.setVisibility(View.VISIBLE);
    }

    /**
     * Each call replaces the previous StartAppAd instance with a new one and starts loading it in
     * AUTOMATIC mode.
     */
    private void loadStartIoInterstitial() {
        startAppInterstitial = new StartAppAd(requireContext());
        startAppInterstitial.loadAd(StartAppAd.AdMode.AUTOMATIC);
    }

    private void showStartIoInterstitialIfReady() {
        // The isAdded check keeps requireContext in loadStartIoInterstitial from throwing once the
        // fragment has been detached.
        if (!isAdded() || !hasValidStartAppId()) return;
        try {
            // A new load starts in every branch: after showing the ad, when no ad is ready yet,
            // and after any exception. Each click therefore replaces the interstitial instance.
            if (startAppInterstitial != null && startAppInterstitial.isReady()) {
                startAppInterstitial.showAd();
                loadStartIoInterstitial();
            } else {
                loadStartIoInterstitial();
            }
        } catch (Exception ignored) {
            loadStartIoInterstitial();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The ad references are dropped with the view and rebound by the next onCreateView.
        // generatedTags and selectedMode stay in fields, which is why the no-bundle branch there
        // redraws them.
        bannerTop = null;
        bannerBottom = null;
        adLabelTop = null;
        adLabelBottom = null;
        startAppInterstitial = null;
    }
}
