package com.dorneza.prioritycontacts.schedule;

/**
 * One row of schedule data. Fields not passed to a constructor stay null: the short constructor
 * leaves id, title and endTime unset, and the five-argument one leaves id unset.
 */
public class ScheduleEntry {

    // Start time and end time
    private String startTime;
    private String endTime;
    private Integer requestCode;

    private String title;

    private Integer count;

    // id
    private Integer id;

    /**
     * The only constructor that sets id.
     */
    public ScheduleEntry(Integer id, String title, String startTime, String endTime, Integer requestCode, Integer count) {
        setId(id);
        setTitle(title);
        setStartTime(startTime);
        setEndTime(endTime);
        setRequestCode(requestCode);
        setCount(count);
    }

    /**
     * Leaves title, endTime and id null.
     */
    public ScheduleEntry(String startTime, Integer requestCode, Integer count) {
        setStartTime(startTime);
        setRequestCode(requestCode);
        setCount(count);
    }

    public ScheduleEntry(String title, String startTime, String endTime, Integer requestCode, Integer count) {
        setTitle(title);
        setStartTime(startTime);
        setEndTime(endTime);
        setRequestCode(requestCode);
        setCount(count);
    }

    private void setTitle(String title) {
        this.title = title;
    }

    private void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    private void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    private void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public Integer getId() {
        return id;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Integer getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(Integer requestCode) {
        this.requestCode = requestCode;
    }
}
