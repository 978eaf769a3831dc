/*
 * Robolectric tests of MainActivity's bottom navigation, side drawer, offline overlay, drawer
 * links and incoming-link handling. start builds and resumes the activity and drains the main
 * looper. current drains it again and returns the fragment in fragment_container, because fragment
 * transactions are queued rather than run at once. tap clicks a drawer row by its title and
 * returns the next started intent, or null when nothing was started.
 */
package com.ixdetix.yttag;

import static com.ixdetix.yttag.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixdetix.yttag.Settings.SettingsActivity;
import com.ixdetix.yttag.TagGenerate.TagGenerateFragment;
import com.ixdetix.yttag.Tags.TagsFragment;
import com.ixdetix.yttag.ThumbDownload.ThumbDownloadFragment;
import com.ixdetix.yttag.Video.VideoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The tall qualifier gives the drawer list room to create all its rows as child views. drawerRow
 * only searches those children, so a row off screen would not be found.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class MainActivityTest {

    private MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    /** Lets the drawer's slide run: its scroller advances as the window is drawn. */
    private void settle(MainActivity activity) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Sixty 16 ms steps make roughly one second of frames. The 1x1 canvas only serves to
        // trigger drawing.
        for (int i = 0; i < 60; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private Object current(MainActivity activity) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Fragment changes from nav clicks are queued, so the looper is drained before the
        // container is read.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void tabsMenuButtonsAndSettingsButton() {
        MainActivity activity = start(null);
        assertTrue(current(activity) instanceof TagsFragment);
        BottomNavigationView nav = activity.findViewById(R.id.bottom_nav);
        nav.setSelectedItemId(R.id.nav_tech_generate);
        assertTrue(current(activity) instanceof TagGenerateFragment);
        nav.setSelectedItemId(R.id.nav_thumb_download);
        assertTrue(current(activity) instanceof ThumbDownloadFragment);
        nav.setSelectedItemId(R.id.nav_tech_Video);
        assertTrue(current(activity) instanceof VideoFragment);
        nav.setSelectedItemId(R.id.nav_yt_tech);
        assertTrue(current(activity) instanceof TagsFragment);

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Both menu buttons must open the drawer. It is closed without animation first, so each
        // click starts from the closed state.
        for (int id : new int[]{R.id.btn_menu_circle, R.id.imageMenu}) {
            drawer.closeDrawer(GravityCompat.START, false);
            activity.findViewById(id).performClick();
            settle(activity);
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        }

        activity.findViewById(R.id.btn_right_circle).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineOverlayTryAgainRechecksAndHintOpensWifiSettings() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so it can be restored later to simulate coming back
        // online.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = start(null);
        View overlay = activity.findViewById(R.id.no_internet_include);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        overlay.findViewById(R.id.tv_hint).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Try again while still offline leaves the overlay visible. After the network is restored,
        // the same click hides it.
        overlay.findViewById(R.id.sajibno).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shadowOf(cm).setActiveNetworkInfo(online);
        overlay.findViewById(R.id.sajibno).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    private View drawerRow(MainActivity activity, String title) {
        RecyclerView rv = activity.findViewById(R.id.rv_drawer);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.tv_title);
            // contentEquals compares the row's CharSequence text without needing it to be a
            // String.
            if (t != null && title.contentEquals(t.getText())) return rv.getChildAt(i);
        }
        // Throws instead of returning null, so a missing row fails with its title in the message.
        throw new AssertionError("no row " + title);
    }

    private Intent tap(MainActivity activity, String title) {
        drawerRow(activity, title).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the recorded intent, so each tap sees only its own start.
        // null means the row started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerRowsHighlightCloseTheDrawerAndOpenTheirTargets() {
        MainActivity activity = start(null);
        RecyclerView rv = activity.findViewById(R.id.rv_drawer);
        // The adapter holds 17 entries. The rest of the test checks the highlight and each row
        // that starts something.
        assertEquals(17, rv.getAdapter().getItemCount());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // Home is the row highlighted when the activity starts.
        assertEquals(View.VISIBLE, drawerRow(activity, "Home").findViewById(R.id.selected_bg).getVisibility());

        // A click moves the highlight to the clicked row, closes the drawer and opens its link.
        // settle lets the close animation finish before isDrawerOpen is checked.
        drawerRow(activity, "Telegram").performClick();
        settle(activity);
        assertEquals(View.VISIBLE, drawerRow(activity, "Telegram").findViewById(R.id.selected_bg).getVisibility());
        assertEquals(View.GONE, drawerRow(activity, "Home").findViewById(R.id.selected_bg).getVisibility());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("https://t.me/example_channel", shadowOf(activity).getNextStartedActivity().getDataString());

        // Home starts nothing and only shows a toast with its title.
        assertEquals(null, tap(activity, "Home"));
        assertEquals("Home", ShadowToast.getTextOfLatestToast());
        assertEquals(SettingsActivity.class.getName(), tap(activity, "Dark Themes").getComponent().getClassName());
        Intent mail = tap(activity, "Email / Contact Us");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contact@mail.example", mail.getDataString());
        String[][] links = {{"YouTube Channel", "https://www.youtube.com/channel/example-channel"},
                {"Facebook Page", "https://www.facebook.com/example.page"},
                {"Instagram Profile", "https://www.instagram.com/example_profile"},
                {"Twitter / X", "https://x.com/example_user"},
                {"TikTok", "https://www.tiktok.com/@example.user"},
                {"Rate on Play Store", "https://play.google.com/store/apps/details?id=com.ixdetix.yttag"},
                {"Privacy Policy", "https://sites.google.com/view/example-privacy"}};
        for (String[] link : links) assertEquals(link[1], tap(activity, link[0]).getDataString());
        Intent chooser = tap(activity, "Share App");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.ixdetix.yttag",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // This row targets one app package. The next test covers the case where that package
        // cannot take the intent.
        assertEquals("com.whatsapp", tap(activity, "WhatsApp").getPackage());
    }

    @Test
    public void whatsAppFallsBackToTheWebLinkAndUnopenableLinksToast() {
        MainActivity activity = start(null);
        // The web fallback link carries an encoded message. TestSupport.onlyBrowserFor makes that
        // link resolvable, so the row must fall back to it.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/8801700000000?text="
                + Uri.encode("Assalamu Alaikum, I want to contact you.")));
        TestSupport.onlyBrowserFor(web);

        assertEquals(web.getData(), tap(activity, "WhatsApp").getData());
        // A link row whose target cannot be opened starts nothing and shows the couldn't-be-opened
        // toast instead.
        assertEquals(null, tap(activity, "TikTok"));
        assertEquals("This link couldn't be opened.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void incomingLinksLandInTheTagsUrlField() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("sharedLink", " https://youtu.be/first ")).setup();
        MainActivity activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.sajibedit_url) != null);
        assertEquals("https://youtu.be/first", ((EditText) activity.findViewById(R.id.sajibedit_url)).getText().toString());

        // newIntent delivers a VIEW link and then a SEND share to the running activity. Each one
        // replaces the field text once the looper has drained.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=view")));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("https://www.youtube.com/watch?v=view", ((EditText) activity.findViewById(R.id.sajibedit_url)).getText().toString());

        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://youtu.be/sent"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("https://youtu.be/sent", ((EditText) activity.findViewById(R.id.sajibedit_url)).getText().toString());
    }

    @Test
    public void aViewLinkIsNotHandledAgainWhenTheActivityIsRecreated() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=view"))).setup();
        ((BottomNavigationView) controller.get().findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_tech_generate);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After recreation, the chosen tab and its fragment must stay, and the original VIEW
        // intent must not switch back to Tags.
        controller.recreate();
        MainActivity activity = controller.get();
        assertTrue(current(activity) instanceof TagGenerateFragment);
        assertEquals(R.id.nav_tech_generate, ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).getSelectedItemId());
    }
}
