/*
 * Robolectric tests for GDSearchView, a SearchView whose query field is a GDAutoCompleteTextView.
 * The first test builds the view from an attribute set and lays it out in a GDInternalActivity. It
 * then drives the inner field directly and checks that text changes, submissions and suggestion
 * events reach the standard SearchView listeners, in order. The second test runs at xhdpi and
 * checks where the suggestion drop-down is placed and how wide it is.
 */
package com.solmetro.gd.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;

import com.solmetro.gd.ui.GDInternalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GDSearchViewTest {

    @Test
    public void securedQueryFieldTakesTypingSubmitsAndOffersSuggestions() {
        Activity activity = Robolectric.buildActivity(GDInternalActivity.class).setup().get();
        // The imeOptions in the attribute set must reach the inner field, which the search view
        // creates itself.
        GDSearchView search = new GDSearchView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.imeOptions, "actionGo").build());
        search.setIconifiedByDefault(false);
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(search);
        activity.setContentView(layout);
        shadowOf(Looper.getMainLooper()).idle();

        // The inner field is found by the framework's own id, looked up by name because that id is
        // not public in android.R.
        int fieldId = activity.getResources().getIdentifier("android:id/search_src_text", null, null);
        AutoCompleteTextView field = (AutoCompleteTextView) search.findViewById(fieldId);
        assertTrue(field instanceof GDAutoCompleteTextView);
        // the layout's IME action reaches the secured field
        assertEquals(EditorInfo.IME_ACTION_GO, field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        assertTrue(!search.isIconifiedByDefault());

        final List<String> seen = new ArrayList<>();
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                seen.add("submit " + query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                seen.add("change " + newText);
                return true;
            }
        });
        // Two appends give two change events, ac and then acme, each carrying the whole query
        // text.
        field.append("ac");
        field.append("me");
        // IME_ACTION_SEARCH still submits the query, though the field was set up with actionGo.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("[change ac, change acme, submit acme]", seen.toString());
        assertEquals("acme", search.getQuery().toString());

        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "name"});
        cursor.addRow(new Object[]{1, "Acme Corp"});
        cursor.addRow(new Object[]{2, "Acme Inc"});
        SimpleCursorAdapter suggestions = new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1,
                cursor, new String[]{"name"}, new int[]{android.R.id.text1}, 0);
        // Column 1 is the name column, so a row turns into its name text rather than its id.
        suggestions.setStringConversionColumn(1);
        search.setSuggestionsAdapter(suggestions);
        // The adapter reaches the inner field as the same object.
        assertSame(suggestions, field.getAdapter());
        search.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                seen.add("select " + position);
                // Returning false lets SearchView do its default for a selection, which writes the
                // suggestion's text into the query and so fires a change event.
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                seen.add("click " + position);
                return true;
            }
        });
        // The listeners are called directly, first with position 1 and id 2 (the second row), then
        // with position 0 and id 1; seen already holds three typing events, so only entries from
        // index 3 on are compared.
        field.getOnItemSelectedListener().onItemSelected(null, null, 1, 2);
        field.getOnItemClickListener().onItemClick(null, null, 0, 1);
        // selecting a suggestion puts it in the query field; clicking one goes to the listener
        assertEquals("[select 1, change Acme Inc, click 0]", seen.subList(3, seen.size()).toString());
        assertEquals("Acme Inc", search.getQuery().toString());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void dropDownTakesInTheSearchIconAtTheScreensDensity() {
        Activity activity = Robolectric.buildActivity(GDInternalActivity.class).setup().get();
        GDSearchView search = new GDSearchView(activity);
        // setIconified(false) expands the view, so the field and its drop-down anchor are laid
        // out.
        search.setIconified(false);
        activity.setContentView(search);
        shadowOf(Looper.getMainLooper()).idle();

        AutoCompleteTextView field = (AutoCompleteTextView) search.findViewById(
                activity.getResources().getIdentifier("android:id/search_src_text", null, null));
        // The drop-down anchor is given as an id, and the view it names is the one whose width the
        // drop-down is sized from.
        View anchor = search.findViewById(field.getDropDownAnchor());
        View plate = search.findViewById(activity.getResources().getIdentifier("android:id/search_plate", null, null));
        Rect padding = new Rect();
        // The background's padding is filled into the Rect, so the expected offset and width can
        // account for it.
        field.getDropDownBackground().getPadding(padding);
        // isIconifiedByDefault stays true because only setIconified was called, and the anchor
        // must have a real laid-out width.
        assertTrue(search.isIconifiedByDefault() && anchor.getWidth() > 1);
        // the search icon and its margin, 32dp and 8dp, are 80 pixels at density 2
        assertEquals(plate.getPaddingLeft() - padding.left - 80, field.getDropDownHorizontalOffset());
        // For example, an anchor 600 pixels wide, background padding of 10 on each side and a
        // plate left padding of 16 give a width of 600 + 80 + 10 + 10 - 16 = 684 and an offset of
        // 16 - 10 - 80 = -86.
        assertEquals(anchor.getWidth() + 80 + padding.left + padding.right - plate.getPaddingLeft(), field.getDropDownWidth());
    }
}
