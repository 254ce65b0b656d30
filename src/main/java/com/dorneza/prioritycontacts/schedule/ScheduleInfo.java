/*
 * Carries one schedule between the dialog and storage and converts between two forms of the same
 * data. Built from dialog values, it stores the days and request codes as strings joined by "_,_".
 * Built from stored strings, it parses them back into a boolean array and an integer list. Boolean
 * flags are kept as 1 or 0. Each constructor fills only its own form, so callers must use the
 * getters that match how the object was built.
 */
package com.dorneza.prioritycontacts.schedule;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class ScheduleInfo {

    private boolean[] days;
    private String daysString;
    private String activationTime;
    private String deactivationTime;
    private int activationEnabled;
    private int deactivationEnabled;
    private int maxId;
    private int repeat;
    private ArrayList<Integer> requestCodes;
    private String requestCodesString;

    /**
     * Fills days and requestCodes by parsing, and leaves daysString and requestCodesString null.
     */
    public ScheduleInfo(int maxId, String daysString, int activationEnabled, int deactivationEnabled, int repeat, String requestCodesString, String activationTime, String deactivationTime) {
        this.maxId = maxId;
        this.activationTime = activationTime;
        this.deactivationTime = deactivationTime;
        this.activationEnabled = activationEnabled;
        this.deactivationEnabled = deactivationEnabled;
        this.repeat = repeat;
        this.requestCodes = stringToRequestCodes(requestCodesString);
        this.days = stringToDays(daysString);
    }

    /**
     * Fills daysString and requestCodesString, and leaves days and requestCodes null.
     */
    public ScheduleInfo(Calendar activationCalendar, Calendar deactivationCalendar, boolean[] days, boolean hasActivation, boolean hasDeactivation, int maxId, boolean repeat, ArrayList<Integer> requestCodes, String activationTime, String deactivationTime){
        this.maxId = maxId;
        this.activationTime = activationTime;
        this.deactivationTime = deactivationTime;
        this.activationEnabled = booleanToInt(hasActivation);
        this.deactivationEnabled = booleanToInt(hasDeactivation);
        this.repeat = booleanToInt(repeat);
        this.requestCodesString = requestCodesToString(requestCodes);
        this.daysString = daysToString(days);
    }

    private int booleanToInt(boolean bool){
        if(bool)
            return 1;
        return 0;
    }

    private String daysToString(boolean[] days){
        StringBuilder daysText = new StringBuilder();

        int itemIndex = 0;
        for (boolean day : days){
            if (day)
                daysText.append(1);
            else
                daysText.append(0);
            // The separator goes only between items: Monday and Friday selected give
            // "1_,_0_,_0_,_0_,_1_,_0_,_0".
            if (itemIndex < days.length - 1)
                daysText.append("_,_");
            itemIndex++;
        }

        Log.d("ScheduleInfo", "arrayBoolToStr: "+daysText.toString());
        return daysText.toString();
    }

    /**
     * Same layout as the days, so the codes 43 and 47 become "43_,_47", and an empty list becomes
     * "".
     */
    private String requestCodesToString(ArrayList<Integer> codes){
        StringBuilder codeSet = new StringBuilder();

        int codeIndex = 0;
        for(Integer code : codes){
            codeSet.append(code);
            if(codeIndex < codes.size() - 1)
                codeSet.append("_,_");
            codeIndex ++;
        }

        Log.d("ScheduleInfo", "arrayListToStr: " + codeSet.toString());
        return codeSet.toString();
    }

    private boolean[] stringToDays(String daysString){
        String delims = "_,_";
        // The pattern has no regex metacharacters, so it splits on the literal text. An empty
        // string yields one empty token and so a one-element false array.
        String[] tokens = daysString.split(delims);
        boolean[] daysArray = new boolean[tokens.length];

        int dayIndex = 0;
        for (String token : tokens) {
            // Any token other than "1" counts as unselected.
            daysArray[dayIndex++] = token.equals("1");
        }
        Log.d("ScheduleInfo", "strToArray: "+Arrays.toString(daysArray));
        return daysArray;
    }

    private ArrayList<Integer> stringToRequestCodes(String requestCodesString){
        String delims = "_,_";
        // An empty string gives one empty token, and parsing it fails, so the result is an empty
        // list.
        String[] tokens = requestCodesString.split(delims);
        ArrayList<Integer> returnArray = new ArrayList<>();
        for (String token : tokens) {
            try {
                // A token that is not a number is logged and skipped, so the list can be shorter
                // than the token count.
                returnArray.add(Integer.parseInt(token));
            } catch (NumberFormatException nfe) {
                System.out.println("Could not parse " + nfe);
                Log.d("ScheduleInfo", "strToArrayList: ");
            }
        }
        Log.d("ScheduleInfo", "strToArrayList: " + returnArray.toString());
        return returnArray;
    }


    public String getActivationTime() {
        return activationTime;
    }

    public int getActivationEnabled() {
        return activationEnabled;
    }

    public String getDaysString() {
        return daysString;
    }

    public boolean[] getDays() {
        return days;
    }

    public String getDeactivationTime() {
        return deactivationTime;
    }

    public int getDeactivationEnabled() {
        return deactivationEnabled;
    }

    public int getMaxId() {
        return maxId;
    }

    public ArrayList<Integer> getRequestCodes() {
        return requestCodes;
    }

    public String getRequestCodesString() {
        return requestCodesString;
    }

    public int getRepeat() {
        return repeat;
    }
}
