package com.dorneza.prioritycontacts.schedule;

/**
 * One priority contact. Fields not passed to a constructor stay null: the short constructor
 * leaves id, name and photoUri unset, and the five-argument one leaves id unset.
 */
public class ScheduleEntry {

    // Phone number and photo uri
    private String number;
    private String photoUri;
    private Integer ringMode;

    private String name;

    private Integer messageMode;

    // id
    private Integer id;

    /**
     * The only constructor that sets id.
     */
    public ScheduleEntry(Integer id, String name, String number, String photoUri, Integer ringMode, Integer messageMode) {
        setId(id);
        setName(name);
        setNumber(number);
        setPhotoUri(photoUri);
        setRingMode(ringMode);
        setMessageMode(messageMode);
    }

    /**
     * Leaves name, photoUri and id null.
     */
    public ScheduleEntry(String number, Integer ringMode, Integer messageMode) {
        setNumber(number);
        setRingMode(ringMode);
        setMessageMode(messageMode);
    }

    public ScheduleEntry(String name, String number, String photoUri, Integer ringMode, Integer messageMode) {
        setName(name);
        setNumber(number);
        setPhotoUri(photoUri);
        setRingMode(ringMode);
        setMessageMode(messageMode);
    }

    private void setName(String name) {
        this.name = name;
    }

    private void setNumber(String number) {
        this.number = number;
    }

    private void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    private void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public Integer getId() {
        return id;
    }

    public Integer getMessageMode() {
        return messageMode;
    }

    public void setMessageMode(Integer messageMode) {
        this.messageMode = messageMode;
    }

    public Integer getRingMode() {
        return ringMode;
    }

    public void setRingMode(Integer ringMode) {
        this.ringMode = ringMode;
    }
}
