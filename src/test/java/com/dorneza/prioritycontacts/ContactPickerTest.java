package com.dorneza.prioritycontacts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.dorneza.prioritycontacts.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** ContactsActivity: picking phone contacts, search, reload, manual add and the plan limits. */
@RunWith(RobolectricTestRunner.class)
public class ContactPickerTest {
    @Before
    public void before() {
        Screens.setUp();
    }

    @After
    public void after() {
        Screens.tearDown();
    }

    private static ListView list(Activity picker) {
        return picker.findViewById(R.id.listView);
    }

    private static void tick(Activity picker, String... names) {
        for (String name : names) {
            ListView list = list(picker);
            View row = row(list, R.id.contact_name_id, name);
            list.performItemClick(row, list.getPositionForView(row), 0);
            idle();
        }
    }

    private static boolean ticked(Activity picker, String name) {
        return ((CheckBox) row(list(picker), R.id.contact_name_id, name).findViewById(R.id.check_box)).isChecked();
    }

    /** Ticks the names in this order on a new picker and taps Add: the finished picker. */
    private static Activity add(String... names) {
        ContactsActivity picker = picker();
        tick(picker, names);
        picker.findViewById(R.id.addContactBtn).performClick();
        assertTrue(picker.isFinishing());
        return picker;
    }

    private static void storeOnly(int count) {
        db().getWritableDatabase().delete("Priority_Contacts", null, null);
        for (int i = 0; i < count; i++) store("Stored " + i, "40455501" + (10 + i));
    }

    @Test
    public void pickedPhoneContactsAreStoredAndShownOnMain() {
        phoneContacts("Bob", "3035550102", "alice", "3035550101", "Carol", "3035550103");
        MainActivity main = main();
        Intent intent = openPicker(main);
        assertEquals(ContactsActivity.class.getName(), intent.getComponent().getClassName());
        ContactsActivity picker = picker(intent);
        assertEquals(Arrays.asList("alice", "Bob", "Carol"), rows(list(picker), R.id.contact_name_id));
        assertEquals(Arrays.asList("3035550101", "3035550102", "3035550103"), rows(list(picker), R.id.contact_number_id));

        tick(picker, "Carol", "alice");
        assertTrue(ticked(picker, "alice") && ticked(picker, "Carol") && !ticked(picker, "Bob"));
        picker.findViewById(R.id.addContactBtn).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Arrays.asList("Carol 3035550103 1 1", "alice 3035550101 1 1"), stored());

        shadowOf(main).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        assertEquals(Arrays.asList("Carol", "alice"), rows(main.findViewById(R.id.contacts_recycler_view), R.id.contact_name));
        assertEquals("Contacts added", snackbar(main));
    }

    @Test
    public void searchFiltersAndReloadReadsThePhoneAgain() {
        PhoneContacts phone = phoneContacts("Alice", "3035550101", "Bob", "3035550102", "Carol", "3035550103");
        ContactsActivity picker = picker();
        menu(picker, R.id.toolbarMainID, R.id.search_contact_id);
        EditText search = searchField(picker.findViewById(R.id.material_search_view_id));
        assertTrue(search.isShown());
        search.setText("0103");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals(Collections.singletonList("Carol"), rows(list(picker), R.id.contact_name_id));
        search.setText("BO");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals(Collections.singletonList("Bob"), rows(list(picker), R.id.contact_name_id));
        tick(picker, "Bob");
        assertTrue(ticked(picker, "Bob"));
        picker.findViewById(R.id.addContactBtn).performClick();
        assertEquals(Collections.singletonList("Bob 3035550102 1 1"), stored());

        picker = picker();
        tick(picker, "Alice");
        phone.rows.add(new String[]{"Dave", "3035550104"});
        menu(picker, R.id.toolbarMainID, R.id.reload_contacts);
        assertEquals(Arrays.asList("Alice", "Bob", "Carol", "Dave"), rows(list(picker), R.id.contact_name_id));
        assertFalse(ticked(picker, "Alice"));
        tick(picker, "Dave");
        picker.findViewById(R.id.addContactBtn).performClick();
        assertEquals(Arrays.asList("Bob 3035550102 1 1", "Dave 3035550104 1 1"), stored());

        // a reload and a search while the phone is still being read
        List<Runnable> reads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(reads::add);
        picker = picker();
        menu(picker, R.id.toolbarMainID, R.id.reload_contacts);
        menu(picker, R.id.toolbarMainID, R.id.search_contact_id);
        search = searchField(picker.findViewById(R.id.material_search_view_id));
        search.setText("Carol");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        for (Runnable read : reads) read.run();
        idle();
        assertEquals(Arrays.asList("Alice", "Bob", "Carol", "Dave"), rows(list(picker), R.id.contact_name_id));
        tick(picker, "Carol");
        picker.findViewById(R.id.addContactBtn).performClick();
        assertEquals(Arrays.asList("Bob 3035550102 1 1", "Carol 3035550103 1 1", "Dave 3035550104 1 1"), stored());
    }

    private static AlertDialog addByHand(ContactsActivity picker, String number, String name) {
        menu(picker, R.id.toolbarMainID, R.id.add_manually_contact);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.number_edit_text)).setText(number);
        ((EditText) dialog.findViewById(R.id.name_edit_text)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    @Test
    public void manualAdd() {
        phoneContacts();
        ContactsActivity picker = picker();
        AlertDialog dialog = addByHand(picker, "3035550199", " ");
        assertTrue(dialog.isShowing());
        assertEquals("This field can't be blank!", ((EditText) dialog.findViewById(R.id.name_edit_text)).getError().toString());
        assertNull(((EditText) dialog.findViewById(R.id.number_edit_text)).getError());
        assertEquals(Collections.emptyList(), stored());

        ((EditText) dialog.findViewById(R.id.name_edit_text)).setText("Zed");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(Collections.singletonList("Zed 3035550199 1 1"), stored());
        assertEquals("Contact Added to this app successfully!", snackbar(picker));

        dialog = addByHand(picker, "+1 303-555-0199", "Zed again");
        assertEquals("This Number Already Exist in this App Contacts", ShadowToast.getTextOfLatestToast());
        assertEquals(1, stored().size());

        for (int i = 0; i < 4; i++) store("Stored " + i, "40455501" + (10 + i));
        menu(picker, R.id.toolbarMainID, R.id.add_manually_contact);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(picker.getString(R.string.free_plan_limit_reached), snackbar(picker));
        withText(picker.getWindow().getDecorView(), "Buy Premium").performClick();
        assertEquals(UpgradeActivity.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void planLimitsKeepTheRemainingAllowance() {
        phoneContacts("Ann", "3035550101", "Ben", "3035550102", "Cid", "3035550103");
        storeOnly(4);
        Activity picker = add("Cid", "Ann", "Ben");
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertTrue(result.getBooleanExtra("exceed_limit", false) && result.getBooleanExtra("isSuccessful", false));
        assertEquals(5, stored().size());
        assertEquals("Cid 3035550103 1 1", stored().get(0));

        storeOnly(5);
        picker = add("Ann");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertTrue(shadowOf(picker).getResultIntent().getBooleanExtra("exceed_limit", false));
        assertEquals(5, stored().size());

        app().getSharedPreferences("PC_PURCHASE", 0).edit().putBoolean("IS_PREMIUM_LITE", true).commit();
        storeOnly(8);
        add("Ann", "Ben", "Cid");
        assertEquals(10, stored().size());
        assertFalse(stored().contains("Cid 3035550103 1 1"));

        app().getSharedPreferences("PC_PURCHASE", 0).edit().putBoolean("IS_PREMIUM", true).commit();
        storeOnly(10);
        picker = add("Ann", "Ben", "Cid");
        assertEquals(13, stored().size());
        assertFalse(shadowOf(picker).getResultIntent().getBooleanExtra("exceed_limit", true));
    }

    @Test
    public void storedNumbersAreNotAddedTwice() {
        phoneContacts("Ann", "3035550101", "Ben", "3035550102");
        store("Ann (work)", "+1 303-555-0101");
        Activity picker = add("Ann");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertTrue(shadowOf(picker).getResultIntent().getBooleanExtra("selected_contacts_exists", false));

        picker = add("Ann", "Ben");
        assertEquals(Arrays.asList("Ann (work) +1 303-555-0101 1 1", "Ben 3035550102 1 1"), stored());
        assertFalse(shadowOf(picker).getResultIntent().getBooleanExtra("exceed_limit", true));

        picker = add();
        assertTrue(shadowOf(picker).getResultIntent().getBooleanExtra("button_click_key", false));
    }
}
