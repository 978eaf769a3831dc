/*
 * Checks the Tags screen of `MainActivity` against the sample data loaded by
 * `TestSupport.startYouTubeStandIn`. `collect` opens a fresh activity, enters a link and taps
 * Collect, then returns at once. Because results arrive off the main thread, each test uses
 * `waitFor` on the view it checks. The tests cover filling the title, tag chips and description
 * preview, and copying and removing tags. They also cover keeping output across recreation, a
 * fetch interrupted by recreation, links without a scheme, and escaped quotes. The last test
 * checks the link and network messages, pasting, and the section check boxes.
 */
package com.ixdetix.yttag.Tags;

import static com.ixdetix.yttag.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.ixdetix.yttag.MainActivity;
import com.ixdetix.yttag.R;
import com.ixdetix.yttag.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TagsFragmentTest {

    @Test
    public void collectFillsTitleTagChipsAndDescriptionPreview() throws Exception {
        // gad00000001 is a sample video whose title, three tags and long description are asserted
        // below.
        MainActivity activity = collect("https://www.youtube.com/watch?v=gad00000001").get();

        EditText title = activity.findViewById(R.id.ixdetix_edit_title);
        // The fetch finishes in the background, so the title is polled until non-empty before any
        // field is compared.
        waitFor(() -> title.getText().length() > 0);
        assertEquals("Thumbnail design tips - full guide", title.getText().toString());

        ChipGroup chips = activity.findViewById(R.id.chipGroupTags);
        assertEquals(3, chips.getChildCount());
        assertEquals("thumbnail design tips", ((Chip) chips.getChildAt(0)).getText().toString());
        assertEquals("Tags: 3", ((TextView) activity.findViewById(R.id.tv_tag_count)).getText().toString());

        String preview = ((EditText) activity.findViewById(R.id.ixdetix_edit_description)).getText().toString();
        // 1004 is 1000 characters of text plus the four characters of " ...", which marks a cut
        // preview and makes the More button visible.
        assertEquals(1004, preview.length());
        // The newline and "&" must appear as literal characters in the preview.
        assertTrue(preview.startsWith("How to find the tags that fit your video, step by step.\nStep 1: look at the words viewers type & check"));
        assertTrue(preview.endsWith(" ..."));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_desc_more).getVisibility());

        // More opens a bottom sheet holding the full description; its copy button puts all 1319
        // characters on the clipboard, not the cut preview.
        activity.findViewById(R.id.btn_desc_more).performClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        String full = ((TextView) sheet.findViewById(R.id.tv_full_desc)).getText().toString();
        assertEquals(1319, full.length());
        // The angle brackets must come through as plain text.
        assertTrue(full.endsWith("Links <in the app> & more."));
        sheet.findViewById(R.id.btn_copy_sheet).performClick();
        assertEquals(full, clip(activity));
        sheet.dismiss();

        ((Chip) chips.getChildAt(1)).performCloseIconClick();
        assertEquals("Tags: 2", ((TextView) activity.findViewById(R.id.tv_tag_count)).getText().toString());
        activity.findViewById(R.id.btn_copy_tags).performClick();
        assertEquals("thumbnail design tips, creator", clip(activity));
    }

    @Test
    public void outputIsKeptAcrossRecreationAndClearEmptiesIt() throws Exception {
        // Uses the youtu.be short-link form of a video id.
        ActivityController<MainActivity> controller = collect("https://youtu.be/lab00000002");
        waitFor(() -> ((EditText) controller.get().findViewById(R.id.ixdetix_edit_title)).getText().length() > 0);

        // Recreation comes after the fetch has finished, so the title, description and chips must
        // be restored rather than fetched again.
        controller.recreate();
        waitFor(() -> controller.get().findViewById(R.id.ixdetix_edit_title) != null);
        MainActivity activity = controller.get();
        assertEquals("Editing on a phone - full guide", ((EditText) activity.findViewById(R.id.ixdetix_edit_title)).getText().toString());
        // This sample description is short, so the preview is the whole text with no " ..." added.
        assertEquals("Everything about editing on a phone in one video.",
                ((EditText) activity.findViewById(R.id.ixdetix_edit_description)).getText().toString());
        assertEquals(3, ((ChipGroup) activity.findViewById(R.id.chipGroupTags)).getChildCount());

        // Clear empties every section. Each copy button then shows its own toast instead of
        // copying an empty value.
        activity.findViewById(R.id.ixdetix_clear).performClick();
        assertEquals("", ((EditText) activity.findViewById(R.id.ixdetix_edit_title)).getText().toString());
        assertEquals("Tags: 0", ((TextView) activity.findViewById(R.id.tv_tag_count)).getText().toString());
        activity.findViewById(R.id.btn_copy_title).performClick();
        assertEquals("No title to copy", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_copy_description).performClick();
        assertEquals("No description to copy", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_copy_tags).performClick();
        assertEquals("No tags to copy", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFetchCutShortByRecreationLeavesTheNewScreenWorking() throws Exception {
        // Recreating straight after Collect, without waiting, means the first activity's fetch may
        // end after that activity is gone. The new activity must still accept and finish a fresh
        // Collect.
        ActivityController<MainActivity> controller = collect("https://youtu.be/lab00000002");
        controller.recreate();
        MainActivity activity = controller.get();
        // Waits until the recreated activity's views exist before typing into them.
        waitFor(() -> activity.findViewById(R.id.sajibedit_url) != null);
        ((EditText) activity.findViewById(R.id.sajibedit_url)).setText("https://www.youtube.com/watch?v=gad00000001");
        activity.findViewById(R.id.ixdetix_button_collect).performClick();
        EditText title = activity.findViewById(R.id.ixdetix_edit_title);
        waitFor(() -> title.getText().length() > 0);
        assertEquals("Thumbnail design tips - full guide", title.getText().toString());
    }

    @Test
    public void linkWithoutSchemeIsFetchedOverHttps() throws Exception {
        MainActivity activity = collect("youtu.be/lab00000002").get();
        EditText title = activity.findViewById(R.id.ixdetix_edit_title);
        waitFor(() -> title.getText().length() > 0);
        assertEquals("Editing on a phone - full guide", title.getText().toString());
    }

    @Test
    public void descriptionKeepsItsEscapedQuotes() throws Exception {
        // The expected text holds plain double quotes and a real newline.
        MainActivity activity = collect("https://www.youtube.com/watch?v=lab00000006").get();
        EditText description = activity.findViewById(R.id.ixdetix_edit_description);
        waitFor(() -> description.getText().length() > 0);
        assertEquals("My rule: \"fit it in one bag\".\nEverything about audio for beginners in one video.",
                description.getText().toString());
    }

    @Test
    public void linkChecksPasteAndSectionBoxes() {
        // Every Collect tap in this test is expected to stop at a toast, so it does not call
        // `startYouTubeStandIn`.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText url = activity.findViewById(R.id.sajibedit_url);
        View collect = activity.findViewById(R.id.ixdetix_button_collect);
        collect.performClick();
        assertEquals("Please enter a video URL.", ShadowToast.getTextOfLatestToast());
        url.setText("https://vimeo.com/123");
        collect.performClick();
        assertEquals("Please enter valid video URL", ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity check report no connection. "youtu.be/abc"
        // passes the link check, so the network message shows the link is checked first.
        shadowOf(cm).setActiveNetworkInfo(null);
        url.setText("youtu.be/abc");
        collect.performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());

        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("link", "https://www.youtube.com/watch?v=pasted"));
        // Paste copies the clipboard text unchanged into the link field.
        activity.findViewById(R.id.ixdetix_pasteLinkButton).performClick();
        assertEquals("https://www.youtube.com/watch?v=pasted", url.getText().toString());

        ((CheckBox) activity.findViewById(R.id.cb_with_title)).setChecked(false);
        assertEquals(View.GONE, activity.findViewById(R.id.titleCard).getVisibility());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.cb_with_title)).isChecked());
        assertEquals(View.GONE, again.findViewById(R.id.titleCard).getVisibility());
        // The description card stays visible, so each box governs only its own card.
        assertEquals(View.VISIBLE, again.findViewById(R.id.descCard).getVisibility());
    }

    /** The Tags screen, on the YouTube stand-in, after Collect is tapped for the link. */
    private static ActivityController<MainActivity> collect(String link) throws Exception {
        // Runs before the activity is built, so the Collect tap below can reach the sample data.
        TestSupport.startYouTubeStandIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.sajibedit_url)).setText(link);
        // Returns without waiting; each caller polls for the result it needs.
        controller.get().findViewById(R.id.ixdetix_button_collect).performClick();
        return controller;
    }

    /**
     * Returns the text of the first item of the primary clip, the value the copy buttons are
     * expected to set.
     */
    private static String clip(MainActivity activity) {
        return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
    }
}
