/*
 * Tests MainActivity through the statically imported Screens helpers. Screens.setUp and
 * Screens.tearDown wrap every test. Contacts are stored, the screen is opened with main(), and
 * checks use the card rows and stored(). Each stored() string reads "name number callMode
 * messageMode". A contact stored with store() shows modes 1 1, and cards are listed by name.
 * Dialog choices, menu actions, swipes and activity results go through the real views and
 * callbacks, and idle() drains pending work before each check.
 */
package com.dorneza.prioritycontacts;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

import static com.dorneza.prioritycontacts.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity: start, modes from the cards and the menu, removal with undo, search, add results. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Before
    public void before() {
        Screens.setUp();
    }

    @After
    public void after() {
        Screens.tearDown();
    }

    private static RecyclerView cards(Activity main) {
        return main.findViewById(R.id.contacts_recycler_view);
    }

    /**
     * Returns the resource id the card button's drawable was created from, so icons compare as
     * R.drawable ids.
     */
    private static int icon(Activity main, int card, int buttonId) {
        return shadowOf(((ImageView) cards(main).getChildAt(card).findViewById(buttonId)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Clicks the list item at index mode in the newest alert dialog; index 3 stores mode 3, index
     * 2 mode 2.
     */
    private static void choose(int mode) {
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(mode), mode, mode);
        idle();
    }

    private static void undo(Activity main) {
        // Finds the snackbar action by its undo text anywhere in the window.
        withText(main.getWindow().getDecorView(), main.getString(R.string.undo_text)).performClick();
        idle();
    }

    @Test
    public void startShowsStoredContactsOrEmptyState() {
        assertTrue(app() instanceof App);
        MainActivity main = main();
        assertTrue(main.findViewById(R.id.empty_text).isShown());
        assertFalse(cards(main).isShown());

        // Ben is stored before Ann, yet Ann is listed first, so the order follows names, not
        // insertion.
        store("Ben", "3035550102");
        store("Ann", "3035550101");
        // A new main() is needed; the first instance still shows the empty state.
        main = main();
        assertFalse(main.findViewById(R.id.empty_text).isShown());
        assertEquals(Arrays.asList("Ann", "Ben"), rows(cards(main), R.id.contact_name));
        assertEquals(Arrays.asList("3035550101", "3035550102"), rows(cards(main), R.id.contact_number));
    }

    @Test
    public void cardButtonsSetCallAndMessageMode() {
        store("Ann", "3035550101");
        MainActivity main = main();
        cards(main).getChildAt(0).findViewById(R.id.phone_btn).performClick();
        // Choosing 3 closes the dialog, stores call mode 3 and changes the phone icon to
        // call_silent. Message mode stays 1.
        choose(3);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Collections.singletonList("Ann 3035550101 3 1"), stored());
        assertEquals(R.drawable.call_silent, icon(main, 0, R.id.phone_btn));

        cards(main).getChildAt(0).findViewById(R.id.message_btn).performClick();
        choose(2);
        assertEquals(Collections.singletonList("Ann 3035550101 3 2"), stored());
        assertEquals(R.drawable.msg_vibration, icon(main, 0, R.id.message_btn));
        // Setting the message mode leaves the phone icon as it was.
        assertEquals(R.drawable.call_silent, icon(main, 0, R.id.phone_btn));
    }

    @Test
    public void menuSetsAllModes() {
        store("Ann", "3035550101");
        store("Ben", "3035550102");
        MainActivity main = main();
        // The all-silent menu action sets both modes to 3 for every contact, and updates cards
        // other than the first.
        menu(main, R.id.toolbar_main, R.id.all_silent);
        assertEquals(Arrays.asList("Ann 3035550101 3 3", "Ben 3035550102 3 3"), stored());
        assertEquals(R.drawable.call_silent, icon(main, 1, R.id.phone_btn));
        assertEquals(R.drawable.msg_silent, icon(main, 1, R.id.message_btn));
    }

    @Test
    public void swipeRemovesWithUndo() {
        store("Ann", "3035550101");
        store("Ben", "3035550102");
        MainActivity main = main();
        // The swipe callback is read from the first item decoration, the ItemTouchHelper, through
        // its mCallback field.
        ItemTouchHelper.Callback swipe = ReflectionHelpers.getField(cards(main).getItemDecorationAt(0), "mCallback");
        // Position 1 is Ben. The row and its database record go at once, and the snackbar names
        // him.
        swipe.onSwiped(cards(main).findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        idle();
        assertEquals(Collections.singletonList("Ann"), rows(cards(main), R.id.contact_name));
        assertEquals(Collections.singletonList("Ann 3035550101 1 1"), stored());
        assertEquals("Ben is removed", snackbar(main));

        undo(main);
        assertEquals(Arrays.asList("Ann", "Ben"), rows(cards(main), R.id.contact_name));
        assertEquals(2, stored().size());
    }

    @Test
    public void selectedContactsRemoveWithUndo() {
        store("Ann", "3035550101");
        store("Ben", "3035550102");
        store("Cid", "3035550103");
        MainActivity main = main();
        // A long click starts selection mode with the long-pressed card, Ann, selected. Checkboxes
        // then replace the mode buttons.
        cards(main).getChildAt(0).performLongClick();
        idle();
        View cid = cards(main).getChildAt(2).findViewById(R.id.contact_checkbox);
        assertTrue(cid.isShown());
        assertFalse(cards(main).getChildAt(2).findViewById(R.id.phone_btn).isShown());
        cid.performClick();
        menu(main, R.id.toolbar_main, R.id.action_delete);
        assertEquals(Collections.singletonList("Ben"), rows(cards(main), R.id.contact_name));
        assertEquals(Collections.singletonList("Ben 3035550102 1 1"), stored());
        // Deleting two selected contacts leaves Ben, ends selection mode and restores his mode
        // buttons. Undo brings back both rows and records.
        assertEquals("2 contacts are removed", snackbar(main));
        assertTrue(cards(main).getChildAt(0).findViewById(R.id.phone_btn).isShown());

        undo(main);
        assertEquals(Arrays.asList("Ann", "Ben", "Cid"), rows(cards(main), R.id.contact_name));
        assertEquals(3, stored().size());
    }

    @Test
    public void searchFiltersByNameOrNumber() {
        store("Ann", "3035550101");
        store("Ben", "3035550102");
        store("Cid", "3035550103");
        MainActivity main = main();
        menu(main, R.id.toolbar_main, R.id.action_search);
        View searchView = main.findViewById(R.id.search_view);
        // "bE" matches Ben, so the filter ignores case. "0103" matches only by number.
        searchField(searchView).setText("bE");
        idle();
        assertEquals(Collections.singletonList("Ben"), rows(cards(main), R.id.contact_name));
        searchField(searchView).setText("0103");
        idle();
        assertEquals(Collections.singletonList("Cid"), rows(cards(main), R.id.contact_name));

        // The "X" control closes the search view and clears the filter, so all three rows return.
        withText(searchView, "X").performClick();
        idle();
        assertFalse(searchView.isShown());
        assertEquals(Arrays.asList("Ann", "Ben", "Cid"), rows(cards(main), R.id.contact_name));
    }

    @Test
    public void pickerResultsAreReported() {
        // Each case holds the expected snackbar text, then the names of the extras set to true.
        // The {null} case expects no snackbar.
        String left = "Some contacts were left out: plan limit reached", none = "No contact added: plan limit reached";
        Object[][] cases = {
                {left, "exceed_limit", "isSuccessful", "manual_contact_added"},
                {none, "exceed_limit"},
                {"Contacts added", "isSuccessful", "manual_contact_added"},
                {"The selected contacts are already added", "selected_contacts_exists"},
                {"No contact selected", "button_click_key"},
                {"Contact added", "manual_contact_added"},
                {null},
        };
        for (Object[] c : cases) {
            MainActivity main = main();
            Intent picker = openPicker(main);
            // button_click_key is put as false first, so only the case that names it sets it to
            // true.
            Intent result = new Intent().putExtra("button_click_key", false);
            for (int i = 1; i < c.length; i++) result.putExtra((String) c[i], true);
            // The picker returns RESULT_CANCELED, yet the extras are still reported.
            shadowOf(main).receiveResult(picker, Activity.RESULT_CANCELED, result);
            idle();
            assertEquals(c[0], snackbar(main));
            // Reference comparison with the same two constants. The Buy Premium action shows only
            // for the two plan-limit cases.
            assertEquals(c[0] == left || c[0] == none, withText(main.getWindow().getDecorView(), "Buy Premium") != null);
        }
    }
}
