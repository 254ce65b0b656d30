/*
 * Edits ringing preferences stored in the app_settings SharedPreferences: ring and message volume
 * levels, a message timeout, an activation switch and a double ring switch. onCreate calls
 * initViews, setupSeekBars and loadSettings in that order and only then registers listeners, so
 * the starting values are shown without being written back. onProgressChanged saves seek bar moves
 * with lower limits, and onCheckedChanged saves switch changes. resetSettings writes defaults and
 * reloads the views. The message timeout bar can only be moved by users with either purchase flag
 * in PC_PURCHASE.
 */
package com.dorneza.prioritycontacts;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    private SeekBar callSeekBar, messageSeekBar, msgTimeSeekBar;
    private Switch activationSwitch, doubleRingSwitch;
    private AudioManager audioManager;
    private SharedPreferences settings;
    /**
     * defaultVolume is computed in initViews. defaultTimeout of 3800 is the value shown when no
     * timeout was saved and the value that reset writes.
     */
    private Integer defaultVolume, defaultTimeout = 3800;
    private TextView timeText, callVolumeText, messageVolumeText, msgTimeoutText, othersTitle,
            msgRingTimeText, onOffText;
    private ImageView msgTimeIcon;
    private Button resetButton;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void showPremiumDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Only $2.99 / $5.99, purchase premium?");
        builder.setMessage("This feature only can access premium member");

        builder.setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(SettingActivity.this, UpgradeActivity.class);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * A missing key counts as on, so double ring stays enabled until the user confirms turning it
     * off.
     */
    private boolean isDoubleRingEnabled() {
        return settings.getBoolean(getString(R.string.double_ring_key), true);
    }

    /**
     * Each stored value falls back to the defaults when absent. For example, with no saved call
     * volume and a ring stream maximum of 7, the bar and its label show 5.
     */
    private void loadSettings() {
        int callVolume = settings.getInt(getString(R.string.setting_call_volume), defaultVolume);
        int msgVolume = settings.getInt(getString(R.string.setting_msg_volume), defaultVolume);
        int msgTimeout = settings.getInt(getString(R.string.setting_msg_timeout), defaultTimeout);
        boolean isActivate = settings.getBoolean(getString(R.string.is_activate_app), true);
        callSeekBar.setProgress(callVolume);
        callVolumeText.setText(callVolume+"");
        messageSeekBar.setProgress(msgVolume);
        messageVolumeText.setText(msgVolume+"");
        // This progress only fits because setupSeekBars has already raised the maximum to 9999;
        // under the default maximum of 100, a timeout of 3800 would be cut down.
        msgTimeSeekBar.setProgress(msgTimeout);
        msgTimeoutText.setText(msgTimeout+"");
        activationSwitch.setChecked(isActivate);
        doubleRingSwitch.setChecked(isDoubleRingEnabled());
        updateDoubleRingText();
        // Users without a purchase flag still see the saved timeout but cannot drag the bar;
        // tapping its labels leads to showPremiumDialog in onClick.
        if (!isPremium() && !isPremiumLite()) {
            msgTimeSeekBar.setEnabled(false);
        }
    }

    private void initViews() {
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        settings = getSharedPreferences(getString(R.string.app_settings), MODE_PRIVATE);
        // Three quarters of the ring stream maximum, using integer division: a maximum of 7 gives
        // 21 / 4 = 5.
        defaultVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)*3/4;
        Log.d("SettingActivity", "initialize: DEFAULT_VOLUME - "+defaultVolume);

        timeText = findViewById(R.id.time_text);
        callVolumeText = findViewById(R.id.call_volume);
        messageVolumeText = findViewById(R.id.message_volume);
        msgTimeoutText = findViewById(R.id.msg_timeout);

        callSeekBar = findViewById(R.id.call_seekbar);
        messageSeekBar = findViewById(R.id.message_seekbar);
        msgTimeSeekBar = findViewById(R.id.msg_time_seekbar);
        othersTitle = findViewById(R.id.others_title);
        msgRingTimeText = findViewById(R.id.msg_ring_time_text);
        msgTimeIcon = findViewById(R.id.msg_time_icon);

        activationSwitch = findViewById(R.id.activation_switch);
        onOffText = findViewById(R.id.text_on_off);
        doubleRingSwitch = findViewById(R.id.double_ring_switch);
        resetButton = findViewById(R.id.reset_btn);
    }

    private boolean isPremiumLite() {
        SharedPreferences sp = getSharedPreferences("PC_PURCHASE", MODE_PRIVATE);
        return sp.getBoolean("IS_PREMIUM_LITE", false);
    }

    private boolean isPremium() {
        SharedPreferences sp = getSharedPreferences("PC_PURCHASE", MODE_PRIVATE);
        return sp.getBoolean("IS_PREMIUM", false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == timeText.getId()) {
            // Tapping the time text toggles the activation switch, whose listener then saves the
            // new state.
            activationSwitch.performClick();
        } else if (v.getId() == resetButton.getId()) {
            resetSettings();
        } else if (v.getId() == msgRingTimeText.getId() || v.getId() == othersTitle.getId() || v.getId() == msgTimeIcon.getId()) {
            if (!isPremium() && !isPremiumLite()) {
                showPremiumDialog();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton btn, boolean isChecked) {

        Log.d("SettingActivity", "onCheckedChanged: main");
        if (btn.getId() == activationSwitch.getId()) {
            // Activation changes are saved at once under is_activate_app, with no confirmation.
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(getString(R.string.is_activate_app), isChecked);
            editor.apply();
        } else if (btn.getId() == doubleRingSwitch.getId()) {
            Log.d("SettingActivity", "onCheckedChanged: doubleRingSwitch");
            // Turning double ring on saves at once; turning it off saves only after the user
            // confirms in the dialog.
            if (isChecked) {
                Log.d("SettingActivity", "onCheckedChanged: isChecked - "+ isChecked);
                saveDoubleRing(true);
            } else {
                Log.d("SettingActivity", "onCheckedChanged: isChecked false "+ isChecked);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Are you sure?");
                builder.setMessage("We are recommend to keep this 'ON'. If your phone play twice ringtone only then you should 'OFF' this option.");

                builder.setPositiveButton("Yes, OFF", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        saveDoubleRing(false);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // setChecked(true) fires this listener again with isChecked true, which
                        // saves true and refreshes the on/off text.
                        doubleRingSwitch.setChecked(true);
                    }
                });
                // Back or a tap outside keeps double ring on, as Cancel does.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        doubleRingSwitch.setChecked(true);
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * updateDoubleRingText reads the stored value, so after each save the label matches the
     * preference.
     */
    private void saveDoubleRing(boolean isEnabled) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(getString(R.string.double_ring_key), isEnabled);
        editor.apply();
        updateDoubleRingText();
    }

    private void updateDoubleRingText() {
        onOffText.setText(getString(isDoubleRingEnabled() ? R.string.on_text : R.string.off_text));
    }

    /**
     * Restores defaults for both volumes, the timeout and activation, and also sets the
     * setting_is_service key. The double ring key is left as it is, and loadSettings then pushes
     * the values into the views.
     */
    private void resetSettings() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(getString(R.string.setting_call_volume), defaultVolume);
        editor.putInt(getString(R.string.setting_msg_volume), defaultVolume);
        editor.putInt(getString(R.string.setting_msg_timeout), defaultTimeout);
        editor.putBoolean(getString(R.string.is_activate_app), true);
        editor.putBoolean(getString(R.string.setting_is_service), true);
        editor.apply();

        // Listeners are attached by now, so setting the activation switch fires onCheckedChanged
        // if its state changes, which saves the same value again.
        loadSettings();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are handled; the setProgress calls below report fromUser false, so they
        // do not enter this branch again.
        if (fromUser) {
            SharedPreferences.Editor editor = settings.edit();
            int callVolumeMin = 1;
            int messageVolumeMin = 1;
            // Lower limits: volumes cannot go below 1 and the timeout cannot go below 1800.
            // Dragging the timeout to 1200, for instance, snaps the bar back to 1800 and stores
            // 1800.
            Integer timeOutMin = 1800;
            if (seekBar.getId() == callSeekBar.getId()) {
                if (progress < callVolumeMin) {
                    progress = callVolumeMin;
                    seekBar.setProgress(progress);
                }
                callVolumeText.setText(progress+"");
                editor.putInt(getString(R.string.setting_call_volume), progress);
            } else if (seekBar.getId() == messageSeekBar.getId()) {
                if (progress < messageVolumeMin) {
                    progress = messageVolumeMin;
                    seekBar.setProgress(progress);
                }
                messageVolumeText.setText(progress+"");
                editor.putInt(getString(R.string.setting_msg_volume), progress);
            } else if (seekBar.getId() == msgTimeSeekBar.getId()) {
                if (progress < timeOutMin) {
                    progress = timeOutMin;
                    seekBar.setProgress(progress);
                }
                msgTimeoutText.setText(progress+"");
                editor.putInt(getString(R.string.setting_msg_timeout), progress);
            }
            editor.apply();
        }
    }

    private void setupSeekBars() {
        // Both volume bars use the ring stream maximum, the same value defaultVolume is derived
        // from.
        int maxCallVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        int maxMessageVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        callSeekBar.setMax(maxCallVolume);
        messageSeekBar.setMax(maxMessageVolume);
        // The timeout bar's range is 0 to 9999, and onProgressChanged keeps the effective lower
        // bound at 1800.
        msgTimeSeekBar.setMax(9999);
    }

    private void setupToolbar() {
        Toolbar toolbarMain = findViewById(R.id.toolbarMain);
        toolbarMain.inflateMenu(R.menu.toolbar_menu);
        setSupportActionBar(toolbarMain);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        // The up arrow also comes here through onOptionsItemSelected, so both ways out return
        // RESULT_OK with an empty intent to the caller.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setupToolbar();

        initViews();

        setupSeekBars();

        loadSettings();

        timeText.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        msgRingTimeText.setOnClickListener(this);
        msgTimeIcon.setOnClickListener(this);
        othersTitle.setOnClickListener(this);

        // Registered after loadSettings, so its setChecked calls do not write preferences or open
        // the double ring dialog.
        activationSwitch.setOnCheckedChangeListener(this);
        doubleRingSwitch.setOnCheckedChangeListener(this);

        callSeekBar.setOnSeekBarChangeListener(this);
        messageSeekBar.setOnSeekBarChangeListener(this);
        msgTimeSeekBar.setOnSeekBarChangeListener(this);
    }
}
