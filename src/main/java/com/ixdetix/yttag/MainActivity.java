/*
 * Hosts the app's main screen. It applies the saved night mode, wires the drawer list and the
 * top-bar buttons, and swaps four fragments in one container from the bottom navigation. Shared
 * text or view links go to the tags fragment, either as arguments to a new instance or handed to
 * an existing one. An intent flag or the bell button opens the notification list on the back
 * stack. While the activity is started, a Firestore snapshot listener keeps an unseen-count badge
 * current by comparing document ids with ids saved as seen in preferences. A no-internet overlay
 * reflects a connectivity check made at startup and on retry.
 */
package com.ixdetix.yttag;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.ixdetix.yttag.Settings.SettingsActivity;
import com.ixdetix.yttag.TagGenerate.TagGenerateFragment;
import com.ixdetix.yttag.Tags.TagsFragment;
import com.ixdetix.yttag.ThumbDownload.ThumbDownloadFragment;
import com.ixdetix.yttag.Video.VideoFragment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Main host Activity with bottom navigation + drawer.
 * Includes an overlay that appears only when there is no Internet.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Badge over the bell. It shows the unseen count, written as "99+" above 99, and is hidden
     * when the count is zero or the snapshot fails.
     */
    private TextView tvBadge;
    /**
     * Holds the live snapshot listener. It is non-null only between startBadgeListener and
     * stopBadgeListener, so repeated onStart/onStop pairs never leave two listeners attached.
     */
    private ListenerRegistration badgeListener;

    DrawerLayout drawerLayout;
    ActionBarDrawerToggle toggle;

    FrameLayout btnMenuCircle;
    FrameLayout btnRightCircle;

    // Notification
    private FrameLayout btnRightNotification;

    private BottomNavigationView bottomNav;

    /**
     * Stores the theme choice: an absent value or 0 follows the system, 1 forces dark and 2 forces
     * light. The application class reads the same file and key.
     */
    private static final String PREFS = "theme_prefs";
    private static final String KEY_THEME = "theme_mode";

    /**
     * Preference file and key for the string set of document ids marked as seen. This class only
     * reads them, through getSeenIds.
     */
    private static final String SEEN_PREFS = "seen_prefs";
    private static final String KEY_SEEN_IDS = "seen_ids";

    ImageView   imageMenu;

    private View topBar;
    private View noInternetInclude; // <include id="@+id/no_internet_include">

    // Remember last selected bottom-nav item
    private int lastSelectedNavId = R.id.nav_yt_tech;

    /**
     * Created in setupDrawerRecycler. It stays null when the layout has no drawer list.
     */
    private DrawerAdapter drawerAdapter;

    // Notification runtime permission code
    private static final int REQ_NOTI_PERMISSION = 200;

    /**
     * Order matters. Night mode is set before super.onCreate so the first inflation already uses
     * it. All listeners are wired before any intent handling, and the default fragment is added
     * only when there is no saved state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 1) Apply saved theme BEFORE super.onCreate (keeps theme on activity recreation)
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        // An unset key reads as 0, so a fresh install follows the system mode.
        int mode = sp.getInt(KEY_THEME, 0);
        if (mode == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else if (mode == 2) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }

        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        setContentView(R.layout.activity_main);

        // 3) Core views
        drawerLayout    = findViewById(R.id.drawer_layout);
        imageMenu       = findViewById(R.id.imageMenu);
        btnMenuCircle   = findViewById(R.id.btn_menu_circle);
        btnRightCircle  = findViewById(R.id.btn_right_circle);

        topBar          = findViewById(R.id.top_bar_exact);
        noInternetInclude = findViewById(R.id.no_internet_include);

        // Notification bell (in topbar)
        btnRightNotification = findViewById(R.id.btn_right_notification);

        bottomNav = findViewById(R.id.bottom_nav);
        tvBadge = findViewById(R.id.tv_badge);

        // Re-apply status-bar icons based on actual mode (full dark support)
        WindowInsetsControllerCompat insets =
                new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        // Reads the resolved night bit from the configuration rather than the saved preference, so
        // the follow-system case uses the real mode. Light status bar appearance (dark icons) is
        // used only when the UI is not dark.
        boolean isDarkUi = (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        insets.setAppearanceLightStatusBars(!isDarkUi);

        // Handle top inset to keep your header under the status bar
        if (topBar != null) {
            // Pads the top bar by the status bar height each time insets are dispatched and keeps
            // its other paddings. The insets are returned unconsumed, so other views still receive
            // them.
            ViewCompat.setOnApplyWindowInsetsListener(topBar, (view, windowInsets) -> {
                int top = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
                view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(), view.getPaddingBottom());
                return windowInsets;
            });
        }

        // 5) Drawer RecyclerView
        setupDrawerRecycler();

        // 6) Menu circle opens drawer
        if (btnMenuCircle != null) {
            // The circle button and the menu image both open the same start-side drawer.
            btnMenuCircle.setOnClickListener(v -> {
                if (drawerLayout != null) drawerLayout.openDrawer(GravityCompat.START);
            });
        }

        if (imageMenu != null) {
            imageMenu.setOnClickListener(v -> {
                if (drawerLayout != null) drawerLayout.openDrawer(GravityCompat.START);
            });
        }



        // Right circle button opens settings
        if (btnRightCircle != null) {
            btnRightCircle.setOnClickListener(v ->
                    startActivity(new Intent(MainActivity.this, SettingsActivity.class))
            );
        }

        // Notification button opens NewNoFragment (push list)
        if (btnRightNotification != null) {
            // The bell goes through the permission check. On Android 13 and later without the
            // notification permission, the list opens only after the permission is granted.
            btnRightNotification.setOnClickListener(v ->
                    openNewNoFragmentWithPermissionCheck()
            );
        }

        // 7) Bottom navigation
        if (bottomNav != null) {
            // Show all labels
            bottomNav.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);
            bottomNav.setItemHorizontalTranslationEnabled(false);

            // Default tab
            bottomNav.setSelectedItemId(R.id.nav_yt_tech);
            // Selection was set before the listener below is attached, so it triggers no fragment
            // transaction. The default fragment is added separately further down.
            lastSelectedNavId = R.id.nav_yt_tech;

            // Each tab replaces the container with a new fragment instance under a fixed tag.
            // YT_TECH is the tag the share handler looks up. Returning false for an unknown item
            // leaves the selection unchanged.
            bottomNav.setOnItemSelectedListener(item -> {
                lastSelectedNavId = item.getItemId(); // remember last tab

                if (item.getItemId() == R.id.nav_yt_tech) {
                    showTopBar(true);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, new TagsFragment(), "YT_TECH")
                            .commit();
                    return true;
                }

                if (item.getItemId() == R.id.nav_tech_generate) {
                    showTopBar(true);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, new TagGenerateFragment(), "TECH_GEN")
                            .commit();
                    return true;
                }

                if (item.getItemId() == R.id.nav_thumb_download) {
                    showTopBar(true);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, new ThumbDownloadFragment(), "THUMB_DL")
                            .commit();
                    return true;
                }

                if (item.getItemId() == R.id.nav_tech_Video) {
                    showTopBar(true);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, new VideoFragment(), "VIDEO")
                            .commit();
                    return true;
                }

                return false;
            });
        }

        // 8) Default fragment on first launch
        if (savedInstanceState == null) {
            // Runs on first creation only. After recreation the fragment manager restores the
            // shown fragment, and adding another here would replace it.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new TagsFragment(), "YT_TECH")
                    .commit();
        }

        // Drawer toggle
        toggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open, R.string.close);
        if (drawerLayout != null) {
            drawerLayout.addDrawerListener(toggle);
        }
        // Aligns the toggle's indicator with the drawer's current open or closed state.
        toggle.syncState();


        // ⬇️ Ensure overlay reflects the current network state at startup
        updateNoInternetOverlay();

        // Back pressed -> pass through to the default back handling
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The callback disables itself so the dispatcher passes the press to the next
                // handler or the default action, such as popping the back stack or finishing. It
                // then re-enables itself. Left enabled, onBackPressed would re-enter this same
                // callback.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });

        // ===== 6.1) Handle initial share intent (cold start) =====
        // After recreation the link was already handled and the restored screen stays as it was.
        if (savedInstanceState == null) handleIncomingShareIntent(getIntent());
        // Unlike the share handler, this also runs on recreation. It acts only when the
        // open_notifications extra is true.
        handlePushNotificationOpen(getIntent());

        // Fires after each back stack change. Popping the NEW_NO entry brings the previous
        // fragment back into the container, which shows the top bar again.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            Fragment current =
                    // নিজের container id
                    getSupportFragmentManager()
                            .findFragmentById(R.id.fragment_container);

            if (current instanceof NewNoFragment) {
                showTopBar(false);   // 🔥 Notification screen এ top_bar বন্ধ
            } else {
                showTopBar(true);    // অন্য স্ক্রিনে top_bar দেখানো
            }
        });

    }

    /**
     * Show or hide the top bar.
     */
    private void showTopBar(boolean show) {
        if (topBar != null) {
            topBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The badge listener lives only while the activity is started, and onStop removes it so no
        // Firestore updates reach a stopped screen.
        startBadgeListener();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopBadgeListener();
    }

    /**
     * Removes any earlier registration, hides the badge until the first snapshot arrives, then
     * recomputes the count on every snapshot of the whole collection.
     */
    private void startBadgeListener() {
        if (tvBadge == null) return;

        stopBadgeListener();

        // শুরুতে badge hide
        tvBadge.setVisibility(TextView.GONE);

        badgeListener = FirebaseFirestore.getInstance()
                .collection("TAG_SEO")
                .addSnapshotListener((snap, error) -> {
                    // An error or a missing snapshot hides the badge rather than leaving a stale
                    // count.
                    if (error != null || snap == null) {
                        tvBadge.setVisibility(TextView.GONE);
                        return;
                    }

                    // The unseen count is the document count minus the documents whose ids are
                    // stored locally as seen. Seen ids are re-read on every snapshot, so marks
                    // saved elsewhere count on the next update. Seen ids of documents no longer in
                    // the collection do not count. Example: total 150, 20 of them seen, gives 130,
                    // shown as "99+".
                    int total = snap.size();
                    int seenCount = countSeen(snap);

                    int unseen = total - seenCount;
                    if (unseen < 0) unseen = 0;   // safety

                    Log.d("BADGE", "total=" + total + ", seenLocal=" + seenCount + ", unseen=" + unseen);

                    if (unseen <= 0) {
                        tvBadge.setVisibility(TextView.GONE);
                    } else {
                        tvBadge.setVisibility(TextView.VISIBLE);
                        // For example, 100 unseen shows "99+" and 7 shows "7".
                        tvBadge.setText(unseen > 99 ? "99+" : String.valueOf(unseen));
                    }
                });
    }


    private void stopBadgeListener() {
        if (badgeListener != null) {
            badgeListener.remove();
            badgeListener = null;
        }
    }

    // ===== 6.2) Public API: force refresh badge right after user visits NewNoFragment =====
    public void refreshBadgeNow() {
        // A one-shot read of the same collection with the same arithmetic as the listener, called
        // right after the notification list opens. Only a success listener is attached, so on
        // failure the badge keeps what it showed.
        if (tvBadge == null) return;

        FirebaseFirestore.getInstance()
                .collection("TAG_SEO")   // একই কালেকশন
                .get()
                .addOnSuccessListener(snap -> {
                    int total = snap.size();
                    int seenCount = countSeen(snap);

                    int unseen = total - seenCount;
                    if (unseen < 0) unseen = 0;

                    if (unseen <= 0) {
                        tvBadge.setVisibility(TextView.GONE);
                    } else {
                        tvBadge.setVisibility(TextView.VISIBLE);
                        tvBadge.setText(unseen > 99 ? "99+" : String.valueOf(unseen));
                    }
                });
    }

    /** How many of the snapshot's documents are stored locally as seen. */
    private int countSeen(QuerySnapshot snap) {
        Set<String> seenIds = getSeenIds();
        int seen = 0;
        // Counts set lookups over the snapshot's documents. For example, documents a, b and c with
        // seen ids {b, x} give 1.
        for (DocumentSnapshot doc : snap.getDocuments()) if (seenIds.contains(doc.getId())) seen++;
        return seen;
    }

    private Set<String> getSeenIds() {
        SharedPreferences sp = getSharedPreferences(SEEN_PREFS, MODE_PRIVATE);
        // Android's getStringSet result must not be modified by callers, so a copy is returned. An
        // absent key yields an empty set.
        Set<String> saved = sp.getStringSet(KEY_SEEN_IDS, new HashSet<>());
        return new HashSet<>(saved);   // copy করে দেওয়া ভালো, modify না করি
    }


    // ===== 5) Central handler for share intents =====
    private void handleIncomingShareIntent(Intent intent) {
        if (intent == null) return;

        // Takes the first non-blank source in this order: the internal sharedLink extra, then
        // EXTRA_TEXT of a SEND action, then the data URI of a VIEW action. For example, SEND text
        // padded with spaces yields the trimmed text.
        String sharedUrl = null;

        // 1) Internal code quick path (already prepared url)
        String provided = intent.getStringExtra("sharedLink");
        if (provided != null && !provided.trim().isEmpty()) {
            sharedUrl = provided.trim();
        }

        // 2) Classic Share from other apps (ACTION_SEND)
        if (sharedUrl == null && Intent.ACTION_SEND.equals(intent.getAction())) {
            String plain = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (plain != null && !plain.trim().isEmpty()) {
                sharedUrl = plain.trim();
            }
        }

        // 3) Deep link style (VIEW)
        if (sharedUrl == null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            if (intent.getData() != null) {
                // The data URI is used as given, without trimming.
                sharedUrl = intent.getData().toString();
            }
        }

        if (sharedUrl != null && !sharedUrl.isEmpty()) {
            // Selecting the tab already shown would queue a fresh fragment in place of the one
            // that receives the URL below, so only another tab is switched.
            if (bottomNav != null && bottomNav.getSelectedItemId() != R.id.nav_yt_tech) {
            bottomNav.setSelectedItemId(R.id.nav_yt_tech);
        }

        // On a cold start the default TagsFragment commit from onCreate has not executed yet,
        // because commits are asynchronous. The lookup then returns null, and a new fragment
        // carrying the URL in its arguments replaces it. When the tagged fragment already exists,
        // the URL goes straight to it.
        TagsFragment f = (TagsFragment) getSupportFragmentManager().findFragmentByTag("YT_TECH");
        if (f == null) {
            f = new TagsFragment();
            Bundle args = new Bundle();
            args.putString("sharedLink", sharedUrl);
            f.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, f, "YT_TECH")
                    .commit();
        } else {
            f.receiveSharedUrl(sharedUrl);
        }

        // a small cleanup (optional)
        intent.removeExtra(Intent.EXTRA_TEXT);
        // Removing the extras keeps a later read of this same intent object from treating the link
        // as new.
        intent.removeExtra("sharedLink");
    }
}

    // ===== 6.3) onNewIntent -> handle new share / notification intents =====
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent. Both handlers then run on it, so one
        // intent can carry a link and the notification flag together.
        setIntent(intent);
        handleIncomingShareIntent(intent);
        handlePushNotificationOpen(intent);
    }


    /**
     * Builds a fixed list of section rows and item rows and passes it to the adapter. Each item
     * row carries the menu id that the click callback below uses to choose an action, plus an
     * icon, a label and a color resource.
     */
    private void setupDrawerRecycler() {
        androidx.recyclerview.widget.RecyclerView rv =
                findViewById(R.id.rv_drawer);

        if (rv == null) return;

        rv.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(this));

        java.util.List<DrawerAdapter.Row> rows = Arrays.asList(
                new DrawerAdapter.ItemRow(R.id.home,
                        R.drawable.ic_home, "Home", R.color.brand_tiktok),
                new DrawerAdapter.ItemRow(R.id.dark,
                        R.drawable.ic_dark, "Dark Themes", R.color.brand_youtube),

                new DrawerAdapter.SectionRow("CONTACT"),
                new DrawerAdapter.ItemRow(R.id.gmail,
                        R.drawable.ic_gmail, "Email / Contact Us", R.color.brand_email),
                new DrawerAdapter.ItemRow(R.id.whatsapp,
                        R.drawable.ic_whatsapp, "WhatsApp", R.color.brand_whatsapp),
                new DrawerAdapter.SectionRow("SOCIAL"),
                // SOCIAL
                new DrawerAdapter.ItemRow(R.id.youtube,
                        R.drawable.ic_youtube, "YouTube Channel", R.color.brand_youtube),
                new DrawerAdapter.ItemRow(R.id.Facebook,
                        R.drawable.ic_facebook, "Facebook Page", R.color.brand_facebook),

                new DrawerAdapter.ItemRow(R.id.instagram,
                        R.drawable.ic_instagram, "Instagram Profile", R.color.brand_instagram),

                new DrawerAdapter.ItemRow(R.id.towtter,
                        R.drawable.ic_twitter, "Twitter / X", R.color.brand_twitter),
                new DrawerAdapter.ItemRow(R.id.tiktok,
                        R.drawable.ic_tik_tok, "TikTok", R.color.brand_tiktok),

                new DrawerAdapter.ItemRow(R.id.telegram,
                        R.drawable.ic_telegram, "Telegram", R.color.brand_telegram),


                new DrawerAdapter.SectionRow("APP"),
                new DrawerAdapter.ItemRow(R.id.share,
                        R.drawable.ic_share_e, "Share App", R.color.brand_email),
                new DrawerAdapter.ItemRow(R.id.update,
                        R.drawable.ic_star, "Rate on Play Store", R.color.brand_youtube),
                new DrawerAdapter.SectionRow("LEGAL"),
                new DrawerAdapter.ItemRow(R.id.police,
                        R.drawable.ic_privacy_settings, "Privacy Policy", R.color.brand_twitter)
        );

        // Matches the clicked row's id against the menu ids in sequence. Any click, matched or
        // not, closes the drawer afterwards.
        drawerAdapter = new DrawerAdapter(this, rows, row -> {
            String TAGS_SUBJECT = "Tags SEO";

            if (row.id == R.id.home) {
                Toast.makeText(this, "Home", Toast.LENGTH_SHORT).show();
            } else if (row.id == R.id.dark) {
                // The Dark Themes row opens the settings screen instead of switching the theme
                // here.
                startActivity(new Intent(this, SettingsActivity.class));
            } else if (row.id == R.id.gmail) {
                openEmail("contact@mail.example", "Contact - " + TAGS_SUBJECT);
            } else if (row.id == R.id.whatsapp) {
                // WhatsApp chat
                openWhatsAppChat("+8801700000000", "Assalamu Alaikum, I want to contact you.");
            } else if (row.id == R.id.youtube) {
                openLink("https://www.youtube.com/channel/example-channel");
            } else if (row.id == R.id.Facebook) {
                openLink("https://www.facebook.com/example.page");
            } else if (row.id == R.id.instagram) {
                openLink("https://www.instagram.com/example_profile");
            } else if (row.id == R.id.towtter) {
                openLink("https://x.com/example_user");
            } else if (row.id == R.id.tiktok) {
                openLink("https://www.tiktok.com/@example.user");
            } else if (row.id == R.id.telegram) {
                openLink("https://t.me/example_channel");
            } else if (row.id == R.id.share) {
                // Shares the store page of this package through a chooser. The link is built from
                // getPackageName, so it follows the application id.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, TAGS_SUBJECT);
                share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                startActivity(Intent.createChooser(share, "Share Tags SEO"));
            } else if (row.id == R.id.update) {
                openLink("https://play.google.com/store/apps/details?id=" + getPackageName());
            } else if (row.id == R.id.police) {
                openLink("https://sites.google.com/view/example-privacy");
            }

            if (drawerLayout != null) drawerLayout.closeDrawer(GravityCompat.START);
        });

        rv.setAdapter(drawerAdapter);
        // Marks Home as the initially selected row.
        drawerAdapter.setSelectedId(R.id.home);
    }


    private void openLink(String url) {
        try {
            // Any failure to start, such as no app handling the URI, shows a short toast instead
            // of propagating.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, "This link couldn't be opened.", Toast.LENGTH_SHORT).show();
        }
    }

    private void openEmail(String emailTo, String subject) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            // SENDTO with a mailto URI limits the matching apps to email clients.
            intent.setData(Uri.parse("mailto:" + emailTo));
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "No email app found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Strips spaces, dashes, parentheses and plus signs from the number, so "+1 (23) 4-5" becomes
     * "12345", and null becomes an empty string. It then tries three targets in order, stopping at
     * the first that starts: the app's send URI bound to its package, the wa.me web link, then the
     * store listing.
     */
    private void openWhatsAppChat(String phoneNumber, String message) {
        // 1) Phone number clean & normalize
        String number = (phoneNumber == null) ? "" : phoneNumber.trim()
                .replace(" ", "")
                .replace("-", "")
                .replace("(", "")
                .replace(")", "")
                .replace("+", "");

        // Drop a redundant 0 after the 880 country code: 8800... -> 880...
        if (number.startsWith("8800")) {
            number = "880" + number.substring(4);
        }

        // Percent-encoded once and reused in both URI forms.
        String encodedMsg = Uri.encode(message);

        // 2) Try WhatsApp app first (best UX)
        try {
            Uri waUri = Uri.parse("whatsapp://send?phone=" + number + "&text=" + encodedMsg);
            Intent waIntent = new Intent(Intent.ACTION_VIEW, waUri);
            // Binding the intent to one package makes startActivity throw when that app is absent,
            // which falls through to the web link.
            waIntent.setPackage("com.whatsapp"); // force WhatsApp
            startActivity(waIntent);
            return;
        } catch (Exception ignored) {}

        // 3) Fallback: open wa.me link (works even when app deep link fails)
        try {
            String url = "https://wa.me/" + number + "?text=" + encodedMsg;
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(webIntent);
            return;
        } catch (Exception ignored) {}

        // 4) Last fallback: open Play Store to install WhatsApp
        try {
            Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.whatsapp"));
            startActivity(market);
        } catch (Exception e) {
            // If the market scheme has no handler, the store's web page is opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp")));
        }
    }

    // ====================== NO-INTERNET OVERLAY ======================

    /**
     * Show/hide the "no internet" overlay.
     */
    private void updateNoInternetOverlay() {
        if (noInternetInclude == null) return;

        // Evaluated once per call. This method runs at startup and from the retry button.
        boolean hasNet = isNetworkConnected();

        // Overlay visibility
        noInternetInclude.setVisibility(hasNet ? View.GONE : View.VISIBLE);

        // "Try again" button: simply re-evaluate network state
        View tryBtn = noInternetInclude.findViewById(R.id.sajibno);
        if (tryBtn != null) {
            // Listeners are attached again on every call. setOnClickListener replaces the previous
            // listener, so repeated retries do not stack handlers.
            tryBtn.setOnClickListener(v -> updateNoInternetOverlay());
        }

        // "Check connection" hint: open Wi-Fi settings
        View hint = noInternetInclude.findViewById(R.id.tv_hint);
        if (hint != null) {
            hint.setOnClickListener(v -> {
                try {
                    // Opens the system Wi-Fi settings. If no activity can handle that, a toast is
                    // shown.
                    startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                } catch (Exception e) {
                    Toast.makeText(this, "Cannot open settings", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /** Returns true if there is any active, connected network. */
    private boolean isNetworkConnected() {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // Uses the active network's NetworkInfo. A null manager, no active network or any
            // exception counts as offline.
            NetworkInfo ni = (cm != null) ? cm.getActiveNetworkInfo() : null;
            return ni != null && ni.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Hides the top bar at once, because the back stack listener fires only after the commit
     * executes. The transaction goes on the back stack, so back returns to the previous tab's
     * fragment.
     */
    private void openNewNoFragment() {
        // Add new screen
        showTopBar(false);
        NewNoFragment f = new NewNoFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, f, "NEW_NO")
                .addToBackStack("NEW_NO")
                .commit();

        // Refresh the unseen badge count
        refreshBadgeNow();
    }

    // Android 13+ এ runtime permission চাইবে, permission থাকলে direct open করবে
    private void openNewNoFragmentWithPermissionCheck() {
        // When the permission is missing, the result arrives in onRequestPermissionsResult with
        // code 200, and the list opens there only if the user grants it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        REQ_NOTI_PERMISSION);
                return;
            }
        }
        openNewNoFragment();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQ_NOTI_PERMISSION) {
            // An empty result array, as when the request is interrupted, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openNewNoFragment();
            } else {
                Toast.makeText(this, "Notification permission denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Notification tap দিয়ে open হলে: open_notifications extra থাকলে সেই ফ্রাগমেন্ট খোলো
    private void handlePushNotificationOpen(Intent intent) {
        if (intent == null) return;

        // Defaults to false when the extra is absent, so ordinary launches keep the current
        // screen.
        boolean openNotifications = intent.getBooleanExtra("open_notifications", false);
        if (!openNotifications) return;

        // Also triggers a badge refresh through openNewNoFragment.
        openNewNoFragment();

        // একবারের জন্য handle, তারপর extra মুছে দাও
        intent.removeExtra("open_notifications");
    }

}
