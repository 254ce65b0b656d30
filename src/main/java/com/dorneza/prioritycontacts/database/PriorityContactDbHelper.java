/*
 * Keeps priority contacts and activation schedules in a local SQLite database with two tables,
 * Priority_Contacts and ACTIVATION_SCHEDULE, which onCreate builds and onUpgrade drops and
 * rebuilds. Callers pass ScheduleEntry or ScheduleInfo objects. Their fields are flattened into
 * ContentValues for inserts, and the query methods rebuild the same types row by row from cursors.
 * Each public method opens the database itself through SQLiteOpenHelper, so construction is the
 * only call needed first. Most failures are caught and reported as a Toast through showToast or as
 * a log line, then become a false, zero or empty result instead of an exception.
 */
package com.dorneza.prioritycontacts.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.dorneza.prioritycontacts.schedule.ScheduleEntry;
import com.dorneza.prioritycontacts.schedule.ScheduleInfo;

import java.util.ArrayList;

public class PriorityContactDbHelper extends SQLiteOpenHelper {
    /**
     * Passed to the SQLiteOpenHelper constructor and reused as the context for every Toast that
     * showToast creates.
     */
    private Context context;
    /**
     * Stays null when the one-argument constructor is used, and showToast then shows the Toast
     * directly on the calling thread.
     */
    private Handler handler;

    /**
     * Both constructors open this name at schema version 1. A higher version passed there would
     * run onUpgrade and erase every stored row.
     */
    private static String databaseName = "PriorityContactDB";

    public PriorityContactDbHelper(Context context){
        super(context,databaseName,null,1);
        this.context = context;
    }

    /**
     * With a handler, showToast posts its Toast to the handler's thread, so error messages can be
     * raised from calls made on another thread.
     */
    public PriorityContactDbHelper(Context context, Handler handler){
        super(context,databaseName,null,1);
        this.context = context;
        this.handler = handler;
    }

    /**
     * Picks between posting the Toast through the handler and showing it at once, depending on
     * whether a handler was supplied.
     */
    private void showToast(final String message){
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            });
        }else{
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only when SQLiteDatabase.insert gives a row id other than -1, which is how
     * insert reports a failed row without throwing. A thrown exception is shown as a Toast and
     * ends in false.
     */
    public Boolean insertContact(ScheduleEntry scheduleEntry){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put("contact_name", scheduleEntry.getName());
        contentValues.put("contact_number",scheduleEntry.getNumber());
        contentValues.put("photo_uri",scheduleEntry.getPhotoUri());
        contentValues.put("ring_mode",scheduleEntry.getRingMode());
        contentValues.put("message_mode",scheduleEntry.getMessageMode());

        boolean result = false;
        try {
            // The value named count is the new row's id, not a number of rows.
            long count = db.insert("Priority_Contacts", null, contentValues);
            result = count != -1;
            if(result){
                return true;
            }
        }catch (Exception e){
            showToast("failed "+e.getMessage());
        }
        db.close();
        return false;
    }

    /**
     * Uses one writable database for the whole list and logs and skips any row that throws. The
     * result is true if at least one row went in: three entries with one failure give true, and an
     * empty list gives false.
     */
    public Boolean insertContacts(ArrayList<ScheduleEntry> scheduleEntries){
        SQLiteDatabase db = this.getWritableDatabase();
        int countSuccess = 0;
        for(ScheduleEntry scheduleEntry : scheduleEntries) {
            ContentValues contentValues = new ContentValues();

            contentValues.put("contact_name", scheduleEntry.getName());
            contentValues.put("contact_number", scheduleEntry.getNumber());
            contentValues.put("photo_uri", scheduleEntry.getPhotoUri());
            contentValues.put("ring_mode", scheduleEntry.getRingMode());
            contentValues.put("message_mode", scheduleEntry.getMessageMode());

            try {
                long count = db.insert("Priority_Contacts", null, contentValues);
                if (count != -1) {
                    countSuccess++;
                }
            } catch (Exception e) {
              Log.e("DBHelper", "addContacts: insert failed "+e.getMessage(), e);
            }
        }
        db.close();
        return countSuccess > 0;
    }

    /**
     * Request codes and days are stored as the strings from getRequestCodesString and
     * getDaysString. getSchedules reads these strings back and hands them to the ScheduleInfo
     * constructor.
     */
    public boolean insertSchedule(ScheduleInfo scheduleInfo){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put("ACTIVATION_SCHEDULE",scheduleInfo.getActivationEnabled());
        contentValues.put("DEACTIVATION_SCHEDULE",scheduleInfo.getDeactivationEnabled());
        contentValues.put("REPEAT_SCHEDULE",scheduleInfo.getRepeat());
        contentValues.put("PENDING_INTENTS",scheduleInfo.getRequestCodesString());
        contentValues.put("DAY_OF_WEEK",scheduleInfo.getDaysString());
        contentValues.put("ACTIVATION_TIME",scheduleInfo.getActivationTime());
        contentValues.put("DEACTIVATION_TIME",scheduleInfo.getDeactivationTime());

        try {
            // The result becomes true once insert returns without throwing, whatever row id it
            // gives back.
            db.insert("ACTIVATION_SCHEDULE", null, contentValues);
            return true;
        }catch (Exception e){
            showToast("Failed - "+e.getMessage());
            Log.d("DBHelper", "addSchedule: failed"+e.getMessage());
        }
        return false;
    }

    /**
     * Binds the id as a string argument to the id column. Returns true only if a row was removed,
     * so an unknown id or a caught exception gives false.
     */
    public Boolean deleteContact(Integer id){
        int count = 0;
        String[] params = new String[]{String.valueOf(id)};
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            count = db.delete("Priority_Contacts", "id = ?", params);
        }catch (Exception e){
            showToast("Failed - "+e.getMessage());
        }
        db.close();
        return count > 0;
    }

    /**
     * Works like deleteContact, but matches on SCHEDULE_ID in the schedule table.
     */
    public Boolean deleteSchedule(Integer id){
        int count = 0;
        String[] params = new String[]{String.valueOf(id)};
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            count = db.delete("ACTIVATION_SCHEDULE", "SCHEDULE_ID = ?", params);
        }catch (Exception e){
            showToast("Failed - "+e.getMessage());
        }
        db.close();
        return count > 0;
    }

    /**
     * Returns every contact sorted by name in ascending order. If the query throws, the cursor
     * stays null and an empty list comes back after the Toast.
     */
    public ArrayList<ScheduleEntry> getContacts() {
        ArrayList<ScheduleEntry> result = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try{
            cursor = db.query("Priority_Contacts",
                    new String[]{"id", "contact_name","contact_number","photo_uri","ring_mode","message_mode"},
                    null, null, null, null, "contact_name ASC");
        }catch (Exception e){
            showToast("Retrieve contacts failed: "+e.getMessage());
        }
        if(cursor != null){
            // moveToFirst is false on an empty table, which skips the loop and leaves the list
            // empty.
            if(cursor.moveToFirst()){
                do{
                    // The id is read as text and parsed, then unboxed into an int for the
                    // constructor.
                    int id = Integer.valueOf(cursor.getString(cursor.getColumnIndex("id")));
                    String name = cursor.getString(cursor.getColumnIndex("contact_name"));
                    String number = cursor.getString(cursor.getColumnIndex("contact_number"));
                    String uri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                    int ringMode = Integer.valueOf(cursor.getString(cursor.getColumnIndex("ring_mode")));
                    int msgMode = Integer.valueOf(cursor.getString(cursor.getColumnIndex("message_mode")));

                    // The six-argument constructor receives id, name, number, photo uri, ring mode
                    // and message mode in that order. insertContact stores the same fields through
                    // getName, getNumber, getPhotoUri, getRingMode and getMessageMode.
                    ScheduleEntry scheduleEntry = new ScheduleEntry(id, name, number, uri, ringMode, msgMode);
                    result.add(scheduleEntry);
                }while (cursor.moveToNext());
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Gives the number, ring mode and message mode of every contact in no set order, through the
     * three-argument ScheduleEntry constructor. Id, name and photo are left out.
     */
    public ArrayList<ScheduleEntry> getContactModes(){
        ArrayList<ScheduleEntry> scheduleEntries = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try{
            cursor = db.query("Priority_Contacts",
                    new String[]{"contact_number","ring_mode","message_mode"},
                    null, null, null, null, null);
        }catch (Exception e){
            Log.e("DBHelper", "getContactNumbers: "+e.getMessage(), e);
        }
        if(cursor != null){
            if(cursor.moveToFirst()){
                do{
                    String no = cursor.getString(cursor.getColumnIndex("contact_number"));
                    int call = Integer.valueOf(cursor.getString(cursor.getColumnIndex("ring_mode")));
                    int msg = Integer.valueOf(cursor.getString(cursor.getColumnIndex("message_mode")));
                    ScheduleEntry entry = new ScheduleEntry(no, call, msg);
                    scheduleEntries.add(entry);
                }while (cursor.moveToNext());
            }
            cursor.close();
        }
        return scheduleEntries;
    }

    /**
     * Returns only the stored numbers. A failed query returns the empty list at once, before the
     * cursor is read.
     */
    public ArrayList<String> getContactNumbers(){
        ArrayList<String> numbers = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try{
            cursor = db.query("Priority_Contacts",
                    new String[]{"contact_number"},
                    null, null, null, null, null);
        }catch (Exception e){
            Log.e("DBHelper", "getContactNumbers: "+e.getMessage(), e);
            return numbers;
        }
        if(cursor != null){
            if(cursor.moveToFirst()){
                do{
                    numbers.add(cursor.getString(cursor.getColumnIndex("contact_number")));
                }while (cursor.moveToNext());
            }
            cursor.close();
        }
        return numbers;
    }

    /**
     * Reads every schedule row. The constructor takes id, days, activation flag, deactivation
     * flag, repeat, request codes, activation time and deactivation time, an order that differs
     * from the column order in the query.
     */
    public ArrayList<ScheduleInfo> getSchedules(){
        ArrayList<ScheduleInfo> schedules = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try{
            cursor = db.query("ACTIVATION_SCHEDULE",
                    new String[]{"SCHEDULE_ID", "ACTIVATION_SCHEDULE",
                            "DEACTIVATION_SCHEDULE", "REPEAT_SCHEDULE",
                            "PENDING_INTENTS", "DAY_OF_WEEK", "ACTIVATION_TIME", "DEACTIVATION_TIME"},
                    null, null, null, null, null);
        }catch (Exception e){
            Log.e("DBHelper", "getContactNumbers: "+e.getMessage(), e);
            return schedules;
        }

        if(cursor != null){
            if(cursor.moveToFirst()){
                do{
                    String requestCodesString = cursor.getString(cursor.getColumnIndex("PENDING_INTENTS"));
                    String daysString = cursor.getString(cursor.getColumnIndex("DAY_OF_WEEK"));
                    String activationTime = cursor.getString(cursor.getColumnIndex("ACTIVATION_TIME"));
                    String deactivationTime = cursor.getString(cursor.getColumnIndex("DEACTIVATION_TIME"));

                    // The TINYINT flags and the id are read as text and parsed to ints, matching
                    // the ints that insertSchedule stored.
                    int id = Integer.valueOf(cursor.getString(cursor.getColumnIndex("SCHEDULE_ID")));
                    int activationEnabled = Integer.valueOf(cursor.getString(cursor.getColumnIndex("ACTIVATION_SCHEDULE")));
                    int deactivationEnabled = Integer.valueOf(cursor.getString(cursor.getColumnIndex("DEACTIVATION_SCHEDULE")));
                    int repeat = Integer.valueOf(cursor.getString(cursor.getColumnIndex("REPEAT_SCHEDULE")));

                    schedules.add(new ScheduleInfo(id, daysString, activationEnabled, deactivationEnabled, repeat, requestCodesString, activationTime, deactivationTime));
                }while (cursor.moveToNext());
            }
            cursor.close();
        }
        return schedules;
    }

    /**
     * Counts rows by selecting every id and taking the cursor's row count. There is no catch here,
     * so a query error reaches the caller.
     */
    public Integer getContactCount(){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id FROM Priority_Contacts", null);
        Integer count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Changes message_mode for the single row with this id. Returns true if a row matched. A
     * caught exception returns false before the database is closed.
     */
    public Boolean updateMessageMode(Integer id, Integer mode){
        String[] param = new String[]{String.valueOf(id)};
        ContentValues cv = new ContentValues();
        cv.put("message_mode", mode);
        SQLiteDatabase db = this.getWritableDatabase();
        int count = 0;
        try {
            count = db.update("Priority_Contacts",cv,"id = ?",param);
        }catch (Exception e){
            Log.e("DBHelper", "updatePhoneMode: "+e.getMessage(), e);
            return false;
        }
        db.close();
        return count > 0;
    }

    /**
     * Sets ring_mode and message_mode to the same value on every row, since there is no where
     * clause. With four contacts the update count is 4 and the result is true. An empty table
     * gives 0 and false.
     */
    public Boolean updateAllModes(Integer mode){
        ContentValues cv = new ContentValues();
        cv.put("ring_mode", mode);
        cv.put("message_mode", mode);
        SQLiteDatabase db = this.getWritableDatabase();
        int count = 0;
        try {
            count = db.update("Priority_Contacts", cv, null, null);
        }catch (Exception e){
            Log.e("DBHelper", "updatePhoneMode: "+e.getMessage(), e);
            return false;
        }
        return count > 0;
    }

    /**
     * Same pattern as updateMessageMode, but it changes ring_mode for the row with the given id.
     */
    public Boolean updateRingMode(Integer id, Integer mode){
        String[] param = new String[]{String.valueOf(id)};
        ContentValues cv = new ContentValues();
        cv.put("ring_mode", mode);
        SQLiteDatabase db = this.getWritableDatabase();
        int count = 0;
        try {
            count = db.update("Priority_Contacts",cv,"id = ?",param);
        }catch (Exception e){
            Log.e("DBHelper", "updatePhoneMode: "+e.getMessage(), e);
            return false;
        }
        db.close();
        return count > 0;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE Priority_Contacts(" +
                    "id INTEGER PRIMARY KEY autoincrement," +
                    "contact_name VARCHAR(255)," +
                    "contact_number VARCHAR(255)," +
                    "photo_uri VARCHAR(255)," +
                    "ring_mode INTEGER," +
                    "message_mode INTEGER" +
                    ");");
            // Runs in the same try as the first table, so if the first statement throws, this
            // table is never created.
            db.execSQL("CREATE TABLE ACTIVATION_SCHEDULE(" +
                    "SCHEDULE_ID INTEGER PRIMARY KEY autoincrement," +
                    "ACTIVATION_SCHEDULE TINYINT," +
                    "DEACTIVATION_SCHEDULE TINYINT," +
                    "REPEAT_SCHEDULE TINYINT," +
                    "PENDING_INTENTS TEXT," +
                    "DAY_OF_WEEK TEXT," +
                    "ACTIVATION_TIME VARCHAR(255)," +
                    "DEACTIVATION_TIME VARCHAR(255)" +
                    ");");
        }catch (Exception e){
            showToast("Database error: "+e.getMessage());
            Log.e("DBHelper", "Error - "+e.getMessage(), e);
        }
        Log.d("DBHelper", "onCreate: is called");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("DROP TABLE IF EXISTS Priority_Contacts;");
            db.execSQL("DROP TABLE IF EXISTS ACTIVATION_SCHEDULE;");
            onCreate(db);
        }catch (Exception e){
            showToast("Database error: "+e.getMessage());
        }
    }
}
