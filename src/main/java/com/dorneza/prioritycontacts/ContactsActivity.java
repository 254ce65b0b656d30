/*
 * Lets the user pick phone contacts to save in the app's priority-contact database, or add one by
 * hand, and reports the outcome to the calling activity through a result intent. onCreate reads a
 * permission flag from the launching intent, finds the views, then starts LoadContactsTask, which
 * queries the phone provider off the main thread. Back on the main thread the task sorts the rows
 * and installs them, with a parallel list of selection states, into a ContactListAdapter. A
 * submitted search builds filteredIndexes so that onItemClick can map a shown position back into
 * allContacts. The add button drops numbers already stored, trims the rest to the plan's remaining
 * limit read from SharedPreferences, inserts them and finishes.
 */
package com.dorneza.prioritycontacts;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.dorneza.prioritycontacts.adapters.ContactListAdapter;
import com.dorneza.prioritycontacts.database.PriorityContactDbHelper;
import com.dorneza.prioritycontacts.schedule.ScheduleEntry;
import com.dorneza.prioritycontacts.utils.ContactComparator;
import com.dorneza.prioritycontacts.utils.ContactLimits;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import app.view.GuideView;
import app.view.callback.ViewListener;
import app.view.placement.Alignment;
import app.view.placement.Boundary;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

public class ContactsActivity extends AppCompatActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener, MaterialSearchView.OnQueryTextListener {

    private Toolbar toolbar;
    private ListView contactsList;
    private Button addContactButton;
    /**
     * Full contact list as loaded and sorted. Every index used by selectedStates and
     * filteredIndexes points into this list.
     */
    private ArrayList<ScheduleEntry> allContacts;
    /**
     * Contacts in the order they were ticked. When the limit is hit, onClick inserts only the
     * first ones from this list.
     */
    private ArrayList<ScheduleEntry> selectedContacts;
    /**
     * One flag per entry of allContacts, at the same index, telling whether that contact is
     * ticked.
     */
    private ArrayList<Boolean> selectedStates;
    /**
     * Null while the whole list is shown. After a search, element i is the allContacts index of
     * the row at list position i.
     */
    private ArrayList<Integer> filteredIndexes;
    /**
     * Tick flags for the filtered rows only, kept in step with selectedStates by onItemClick.
     */
    private ArrayList<Boolean> filteredStates;
    private MaterialSearchView searchView;
    private ContactListAdapter contactsAdapter;
    private boolean permissionGranted;
    /**
     * Set once a manual insert succeeds. Every finishWith method puts this value into its result
     * intent.
     */
    private boolean manualContactAdded = false;
    private LinearLayout bannerContainer;
    /**
     * Main-thread handler used to delay the tutorials and passed to each PriorityContactDbHelper.
     */
    private Handler handler = new Handler();
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        Intent intent = getIntent();
        // When the extra is missing it defaults to false, so no load starts and the list stays
        // empty.
        permissionGranted = intent.getBooleanExtra(getString(R.string.permission_granted), false);
        setupToolbar();
        // Must run before loadContacts, because the task hands its lists to the views found here.
        initViews();
        if (permissionGranted) loadContacts();

        contactsList.setOnItemClickListener(this);
        addContactButton.setOnClickListener(this);
        searchView.setOnQueryTextListener(this);
    }

    private void initViews() {
        searchView = findViewById(R.id.material_search_view_id);
        contactsList = findViewById(R.id.listView);
        addContactButton = findViewById(R.id.addContactBtn);
        allContacts = new ArrayList<>();
        selectedContacts = new ArrayList<>();
        selectedStates = new ArrayList<>();
        // The banner view is created and attached for every user. Only the ad request is skipped
        // for premium users.
        adView = new AdView(this, "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        bannerContainer = findViewById(R.id.smallBannerContainer);
        bannerContainer.addView(adView);
        if(!isPremium())loadBannerAd();
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbarMainID);
        toolbar.inflateMenu(R.menu.add_contact_menu);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show or hide the default home button
        }
    }

    private void loadBannerAd() {
        // Every callback is empty, so a failed load leaves the banner container blank and nothing
        // retries the request.
        adView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        adView.loadAd();
    }

    private void loadContacts() {
        new LoadContactsTask(this).execute();
    }

    /**
     * Static, and holds the activity only weakly, so a running query does not keep a finished
     * activity in memory. Its results are collected in private lists until onPostExecute.
     */
    static class LoadContactsTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<ContactsActivity> activityRef;
        private ArrayList<ScheduleEntry> contacts = new ArrayList<>();
        private ArrayList<Boolean> states = new ArrayList<>();

        LoadContactsTask(ContactsActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.i("ContactsActivity", "loadContacts: " + Thread.currentThread().getName());
            // Runs off the main thread. It only fills the task's own lists, and onPostExecute hands
            // them to the activity and builds the adapter on the main thread.
            loadContactsFromProvider(activityRef.get());
            return null;
        }

        /**
         * Phone.CONTENT_URI returns one row per phone number, so a contact with two numbers yields
         * two entries. The provider's name sort is later replaced by ContactComparator.
         */
        void loadContactsFromProvider(ContactsActivity activity) {
            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_URI
            };

            String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";

            // A null cursor or an empty result leaves both lists empty, and onPostExecute then
            // installs an empty adapter.
            Cursor cursor = activity.getApplicationContext().getContentResolver().query(uri, projection, null, null, sortOrder);
            if (cursor != null) {
                // The cursor is closed on both branches; the try/finally also closes it if reading
                // a row throws.
                if (cursor.getCount() > 0) {
                    try {
                        while (cursor.moveToNext()) {
                            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                            Log.d("ContactsActivity", "loadContracts: name - " + name + " number - " + number + " photoUri - " + photoUri);
                            ScheduleEntry se = new ScheduleEntry(name, number, photoUri, 1, 1);
                            contacts.add(se);
                            // Adds one state per row so states stays aligned with contacts.
                            states.add(false);
                        }
                    } finally {
                        cursor.close();
                    }
                } else cursor.close();

            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            ContactsActivity activity = activityRef.get();
            // The sort does not reorder states. The two lists stay aligned only because
            // every state is still false right after a load.
            Collections.sort(contacts, new ContactComparator());
            // The activity's lists are replaced, not merged. reloadContacts clears
            // selectedContacts separately, because this step leaves it alone.
            activity.allContacts = contacts;
            activity.selectedStates = states;
            // The new adapter shows every contact, so positions index allContacts again.
            activity.filteredIndexes = null;
            activity.contactsAdapter = new ContactListAdapter(activity.getApplicationContext(), activity.allContacts, activity.selectedStates);
            activity.contactsList.setAdapter(activity.contactsAdapter);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Filtering runs only on submit. A row matches when the query, ignoring case, is a
        // substring of the name or the number. Example: with a query of "ann", "Joanna" matches
        // while "Bob" does not.
        ArrayList<ScheduleEntry> filteredList = new ArrayList<>();
        filteredStates = new ArrayList<>();
        filteredIndexes = new ArrayList<>();
        for (int i = 0; i < allContacts.size(); i++) {
            String title = allContacts.get(i).getName().toLowerCase();
            String number = allContacts.get(i).getNumber().toLowerCase();
            query = query.toLowerCase();
            // Each match records its original index, so filteredIndexes, filteredList and
            // filteredStates all grow in step.
            if (title.contains(query) || number.contains(query)) {
                filteredIndexes.add(i);
                filteredList.add(allContacts.get(i));
                filteredStates.add(selectedStates.get(i));
            }
        }
        // The adapter is null until the load task has finished, so a search submitted before then
        // only builds the lists.
        if (contactsAdapter != null) contactsAdapter.updateContacts(filteredList, filteredStates);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing alone never filters the list; the shown rows change only when a query is
        // submitted.
        return false;
    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open search. The next one finishes with the button-click
        // flag set to false.
        if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else {
            finishWithButtonClick(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.add_contact_menu, menu);
        MenuItem item = menu.findItem(R.id.search_contact_id);
        searchView.setMenuItem(item);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.reload_contacts:
                reloadContacts();
                break;
            case R.id.add_manually_contact:
                // A new helper reads the stored count each time. Example: with a limit of 5 and 5
                // contacts stored, the snackbar shows instead of the dialog.
                if (getContactLimit() >
                        new PriorityContactDbHelper(ContactsActivity.this, handler).getContactCount()) {
                    showAddNumberDialog();
                } else {
                    String msg = getString(R.string.free_plan_limit_reached);
                    // Only the lite flag changes the text. Every other plan, premium included,
                    // gets the free-plan message.
                    if (isPremiumLite()) {
                        msg = getString(R.string.lite_plan_limit_reached);
                    }
                    Snackbar snackbar = Snackbar.make(contactsList, msg, Snackbar.LENGTH_LONG).setAction("Buy Premium", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(ContactsActivity.this, UpgradeActivity.class));
                        }
                    });
                    snackbar.setActionTextColor(getResources().getColor(R.color.colorGreen));
                    snackbar.show();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showAddNumberDialog() {
        final EditText number, name;
        final CheckBox checkBox;
        final Spinner spinner;
        final ContactsActivity activity = this;
        // Indexed by spinner position, so its order and length must match the
        // R.array.phone_type_name array that fills the spinner.
        final int[] phoneTypeValues = new int[]{
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                ContactsContract.CommonDataKinds.Phone.TYPE_HOME,
                ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
        builder.setTitle(R.string.add_number);
        // Not cancelable, so only the two buttons close the dialog.
        builder.setCancelable(false);

        LayoutInflater factory = getLayoutInflater();
        View dialogLayout = factory.inflate(R.layout.add_number_dialog_layout, null);
        builder.setView(dialogLayout);

        number = dialogLayout.findViewById(R.id.number_edit_text);
        name = dialogLayout.findViewById(R.id.name_edit_text);
        spinner = dialogLayout.findViewById(R.id.spinner_phn_type);
        checkBox = dialogLayout.findViewById(R.id.dialog_checkbox);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.phone_type_name));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The listener is null here because the positive button exists only once the dialog is
        // shown; onShow attaches the real handler.
        builder.setPositiveButton(getString(R.string.add_text), null);
        builder.setNegativeButton(getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final Dialog dialog = builder.create();
        // requireNonNull throws if the dialog has no window. The input mode opens the keyboard as
        // soon as the dialog appears.
        Objects.requireNonNull(dialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // Own click listener so the dialog stays open while a field is blank
                Button b = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String numberStr = number.getText().toString().trim();
                        String nameStr = name.getText().toString().trim();

                        // Both fields are compared after trimming, so whitespace alone counts as
                        // blank. addContact runs first, and the phone-book insert below runs
                        // whenever the box is ticked, whatever addContact found.
                        if (!numberStr.equals("") && !nameStr.equals("")) {
                            activity.addContact(numberStr, nameStr);
                            if (checkBox.isChecked()) {
                                ContentValues values = new ContentValues();
                                // Inserting an empty RawContacts row creates a new raw contact.
                                // Its id is parsed from the returned URI so the data rows below
                                // can be attached to it.
                                long rawContactId = ContentUris.parseId(
                                        getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values)
                                );
                                values.clear();

                                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, numberStr);
                                // Maps the spinner's position to a Phone.TYPE constant: position 0
                                // gives TYPE_MOBILE, 1 gives TYPE_HOME, 2 gives TYPE_WORK.
                                values.put(ContactsContract.CommonDataKinds.Phone.TYPE, phoneTypeValues[spinner.getSelectedItemPosition()]);
                                getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

                                values.clear();
                                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.Data.CONTENT_TYPE);
                                values.put(ContactsContract.Data.DATA1, nameStr);
                                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                                getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

                                values.clear();
                                // The StructuredName row is what gives the new raw contact the
                                // display name the user typed.
                                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                                values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, nameStr);
                                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                                getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                            }
                            dialog.dismiss();
                        }
                        // Each blank field gets its own error marker, so both fields show one when
                        // both are empty.
                        if (numberStr.equals("")) {
                            number.setError("This field can't be blank!");
                        }
                        if (nameStr.equals("")) {
                            name.setError("This field can't be blank!");
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int index;
        // Example: if a search matched allContacts indexes [3, 7], tapping position 1 toggles
        // allContacts[7] and filteredStates[1].
        if (filteredIndexes == null) index = position;
        else index = filteredIndexes.get(position);
        // Toggles both the master state and the selection list together, so selectedContacts
        // always holds exactly the ticked entries.
        if (selectedStates.get(index)) {
            selectedContacts.remove(allContacts.get(index));
            selectedStates.set(index, false);
        } else {
            selectedContacts.add(allContacts.get(index));
            selectedStates.set(index, true);
        }
        // Refreshes the ticks of whichever list is currently shown, filtered or full.
        if (filteredIndexes != null) {
            filteredStates.set(position, !filteredStates.get(position));
            contactsAdapter.updateChecked(filteredStates);
        } else {
            contactsAdapter.updateChecked(selectedStates);
        }
        Log.d("ContactsActivity", "onItemClick: " + allContacts.get(index).getName());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == addContactButton.getId()) {
            // With nothing selected, the branch that joins this if finishes with the button-click
            // flag set to true.
            if (selectedContacts.size() > 0) {
                PriorityContactDbHelper helper = new PriorityContactDbHelper(this, handler);
                ArrayList<ScheduleEntry> removeList = new ArrayList<>();
                for (ScheduleEntry se : selectedContacts) {
                    // Drops selected numbers already stored, matched loosely by PhoneNumberUtils
                    // so formatting differences still count as the same number.
                    if (numberExists(helper, se)) {
                        removeList.add(se);
                    }
                }
                selectedContacts.removeAll(removeList);
                if (selectedContacts.size() > 0) {
                    // Example: with a limit of 10 and 8 stored, remaining is 2. If 5 contacts are
                    // selected, only the first two are inserted and exceedLimit is reported as
                    // true.
                    int remainingLimit = getContactLimit() - helper.getContactCount();
                    if (remainingLimit > 0) {
                        if (selectedContacts.size() > remainingLimit) {
                            // subList is only a view over selectedContacts, so it is copied into a
                            // separate list before being passed to the helper.
                            finishWithResult(helper.insertContacts(new ArrayList<>(selectedContacts.subList(0, remainingLimit))), true);
                        } else {
                            finishWithResult(helper.insertContacts(selectedContacts), false);
                        }
                    } else {
                        // The stored count already meets or passes the limit, so nothing is
                        // inserted.
                        finishWithLimitExceeded();
                    }
                } else {
                    // Every selected number was already stored.
                    finishWithContactsExist();
                }
            } else finishWithButtonClick(true);
        }
    }

    /**
     * The only path that returns RESULT_OK. It carries whether the insert succeeded, whether the
     * selection was trimmed, and whether a contact was added by hand.
     */
    private void finishWithResult(Boolean isSuccessful, Boolean exceedLimit) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(getString(R.string.isSuccessful), isSuccessful);
        resultIntent.putExtra(getString(R.string.exceed_limit), exceedLimit);
        resultIntent.putExtra(getString(R.string.manual_contact_added), manualContactAdded);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * This and the next two finish methods each return RESULT_CANCELED with a single reason flag
     * plus manualContactAdded.
     */
    private void finishWithLimitExceeded() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(getString(R.string.exceed_limit), true);
        resultIntent.putExtra(getString(R.string.manual_contact_added), manualContactAdded);
        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

    private void finishWithButtonClick(boolean isClicked) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(getString(R.string.button_click_key), isClicked);
        resultIntent.putExtra(getString(R.string.manual_contact_added), manualContactAdded);
        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

    private void finishWithContactsExist() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(getString(R.string.selected_contacts_exists), true);
        resultIntent.putExtra(getString(R.string.manual_contact_added), manualContactAdded);
        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

    /**
     * The premium flag takes precedence, so a user with both flags set gets PREMIUM_CONTACT_LIMIT.
     */
    private Integer getContactLimit() {
        Integer limit = ContactLimits.FREE_CONTACT_LIMIT;
        if (isPremium()) {
            limit = ContactLimits.PREMIUM_CONTACT_LIMIT;
        } else if (isPremiumLite()) {
            limit = ContactLimits.PREMIUM_LITE_CONTACT_LIMIT;
        }
        return limit;
    }

    /**
     * Reads every stored number from the helper on each call, then stops at the first loose match.
     */
    private boolean numberExists(PriorityContactDbHelper helper, ScheduleEntry se) {
        boolean exist = false;
        for (String s : helper.getContactNumbers()) {
            if (PhoneNumberUtils.compare(s, se.getNumber())) {
                exist = true;
                Log.d("ContactsActivity", "isNumExist: TRUE");
                break;
            }
        }
        if (!exist) Log.d("ContactsActivity", "isNumExist: FALSE");
        return exist;
    }

    /**
     * Both plan flags come from the PC_PURCHASE preferences and read as false when unset.
     */
    private boolean isPremium() {
        SharedPreferences sharedPreferences = getSharedPreferences("PC_PURCHASE", MODE_PRIVATE);
        return sharedPreferences.getBoolean("IS_PREMIUM", false);
    }

    private boolean isPremiumLite() {
        SharedPreferences sharedPreferences = getSharedPreferences("PC_PURCHASE", MODE_PRIVATE);
        return sharedPreferences.getBoolean("IS_PREMIUM_LITE", false);
    }

    private void reloadContacts() {
        // Without the permission flag nothing is cleared and nothing reloads.
        if (permissionGranted) {
            if (searchView.isSearchOpen()) {
                searchView.closeSearch();
            }
            // Clears the lists and sets both filter lists to null, so no old index or tick carries
            // over into the new list. Any selection made before the reload is lost.
            allContacts.clear();
            selectedStates.clear();
            selectedContacts.clear();
            filteredStates = null;
            filteredIndexes = null;
            loadContacts();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so a tutorial keeps returning until its flag is cleared. Only one
        // sequence runs per start, and the second one waits until the first intro is marked done.
        if (isContactsIntroPending()) handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showAddContactsTutorial();
            }
        }, 500);
        else if (isExtraIntroPending()) handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showManualAddTutorial();
            }
        }, 500);
    }

    private void showAddContactsTutorial() {
        GuideView.Builder tooltip = new GuideView.Builder(this);
        tooltip.setTitle("Add Contacts");
        tooltip.setContentText("After select contacts Click here");
        tooltip.setAlignment(Alignment.auto);
        tooltip.setBoundary(Boundary.anywhere);
        tooltip.setTargetView(findViewById(R.id.addContactBtn));
        tooltip.setTitleTextSize(18);
        tooltip.setContentTextSize(15);
        tooltip.setViewListener(new ViewListener() {
            @Override
            public void onDismiss(View view) {
                // Only dismissing the tooltip marks the first intro done; the manual-add tutorial
                // then waits for a later onStart.
                markContactsIntroDone();
                Toast.makeText(ContactsActivity.this, "Select Contacts!", Toast.LENGTH_SHORT).show();
            }
        });
        tooltip.build().show();
    }

    /**
     * Any exception while building or showing the tooltip marks the extra intro done, so it is
     * never tried again.
     */
    private void showManualAddTutorial() {
        try {
            GuideView.Builder tooltip = new GuideView.Builder(this);
            tooltip.setTitle("Add Contact Manually");
            tooltip.setAlignment(Alignment.auto);
            tooltip.setBoundary(Boundary.anywhere);
            tooltip.setTargetView(findViewById(R.id.add_manually_contact));
            tooltip.setTitleTextSize(16);
            tooltip.setViewListener(new ViewListener() {
                @Override
                public void onDismiss(View view) {
                    // Chains to the search tooltip; the extra-intro flag is cleared only when that
                    // one is dismissed.
                    showSearchTutorial();
                }
            });
            tooltip.build().show();
        } catch (Exception e) {
            markExtraIntroDone();
        }
    }

    private void showSearchTutorial() {
        GuideView.Builder tooltip = new GuideView.Builder(this);
        tooltip.setTitle("Search");
        tooltip.setContentText("Find Contacts Easily");
        tooltip.setAlignment(Alignment.auto);
        tooltip.setBoundary(Boundary.anywhere);
        tooltip.setTargetView(findViewById(R.id.search_contact_id));
        tooltip.setTitleTextSize(18);
        tooltip.setContentTextSize(15);
        tooltip.setViewListener(new ViewListener() {
            @Override
            public void onDismiss(View view) {
                markExtraIntroDone();
                Toast.makeText(ContactsActivity.this, "Introduction Completed! Keep using app!", Toast.LENGTH_LONG).show();
            }
        });
        tooltip.build().show();
    }

    private boolean isContactsIntroPending() {
        SharedPreferences sharedPreferences = getSharedPreferences("USER_SETTING_SP", MODE_PRIVATE);
        // A missing key reads as true, meaning the intro is still pending; markContactsIntroDone
        // stores false to stop it.
        return sharedPreferences.getBoolean("DONE_USER_INTRO", true);
    }

    public void markContactsIntroDone() {
        SharedPreferences sharedPreferences = getSharedPreferences("USER_SETTING_SP", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("DONE_USER_INTRO", false);
        editor.apply();
    }

    private boolean isExtraIntroPending() {
        SharedPreferences sharedPreferences = getSharedPreferences("USER_SETTING_SP", MODE_PRIVATE);
        return sharedPreferences.getBoolean("EXTRA_USER_INTRO", true);
    }

    public void markExtraIntroDone() {
        SharedPreferences sharedPreferences = getSharedPreferences("USER_SETTING_SP", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("EXTRA_USER_INTRO", false);
        editor.apply();
    }

    /**
     * Called from the manual-add dialog. A successful insert shows a snackbar whose action
     * finishes with RESULT_OK. A duplicate or a failed insert shows a toast instead.
     */
    final void addContact(String phoneNumber, String name) {
        // Kept as the toast text when insertContact returns false; a duplicate replaces it with
        // its own message.
        String toastText = "Unknown Error Occur!";
        boolean isSuccessful;
        ScheduleEntry se = new ScheduleEntry(name, phoneNumber, null, 1, 1);
        PriorityContactDbHelper helper = new PriorityContactDbHelper(this, handler);
        if (numberExists(helper, se)) {
            toastText = "This Number Already Exist in this App Contacts";
        } else {
            isSuccessful = helper.insertContact(se);
            if (isSuccessful) {
                Snackbar snackbar = Snackbar.make(contactsList, "Contact Added to this app successfully!", Snackbar.LENGTH_LONG)
                        .setAction("Go Home", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finishWithResult(true, false);
                            }
                        });
                snackbar.show();
                manualContactAdded = true;
                // Returns early so the error toast below is skipped, and sets manualContactAdded
                // first so whichever finish path runs later reports the insert.
                return;
            }
        }
        Toast.makeText(ContactsActivity.this, toastText, Toast.LENGTH_LONG).show();
    }

}
