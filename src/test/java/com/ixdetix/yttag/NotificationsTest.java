/*
 * Robolectric tests of the notification badge, the notification list screen and the push messaging
 * service, all backed by Firestore. add writes a document with title, body, url and the current
 * time into TAG_SEO and returns its id. allIds lists every id in that collection, and markSeen
 * replaces the seen_ids set in seen_prefs. The badge tests compare the collection with that seen
 * set, the list test opens NewNoFragment through the bell, and the service tests feed
 * RemoteMessage bundles to MyFirebaseMessagingService and then inspect Firestore and the
 * notification manager.
 */
package com.ixdetix.yttag;

import static com.ixdetix.yttag.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.RemoteMessage;
import com.ixdetix.yttag.Tags.TagsFragment;
import com.ixdetix.yttag.ThumbDownload.ThumbDownloadFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Every helper reads and writes this one collection.
     */
    private final CollectionReference tagSeo = FirebaseFirestore.getInstance().collection("TAG_SEO");

    private String add(String title, String url) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("title", title);
        doc.put("body", "body of " + title);
        doc.put("url", url);
        doc.put("time", Timestamp.now());
        // getResult is read right away, so it relies on the add task having already completed. A
        // task that is still pending throws here.
        return tagSeo.add(doc).getResult().getId();
    }

    private Set<String> allIds() {
        Set<String> ids = new HashSet<>();
        for (DocumentSnapshot d : tagSeo.get().getResult().getDocuments()) ids.add(d.getId());
        return ids;
    }

    private void markSeen(Set<String> ids) {
        RuntimeEnvironment.getApplication().getSharedPreferences("seen_prefs", 0)
                .edit().putStringSet("seen_ids", ids).commit();
    }

    @Test
    public void badgeCountsUnseenLiveShowsNinetyNinePlusAndHidesAtZero() {
        // With 100 seen documents and one new one, the badge must show 1, not the total.
        for (int i = 0; i < 100; i++) add("old " + i, "");
        Set<String> seen = allIds();
        String unseen = add("new", "");
        markSeen(seen);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView badge = activity.findViewById(R.id.tv_badge);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());

        // Adding a document moves the badge to 2 without a manual refresh, which shows that the
        // count follows the collection live.
        add("newer", "");
        waitFor(() -> "2".contentEquals(badge.getText()));

        // Marking everything seen and refreshing hides the badge. Clearing the set leaves at least
        // 102 unseen (100 old, new, newer), which is shown as 99+.
        seen.add(unseen);
        seen.addAll(allIds());
        markSeen(seen);
        activity.refreshBadgeNow();
        waitFor(() -> badge.getVisibility() == View.GONE);

        markSeen(new HashSet<>());
        activity.refreshBadgeNow();
        waitFor(() -> "99+".contentEquals(badge.getText()) && badge.getVisibility() == View.VISIBLE);
    }

    @Test
    public void bellAsksPermissionThenListsNewestFirstAndTapOpensTheScreenCodeOnceAboveTheList() {
        add("older", "https://example.com/older");
        String newest = add("Try the thumbnail tool", "thumb_dl");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.btn_right_notification).performClick();
        // The bell first requests POST_NOTIFICATIONS. The test then passes results for request
        // code 200 by hand, since no system dialog answers.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Notification permission denied", ShadowToast.getTextOfLatestToast());

        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("NEW_NO") != null);
        // The notifications screen hides the main top bar while it is shown, and leaving it brings
        // the bar back.
        assertEquals(View.GONE, activity.findViewById(R.id.top_bar_exact).getVisibility());

        RecyclerView list = activity.findViewById(R.id.rv_notifications);
        waitFor(() -> list.getChildCount() > 0);
        View top = list.getChildAt(0);
        TextView title = top.findViewById(R.id.tv_title);
        // The newest document is listed first, with a bold title and its time shown.
        assertEquals("Try the thumbnail tool", title.getText().toString());
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        assertEquals(View.VISIBLE, top.findViewById(R.id.tv_time).getVisibility());

        activity.findViewById(R.id.btn_back).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("NEW_NO") == null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_bar_exact).getVisibility());

        // The list is reopened. Tapping the row whose url is the screen code thumb_dl switches to
        // the thumbnail tab, selects its bottom nav item and adds the id to seen_ids.
        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> activity.findViewById(R.id.rv_notifications) != null
                && ((RecyclerView) activity.findViewById(R.id.rv_notifications)).getChildCount() > 0);
        ((RecyclerView) activity.findViewById(R.id.rv_notifications)).getChildAt(0).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof ThumbDownloadFragment);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("seen_prefs", 0)
                .getStringSet("seen_ids", Set.of()).contains(newest));
        assertEquals(R.id.nav_thumb_download,
                ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).getSelectedItemId());

        // Back from the thumbnail tab returns to the list, and back again returns to Tags. The
        // container then holds a single child view, so the earlier fragments' views are gone.
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof NewNoFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.top_bar_exact).getVisibility());
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof TagsFragment);
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_bar_exact).getVisibility());
    }

    @Test
    public void pushMessageIsSavedAndPostedAndItsTapOpensTheNotifications() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Bundle payload = new Bundle();
        payload.putString("title", "From data");
        payload.putString("link", "https://www.youtube.com/watch?v=lab00000002");
        // The gcm.n.* keys give the message a notification part. The assertions expect the data
        // title but the notification body.
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.title", "From notification");
        payload.putString("gcm.n.body", "Body from notification");

        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(payload));

        List<DocumentSnapshot> saved = FirebaseFirestore.getInstance().collection("notifications")
                .get().getResult().getDocuments();
        // The last document in the notifications collection is taken to be the one this message
        // just saved.
        DocumentSnapshot last = saved.get(saved.size() - 1);
        assertEquals("From data", last.getString("title"));
        assertEquals("Body from notification", last.getString("body"));
        assertEquals("https://www.youtube.com/watch?v=lab00000002", last.getString("link"));
        assertTrue(last.getTimestamp("createdAt") != null);

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).size() == 1);
        Notification posted = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("From data", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body from notification", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // The posted notification's tap intent opens MainActivity, which must then show the list
        // under the NEW_NO tag.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("NEW_NO") != null);
    }

    @Test
    public void anImageMessagePostsItsPictureThoughTheServiceStopsRightAway() throws Exception {
        TestSupport.startYouTubeStandIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Bundle payload = new Bundle();
        payload.putString("title", "With a picture");
        payload.putString("image", "https://img.youtube.com/vi/lab00000002/hqdefault.jpg");

        ServiceController<MyFirebaseMessagingService> service = Robolectric.buildService(MyFirebaseMessagingService.class).create();
        service.get().onMessageReceived(new RemoteMessage(payload));
        // The service is destroyed straight after the call, yet the notification must still appear
        // with EXTRA_PICTURE. So the image load and the post must finish without the service.
        service.destroy();

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).size() == 1);
        assertTrue(shadowOf(nm).getAllNotifications().get(0).extras.containsKey(Notification.EXTRA_PICTURE));
    }
}
