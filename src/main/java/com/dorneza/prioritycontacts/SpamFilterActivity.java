/*
 * Screen that switches spam filtering on or off and picks how spam is handled, storing both
 * choices as booleans in the app settings SharedPreferences. onCreate binds the views, restores
 * the stored handling choice into the radio group and only then attaches the change listener. A
 * switch shown as the toolbar menu item's action view flips SPAM_FILTER_ACTIVATION, and
 * updateSwitchView keeps the switch and the visible views in line with the stored value.
 * onCreateOptionsMenu relies on bindViews having run in onCreate, because it touches the views
 * through updateSwitchView.
 */
package com.dorneza.prioritycontacts;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

public class SpamFilterActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {
    private RadioGroup actionGroup;
    private SharedPreferences settings;
    private TextView setActionText;
    private TextView deactivatedText;

    /**
     * Defaults to false, so the filter starts off until the user turns it on.
     */
    private boolean isSpamFilterActive() {
        return settings.getBoolean("SPAM_FILTER_ACTIVATION", false);
    }
    private void bindViews() {
        settings = getSharedPreferences(getString(R.string.app_settings), MODE_PRIVATE);
        actionGroup = findViewById(R.id.spam_action_group);
        setActionText = findViewById(R.id.set_action_text);
        deactivatedText = findViewById(R.id.deactivated_text);
    }

    /**
     * True selects blocking; false matches the radio group's first button.
     */
    private boolean isBlockMode() {
        return settings.getBoolean("SPAM_HANDLE_TYPE", false);
    }

    private void setBlockMode(boolean blockMode) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("SPAM_HANDLE_TYPE", blockMode);
        editor.apply();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbarSpamFilter);
        toolbar.inflateMenu(R.menu.spam_filter_menu);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void toggleSpamFilter() {
        SharedPreferences.Editor editor = settings.edit();
        // Writes the inverse of the current value; apply() updates the in-memory preferences at
        // once, so the next isSpamFilterActive call already sees the new value.
        editor.putBoolean("SPAM_FILTER_ACTIVATION", !isSpamFilterActive());
        editor.apply();

    }

    /**
     * Requires the item to have an action view containing on_of_switch. When checked, the handling
     * options appear and the deactivated note hides; when unchecked, the reverse happens.
     */
    private void updateSwitchView(MenuItem item, boolean isChecked) {
        Switch onOffSwitch = item.getActionView().findViewById(R.id.on_of_switch);
        onOffSwitch.setChecked(isChecked);
        if(isChecked){
            actionGroup.setVisibility(View.VISIBLE);
            setActionText.setVisibility(View.VISIBLE);
            deactivatedText.setVisibility(View.GONE);
        }else{
            actionGroup.setVisibility(View.GONE);
            setActionText.setVisibility(View.GONE);
            deactivatedText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // Only the child at index 0 maps to non-block mode. Any other id, including -1 when
        // nothing is checked, stores block mode.
        if(radioGroup.getCheckedRadioButtonId() == radioGroup.getChildAt(0).getId()){
            setBlockMode(false);
        }else{
            setBlockMode(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spam_filter);
        setupToolbar();
        bindViews();
        // Only the block case is set here; otherwise the radio group keeps the selection given by
        // its layout.
        if(isBlockMode()){
            actionGroup.check(R.id.block_radio_btn);
        }
        // Attached after the programmatic check so restoring the saved choice does not write it
        // back.
        actionGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.spam_filter_menu, menu);
        MenuItem item = menu.findItem(R.id.spam_on_of_item);
        // Replaces the item's default rendering with the switch layout.
        item.setActionView(R.layout.menu_switch_layout);
        updateSwitchView(item, isSpamFilterActive());
        // Forwards taps on the action view to onOptionsItemSelected, so tapping the switch toggles
        // the stored flag and refreshes the views.
        item.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionsItemSelected(item);
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toggles first and then re-reads the preference, so the switch shows the value that was
        // actually stored.
        if(item.getItemId() == R.id.spam_on_of_item){
            toggleSpamFilter();
            updateSwitchView(item, isSpamFilterActive());
        }
        return super.onOptionsItemSelected(item);
    }
}
