/*
 * Turns phone-state and SMS broadcasts into starts and stops of the two priority services, but
 * only while the stored activation flag is true. A ringing call with a known number starts
 * CallService with that number, and going off-hook or idle stops it. An incoming SMS starts
 * MessageService with the sender's address. The static lastState holds the last phone state acted
 * on, so repeated broadcasts of one state are dropped.
 */
package com.dorneza.prioritycontacts.Broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Telephony;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dorneza.prioritycontacts.R;
import com.dorneza.prioritycontacts.Service.CallService;
import com.dorneza.prioritycontacts.Service.MessageService;

public class PhoneCallReceiver extends BroadcastReceiver {

    /**
     * Static so it keeps its value across onReceive calls for as long as the process lives; it is
     * empty until the first phone-state broadcast.
     */
    private static String lastState = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("PhoneCallReceiver", "onReceive: " + action);
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.app_settings), Context.MODE_PRIVATE);
        // A missing flag counts as true, so the app acts until a deactivation broadcast stores
        // false.
        boolean isActivate = sharedPreferences.getBoolean(context.getString(R.string.is_activate_app),true);
        Log.d("PhoneCallReceiver", "onReceive: isActivate: "+ isActivate + ", msgTime - " + sharedPreferences.getInt(context.getString(R.string.setting_msg_timeout), 3800));

        if (action == null || !isActivate) {
            return;
        }

        if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // Drops a repeat of the state last acted on. For example, a second RINGING broadcast
            // after the first one started CallService does nothing.
            if (phoneState.equals(lastState))
                return;

            // on Android P+ a ringing broadcast without the number does not update the last state
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING) || intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) != null)
                lastState = phoneState;

            if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                Log.d("PhoneCallReceiver", "onReceive: State Ringing...");
                String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                if (incomingNumber != null)
                    startPriorityService(context, CallService.class, incomingNumber);
                else
                    Log.d("PhoneCallReceiver", "onReceive: number null");
            } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                Log.d("PhoneCallReceiver", "onReceive: State Offhook...");
                // Answering the call stops CallService at once, and its onDestroy then restores
                // the sound settings it saved.
                stopCallService(context);
            } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                Log.d("PhoneCallReceiver", "onReceive: State Idle...");
                stopCallService(context);
            }
        } else if (action.equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
            // The sender of the first message part; MessageService stops itself after its timeout.
            startPriorityService(context, MessageService.class, Telephony.Sms.Intents.getMessagesFromIntent(intent)[0].getOriginatingAddress());
        }
    }

    /**
     * The number goes under phone_number_key, the extra each service reads in onStartCommand.
     */
    private void startPriorityService(Context context, Class<?> service, String incomingNumber) {
        Intent serviceIntent = new Intent(context, service);
        serviceIntent.putExtra(context.getString(R.string.phone_number_key), incomingNumber);
        // A service started this way must call startForeground promptly; both services do so first
        // in onStartCommand.
        ContextCompat.startForegroundService(context, serviceIntent);
    }
    /**
     * Stopping CallService runs its onDestroy, which restores the saved ringer mode, volume and
     * DND filter if a contact had matched.
     */
    private void stopCallService(Context context){
        context.stopService(new Intent(context,CallService.class));
    }


}
