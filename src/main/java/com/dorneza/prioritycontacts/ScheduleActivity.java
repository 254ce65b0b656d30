/*
 * Lists saved schedules from PriorityContactDbHelper in a RecyclerView and lets premium users add
 * or close them. setupRecycler loads the list and registers this activity with ScheduleAdapter.
 * onScheduleCreated reloads the list from the database, and onScheduleClosed cancels the alarm for
 * each request code of the schedule before deleting its row. The add button and the empty-state
 * warning check the IS_PREMIUM and IS_PREMIUM_LITE flags in the PC_PURCHASE preferences. An intro
 * tooltip on the add button is driven by a flag in USER_SETTING_SP and keeps appearing until it is
 * dismissed.
 */
package com.dorneza.prioritycontacts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dorneza.prioritycontacts.Broadcast.ActivationReceiver;
import com.dorneza.prioritycontacts.adapters.ScheduleAdapter;
import com.dorneza.prioritycontacts.database.PriorityContactDbHelper;
import com.dorneza.prioritycontacts.dialog.AddScheduleDialog;
import com.dorneza.prioritycontacts.schedule.ScheduleInfo;

import app.view.GuideView;
import app.view.callback.ViewListener;
import app.view.placement.Alignment;
import app.view.placement.Boundary;

import java.util.ArrayList;

public class ScheduleActivity extends AppCompatActivity implements AddScheduleDialog.ScheduleListener, ScheduleAdapter.ScheduleCloseListener{

    private ScheduleAdapter adapter;
    private PriorityContactDbHelper scheduleDatabase;
    /**
     * The same list is handed to the adapter in setupRecycler; onScheduleCreated replaces it with
     * a freshly loaded list and passes that one to the adapter too.
     */
    private ArrayList<ScheduleInfo> schedules;
    private Toolbar toolbar;
    private FloatingActionButton addButton;
    private ConstraintLayout rootLayout;
    private RecyclerView scheduleList;

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is only cleared when the tooltip is dismissed, so each start before that posts
        // the tooltip again, 500 ms later.
        if (isIntroPending()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showIntroTooltip();
                }
            }, 500);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Not an override: it handles the add button by id, opening the dialog only when either
     * premium flag is set and offering the upgrade otherwise.
     */
    public void onClick(View view) {
        Log.d("ScheduleActivity", "onClick: ");
        if (view.getId() == R.id.add_schedule_fab) {
            if (isPremium() || isPremiumLite()) {
                openAddDialog();
            } else {
                showPremiumDialog();
            }
        }
    }

    @Override
    public void onScheduleCreated(ScheduleInfo schedule) {
        // Rather than inserting the schedule it is passed, this reloads the whole list from the
        // database, so the adapter shows what was stored.
        schedules.clear();
        schedules = scheduleDatabase.getSchedules();
        adapter.setSchedules(schedules);

        // The list is hidden while the empty state is shown, so adding the first schedule has to
        // bring it back.
        if (scheduleList.getVisibility() == View.GONE) {
            showList();
        }
    }

    @Override
    public void onScheduleClosed(ScheduleInfo schedule, int position) {

        for (int code : schedule.getRequestCodes()) {
            // Within each block of 14 request codes, 1 to 7 are activation alarms
            int remainder = code % 14;
            boolean isActivation = false;
            // Worked examples: code 17 gives remainder 3 and is cancelled as activation; code 23
            // gives 9 and code 28 gives 0, so both are cancelled as deactivation.
            if (remainder != 0 && remainder <= 7) {
                isActivation = true;
            }
            cancelAlarm(code, isActivation);
        }

        // The alarms are cancelled before this delete, so they stay cancelled even when the row is
        // not removed; the list and the snackbar change only on success.
        boolean isDeleted = scheduleDatabase.deleteSchedule(schedule.getMaxId());

        if (isDeleted) {
            // removeSchedule returns how many items remain, and reaching zero switches to the
            // empty state.
            int remainingItems = adapter.removeSchedule(position);
            if (remainingItems == 0) {
                showEmptyState();
            }

            Snackbar snackbar = Snackbar.make(rootLayout, "Schedule Closed!", Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);

        setupToolbar();
        bindViews();
        setupRecycler();
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar_schedule);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void showPremiumDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Only $2.99 / $5.99, purchase premium?");
        builder.setMessage("This feature only can access premium member");

        builder.setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(ScheduleActivity.this, UpgradeActivity.class);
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
     * Writes the same file and key that isIntroPending reads, so the tooltip stops appearing on
     * later starts.
     */
    private void disableIntro() {
        SharedPreferences sp = getSharedPreferences("USER_SETTING_SP", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("SCHEDULE_ACTIVATION_INTRO", false);
        // apply makes the new value visible to isIntroPending at once, while the write to disk
        // happens in the background.
        editor.apply();
    }

    private void showIntroTooltip() {
        GuideView.Builder tooltip = new GuideView.Builder(this);
        tooltip.setTitle("Schedule Active / Deactivate");
        tooltip.setContentText("You can set schedule here \nTo activation OR deactivation");
        tooltip.setAlignment(Alignment.auto);
        tooltip.setBoundary(Boundary.anywhere);
        tooltip.setTargetView(addButton);
        tooltip.setTitleTextSize(18);
        tooltip.setContentTextSize(15);
        tooltip.setViewListener(new ViewListener() {
            @Override
            public void onDismiss(View view) {
                disableIntro();
                Toast.makeText(ScheduleActivity.this, "Yes, You Got it!", Toast.LENGTH_SHORT).show();
            }
        });
        tooltip.build().show();
    }

    private void bindViews() {
        scheduleList = findViewById(R.id.schedule_recycler_view);
        addButton = findViewById(R.id.add_schedule_fab);
        rootLayout = findViewById(R.id.schedule_layout);

        schedules = new ArrayList<>();
        scheduleDatabase = new PriorityContactDbHelper(this);
    }

    private void setupRecycler() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        scheduleList.setLayoutManager(linearLayoutManager);
        schedules = scheduleDatabase.getSchedules();
        adapter = new ScheduleAdapter(schedules, this);
        scheduleList.setAdapter(adapter);
        adapter.setListener(this);

        // An empty database shows the empty-state text instead of the list from the moment the
        // screen is created.
        if (schedules.size() == 0) {
            showEmptyState();
        }
    }

    private boolean isIntroPending(){
        SharedPreferences sp = getSharedPreferences("USER_SETTING_SP", MODE_PRIVATE);
        return sp.getBoolean("SCHEDULE_ACTIVATION_INTRO", true);
    }

    private void showList() {
        scheduleList.setVisibility(View.VISIBLE);
        findViewById(R.id.no_schedule_text).setVisibility(View.GONE);
        findViewById(R.id.premium_warning_text).setVisibility(View.GONE);
    }

    private void showEmptyState() {
        scheduleList.setVisibility(View.GONE);
        findViewById(R.id.no_schedule_text).setVisibility(View.VISIBLE);
        // The premium warning is shown only when neither purchase flag is set; showList hides it
        // again along with the empty text.
        if (!isPremium() && !isPremiumLite()) {
            findViewById(R.id.premium_warning_text).setVisibility(View.VISIBLE);
        }
    }

    private boolean isPremiumLite() {
        SharedPreferences sp = getSharedPreferences("PC_PURCHASE", MODE_PRIVATE);
        return sp.getBoolean("IS_PREMIUM_LITE", false);
    }

    private boolean isPremium() {
        SharedPreferences sp = getSharedPreferences("PC_PURCHASE", MODE_PRIVATE);
        return sp.getBoolean("IS_PREMIUM", false);
    }

    private void openAddDialog() {
        Bundle data = new Bundle();
        // Both branches read the last schedule, because with one item index 0 is the last. The
        // dialog receives that schedule's getMaxId as MAX_ID, or 0 when the list is empty.
        if (schedules.size() > 0) {
            if (schedules.size() > 1) {
                data.putInt("MAX_ID", schedules.get(schedules.size()-1).getMaxId());
            } else {
                data.putInt("MAX_ID", schedules.get(0).getMaxId());
            }
        } else {
            data.putInt("MAX_ID", 0);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        AddScheduleDialog dialog = new AddScheduleDialog();
        dialog.setArguments(data);
        dialog.show(transaction, "AddScheduleDialogTag");
    }

    private void cancelAlarm(int requestCode, boolean isActivation) {
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), ActivationReceiver.class);
        // The action must match the one the alarm was set with, which is why onScheduleClosed
        // splits codes into activation and deactivation.
        if (isActivation) {
            intent.setAction("DorneZa.PriorityContact.Schedule.Activation");
        } else {
            intent.setAction("DorneZa.PriorityContact.Schedule.Deactivation");
        }

        // AlarmManager.cancel matches a pending intent with the same request code, receiver and
        // action, so this rebuilt PendingIntent finds the one the alarm was set with.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(
                getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(alarmIntent);
    }
}
