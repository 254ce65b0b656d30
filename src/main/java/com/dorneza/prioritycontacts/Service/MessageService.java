/*
 * Foreground service that, when an SMS arrives from a stored contact, applies that contact's
 * message mode for a limited time and then restores the phone's sound settings. Each
 * onStartCommand goes foreground, saves the original settings unless a match is already active,
 * looks up the sender, and on a match calls changeMode. changeMode sets the volume and ringer mode
 * and may play the notification sound or vibrate. Every start with a number schedules stopSelf
 * after timeout milliseconds (default 3800). onDestroy or onTaskRemoved then restores the saved
 * mode, volume and DND filter if index records a match.
 */
package com.dorneza.prioritycontacts.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.dorneza.prioritycontacts.MainActivity;
import com.dorneza.prioritycontacts.R;
import com.dorneza.prioritycontacts.database.PriorityContactDbHelper;
import com.dorneza.prioritycontacts.schedule.ScheduleEntry;

import java.util.ArrayList;

public class MessageService extends Service {
    private int originalDndFilter = 0;
    /**
     * Initial value only; getSoundInfo overwrites it before changeMode reads it.
     */
    private int priorityVolume = 6;
    /**
     * Length in milliseconds (1 s) of the single vibration used when a vibrate-mode message
     * arrives while the phone was silent.
     */
    private int vibrateDuration = 1000;
    private int originalRingerMode;
    private Vibrator vibrator;
    private NotificationManager notificationManager;
    private AudioManager audioManager;
    private int originalVolume;
    /**
     * Same meaning as in CallService: the matched position, -1 for no match, null before any
     * lookup. Here a later unmatched message does not overwrite an earlier match.
     */
    private Integer index;
    private Ringtone ringtone;
    /**
     * Delay in milliseconds before stopSelf. It is loaded by getSoundInfo and unboxed by
     * postDelayed.
     */
    private Integer timeout;
    private SharedPreferences preferences;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        Log.d("MessageService", "onDestroy: index = " + index);
        // Restores only after a match. index is null when no number arrived and -1 when no message
        // matched, and then nothing was changed.
        if (index != null && index != -1) {

            if (ringtone != null && ringtone.isPlaying())
                ringtone.stop();

            if (vibrator != null && vibrator.hasVibrator())
                vibrator.cancel();

            // The volume is set before the ringer mode, so any mode change caused by the volume
            // flag is overridden by the saved mode.
            audioManager.setStreamVolume(AudioManager.STREAM_RING, originalVolume,AudioManager.FLAG_ALLOW_RINGER_MODES);
            audioManager.setRingerMode(originalRingerMode);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notificationManager.isNotificationPolicyAccessGranted()) {
                int currentDndFilter = notificationManager.getCurrentInterruptionFilter();
                if (originalDndFilter != 0 && originalDndFilter != currentDndFilter)
                    notificationManager.setInterruptionFilter(originalDndFilter);
            }

        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start posts the notification again with the same id 2, which replaces the existing
        // one.
        startForegroundNotification();

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Must run before changeMode so the original mode, volume and DND filter are captured
        // unchanged. It also loads timeout, used below. After a match the settings may already be
        // changed, so the values saved then are kept.
        if (index == null || index == -1)
            getSoundInfo();
        String incomingNumber = null;
        if (intent != null)
            incomingNumber = intent.getStringExtra(getString(R.string.phone_number_key));

        if (incomingNumber == null) {
            // Stops at once unless an earlier message's timeout is pending.
            if (index == null)
                stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        ArrayList<ScheduleEntry> contactModes = new PriorityContactDbHelper(getApplicationContext()).getContactModes();
        // Example: a first message matches at position 2, so index becomes 2. A second message
        // from an unknown number gives found -1, and index stays 2. A first message that is
        // unknown sets index to -1.
        Integer found = findIndex(incomingNumber, contactModes);
        // A message that matches nothing keeps an earlier match, so onDestroy still restores.
        if (found != -1 || index == null)
            index = found;

        Log.d("MessageService", "onStartCommand: number - " + incomingNumber + " & index : " + found);

        if (found != -1) {
            // The message mode: 1 normal, 2 vibrate, 3 silent. It indexes ringMode,
            // and 0 leaves the sound unchanged.
            Integer messageMode = contactModes.get(found).getMessageMode();
            if (messageMode != 0) {
                changeMode(messageMode);
            }
        }

        // Each start with a number posts its own stopSelf, and the first one to fire ends the
        // service. Messages at 0 ms and 2000 ms with a 3800 ms timeout therefore stop the service
        // at 3800 ms; the second message does not extend the window.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        }, timeout);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs the same restore steps as onDestroy when the app's task is removed while the
        // service runs.
        if (index != null && index != -1) {

            if (ringtone != null && ringtone.isPlaying())
                ringtone.stop();

            if (vibrator != null && vibrator.hasVibrator())
                vibrator.cancel();

            audioManager.setStreamVolume(AudioManager.STREAM_RING, originalVolume,AudioManager.FLAG_ALLOW_RINGER_MODES);
            audioManager.setRingerMode(originalRingerMode);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notificationManager.isNotificationPolicyAccessGranted()) {
                int currentDndFilter = notificationManager.getCurrentInterruptionFilter();
                if (originalDndFilter != 0 && originalDndFilter != currentDndFilter)
                    notificationManager.setInterruptionFilter(originalDndFilter);
            }

        }
        super.onTaskRemoved(rootIntent);

    }

    // change mode/sound according to the messageMode
    private void changeMode(Integer messageMode) {
        // messageMode must be 1 to 3, or the ringMode lookup throws. Unlike CallService, the
        // volume is adjusted before setRingerMode, and the sound used is the default notification
        // sound.
        Log.d("MessageService", "changeMode: starting...");
        int[] ringMode = {-1, AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT};
        ringtone = RingtoneManager.getRingtone(MessageService.this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // to control priority ring mode
        if (ringMode[messageMode] == AudioManager.RINGER_MODE_NORMAL && originalVolume < priorityVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_RING, priorityVolume, AudioManager.FLAG_PLAY_SOUND);
            Log.d("MessageService", "changedMode: sound increasing" );
        }
        else if (ringMode[messageMode] == AudioManager.RINGER_MODE_VIBRATE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, AudioManager.FLAG_VIBRATE);
        }
        else if (ringMode[messageMode] == AudioManager.RINGER_MODE_SILENT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        }

        audioManager.setRingerMode(ringMode[messageMode]);

        // The notification sound is played only on P and later and only with the double-ring
        // setting on. Below P, normal mode changes the settings only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && ringMode[messageMode] == AudioManager.RINGER_MODE_NORMAL && ringtone != null) {
            if (isDoubleRingEnabled())
                ringtone.play();
        } else if (ringtone != null && ringMode[messageMode] == AudioManager.RINGER_MODE_VIBRATE && originalRingerMode == AudioManager.RINGER_MODE_SILENT) {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vibrator.vibrate(VibrationEffect.createOneShot(vibrateDuration, VibrationEffect.DEFAULT_AMPLITUDE));
            else if (vibrator != null)
                vibrator.vibrate(vibrateDuration);
        }
    }
    /**
     * Reads the same double_ring_key setting as CallService. preferences is set by getSoundInfo,
     * which runs on the first start before any match can reach changeMode.
     */
    private boolean isDoubleRingEnabled() {
        return preferences.getBoolean(getString(R.string.double_ring_key), true);
    }

    // find index from schedule list
    // return -1 if not found
    private Integer findIndex(String incomingNumber, ArrayList<ScheduleEntry> contactModes) {
        // index tracks the position, and i stays -1 unless an entry's getNumber() compares
        // equal to the number. The first match wins.
        Integer index = 0;
        // Searches the same way as CallService's findIndex: a match at the first entry returns 0,
        // and no match returns -1.
        Integer i = -1;
        for (ScheduleEntry entry : contactModes) {
            // handle different number formats -> use PhoneNumberUtils.compare()
            if (PhoneNumberUtils.compare(entry.getNumber(), incomingNumber)) {
                i = index;
                break;
            }
            ++index;
        }
        return i;
    }


    /**
     * Reads setting_msg_volume instead of the call volume key, and also loads the timeout. For
     * example, a stream maximum of 15 gives a default of 15*3/4 = 11.
     */
    private void getSoundInfo() {
        originalRingerMode = audioManager.getRingerMode();
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (notificationManager.isNotificationPolicyAccessGranted())
                originalDndFilter = notificationManager.getCurrentInterruptionFilter();
        }
        int defaultVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)*3/4;
        preferences = getSharedPreferences(getString(R.string.app_settings), Context.MODE_PRIVATE);
        priorityVolume = preferences.getInt(getString(R.string.setting_msg_volume), defaultVolume);
        timeout = preferences.getInt(getString(R.string.setting_msg_timeout), 3800);
        Log.d("MessageService", "getSoundInfo: ringMode - " + originalRingerMode + ", volume - " + originalVolume+", priorityVolume - "+priorityVolume +", dnd - " + originalDndFilter);
    }

    /**
     * Uses notification id 2, so it stays separate from CallService's id 1. Apart from the text,
     * it is built the same way as CallService's notification.
     */
    private void startForegroundNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        String NOTIFICATION_CHANNEL_ID = "priorityContactServiceT";

        NotificationCompat.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder = new NotificationCompat
                    .Builder(this, NOTIFICATION_CHANNEL_ID);
            notificationBuilder.setContentTitle(getString(R.string.app_name))
                    .setContentText("Receive a new message!")
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setContentIntent(pendingIntent);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            notificationBuilder.setContentTitle(getString(R.string.app_name))
                    .setContentText("Receive a new message!")
                    .setSmallIcon(R.drawable.demo)
                    .setContentIntent(pendingIntent);
        }
        Notification notification = notificationBuilder.build();

        startForeground(2, notification);
    }
}
