/*
 * Checks the tag generator tab through its views only. Each test opens a `MainActivity`, switches
 * to the generate tab, and uses `generate` to type a keyword, tap generate and read the chips back
 * as strings. The tests cover tag count and case-insensitive uniqueness, copying, keeping chips
 * across recreation, clearing, mode changes, repeated keywords and the Bangla templates. One test
 * changes the default locale, so the value from before each test is put back afterwards.
 */
package com.ixdetix.yttag.TagGenerate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.ixdetix.yttag.MainActivity;
import com.ixdetix.yttag.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TagGenerateFragmentTest {

    private final Locale locale = Locale.getDefault();
    private ActivityController<MainActivity> controller;

    @Before
    public void openGenerateTab() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationView) controller.get().findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_tech_generate);
        // Idling lets the fragment transaction from the tab switch commit, so the generate tab's
        // views exist for `findViewById`.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * The chips are read right after the click with no looper idle, so these tests rely on
     * generation filling the chip group during the click itself.
     */
    private List<String> generate(String keyword) {
        ((EditText) controller.get().findViewById(R.id.et_keyword)).setText(keyword);
        controller.get().findViewById(R.id.btn_generate).performClick();
        return chips();
    }

    private List<String> chips() {
        ChipGroup group = controller.get().findViewById(R.id.chipGroupGenerated);
        List<String> out = new ArrayList<>();
        // Every child of the group is cast to `Chip`; any other kind of child would throw
        // `ClassCastException`.
        for (int i = 0; i < group.getChildCount(); i++) out.add(((Chip) group.getChildAt(i)).getText().toString());
        return out;
    }

    @Test
    public void keywordAndModeGiveDistinctTagsCopyAndClear() {
        List<String> tags = generate("guitar");
        assertEquals(25, tags.size());
        // Lower-casing before `distinct` means no two of the 25 tags may differ only by letter
        // case.
        assertEquals(25, tags.stream().map(String::toLowerCase).distinct().count());
        assertTrue(tags.containsAll(List.of("guitar", "#guitar", "guitar review", "grow on youtube")));

        controller.get().findViewById(R.id.btn_copy).performClick();
        ClipboardManager cm = (ClipboardManager) controller.get().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy is expected to join the chips in display order with ", ", e.g. "guitar, #guitar,
        // ...".
        assertEquals(String.join(", ", tags), cm.getPrimaryClip().getItemAt(0).getText().toString());

        // After recreation, the same chips must return in the same order, so the generated list
        // has to outlive the activity.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tags, chips());

        controller.get().findViewById(R.id.btn_clear).performClick();
        assertTrue(chips().isEmpty());
        controller.get().findViewById(R.id.btn_copy).performClick();
        // With no chips left, copy shows a toast instead of writing to the clipboard.
        assertEquals("Nothing to copy", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void modeChangeClearsAndTheSameKeywordTwiceTakesAnotherSeed() {
        generate("guitar");
        // Changing the mode chip removes chips made in the previous mode before anything is
        // generated again.
        controller.get().findViewById(R.id.chip_short).performClick();
        assertTrue(chips().isEmpty());
        assertTrue(generate("guitar").contains("guitar shorts"));
        // A second press with the same keyword and mode must give a different set. Here it leaves
        // out both "guitar" and "guitar shorts", which the previous press produced.
        List<String> again = generate("guitar");
        assertFalse(again.contains("guitar"));
        assertFalse(again.contains("guitar shorts"));
        // An empty keyword still yields tags rather than nothing.
        assertFalse(generate("").isEmpty());
    }

    @Test
    public void banglaLocaleUsesBanglaTemplates() {
        // The default locale is changed before the click, so the templates are expected to be
        // chosen by the locale in force when generating.
        Locale.setDefault(new Locale("bn"));
        List<String> tags = generate("guitar");
        assertTrue(tags.contains("guitar রিভিউ"));
        assertFalse(tags.contains("guitar review"));
    }
}
