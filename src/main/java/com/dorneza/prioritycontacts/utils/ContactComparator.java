package com.dorneza.prioritycontacts.utils;

import com.dorneza.prioritycontacts.schedule.ScheduleEntry;

import java.util.Comparator;

/**
 * Orders phone contacts by name, ignoring case.
 */
public class ContactComparator implements Comparator<ScheduleEntry> {
    @Override
    public int compare(ScheduleEntry first, ScheduleEntry second) {
        return first.getName().compareToIgnoreCase(second.getName());
    }
}
