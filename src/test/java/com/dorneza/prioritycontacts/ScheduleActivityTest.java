/*
 * Drives ScheduleActivity for free and premium users and checks the alarms it sets through the
 * shadow AlarmManager. The premium flag in PC_PURCHASE decides whether the add dialog opens or an
 * upgrade prompt appears. addSchedule fills the dialog fragment: times, days, save. alarms() maps
 * each alarm's request code to its action, after checking that it is a broadcast aimed at
 * ActivationReceiver. The tests show the request code scheme: the last stored schedule id times
 * 14, plus the Calendar weekday (Sunday 1) for activation, and 7 more for deactivation.
 */
package com.dorneza.prioritycontacts;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.dorneza.prioritycontacts.Broadcast.ActivationReceiver;
import com.dorneza.prioritycontacts.database.PriorityContactDbHelper;
import com.dorneza.prioritycontacts.schedule.ScheduleInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TreeMap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {
    /**
     * Actions of the activation and deactivation alarms.
     */
    private static final String ON = "DorneZa.PriorityContact.Schedule.Activation";
    private static final String OFF = "DorneZa.PriorityContact.Schedule.Deactivation";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Dialog day views in order from Monday, so index 0 is Monday and 6 is Sunday.
     */
    private final int[] dayIds = {R.id.monday_text, R.id.tuesday_text, R.id.wednesday_text, R.id.thursday_text,
            R.id.friday_text, R.id.saturday_text, R.id.sunday_text};

    @Before
    public void guidesDone() {
        // Sets three intro flags in USER_SETTING_SP to false before each test, so every test
        // starts from the same stored intro state.
        app.getSharedPreferences("USER_SETTING_SP", Context.MODE_PRIVATE).edit()
                .putBoolean("SCHEDULE_ACTIVATION_INTRO", false).putBoolean("DONE_USER_INTRO", false)
                .putBoolean("EXTRA_USER_INTRO", false).commit();
    }

    private ScheduleActivity open() {
        ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Opens the time picker from the given button, sets the time and confirms it. Draining the
     * looper lets the dialog take the chosen time.
     */
    private void pickTime(View dialog, int buttonId, int hour, int minute) {
        dialog.findViewById(buttonId).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the FAB, picks on (and off) hour and minute, leaves exactly the given days (0 = Monday) selected, saves. */
    private void addSchedule(ScheduleActivity activity, int[] times, int... days) {
        activity.findViewById(R.id.add_schedule_fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The add dialog is a fragment found by its tag; its view holds the time buttons, day
        // views and toolbar.
        View dialog = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("AddScheduleDialogTag")).getView();
        pickTime(dialog, R.id.set_time_btn_one, times[0], times[1]);
        // The off time is only picked when four values are given. Otherwise no deactivation alarms
        // are set.
        if (times.length > 2) pickTime(dialog, R.id.set_time_btn_two, times[2], times[3]);
        int green = activity.getResources().getColor(R.color.colorGreen);
        for (int id : dayIds) {
            TextView day = dialog.findViewById(id);
            // A green day is currently selected; clicking it turns it off, so only the days listed
            // below end up selected.
            if (day.getCurrentTextColor() == green) day.performClick();
        }
        for (int d : days) dialog.findViewById(dayIds[d]).performClick();
        ((Toolbar) dialog.findViewById(R.id.scheduleToolbar)).getMenu()
                .performIdentifierAction(R.id.addScheduleMenuItem, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** request code -> action of every alarm set, all aimed at ActivationReceiver. */
    private TreeMap<Integer, String> alarms() {
        // Each PendingIntent must be a broadcast aimed at ActivationReceiver.
        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        TreeMap<Integer, String> codes = new TreeMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager.getScheduledAlarms()) {
            ShadowPendingIntent pi = shadowOf(alarm.operation);
            assertTrue(pi.isBroadcastIntent());
            assertEquals(ActivationReceiver.class.getName(), pi.getSavedIntent().getComponent().getClassName());
            // Keyed by request code, sorted, so whole sets compare with equals.
            codes.put(pi.getRequestCode(), pi.getSavedIntent().getAction());
        }
        return codes;
    }

    private void closeRow(ScheduleActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.schedule_recycler_view);
        list.getChildAt(position).findViewById(R.id.close_schedule).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void freeUserSeesEmptyStateAndUpgradePrompt() {
        ScheduleActivity activity = open();
        // Both the empty-state text and the premium warning show for a free user.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_schedule_text).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.premium_warning_text).getVisibility());

        activity.findViewById(R.id.add_schedule_fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No add dialog fragment opens; the prompt's positive button starts UpgradeActivity.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("AddScheduleDialogTag"));
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void paidUserAddsScheduleThenClosesIt() {
        // With the premium flag set, the add dialog opens.
        app.getSharedPreferences("PC_PURCHASE", Context.MODE_PRIVATE).edit().putBoolean("IS_PREMIUM", true).commit();
        ScheduleActivity activity = open();
        // Monday and Wednesday at 9:30 with no off time, and no schedule stored before. Codes are
        // 0 times 14 plus Monday 2 and Wednesday 4, both activation.
        addSchedule(activity, new int[]{9, 30}, 0, 2);

        TreeMap<Integer, String> expected = new TreeMap<>();
        expected.put(2, ON);
        expected.put(4, ON);
        assertEquals(expected, alarms());
        ArrayList<ScheduleInfo> stored = new PriorityContactDbHelper(app).getSchedules();
        assertEquals(1, stored.size());
        assertArrayEquals(new boolean[]{true, false, true, false, false, false, false}, stored.get(0).getDays());
        // The request codes are stored with the schedule, next to its days.
        assertEquals(Arrays.asList(2, 4), stored.get(0).getRequestCodes());
        RecyclerView list = activity.findViewById(R.id.schedule_recycler_view);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.no_schedule_text).getVisibility());

        // Closing the row cancels both alarms, deletes the schedule and brings back the empty
        // state.
        closeRow(activity, 0);
        assertTrue(alarms().isEmpty());
        assertTrue(new PriorityContactDbHelper(app).getSchedules().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_schedule_text).getVisibility());
    }

    @Test
    public void requestCodesFollowLastScheduleAndCloseCancelsBothKinds() {
        app.getSharedPreferences("PC_PURCHASE", Context.MODE_PRIVATE).edit().putBoolean("IS_PREMIUM", true).commit();
        // A stored schedule with id 1, so the next codes start at 14.
        new PriorityContactDbHelper(app).insertSchedule(new ScheduleInfo(null, null, new boolean[7], false, false,
                0, false, new ArrayList<Integer>(), "no", "no"));
        ScheduleActivity activity = open();
        // Last stored schedule has id 1: codes 14+day for activation, 14+7+day for deactivation (Sunday = 1).
        addSchedule(activity, new int[]{9, 30, 18, 30}, 5, 6);

        TreeMap<Integer, String> expected = new TreeMap<>();
        expected.put(15, ON);
        expected.put(21, ON);
        expected.put(22, OFF);
        expected.put(28, OFF);
        assertEquals(expected, alarms());

        // The new schedule is the second row. Closing it cancels its four alarms and leaves the
        // stored one in place and in the list.
        closeRow(activity, 1);
        assertTrue(alarms().isEmpty());
        assertEquals(1, new PriorityContactDbHelper(app).getSchedules().size());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.schedule_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    @Config(qualifiers = "en-rGB") // weeks from Monday, so a day late in the week is checked too
    public void eachDaysAlarmIsItsNextTimeOnThatWeekday() {
        app.getSharedPreferences("PC_PURCHASE", Context.MODE_PRIVATE).edit().putBoolean("IS_PREMIUM", true).commit();
        ScheduleActivity activity = open();
        Calendar now = Calendar.getInstance();
        // Turns Calendar's weekday (Sunday 1) into a day index from Monday 0. Monday 2 gives 7 % 7
        // = 0, and Sunday 1 gives 6.
        int today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // On at 23:59, still ahead today; off at 00:00, already past today.
        addSchedule(activity, new int[]{23, 59, 0, 0}, today, (today + 1) % 7);

        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(4, alarmManager.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager.getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            // With no earlier schedule, codes run 1 to 14. (code - 1) % 7 + 1 gives back the
            // weekday; for example 9 gives 8 % 7 + 1 = 2, Monday.
            assertEquals((shadowOf(alarm.operation).getRequestCode() - 1) % 7 + 1, at.get(Calendar.DAY_OF_WEEK));
            long ahead = alarm.triggerAtTime - now.getTimeInMillis();
            // Every alarm lies ahead of now but less than a week away. The 00:00 alarm for today,
            // already past, moves to next week.
            assertTrue(ahead > 0 && ahead < 7 * AlarmManager.INTERVAL_DAY);
        }
    }

    @Test
    public void activationReceiverIgnoresOtherActions() {
        Context context = app;
        String key = context.getString(R.string.is_activate_app);
        android.content.SharedPreferences settings =
                context.getSharedPreferences(context.getString(R.string.app_settings), Context.MODE_PRIVATE);
        // The flag starts false. Neither TIME_SET nor an action-less intent may turn it on.
        settings.edit().putBoolean(key, false).commit();
        ActivationReceiver receiver = new ActivationReceiver();
        receiver.onReceive(context, new Intent("android.intent.action.TIME_SET"));
        receiver.onReceive(context, new Intent());
        assertFalse(settings.getBoolean(key, true));
    }
}
