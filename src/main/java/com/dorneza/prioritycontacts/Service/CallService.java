/*
 * Foreground service that, while a call rings, applies the caller's saved ring mode when the
 * number matches a stored contact entry. onStartCommand goes foreground first, saves the current
 * ringer mode, ring volume and DND filter, looks the number up, and on a match with a non-zero
 * mode calls changeSoundMode. That method may raise the volume, play the ringtone, start a delayed
 * vibration or turn on DND. The static matched flag gates the delayed ringtone and vibration
 * callbacks. onDestroy and onTaskRemoved undo the changes from the saved values, but only when
 * index records a match.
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

public class CallService extends Service {
    private SharedPreferences preferences;
    /**
     * 0 means no filter was captured. It stays 0 below Android M or without DND policy access, and
     * the restore steps skip a 0 value.
     */
    private int originalDndFilter = 0;
    /**
     * Length in milliseconds (18 s) of the one-shot vibration started in vibrate mode.
     */
    private int vibrateDuration = 18000;
    private Vibrator vibrator;
    private NotificationManager notificationManager;
    private AudioManager audioManager;
    private int originalVolume;
    private int originalRingerMode;
    /**
     * Position of the matched entry in the contact list, or -1 if nothing matched. It is null
     * until a number has been looked up, and the restore code runs only for a value that is
     * neither null nor -1.
     */
    private Integer index;
    /**
     * Static so the Handler callbacks still see it after the service is gone. It is set true on a
     * match and false in onDestroy and onTaskRemoved, which stops a late ringtone or vibration
     * from starting after the call ends.
     */
    private static boolean matched;
    private Ringtone ringtone;
    /**
     * Ring volume used in normal mode, taken from setting_call_volume or from three quarters of
     * the stream maximum.
     */
    private int priorityVolume;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        Log.d("CallService", "onDestroy: index = " + index);
        matched = false;
        // Restores in a fixed order: stop the ringtone, cancel the vibration, set the volume, set
        // the ringer mode, then reset the DND filter.
        if (index != null && index != -1) {

            if (ringtone != null && ringtone.isPlaying())
                ringtone.stop();

            if (vibrator != null && vibrator.hasVibrator()){
                vibrator.cancel();
                Log.d("CallService", "onDestroy: vibrate cancel");
            }

            // The volume is set before the ringer mode because FLAG_ALLOW_RINGER_MODES lets a
            // volume change alter the ringer mode. Setting the mode afterwards makes the saved
            // mode the final one.
            audioManager.setStreamVolume(AudioManager.STREAM_RING,originalVolume,AudioManager.FLAG_ALLOW_RINGER_MODES);
            audioManager.setRingerMode(originalRingerMode);
            Log.d("CallService", "onDestroy: soundMode- " + originalRingerMode + " & after change mode "+ audioManager.getRingerMode());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notificationManager.isNotificationPolicyAccessGranted()) {
                int currentDndFilter = notificationManager.getCurrentInterruptionFilter();
                // Resets the filter only when one was captured and it now differs. For example, a
                // saved ALL filter that the silent branch turned into NONE is set back to ALL.
                if (originalDndFilter != 0 && originalDndFilter != currentDndFilter) {
                    notificationManager.setInterruptionFilter(originalDndFilter);
                    Log.d("CallService", "onDestroy: enter DND Block - " + originalDndFilter);
                }
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Going foreground comes before everything else, including the early return for a missing
        // number.
        startForegroundNotification();

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // getSoundInfo needs both managers, so it runs after they are fetched, and before any
        // change so it saves the untouched settings.
        getSoundInfo();

        String incomingNumber = null;
        if (intent != null)
            incomingNumber = intent.getStringExtra(getString(R.string.phone_number_key));
        Log.d("CallService", "onStartCommand: incomingNumber - " + incomingNumber);

        // With no number, index stays null. The service then runs untouched until
        // PhoneCallReceiver stops it, and onDestroy restores nothing.
        if (incomingNumber == null)
            return super.onStartCommand(intent, flags, startId);

        // The entries are read from the database on every start, and their order decides which
        // entry wins when several numbers compare equal.
        ArrayList<ScheduleEntry> contactModes = new PriorityContactDbHelper(getApplicationContext()).getContactModes();
        index = findIndex(incomingNumber, contactModes);

        if (index != -1) {
            matched = true;
            // The contact's ring mode: 1 normal, 2 vibrate, 3 silent. It indexes
            // ringMode in changeSoundMode, and 0 leaves the sound alone.
            Integer ringerMode = contactModes.get(index).getRingMode();
            if (ringerMode != 0) {
                changeSoundMode(ringerMode);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs the same restore steps as onDestroy when the app's task is removed while the
        // service runs, and also clears matched.
        Log.d("CallService", "onTaskRemoved: calling");
        matched = false;
        if (index != null && index != -1) {

            if (ringtone != null && ringtone.isPlaying())
                ringtone.stop();

            if (vibrator != null && vibrator.hasVibrator())
                vibrator.cancel();

            audioManager.setStreamVolume(AudioManager.STREAM_RING,originalVolume,AudioManager.FLAG_ALLOW_RINGER_MODES);
            audioManager.setRingerMode(originalRingerMode);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notificationManager.isNotificationPolicyAccessGranted()) {
                int currentDndFilter = notificationManager.getCurrentInterruptionFilter();
                if (originalDndFilter != 0 && originalDndFilter != currentDndFilter)
                    notificationManager.setInterruptionFilter(originalDndFilter);
            }

        }
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Saves the pre-call ringer mode and ring volume, the interruption filter on M+ with policy
     * access, and loads priorityVolume. For example, a stream maximum of 7 gives a default of
     * 7*3/4 = 5 by integer division.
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
        priorityVolume = preferences.getInt(getString(R.string.setting_call_volume), defaultVolume);

        Log.d("CallService", "getSoundInfo: ringMode - " + originalRingerMode + ", volume - " + originalVolume +", priorityVolume - "+priorityVolume +", dnd - " + originalDndFilter);
    }

    // find index from schedule list
    // return -1 if not found
    private Integer findIndex(String incomingNumber, ArrayList<ScheduleEntry> contactModes) {
        // index tracks the position, and i stays -1 unless an entry's getNumber() compares
        // equal to the number. The first match wins.
        Integer index = 0;
        // The Integer result is compared with -1 by unboxing. A match at the third entry returns
        // 2, and an empty list returns -1.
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
     * ringerMode must be 1 to 3. The caller filters out 0, and a larger value throws
     * ArrayIndexOutOfBoundsException at the ringMode lookup. The method sets the ringer mode, then
     * adjusts the ring volume, then takes at most one of the ringtone, vibration or DND branches.
     */
    private void changeSoundMode(Integer ringerMode) {
        Log.d("CallService", "changeSoundMode: starting...");
        // Slot 0 holds -1 only so that the contact values 1 to 3 line up with the AudioManager
        // constants.
        int[] ringMode = {-1, AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT};
        ringtone = RingtoneManager.getRingtone(CallService.this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        audioManager.setRingerMode(ringMode[ringerMode]);

        // if sound increase need to adjust max volume
        if (ringMode[ringerMode] == AudioManager.RINGER_MODE_NORMAL && originalVolume < priorityVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_RING, priorityVolume, AudioManager.FLAG_PLAY_SOUND);
            Log.d("CallService", "changeSoundMode: sound increasing" );
        }
        else if (ringMode[ringerMode] == AudioManager.RINGER_MODE_VIBRATE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, AudioManager.FLAG_VIBRATE);
            Log.d("CallService", "changeSoundMode: vibration");
        }
        else if (ringMode[ringerMode] == AudioManager.RINGER_MODE_SILENT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
            Log.d("CallService", "changeSoundMode: silent");
        }

        // Below P, no extra ringtone is played when the phone was already in normal mode before
        // the call. On P and later it plays whenever normal mode is chosen.
        if (ringtone != null && ringMode[ringerMode] == AudioManager.RINGER_MODE_NORMAL
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P || originalRingerMode != AudioManager.RINGER_MODE_NORMAL)) {
            // handle double ring
            if (isDoubleRingEnabled()) {
                ringtone.play();
                // if not playing -> double ring
                if (!ringtone.isPlaying()) {
                    // If play() did not start playback, it retries once after 200 ms. The retry is
                    // skipped if the call has ended (matched is false) or the ringtone is already
                    // playing.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (matched && !ringtone.isPlaying())
                                ringtone.play();
                        }
                    }, 200);
                }
            }
        } else if (ringMode[ringerMode] == AudioManager.RINGER_MODE_VIBRATE && originalRingerMode != AudioManager.RINGER_MODE_VIBRATE) {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (matched) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            vibrator.vibrate(VibrationEffect.createOneShot(vibrateDuration, 150));
                        else
                            vibrator.vibrate(vibrateDuration);
                    }
                }
            }, 1000);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ringMode[ringerMode] == AudioManager.RINGER_MODE_SILENT) {
            // Checks the mode again and forces silent if the earlier setRingerMode left it
            // otherwise. With policy access it then sets DND to NONE, which the restore steps undo
            // through originalDndFilter.
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                Log.d("CallService", "changeSoundMode: again need to make it silent");
            }
            if (notificationManager.isNotificationPolicyAccessGranted())
                notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);

        }
        Log.d("CallService", "After change ring: ringMode - " + audioManager.getRingerMode() + ", volume - " + audioManager.getStreamVolume(AudioManager.STREAM_RING)+ ", priorityVolume - "+ priorityVolume);


    }

    /**
     * A setting that was never stored counts as enabled. preferences is set in getSoundInfo, so
     * that method must run first.
     */
    private boolean isDoubleRingEnabled() {
        return preferences.getBoolean(getString(R.string.double_ring_key), true);
    }

    /**
     * Posts the ongoing notification with id 1 on channel priorityContactServiceT, and tapping it
     * opens MainActivity. MessageService uses id 2, so both can be in the foreground at once. The
     * two branches differ only in the small icon.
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
                    .setContentText("Calling you!")
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setContentIntent(pendingIntent);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            notificationBuilder.setContentTitle(getString(R.string.app_name))
                    .setContentText("Calling you!")
                    .setSmallIcon(R.drawable.demo)
                    .setContentIntent(pendingIntent);
        }

        Notification notification = notificationBuilder.build();

        startForeground(1, notification);
    }
}
