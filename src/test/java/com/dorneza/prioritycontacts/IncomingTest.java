/*
 * Drives incoming calls and SMS through the app's broadcast receivers, then runs CallService and
 * MessageService by hand through ServiceController, and checks the ringer mode and ring-stream
 * volume they set and later restore. A broadcast only queues a start request in the shadow
 * application, so each test first pops that request with started() to check its class and number
 * extra, then builds and starts the service from that intent with run(). setUp must run before
 * each test: it puts the receiver's static last state back to idle, empties the stopped-service
 * queue and sets the baseline sound (normal, volume 3) that restore checks compare against. The
 * contact mode values, stored through PriorityContactDbHelper, pick the sound the services apply.
 */
package com.dorneza.prioritycontacts;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.dorneza.prioritycontacts.Service.CallService;
import com.dorneza.prioritycontacts.Service.MessageService;
import com.dorneza.prioritycontacts.database.PriorityContactDbHelper;
import com.dorneza.prioritycontacts.schedule.ScheduleEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

import static android.media.AudioManager.RINGER_MODE_NORMAL;
import static android.media.AudioManager.RINGER_MODE_SILENT;
import static android.media.AudioManager.RINGER_MODE_VIBRATE;
import static android.media.AudioManager.STREAM_RING;
import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Incoming calls and SMS, app on/off, notifications, and PhoneCallReceiver's and the services' rules. */
@RunWith(RobolectricTestRunner.class)
public class IncomingTest {
    /**
     * Contact number used by most tests; onlyStoredNumbersWithAModeChangeTheSound also matches it
     * against a copy stored as "555-123-4567".
     */
    private static final String NUMBER = "+15551234567";
    private Application app;
    private ShadowApplication shadowApp;
    private AudioManager audio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // PhoneCallReceiver's last state is static: bring it to IDLE as the phone would.
        phoneState(EXTRA_STATE_IDLE, null);
        while (shadowApp.getNextStoppedService() != null) ;
        // Baseline sound. Restore checks compare against normal at volume 3, so a service that
        // does not restore would leave the vibrate or silent mode set during the test.
        sound(RINGER_MODE_NORMAL, 3);
    }

    @Test
    public void callFromContactAppliesCallModeAndRestores() {
        // Call mode 2 and message mode 0. The assertion below shows call mode 2 gives vibrate at
        // ring volume 0.
        store(NUMBER, 2, 0);
        phoneState(EXTRA_STATE_RINGING, NUMBER);
        // Passing the queued intent to run() means the service sees exactly the number extra the
        // receiver put in.
        ServiceController<CallService> call = run(CallService.class, started(CallService.class, NUMBER));
        assertSound(RINGER_MODE_VIBRATE, 0);
        phoneState(EXTRA_STATE_IDLE, null);
        // Going idle stops CallService through a stop request. The sound is only restored on
        // destroy, so the check comes after call.destroy().
        assertEquals(CallService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        call.destroy();
        assertSound(RINGER_MODE_NORMAL, 3);

        // sound mode: normal and raised to the stored call volume; answering stops the service
        store("+15557654321", 1, 0);
        // With call mode 1 the ringer becomes normal and the ring volume is raised to this stored
        // setting, 6.
        settings().edit().putInt(app.getString(R.string.setting_call_volume), 6).commit();
        // Starting from silent at volume 2 shows that destroy restores the sound found before the
        // call, not a fixed default.
        sound(RINGER_MODE_SILENT, 2);
        phoneState(EXTRA_STATE_RINGING, "+15557654321");
        call = run(CallService.class, started(CallService.class, "+15557654321"));
        assertSound(RINGER_MODE_NORMAL, 6);
        // Answering (off-hook) also stops the service, as idle did above.
        phoneState(EXTRA_STATE_OFFHOOK, null);
        assertEquals(CallService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        call.destroy();
        assertSound(RINGER_MODE_SILENT, 2);
    }

    @Test
    public void smsFromContactAppliesMessageModeUntilTimeout() {
        // Message mode 2, call mode 0: only the SMS path should change the sound.
        store(NUMBER, 0, 2);
        // SMS-DELIVER, no SMSC, from +15551234567 (international), GSM 7-bit, 2021-03-15 10:20:30, "Hi"
        byte[] pdu = hex("00" + "04" + "0B915155214365F7" + "0000" + "12305101020300" + "02C834");
        // The PDU array and the "3gpp" format go in the same extras the platform uses for a
        // received SMS.
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        // Draining the main looper runs the SMS receiver, which queues the MessageService start
        // checked next with the sender's number.
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<MessageService> msg = run(MessageService.class, started(MessageService.class, NUMBER));
        assertSound(RINGER_MODE_VIBRATE, 0);
        // a second message from the contact, then one from a stranger, before the timeout
        for (String number : new String[]{NUMBER, "+15559999999"}) {
            // Extra start commands with startId 2, from the contact and from a stranger, before
            // the service times out.
            msg.withIntent(new Intent(app, MessageService.class).putExtra(app.getString(R.string.phone_number_key), number)).startCommand(0, 2);
        }
        // The service has not stopped itself 3700 ms after these starts but has by 3800 ms, so its
        // timeout falls in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3700));
        assertFalse(shadowOf(msg.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(msg.get()).isStoppedBySelf());
        msg.destroy();
        // Destroying MessageService puts back the baseline sound, like CallService.
        assertSound(RINGER_MODE_NORMAL, 3);
    }

    @Test
    public void appOffStartsNothing() {
        store(NUMBER, 2, 2);
        // Clicking the activation switch in SettingActivity turns the stored active flag off.
        // While it is off, a ringing call from a stored contact starts no service.
        SettingActivity settingActivity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settingActivity.findViewById(R.id.activation_switch).performClick();
        assertFalse(activeFlag());
        phoneState(EXTRA_STATE_RINGING, NUMBER);
        assertNull(shadowApp.getNextStartedService());

        // The schedule activation broadcast sets the flag back to true. Draining the looper lets
        // the receiver run before the check.
        app.sendBroadcast(new Intent("DorneZa.PriorityContact.Schedule.Activation"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activeFlag());
        phoneState(EXTRA_STATE_RINGING, NUMBER);
        started(CallService.class, NUMBER);
        // Returning to idle is needed here: otherwise the next ringing state would repeat the
        // receiver's last state and be dropped.
        phoneState(EXTRA_STATE_IDLE, null);

        app.sendBroadcast(new Intent("DorneZa.PriorityContact.Schedule.Deactivation"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activeFlag());
        phoneState(EXTRA_STATE_RINGING, NUMBER);
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void servicesShowForegroundNotifications() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification channel must already exist before either service runs.
        assertNotNull(nm.getNotificationChannel("priorityContactServiceT"));
        ServiceController<CallService> call = run(CallService.class, NUMBER);
        ServiceController<MessageService> msg = run(MessageService.class, NUMBER);
        // CallService uses foreground id 1 and MessageService id 2, both on the same channel.
        assertForeground(call.get(), 1);
        assertForeground(msg.get(), 2);
        call.destroy();
        msg.destroy();
    }

    @Test
    public void receiverDropsRepeatedAndNumberlessStates() {
        // Ringing without a number starts nothing. The next ringing with a number still starts
        // CallService, so the numberless event did not count as a repeated state.
        phoneState(EXTRA_STATE_RINGING, null);
        assertNull(shadowApp.getNextStartedService());
        phoneState(EXTRA_STATE_RINGING, NUMBER);
        started(CallService.class, NUMBER);
        // A second ringing with the last state still ringing is dropped.
        phoneState(EXTRA_STATE_RINGING, NUMBER);
        assertNull(shadowApp.getNextStartedService());
        phoneState(EXTRA_STATE_IDLE, null);
        assertNotNull(shadowApp.getNextStoppedService());
        // A repeated idle stops nothing, because the receiver's last state is already idle.
        phoneState(EXTRA_STATE_IDLE, null);
        assertNull(shadowApp.getNextStoppedService());
    }

    @Test
    public void onlyStoredNumbersWithAModeChangeTheSound() {
        // Stored in a local format, yet NUMBER ("+15551234567") is still treated as this contact
        // below.
        store("555-123-4567", 3, 3);
        store("+15550000000", 0, 0);
        // an unknown number, and a contact in mode 0 (default): nothing changes, not even on destroy
        sound(RINGER_MODE_VIBRATE, 4);
        // An unknown number, and a contact in mode 0. Neither service changes the sound while
        // running or when destroyed.
        for (String number : new String[]{"+15559999999", "+15550000000"}) {
            ServiceController<CallService> call = run(CallService.class, number);
            ServiceController<MessageService> msg = run(MessageService.class, number);
            assertSound(RINGER_MODE_VIBRATE, 4);
            call.destroy();
            msg.destroy();
            assertSound(RINGER_MODE_VIBRATE, 4);
        }
        // stored in another format: still the contact, silent applied
        sound(RINGER_MODE_NORMAL, 3);
        ServiceController<CallService> call = run(CallService.class, NUMBER);
        // Only the ringer mode is checked for mode 3 (silent). Destroy still brings back normal at
        // volume 3.
        assertEquals(RINGER_MODE_SILENT, audio.getRingerMode());
        call.destroy();
        assertSound(RINGER_MODE_NORMAL, 3);
    }

    /**
     * Sends the phone-state broadcast with the number extra only when given, and drains the main
     * looper so the receiver has run before the caller checks the queued services.
     */
    private void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops the next queued service start. It fails the test if it names another class or carries
     * another number; a null here means no start was queued.
     */
    private Intent started(Class<?> service, String number) {
        Intent intent = shadowApp.getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        assertEquals(number, intent.getStringExtra(app.getString(R.string.phone_number_key)));
        return intent;
    }

    /**
     * Builds an intent carrying only the number extra, for tests that skip the receiver.
     */
    private <T extends Service> ServiceController<T> run(Class<T> service, String number) {
        return run(service, new Intent(app, service).putExtra(app.getString(R.string.phone_number_key), number));
    }

    /** Runs the service as the host would. */
    private <T extends Service> ServiceController<T> run(Class<T> service, Intent intent) {
        // Each built service gets its own controller, so startId 1 is the first command for it.
        return Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    private void store(String number, int callMode, int messageMode) {
        // The insert must report success, otherwise the test stops here rather than failing later
        // on a sound check.
        assertTrue(new PriorityContactDbHelper(app).insertContact(new ScheduleEntry("Ann", number, null, callMode, messageMode)));
    }

    /**
     * Sets the sound through the shadow AudioManager, with no flags for the volume change.
     */
    private void sound(int mode, int volume) {
        audio.setRingerMode(mode);
        audio.setStreamVolume(STREAM_RING, volume, 0);
    }

    private void assertSound(int mode, int volume) {
        assertEquals(mode, audio.getRingerMode());
        assertEquals(volume, audio.getStreamVolume(STREAM_RING));
    }

    private void assertForeground(Service service, int id) {
        // Reads the last foreground notification and its id from the service's shadow.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(id, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("priorityContactServiceT", n.getChannelId());
    }

    private android.content.SharedPreferences settings() {
        return app.getSharedPreferences(app.getString(R.string.app_settings), Context.MODE_PRIVATE);
    }

    private boolean activeFlag() {
        // The flag defaults to true when it was never stored.
        return settings().getBoolean(app.getString(R.string.is_activate_app), true);
    }

    /**
     * Turns each pair of hex digits into one byte. For example "FF" gives (byte) 255, which is -1;
     * an odd final character is ignored.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
