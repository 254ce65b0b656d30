/*
 * Listens for the two schedule broadcasts and stores whether the app is active. The activation
 * action stores true, the deactivation action stores false, and any other or missing action
 * returns without writing. The flag lives in the app_settings preferences under is_activate_app,
 * which PhoneCallReceiver reads before it acts.
 */
package com.dorneza.prioritycontacts.Broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dorneza.prioritycontacts.R;

public class ActivationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Boolean state = null;
        if( intent.getAction() != null && intent.getAction().equals("DorneZa.PriorityContact.Schedule.Activation")){
            state = true;
        }
        else if( intent.getAction() != null && intent.getAction().equals("DorneZa.PriorityContact.Schedule.Deactivation")){
            state = false;
        }
        else return;

        saveActivationState(state,context);
    }
    /**
     * apply() writes to disk in the background, but the new value is visible at once to later
     * reads of the same preferences.
     */
    private void saveActivationState(Boolean state, Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.app_settings), Context.MODE_PRIVATE).edit();
        editor.putBoolean(context.getString(R.string.is_activate_app), state);
        editor.apply();
    }
}
