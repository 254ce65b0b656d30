/*
 * Collects one schedule in a full-screen dialog and arms its alarms. The user picks an activation
 * and/or deactivation time and a set of weekdays. Saving from the toolbar then sets one
 * AlarmManager broadcast per chosen day and time kind, writes a ScheduleInfo to the database and
 * hands it to the host. Picking a time fills activationCalendar or deactivationCalendar, flips
 * hasActivation or hasDeactivation, and resets the day selection to one day. The day TextViews
 * toggle selectedDays directly. All alarm request codes come from maxId, so schedules with
 * different MAX_ID arguments get different codes.
 */
package com.dorneza.prioritycontacts.dialog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dorneza.prioritycontacts.Broadcast.ActivationReceiver;
import com.dorneza.prioritycontacts.R;
import com.dorneza.prioritycontacts.database.PriorityContactDbHelper;
import com.dorneza.prioritycontacts.schedule.ScheduleInfo;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class AddScheduleDialog extends android.support.v4.app.DialogFragment implements Toolbar.OnMenuItemClickListener, View.OnClickListener {

    /**
     * Set in onAttach from the host context and called once a schedule is saved; stays null if the
     * host does not implement ScheduleListener.
     */
    private ScheduleListener callback;
    private Context context;
    /**
     * Holds the request codes of the alarms set during one save, in the order setAlarm was called;
     * it is null until onMenuItemClick creates a fresh list.
     */
    private ArrayList<Integer> requestCodes;
    private Button activationButton, deactivationButton;

    private TextView activationTimeText, deactivationTimeText;
    private TextView mondayText, tuesdayText, wednesdayText, thursdayText, fridayText, saturdayText, sundayText;
    private CheckBox repeatCheckBox;
    /**
     * Each stays null until its time picker returns, and onMenuItemClick refuses to save while
     * both are null.
     */
    private Calendar activationCalendar = null, deactivationCalendar = null;

    private boolean hasActivation = false;
    private boolean hasDeactivation = false;
    /**
     * Index 0 is Monday through index 6 Sunday, matching toCalendarDay and the order of the day
     * TextViews in onClick and clearDaySelections.
     */
    private boolean[] selectedDays = new boolean[]{false, false, false, false, false, false, false};

    /**
     * Base for every request code of this schedule, read from the MAX_ID argument; it defaults to
     * 0 when no arguments are given.
     */
    private  int maxId = 0;

    /**
     * These strings are saved as-is with the schedule, so a time that was never picked is stored
     * as "no".
     */
    private String activationTime = "no";
    private String deactivationTime = "no";

    /**
     * Uses the shared context, so it can only run after onAttach.
     */
    private void setDayHighlight(TextView dayText, boolean isSelected){
        if(isSelected){
            dayText.setTextColor(context.getResources().getColor(R.color.colorGreen));
            dayText.setTypeface(dayText.getTypeface(), Typeface.BOLD);
        }
        else {
            dayText.setTextColor(context.getResources().getColor(R.color.colorTextDefault));
            dayText.setTypeface(Typeface.create(dayText.getTypeface(), Typeface.NORMAL));
        }
    }

    private void toggleDay( TextView dayText, int index){
        // Flips the stored state first so the highlight always matches the array after the call.
        selectedDays[index] = !selectedDays[index];
        setDayHighlight(dayText, selectedDays[index]);
    }

    private void clearDaySelections(){
        int index = 0;
        // Writing the current element inside the enhanced for is fine, because the loop reads each
        // array slot by index before the body runs. Only days that were selected get their
        // highlight reset.
        for (boolean selectedDay : selectedDays) {
            if (selectedDay) {
                selectedDays[index] = false;
                TextView dayText = null;

                if (index == 0)
                    dayText = mondayText;
                else if (index == 1)
                    dayText = tuesdayText;
                else if (index == 2)
                    dayText = wednesdayText;
                else if (index == 3)
                    dayText = thursdayText;
                else if (index == 4)
                    dayText = fridayText;
                else if (index == 5)
                    dayText = saturdayText;
                else if (index == 6)
                    dayText = sundayText;

                if(dayText != null)
                    setDayHighlight(dayText, false);
            }
            index++;
        }
    }

    /**
     * Arms one alarm per selected day for the chosen kind and skips everything if that kind's
     * calendar was never picked.
     */
    private void scheduleAlarms(boolean isActivation){
        for (int index = 0; index < selectedDays.length; index ++) {
            if(selectedDays[index]){
                Calendar picked = isActivation ? activationCalendar : deactivationCalendar;
                if (picked != null){
                    // A copy of today at the picked time for each day, so no day starts from
                    // another day's date.
                    Calendar calendar = (Calendar) picked.clone();
                    // Moves the copy to the wanted weekday within the same week as the picked date
                    // while keeping hour and minute; setAlarm then pushes it a week ahead if that
                    // moment has passed.
                    calendar.set(Calendar.DAY_OF_WEEK, toCalendarDay(index));
                    // The same Calendar day number goes into both the alarm date and the request
                    // code, so each weekday and kind gets its own code.
                    setAlarm(isActivation, calendar, getRequestCode(toCalendarDay(index), isActivation));
                }
            }
        }
    }

    /**
     * Only one day stays highlighted after this. If the picked time has already passed today, the
     * next day is selected instead of today.
     */
    private void selectDayOfWeek(Calendar time){
        // Drops any manual day picks, so after a time is chosen exactly one day is selected.
        clearDaySelections();
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        // A time earlier than now moves the pick to tomorrow: at 15:00 on a Saturday, choosing
        // 09:00 gives 8, which wraps to Sunday.
        if(time.before(Calendar.getInstance())) {
            today++;
            // the day after Saturday is Sunday
            if(today > Calendar.SATURDAY)
                today = Calendar.SUNDAY;
        }
        if(today == Calendar.MONDAY){
            setDayHighlight(mondayText, true);
            selectedDays[0] = true;
        }
        else if(today == Calendar.TUESDAY){
            setDayHighlight(tuesdayText, true);
            selectedDays[1] = true;
        }
        else if(today == Calendar.WEDNESDAY){
            setDayHighlight(wednesdayText, true);
            selectedDays[2] = true;
        }
        else if(today == Calendar.THURSDAY){
            setDayHighlight(thursdayText, true);
            selectedDays[3] = true;
        }
        else if(today == Calendar.FRIDAY){
            setDayHighlight(fridayText, true);
            selectedDays[4] = true;
        }
        else if(today == Calendar.SATURDAY){
            setDayHighlight(saturdayText, true);
            selectedDays[5] = true;
        }
        else if(today == Calendar.SUNDAY){
            setDayHighlight(sundayText, true);
            selectedDays[6] = true;
        }
    }

    private void setAlarm(boolean isActivation, Calendar calendar, int requestCode) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context.getApplicationContext(), ActivationReceiver.class);
        alarmIntent.setAction(isActivation ? "DorneZa.PriorityContact.Schedule.Activation":"DorneZa.PriorityContact.Schedule.Deactivation");
        // A broadcast with the same request code and action reuses and updates the existing
        // PendingIntent, so setting it again replaces the earlier alarm for that day and kind.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Needs requestCodes to be created first, which onMenuItemClick does before scheduling.
        requestCodes.add(requestCode);

        // Moves a past time exactly one week ahead: Monday 09:00 of this week, seen on Wednesday,
        // becomes next Monday 09:00.
        if(calendar.before(Calendar.getInstance()))
            calendar.add(Calendar.DATE, 7);

        // The repeat checkbox gives a weekly repeating alarm on every API level. A one-shot alarm
        // uses setExactAndAllowWhileIdle from API 23 so it can fire in Doze, and setExact below
        // that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(repeatCheckBox.isChecked())
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, pendingIntent);
            else
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
        else {
            if(repeatCheckBox.isChecked())
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, pendingIntent);
            else
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
    }

    private void updateTimeText(boolean isActivation, Calendar calendar){
        // Formats hour and minute in the device locale's short time style, and the same text is
        // saved as activationTime or deactivationTime.
        String timeText =  DateFormat.getTimeInstance(DateFormat.SHORT).format(calendar.getTime());

        if(isActivation){
            activationTimeText.setText(timeText);
            activationTime = timeText;
        }
        else {
            deactivationTimeText.setText(timeText);
            deactivationTime = timeText;
        }
    }

    private void showTimePicker(final boolean isActivation){
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        // Shows the current time that the picker opens with.
        Toast.makeText(context, "hour: "+ hour + ", minute: "+ minutes, Toast.LENGTH_SHORT).show();
        // The last constructor argument, false, opens the picker in 12-hour mode; the result
        // always arrives as a 0–23 hour.
        TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minutes) {
                // Starts from today's date, so the stored calendar carries today's date with the
                // chosen hour and minute.
                Calendar inputCalendar = Calendar.getInstance();
                inputCalendar.set(Calendar.HOUR_OF_DAY, hour);
                inputCalendar.set(Calendar.MINUTE, minutes);
                // Seconds are zeroed so the alarm fires on the minute.
                inputCalendar.set(Calendar.SECOND, 0);
                updateTimeText(isActivation, inputCalendar);

                if(isActivation){
                    activationCalendar = inputCalendar;
                    hasActivation = true;
                }
                else {
                    deactivationCalendar = inputCalendar;
                    hasDeactivation = true;
                }
                // Runs after the calendar is stored and resets the days to today or tomorrow,
                // overriding days the user tapped earlier.
                selectDayOfWeek(inputCalendar);
            }
        }, hour, minutes, false);
        timePickerDialog.show();
    }

    private void setupToolbar(View v){
        Toolbar toolbar = v.findViewById(R.id.scheduleToolbar);
        toolbar.inflateMenu(R.menu.shedule_menu);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });
    }

    private int getRequestCode(int calendarDay, boolean isActivation){
        // Each maxId owns a block of 14 codes: activation uses offsets 1–7 and deactivation 8–14.
        // For maxId 3, a deactivation on Wednesday (Calendar.WEDNESDAY is 4) gives 42 + 7 + 4 =
        // 53.
        int requestCode = maxId*14  ;
        if(!isActivation)
            requestCode += 7;
        requestCode += calendarDay;
        return requestCode;
    }

    // Calendar Days start with 1 as Sunday
    // But We need them to start with 2 as Monday
    private int toCalendarDay(int dayIndex){
        // Any index other than 0–5 falls through to Sunday, so index 6 maps to Calendar.SUNDAY
        // (1).
        if(dayIndex == 0)
            return Calendar.MONDAY;
        else if(dayIndex == 1)
            return Calendar.TUESDAY;
        else if(dayIndex == 2)
            return Calendar.WEDNESDAY;
        else if(dayIndex == 3)
            return Calendar.THURSDAY;
        else if(dayIndex == 4)
            return Calendar.FRIDAY;
        else if(dayIndex == 5)
            return Calendar.SATURDAY;
        return Calendar.SUNDAY;
    }

    /**
     * Every listed id must exist in the inflated layout, because the click listeners are set on
     * the results without null checks.
     */
    private void bindViews(View v){
        activationButton = v.findViewById(R.id.set_time_btn_one);
        deactivationButton = v.findViewById(R.id.set_time_btn_two);
        activationTimeText = v.findViewById(R.id.activation_time_text);
        deactivationTimeText = v.findViewById(R.id.deactivation_time_text);
        mondayText = v.findViewById(R.id.monday_text);
        tuesdayText = v.findViewById(R.id.tuesday_text);
        wednesdayText = v.findViewById(R.id.wednesday_text);
        thursdayText = v.findViewById(R.id.thursday_text);
        fridayText = v.findViewById(R.id.friday_text);
        saturdayText = v.findViewById(R.id.saturday_text);
        sundayText = v.findViewById(R.id.sunday_text);
        repeatCheckBox = v.findViewById(R.id.repeat_checkbox);

        mondayText.setOnClickListener(this);
        tuesdayText.setOnClickListener(this);
        wednesdayText.setOnClickListener(this);
        thursdayText.setOnClickListener(this);
        fridayText.setOnClickListener(this);
        saturdayText.setOnClickListener(this);
        sundayText.setOnClickListener(this);
        activationButton.setOnClickListener(this);
        deactivationButton.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The window only exists once the dialog is created, so the animation style is set here
        // and not in onCreate.
        if (getDialog().getWindow()!= null)
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        context = c;
        try{
            // A host that does not implement ScheduleListener is only logged here, and callback
            // stays null.
            callback = (ScheduleListener) c;
        }catch (ClassCastException e){
            Log.e("AddScheduleDialog", "onAttach: "+e.getMessage(),e );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //this will use custom style
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflating the hierarchy
        View v = inflater.inflate(R.layout.add_schedule_dialog_layout, container, false);

        // The id must be read before any save, because getRequestCode and ScheduleInfo both use
        // it.
        if(getArguments() != null)
            maxId = getArguments().getInt("MAX_ID", 0);

        //binding the views
        bindViews(v);

        //toolbar
        setupToolbar(v);

        return v;
    }

    @Override
    public void onClick(View view) {
        // Views are matched by id against the bound views. Time buttons open a picker and day
        // texts toggle their selectedDays index.
        if(view.getId() == activationButton.getId())
            showTimePicker(true);
        else if(view.getId() == deactivationButton.getId())
            showTimePicker(false);
        else if( view.getId() == mondayText.getId() )
            toggleDay(mondayText, 0);
        else if( view.getId() == tuesdayText.getId())
            toggleDay(tuesdayText, 1);
        else if( view.getId() == wednesdayText.getId())
            toggleDay(wednesdayText, 2);
        else if( view.getId() == thursdayText.getId())
            toggleDay(thursdayText, 3);
        else if( view.getId() == fridayText.getId())
            toggleDay(fridayText, 4);
        else if( view.getId() == saturdayText.getId())
            toggleDay(saturdayText, 5);
        else if( view.getId() == sundayText.getId())
            toggleDay(sundayText, 6);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if(menuItem.getItemId() == R.id.addScheduleMenuItem){
            // One picked time is enough. The hasActivation and hasDeactivation flags then decide
            // which kinds are scheduled.
            if(activationCalendar != null || deactivationCalendar != null){
                // A new list per save keeps the codes of this schedule only.
                requestCodes = new ArrayList<>();
                // Activation alarms are set first, so their codes come before the deactivation
                // codes in requestCodes.
                if(hasActivation)
                    scheduleAlarms(true);
                if(hasDeactivation)
                    scheduleAlarms(false);
                ScheduleInfo info = new ScheduleInfo(activationCalendar,
                        deactivationCalendar,
                        selectedDays,
                        hasActivation,
                        hasDeactivation,
                        maxId,
                        repeatCheckBox.isChecked(),
                        requestCodes,
                        activationTime,
                        deactivationTime);
                PriorityContactDbHelper dbHelper = new PriorityContactDbHelper(context);
                // The toast only appears on a successful insert, while the host callback and
                // dismissal run either way.
                boolean isSaved = dbHelper.insertSchedule(info);
                if(isSaved)
                    Toast.makeText(context, "Successfully setup schedule!", Toast.LENGTH_SHORT).show();
                callback.onScheduleCreated(info);
                AddScheduleDialog.this.getDialog().dismiss();
            }
            else
                Toast.makeText(context, "Set Activation OR Deactivation time", Toast.LENGTH_SHORT).show();
        }
        // Returning true marks every toolbar item click as handled, including items other than
        // add.
        return true;
    }

    //interface
    public interface ScheduleListener {
        void onScheduleCreated(ScheduleInfo scheduleInfo);
    }
}
