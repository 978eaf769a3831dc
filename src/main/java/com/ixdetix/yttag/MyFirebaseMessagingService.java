/*
 * Receives Firebase Cloud Messaging pushes and reads title, body, link and image from the data
 * payload, with the notification payload filling only fields left empty. It then stores each
 * message as a new document in the Firestore "notifications" collection. Only after that, and only
 * if posting is allowed, it shows a system notification. The banner download and the posting run
 * on the service's single background executor, so the blocking image fetch stays off the callback.
 * Tapping the notification opens MainActivity with the link passed as an extra.
 */
package com.ixdetix.yttag;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Shared by createNotificationChannel and the notification builder; on Android 8 and later a
     * notification is shown only under a channel that has been created.
     */
    private static final String CHANNEL_ID = "default_channel";
    private static final String CHANNEL_NAME = "App Notifications";

    /**
     * One thread, so the download and posting for successive messages run one at a time in arrival
     * order; it is shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("FCM", "New token received");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Runs on every message; creating a channel whose id already exists does not fail, so the
        // channel is present before any post.
        createNotificationChannel();

        String title = "";
        String body = "";
        String link = "";
        String image = "";

        // Data keys take priority; each value is trimmed, and a missing or null value becomes "".
        if (remoteMessage.getData() != null && !remoteMessage.getData().isEmpty()) {
            title = remoteMessage.getData().containsKey("title")
                    ? safe(remoteMessage.getData().get("title"))
                    : "";
            body = remoteMessage.getData().containsKey("body")
                    ? safe(remoteMessage.getData().get("body"))
                    : "";
            link = remoteMessage.getData().containsKey("link")
                    ? safe(remoteMessage.getData().get("link"))
                    : "";

            if (remoteMessage.getData().containsKey("image")) {
                image = safe(remoteMessage.getData().get("image"));
            }
        }

        // The notification payload fills only fields that are still empty. For example, data with
        // title "Hi" and no body, plus a notification body "New video", gives title "Hi" and body
        // "New video". The notification image is read only when title or body was empty, and the
        // link never comes from it.
        if ((title.isEmpty() || body.isEmpty()) && remoteMessage.getNotification() != null) {
            if (title.isEmpty() && remoteMessage.getNotification().getTitle() != null) {
                title = safe(remoteMessage.getNotification().getTitle());
            }

            if (body.isEmpty() && remoteMessage.getNotification().getBody() != null) {
                body = safe(remoteMessage.getNotification().getBody());
            }

            if (image.isEmpty() && remoteMessage.getNotification().getImageUrl() != null) {
                image = remoteMessage.getNotification().getImageUrl().toString();
            }
        }

        // The executor lambda needs effectively final copies of the reassigned locals.
        final String finalTitle = title;
        final String finalBody = body;
        final String finalLink = link;
        final String finalImage = image;

        Log.d("FCM", "Received: " + finalTitle + " / " + finalBody + " / image=" + finalImage);

        // Saved before the permission check, so the record is written even when no system
        // notification can be shown.
        saveToFirestore(finalTitle, finalBody, finalLink, finalImage);

        // ✅ Notification permission check
        if (!canPostNotifications()) {
            Log.w("FCM", "POST_NOTIFICATIONS not granted. Skipping system notification only.");
            return;
        }

        // Glide's submit().get() blocks until the bitmap arrives, so the download runs on the
        // executor rather than here.
        executor.execute(() -> {
            Bitmap bitmapImage = null;

            // Only a value starting with "http" after trimming is fetched. Any other value, or a
            // failed fetch, leaves the bitmap null, and the notification uses the text style.
            if (finalImage != null && finalImage.trim().startsWith("http")) {
                try {
                    bitmapImage = Glide.with(getApplicationContext())
                            .asBitmap()
                            .load(finalImage.trim())
                            .submit()
                            .get();
                } catch (Exception e) {
                    Log.e("FCM", "Banner image download failed: " + finalImage, e);
                }
            }

            // Posted whether or not the download worked.
            showSystemNotification(finalTitle, finalBody, bitmapImage, finalLink);
        });
    }

    /**
     * Turns null into "" and trims, so callers can test isEmpty() without a null check.
     */
    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Before Android 13 there is no runtime permission for posting notifications, so it is treated
     * as granted.
     */
    private boolean canPostNotifications() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (manager != null) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_HIGH
                );

                channel.setDescription("App notifications");
                manager.createNotificationChannel(channel);
            }
        }
    }

    private void showSystemNotification(String title,
                                        String body,
                                        @Nullable Bitmap bigImage,
                                        String link) {

        // The large icon is decoded from the same drawable as the small icon.
        Bitmap largeIconBitmap = BitmapFactory.decodeResource(
                getResources(),
                R.drawable.ic_noti_small
        );

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("open_notifications", true);
        intent.putExtra("videoLink", link == null ? "" : link);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP with
        // SINGLE_TOP reuses an existing MainActivity on top of the stack instead of stacking
        // another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // A time-based request code gives each notification its own PendingIntent, so a newer link
        // does not overwrite an earlier one's extras; two posts in the same millisecond would
        // share a code.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                (int) System.currentTimeMillis(),
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_noti_small)
                .setLargeIcon(largeIconBitmap)
                .setContentTitle(title != null && !title.isEmpty() ? title : getString(R.string.app_name))
                .setContentText(body != null ? body : "")
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        // A downloaded picture gives an expanded image; otherwise the expanded view shows the full
        // body text.
        if (bigImage != null) {
            builder.setStyle(
                    new NotificationCompat.BigPictureStyle()
                            .bigPicture(bigImage)
            );
        } else {
            builder.setStyle(
                    new NotificationCompat.BigTextStyle()
                            .bigText(body)
            );
        }

        // The id also comes from the clock, so each message adds a notification instead of
        // replacing the last one. SecurityException is caught because the permission can be
        // revoked between the check and this call.
        try {
            NotificationManagerCompat.from(this)
                    .notify((int) System.currentTimeMillis(), builder.build());
        } catch (SecurityException e) {
            Log.e("FCM", "SecurityException while showing notification", e);
        }
    }

    /**
     * Asynchronous: the outcome is only logged and is never reported to the caller. Each record
     * starts with seen false and the current time as createdAt.
     */
    private void saveToFirestore(String title, String body, String link, String image) {
        Map<String, Object> data = new HashMap<>();

        data.put("title", title == null ? "" : title);
        data.put("body", body == null ? "" : body);
        data.put("link", link == null ? "" : link);
        data.put("image", image == null ? "" : image);
        data.put("createdAt", Timestamp.now());
        data.put("seen", false);

        FirebaseFirestore.getInstance()
                .collection("notifications")
                .add(data)
                .addOnSuccessListener(documentReference ->
                        Log.d("FCM", "Saved to Firestore"))
                .addOnFailureListener(e ->
                        Log.e("FCM", "Firestore save failed", e));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The service stops as soon as onMessageReceived returns, so a running download and the
        // queued notifications still finish and post; the thread ends after them.
        executor.shutdown();
    }
}
