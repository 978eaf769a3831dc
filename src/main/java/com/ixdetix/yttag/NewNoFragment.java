/*
 * Shows a live list of documents from the Firestore collection "TAG_SEO", with each row marked
 * seen or unseen from a set of ids kept in SharedPreferences. The first snapshot fills the whole
 * list and reverses it. Later snapshots apply only their document changes, inserting new entries
 * at the top. Tapping a row marks it seen, asks MainActivity to refresh its badge, and then opens
 * either a web address or an app screen chosen by a code. The snapshot listener is attached in
 * onCreateView and removed in onDestroyView.
 */
package com.ixdetix.yttag;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.ixdetix.yttag.TagGenerate.TagGenerateFragment;
import com.ixdetix.yttag.Tags.TagsFragment;
import com.ixdetix.yttag.ThumbDownload.ThumbDownloadFragment;
import com.ixdetix.yttag.Video.VideoFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class NewNoFragment extends Fragment {

    private RecyclerView rvNotifications;
    private ShimmerFrameLayout shimmerContainer;

    private FirebaseFirestore db;

    /**
     * The adapter holds this same list instance, so every change here must be followed by a
     * matching adapter notify call.
     */
    private ArrayList<NotificationModel> list;
    private NotificationAdapter adapter;
    private View root;

    /**
     * Handle for the live listener, kept so it can be removed when the view goes away.
     */
    private ListenerRegistration registration;

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        root = inflater.inflate(R.layout.fragment_new_no, container, false);

        rvNotifications = root.findViewById(R.id.rv_notifications);
        shimmerContainer = root.findViewById(R.id.shimmerContainer);

        root.findViewById(R.id.btn_back).setOnClickListener(v -> {
            if (getActivity() != null) getActivity().onBackPressed();
        });

        db = FirebaseFirestore.getInstance();
        list = new ArrayList<>();
        adapter = new NotificationAdapter(list);

        rvNotifications.setLayoutManager(new LinearLayoutManager(requireContext()));
        rvNotifications.setAdapter(adapter);

        loadRealtimeNotifications();

        return root;
    }

    private void loadRealtimeNotifications() {
        showLoading(true);

        // Drops any earlier listener so that a repeated call never leaves two listeners feeding
        // the same list.
        if (registration != null) {
            registration.remove();
            registration = null;
        }

        registration = db.collection("TAG_SEO")
                .addSnapshotListener((value, error) -> {

                    // Ignores callbacks after the fragment detaches, since getSeenIds calls
                    // requireContext, which would throw.
                    if (!isAdded()) return;

                    if (error != null) {
                        Log.e("FIRESTORE", "Error: " + error.getMessage());
                        showLoading(false);
                        return;
                    }

                    if (value == null) {
                        Log.e("FIRESTORE", "Snapshots null");
                        showLoading(false);
                        return;
                    }

                    // The seen set is read once per snapshot and shared by every model built from
                    // it.
                    Set<String> seenIds = getSeenIds();

                    // An empty list is treated as the first load: the whole snapshot is copied and
                    // reversed, so the snapshot's last document appears first. While the
                    // collection stays empty, every snapshot takes this path again.
                    if (list.isEmpty()) {
                        list.clear();

                        for (DocumentSnapshot doc : value.getDocuments()) {
                            NotificationModel m = buildModel(doc, seenIds);
                            list.add(m);
                        }

                        Collections.reverse(list);

                        adapter.notifyDataSetChanged();
                        showLoading(false);
                        return;
                    }

                    // After the first load only the changes are applied, so rows keep their
                    // positions and seen flags already set in memory.
                    for (DocumentChange dc : value.getDocumentChanges()) {
                        DocumentSnapshot doc = dc.getDocument();

                        if (dc.getType() == DocumentChange.Type.ADDED) {
                            NotificationModel m = buildModel(doc, seenIds);

                            // If the id is already listed, the old entry is dropped so that
                            // re-adding a document moves it to the top rather than duplicating it.
                            int index = findIndexById(m.docId);
                            if (index >= 0) list.remove(index);

                            list.add(0, m);
                            adapter.notifyItemInserted(0);
                            rvNotifications.scrollToPosition(0);

                        } else if (dc.getType() == DocumentChange.Type.MODIFIED) {
                            NotificationModel m = buildModel(doc, seenIds);

                            // A modification to a document that is not in the list is ignored.
                            int index = findIndexById(m.docId);
                            if (index >= 0) {
                                list.set(index, m);
                                adapter.notifyItemChanged(index);
                            }

                        } else if (dc.getType() == DocumentChange.Type.REMOVED) {
                            // Removed documents are matched by id, because no model is built for
                            // them.
                            int index = findIndexById(doc.getId());
                            if (index >= 0) {
                                list.remove(index);
                                adapter.notifyItemRemoved(index);
                            }
                        }
                    }

                    showLoading(false);
                });
    }

    /**
     * Reads only the "title", "body", "banner" and "url" fields, each null-safe and trimmed.
     */
    private NotificationModel buildModel(DocumentSnapshot doc, Set<String> seenIds) {
        NotificationModel m = new NotificationModel();

        m.docId = doc.getId();

        // ✅ If you later change these keys in Firestore, update from here.
        m.title = safe(doc.getString("title"));
        m.body = safe(doc.getString("body"));
        m.banner = safe(doc.getString("banner"));
        m.url = safe(doc.getString("url"));

        // The seen state comes only from the local preference set, not from any field in the
        // document.
        m.seen = seenIds.contains(m.docId);
        m.time = getTimeSafe(doc);

        return m;
    }

    /**
     * Linear scan by document id; returns -1 for a null or unknown id.
     */
    private int findIndexById(String docId) {
        if (docId == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            if (docId.equals(list.get(i).docId)) return i;
        }
        return -1;
    }

    /**
     * Checks in this order: a "time" timestamp, a "createdAt" timestamp, a numeric "time", then a
     * numeric "createdAt", each in epoch milliseconds. It returns 0 if none is present, which
     * hides the row's time.
     */
    private long getTimeSafe(DocumentSnapshot doc) {
        // ✅ Support more time field names
        Timestamp ts = doc.getTimestamp("time");
        if (ts != null) return ts.toDate().getTime();

        ts = doc.getTimestamp("createdAt");
        if (ts != null) return ts.toDate().getTime();

        Long time = doc.getLong("time");
        if (time != null) return time;

        Long createdAt = doc.getLong("createdAt");
        if (createdAt != null) return createdAt;

        return 0L;
    }

    private String safe(String v) {
        return v == null ? "" : v.trim();
    }

    /**
     * Swaps the shimmer placeholder and the list so only one is visible at a time.
     */
    private void showLoading(boolean loading) {
        if (loading) {
            shimmerContainer.setVisibility(View.VISIBLE);
            shimmerContainer.startShimmer();
            rvNotifications.setVisibility(View.GONE);
        } else {
            shimmerContainer.stopShimmer();
            shimmerContainer.setVisibility(View.GONE);
            rvNotifications.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this, the listener would keep firing for a view that no longer exists.
        if (registration != null) registration.remove();
    }

    /**
     * Plain mutable holder; the click handler sets seen directly on the instance held in the list.
     */
    public static class NotificationModel {
        public String docId;
        public String title;
        public String body;
        public String banner;
        public String url;
        public long time;
        public boolean seen;
    }

    /**
     * Binds the fragment's shared list; it uses requireContext and startActivity from the
     * enclosing fragment.
     */
    private class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.VH> {

        private ArrayList<NotificationModel> data;

        public NotificationAdapter(ArrayList<NotificationModel> data) {
            this.data = data;
        }

        class VH extends RecyclerView.ViewHolder {
            TextView tvTitle, tvBody, tvTime;
            ImageView ivBanner;
            LinearLayout bannerContainer;

            public VH(@NonNull View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tv_title);
                tvBody = itemView.findViewById(R.id.tv_body);
                tvTime = itemView.findViewById(R.id.tv_time);
                ivBanner = itemView.findViewById(R.id.iv_banner);
                bannerContainer = itemView.findViewById(R.id.banner_container);
            }
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_notification, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            NotificationModel item = data.get(position);

            holder.tvTitle.setText(item.title);
            holder.tvBody.setText(item.body);

            // A time of 0 or less means "unknown" and hides the label; otherwise it shows day,
            // short month and 12-hour time with an AM/PM marker.
            if (item.time > 0) {
                String formatted = new SimpleDateFormat(
                        "dd MMM, hh:mm a",
                        Locale.getDefault()
                ).format(new Date(item.time));

                holder.tvTime.setText(formatted);
                holder.tvTime.setVisibility(View.VISIBLE);
            } else {
                holder.tvTime.setText("");
                holder.tvTime.setVisibility(View.GONE);
            }

            // Both branches set the background and the typeface, so a recycled row does not keep
            // the previous item's style.
            if (!item.seen) {
                holder.itemView.setBackgroundResource(R.drawable.notification_unseen_bg);
                holder.tvTitle.setTypeface(null, Typeface.BOLD);
            } else {
                holder.itemView.setBackgroundResource(R.drawable.notification_seen_bg);
                holder.tvTitle.setTypeface(null, Typeface.NORMAL);
            }

            // ✅ Load banner image safely
            if (!TextUtils.isEmpty(item.banner) && item.banner.startsWith("http")) {
                // The container and the image are both shown or hidden in each branch for the same
                // recycling reason.
                holder.bannerContainer.setVisibility(View.VISIBLE);
                holder.ivBanner.setVisibility(View.VISIBLE);

                Glide.with(requireContext())
                        .load(item.banner)
                        .centerCrop()
                        .into(holder.ivBanner);
            } else {
                holder.bannerContainer.setVisibility(View.GONE);
                holder.ivBanner.setVisibility(View.GONE);
            }

            // The listener captures this row's model, so the seen flag and destination belong to
            // the tapped item.
            holder.itemView.setOnClickListener(v -> {

                // Only the first tap marks the item seen, persists its id and refreshes the badge;
                // later taps only navigate.
                if (!item.seen) {
                    item.seen = true;
                    addSeenId(item.docId);

                    // Rows inserted above since binding moved this one, so its position is read now.
                    notifyItemChanged(holder.getAdapterPosition());

                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).refreshBadgeNow();
                    }
                }

                // ✅ Handle notification action safely (URL or FragmentCode)
                String dest = (item.url == null) ? "" : item.url.trim();
                // An empty destination makes the tap only mark the row seen.
                if (dest.isEmpty()) return;

                // A value starting with "http" opens in an external viewer; any failure to start
                // one, such as no app handling it, is swallowed.
                if (dest.startsWith("http")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dest));
                        startActivity(intent);
                    } catch (Exception ignored) {
                    }
                } else {
                    // Anything else is treated as a screen code.
                    openFragmentByCode(dest);
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    // SharedPreferences for seen state
    private static final String SEEN_PREFS = "seen_prefs";
    private static final String KEY_SEEN_IDS = "seen_ids";

    /**
     * Returns a copy, because the set returned by getStringSet must not be modified in place.
     */
    private Set<String> getSeenIds() {
        SharedPreferences prefs = requireContext()
                .getSharedPreferences(SEEN_PREFS, Context.MODE_PRIVATE);

        Set<String> saved = prefs.getStringSet(KEY_SEEN_IDS, new HashSet<>());
        return new HashSet<>(saved);
    }

    /**
     * Blank ids are skipped. A new set is written each time, so the stored set only grows as rows
     * are tapped.
     */
    private void addSeenId(String docId) {
        if (docId == null || docId.trim().isEmpty()) return;

        SharedPreferences prefs = requireContext()
                .getSharedPreferences(SEEN_PREFS, Context.MODE_PRIVATE);

        Set<String> saved = prefs.getStringSet(KEY_SEEN_IDS, new HashSet<>());
        Set<String> updated = new HashSet<>(saved);
        updated.add(docId);

        prefs.edit().putStringSet(KEY_SEEN_IDS, updated).apply();
    }

    // ✅ Open fragment based on code from notification url field
    private void openFragmentByCode(String code) {
        // Navigation needs the hosting activity's fragment manager and bottom bar.
        if (getActivity() == null) return;

        Fragment fragment = null;

        int navItemId = -1; // Bottom navigation menu id

        // Codes are matched case-insensitively, so "video" works; an unknown code leaves fragment
        // null and nothing happens.
        switch (code.toUpperCase(Locale.ROOT)) {

            case "THUMB_DL":
                fragment = new ThumbDownloadFragment();
                navItemId = R.id.nav_thumb_download;
                break;

            case "TECH_GEN":
                fragment = new TagGenerateFragment();
                navItemId = R.id.nav_tech_generate;
                break;

            case "YT_TECH":
                fragment = new TagsFragment();
                navItemId = R.id.nav_yt_tech;
                break;

            case "VIDEO":
                fragment = new VideoFragment();
                navItemId = R.id.nav_tech_Video;
                break;
        }

        // The screen is pushed onto the back stack, so Back returns to this list. A missing bottom
        // bar or menu item only ends in the caught exception and does not stop the navigation.
        if (fragment != null) {

            // Highlight bottom navigation
            try {
                BottomNavigationView bottomNav =
                        getActivity().findViewById(R.id.bottom_nav);

                if (bottomNav != null && navItemId != -1) {
                    // Checking the item highlights it without running the tab listener, which
                    // would open a second copy of the screen outside the back stack.
                    bottomNav.getMenu().findItem(navItemId).setChecked(true);
                }

            } catch (Exception ignored) {
            }

            // Replace fragment
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }
}
