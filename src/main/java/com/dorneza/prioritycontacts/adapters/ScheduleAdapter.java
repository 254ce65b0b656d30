/*
 * Lists schedules as cards in a RecyclerView. Each card shows activation and deactivation times, a
 * repeat checkbox, and seven day labels highlighted for the days the schedule covers. A tap on a
 * card's close button is reported to a ScheduleCloseListener with the schedule and its position.
 * The row itself is dropped only when removeSchedule is called. The listener must be set before
 * holders are created, since each holder keeps the listener it was built with.
 */
package com.dorneza.prioritycontacts.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorneza.prioritycontacts.R;
import com.dorneza.prioritycontacts.schedule.ScheduleInfo;

import java.util.ArrayList;

public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ScheduleViewHolder> {
    private ArrayList<ScheduleInfo> schedules;
    private Context context;
    private ScheduleCloseListener listener;

    public ScheduleAdapter(ArrayList<ScheduleInfo> schedules, Context context) {
        this.schedules = schedules;
        this.context = context;
    }

    /**
     * Walks days in order, pairing index 0 with the Monday label through index 6 with Sunday. A
     * selected day gets green bold text, an unselected one the default colour and a normal
     * typeface. Both branches are needed because labels are reused across rows. An array longer
     * than seven throws ArrayIndexOutOfBoundsException, and a shorter one leaves the remaining
     * labels as they were.
     */
    private void setDayLabels(ScheduleViewHolder holder, boolean[] days) {
        int i = 0;
        for(boolean day: days) {
            if(day) {
                holder.dayLabels[i].setTextColor(context.getResources().getColor(R.color.colorGreen));
                holder.dayLabels[i].setTypeface(holder.dayLabels[i].getTypeface(), Typeface.BOLD);
            } else {
                holder.dayLabels[i].setTextColor(context.getResources().getColor(R.color.colorTextDefault));
                // Typeface.create with NORMAL gives a non-bold typeface, undoing bold left from an
                // earlier row.
                holder.dayLabels[i].setTypeface(Typeface.create(holder.dayLabels[i].getTypeface(), Typeface.NORMAL));
            }
            i++;
        }
    }

    @Override
    public ScheduleViewHolder onCreateViewHolder(final ViewGroup parent, int type) {
        //Inflate the layout for a single schedule
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.schedules_sample_layout, parent, false);
        return new ScheduleViewHolder(view, listener);
    }

    /**
     * Returns the remaining count, so a caller can react when it reaches zero. For example,
     * removing one of three schedules returns 2.
     */
    public int removeSchedule(int position) {
        schedules.remove(position);
        notifyItemRemoved(position);
        return schedules.size();
    }

    public void setListener(ScheduleCloseListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return schedules.size();
    }

    public void setSchedules(ArrayList<ScheduleInfo> schedules) {
        // The held list object is kept and refilled, so the list passed to the constructor is
        // changed in place.
        this.schedules.clear();
        this.schedules.addAll(schedules);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ScheduleViewHolder holder, int position) {
        ScheduleInfo info = schedules.get(position);
        holder.activateText.setText(info.getActivationTime());
        holder.deactivateText.setText(info.getDeactivationTime());
        // The box is ticked only when the repeat value is exactly 1.
        holder.repeatCheckBox.setChecked(info.getRepeat() == 1);
        setDayLabels(holder, info.getDays());
    }

    public interface ScheduleCloseListener {
        void onScheduleClosed(ScheduleInfo schedule, int position);
    }

    class ScheduleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView activateText;
        TextView deactivateText;
        TextView[] dayLabels = new TextView[7];
        ImageView closeButton;
        CheckBox repeatCheckBox;
        ScheduleCloseListener listener;

        ScheduleViewHolder(View itemView, ScheduleCloseListener listener) {
            super(itemView);
            activateText = itemView.findViewById(R.id.activate_time_text);
            deactivateText = itemView.findViewById(R.id.deactivate_time_text);
            dayLabels[0] = itemView.findViewById(R.id.monday_text);
            dayLabels[1] = itemView.findViewById(R.id.tuesday_text);
            dayLabels[2] = itemView.findViewById(R.id.wednesday_text);
            dayLabels[3] = itemView.findViewById(R.id.thursday_text);
            dayLabels[4] = itemView.findViewById(R.id.friday_text);
            dayLabels[5] = itemView.findViewById(R.id.saturday_text);
            dayLabels[6] = itemView.findViewById(R.id.sunday_text);
            closeButton = itemView.findViewById(R.id.close_schedule);
            repeatCheckBox = itemView.findViewById(R.id.repeat_checkbox);
            this.listener = listener;

            closeButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null && view.getId() == closeButton.getId()) {
                int position = getAdapterPosition();
                // The schedule is read at the holder's current position, so it still matches the
                // row after earlier removals shift positions.
                if (position != RecyclerView.NO_POSITION)
                    listener.onScheduleClosed(schedules.get(position), position);
            }
        }
    }
}
