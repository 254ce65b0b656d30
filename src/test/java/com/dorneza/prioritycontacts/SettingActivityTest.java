/*
 * Checks the settings screen: volume and timeout drags are raised to their minimums and stored,
 * reset restores the defaults, and turning double ring off needs a confirmed dialog. Each test
 * gets a new activity and reads the preferences file named by R.string.app_settings through
 * stored(), which gives -1 for a key never written.
 */
package com.dorneza.prioritycontacts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
    private final SharedPreferences settings =
            activity.getSharedPreferences(activity.getString(R.string.app_settings), Context.MODE_PRIVATE);

    private void drag(int barId, int progress) {
        SeekBar bar = activity.findViewById(barId);
        // Calls the screen's listener directly with fromUser true rather than moving the bar, so
        // the activity alone decides what is stored and where the bar ends up.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    private int stored(int keyId) {
        return settings.getInt(activity.getString(keyId), -1);
    }

    @Test
    public void dragsAreStoredRaisedToTheirMinimumAndResetRestoresDefaults() {
        // Dragging the call bar to 0 stores 1 and moves both bar and label to 1, while the message
        // drag of 3 is kept as given.
        drag(R.id.call_seekbar, 0);
        drag(R.id.message_seekbar, 3);
        assertEquals(1, stored(R.string.setting_call_volume));
        assertEquals("1", ((TextView) activity.findViewById(R.id.call_volume)).getText().toString());
        assertEquals(1, ((SeekBar) activity.findViewById(R.id.call_seekbar)).getProgress());
        assertEquals(3, stored(R.string.setting_msg_volume));

        // The timeout bar is for paid users only; its drag still keeps the 1800 minimum.
        assertFalse(activity.findViewById(R.id.msg_time_seekbar).isEnabled());
        // Works even on the disabled bar because the listener is called directly: 500 is stored as
        // 1800.
        drag(R.id.msg_time_seekbar, 500);
        assertEquals(1800, stored(R.string.setting_msg_timeout));

        activity.findViewById(R.id.reset_btn).performClick();
        // The default is three quarters of the ring stream's maximum, rounded down by integer
        // division: a maximum of 7 would give 21 / 4 = 5.
        int defaultVolume = ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE))
                .getStreamMaxVolume(AudioManager.STREAM_RING) * 3 / 4;
        assertEquals(defaultVolume, stored(R.string.setting_call_volume));
        assertEquals(defaultVolume, stored(R.string.setting_msg_volume));
        assertEquals(3800, stored(R.string.setting_msg_timeout));
        assertEquals(defaultVolume, ((SeekBar) activity.findViewById(R.id.call_seekbar)).getProgress());
        assertEquals("3800", ((TextView) activity.findViewById(R.id.msg_timeout)).getText().toString());
    }

    private void answerDoubleRingDialog(int button) {
        activity.findViewById(R.id.double_ring_switch).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The dialog's button click is delivered through a handler message, so the looper must run
        // before the switch and the stored flag change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void doubleRingOffAsksFirst() {
        String key = activity.getString(R.string.double_ring_key);
        Switch doubleRing = activity.findViewById(R.id.double_ring_switch);
        TextView onOff = activity.findViewById(R.id.text_on_off);

        // Double ring starts on; declining keeps the switch, the stored flag and the ON label
        // unchanged.
        answerDoubleRingDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(doubleRing.isChecked());
        assertTrue(settings.getBoolean(key, false));
        assertEquals("ON", onOff.getText().toString());

        doubleRing.performClick();
        // Cancelling the dialog also leaves it on.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(doubleRing.isChecked());

        answerDoubleRingDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(doubleRing.isChecked());
        assertFalse(settings.getBoolean(key, true));
        assertEquals("OFF", onOff.getText().toString());
    }
}
