package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;

/**
 * Catches the phone's outgoing calls while interceptOutgoingCall is true and offers to place them
 * through this app instead.
 */
public class DialerService extends Service {

    /**
     * Cleared for one call that the phone's own dialer is to place; set again once it went through.
     */
    public static boolean interceptOutgoingCall = true;

    private final BroadcastReceiver outgoingCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A cleared flag lets exactly one call through, then is set again so the next call is
            // caught.
            if (!interceptOutgoingCall) {
                interceptOutgoingCall = true;
                return;
            }
            // The result data holds the number as earlier receivers of the ordered broadcast left
            // it; the extra is the fallback when they left none.
            String number = getResultData();
            if (number == null)
                number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            // A null result cancels the call.
            setResultData(null);

            Intent dialogueIntent = new Intent(context, OutgoingCallDialogue.class);
            dialogueIntent.putExtra("phonenumber", number);
            // Needed because the activity is started from a service, outside any task.
            dialogueIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(dialogueIntent);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
        registerReceiver(outgoingCallReceiver, filter, Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate, so no calls are caught once the service is gone.
        unregisterReceiver(outgoingCallReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
