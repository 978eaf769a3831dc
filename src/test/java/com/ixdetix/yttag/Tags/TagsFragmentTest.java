package com.ixdetix.yttag.Tags;

import static com.ixdetix.yttag.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.ixdetix.yttag.MainActivity;
import com.ixdetix.yttag.R;
import com.ixdetix.yttag.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagsFragmentTest {

    @Test
    public void collectFillsTitleTagChipsAndDescriptionPreview() throws Exception {
        TestSupport.startYouTubeStandIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.sajibedit_url)).setText("https://www.youtube.com/watch?v=gad00000001");
        activity.findViewById(R.id.ixdetix_button_collect).performClick();

        EditText title = activity.findViewById(R.id.ixdetix_edit_title);
        waitFor(() -> title.getText().length() > 0);
        assertEquals("Thumbnail design tips - full guide", title.getText().toString());

        ChipGroup chips = activity.findViewById(R.id.chipGroupTags);
        assertEquals(3, chips.getChildCount());
        assertEquals("thumbnail design tips", ((Chip) chips.getChildAt(0)).getText().toString());
        assertEquals("Tags: 3", ((TextView) activity.findViewById(R.id.tv_tag_count)).getText().toString());

        String preview = ((EditText) activity.findViewById(R.id.ixdetix_edit_description)).getText().toString();
        assertEquals(1004, preview.length());
        assertTrue(preview.startsWith("How to find the tags that fit your video, step by step.\nStep 1: look at the words viewers type & check"));
        assertTrue(preview.endsWith(" ..."));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_desc_more).getVisibility());
    }
}
