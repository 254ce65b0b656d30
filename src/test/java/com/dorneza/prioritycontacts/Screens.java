/*
 * Gathers the steps the screen tests share under Robolectric. Each test calls setUp before
 * building a screen and tearDown afterwards, because setUp changes the AsyncTask executor for the
 * whole process. A fake provider registered for the contacts authority supplies the phone's
 * contacts, while store and stored go through PriorityContactDbHelper with a new helper each time.
 * main, openPicker and picker build the screens and then run the main looper, so posted work is
 * done before a test reads the views. The remaining helpers find rows, texts, the snackbar and the
 * search field in the built view tree.
 */
package com.dorneza.prioritycontacts;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dorneza.prioritycontacts.database.PriorityContactDbHelper;
import com.dorneza.prioritycontacts.schedule.ScheduleEntry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the screen tests: the phone's contacts provider, the stored contacts, starting
 * the screens as the app does, and reading what the screen shows.
 */
class Screens {
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** DND access granted, picker guides done, AsyncTask work run in place (onPostExecute still posted). */
    static void setUp() {
        shadowOf(app().getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        // Writes false for both intro keys in the USER_SETTING_SP file (mode 0 is MODE_PRIVATE);
        // commit() writes before returning, so a screen built right after reads these values.
        app().getSharedPreferences("USER_SETTING_SP", 0).edit()
                .putBoolean("DONE_USER_INTRO", false).putBoolean("EXTRA_USER_INTRO", false).commit();
        // With this executor doInBackground runs inside execute() on the test thread, so a test
        // only has to run the main looper, as idle() does, to see the result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void tearDown() {
        // Drops the in-place executor so it does not carry into later tests.
        ShadowPausedAsyncTask.reset();
    }

    static void idle() {
        // Advances the paused main looper's clock by 500 ms and runs every task due by then,
        // including ones posted with delays up to 500 ms; anything delayed longer stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The phone's contacts (name, number pairs) behind ContactsContract.CommonDataKinds.Phone.CONTENT_URI. */
    static class PhoneContacts extends ContentProvider {
        final List<String[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Ignores the uri, selection, arguments and sort order, so every query returns all
            // rows in insertion order. The projection must have exactly three columns, since
            // MatrixCursor.addRow throws when the value count differs; the third value is always
            // null, so phoneContacts("Ann", "555") gives the row ("Ann", "555", null).
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) cursor.addRow(new Object[]{row[0], row[1], null});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static PhoneContacts phoneContacts(String... namesAndNumbers) {
        // Registering under ContactsContract.AUTHORITY sends every resolver call for that
        // authority, Phone.CONTENT_URI included, to this provider.
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        PhoneContacts provider = Robolectric.buildContentProvider(PhoneContacts.class).create(info).get();
        // Reads the arguments two at a time: ("Ann", "555", "Bob", "777") adds two rows, and an
        // odd count throws ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < namesAndNumbers.length; i += 2) {
            provider.rows.add(new String[]{namesAndNumbers[i], namesAndNumbers[i + 1]});
        }
        return provider;
    }

    /** An app that answers the intent, so links to it have somewhere to go. */
    static void installApp(String packageName, Intent intent) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        // Gives an activity such as mail.app.Main, so the package manager resolves matching
        // intents to it instead of finding nothing.
        app.activityInfo.name = packageName + ".Main";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    static void installMailApp() {
        installApp("mail.app", new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
    }

    static PriorityContactDbHelper db() {
        return new PriorityContactDbHelper(app());
    }

    static void store(String name, String number) {
        PriorityContactDbHelper db = db();
        db.insertContact(new ScheduleEntry(name, number, null, 1, 1));
        db.close();
    }

    /** Stored contacts as "name number ringMode messageMode", by name. */
    static List<String> stored() {
        List<String> rows = new ArrayList<>();
        PriorityContactDbHelper db = db();
        for (ScheduleEntry e : db.getContacts()) {
            // Joins the four fields with single spaces, so contact Ann, 555 with both modes 1
            // becomes "Ann 555 1 1"; rows keep the order getContacts returns.
            rows.add(e.getName() + " " + e.getNumber() + " " + e.getRingMode() + " " + e.getMessageMode());
        }
        db.close();
        return rows;
    }

    static MainActivity main() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        return main;
    }

    /** Taps Add Contacts and answers the contacts permission request with granted: the started picker intent. */
    static Intent openPicker(MainActivity main) {
        main.findViewById(R.id.add_contacts_btn).performClick();
        // The click must have made a permission request; otherwise request is null and the next
        // line throws NullPointerException.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        int[] granted = new int[request.requestedPermissions.length];
        for (int i = 0; i < granted.length; i++) granted[i] = PackageManager.PERMISSION_GRANTED;
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // Takes the next intent started for a result off the shadow's queue; if none was started
        // this throws NullPointerException.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    static ContactsActivity picker(Intent intent) {
        ContactsActivity picker = Robolectric.buildActivity(ContactsActivity.class, intent).setup().get();
        idle();
        return picker;
    }

    static ContactsActivity picker() {
        return picker(new Intent(app(), ContactsActivity.class).putExtra("permission_granted", true));
    }

    /** Taps a toolbar menu item the way the toolbar does. */
    static void menu(Activity activity, int toolbarId, int itemId) {
        Toolbar toolbar = activity.findViewById(toolbarId);
        // Runs the action bound to the item, such as a click listener set on it, without the menu
        // being shown.
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** The texts in the view with id textId of each row the list shows. */
    static List<String> rows(ViewGroup list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            if (list.getChildAt(i).isShown()) texts.add(text.getText().toString());
        }
        return texts;
    }

    static View row(ViewGroup list, int textId, String text) {
        // Maps the text's position among shown rows to a child index: with shown children Ann and
        // Bob, "Bob" gives child 1. A text not shown gives indexOf -1, and getChildAt(-1) returns
        // null.
        return list.getChildAt(rows(list, textId).indexOf(text));
    }

    /** A shown view with this text, or null. */
    static TextView withText(View view, String text) {
        // A view that is not shown, or has a hidden ancestor, ends the search for its whole
        // subtree; the rest is searched depth first and the first exact match wins.
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String snackbar(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Types into the search bar of a MaterialSearchView. */
    static EditText searchField(View searchView) {
        // Relies on the search view's first child being a layout whose first child is the text
        // field; any other layout throws ClassCastException or NullPointerException.
        return (EditText) ((ViewGroup) ((ViewGroup) searchView).getChildAt(0)).getChildAt(0);
    }
}
