package com.elvalio.itelmobiledialer.dialogues;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens to the dialer's broadcasts while the incoming call prompt is open.
 */
final class DialerBroadcastReceiver extends BroadcastReceiver {

    private final IncomingCallDialogue dialogue;

    DialerBroadcastReceiver(IncomingCallDialogue dialogue) {
        this.dialogue = dialogue;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The dialer sends "callended" with the number of the call that ended; the prompt closes
        // only when that is the call it shows.
        String endedNumber = intent.getStringExtra("callended");
        // A broadcast without "callended" is ignored. A prompt whose intent has no "phonenumber"
        // extra is never closed this way, since equals(null) is false.
        if (endedNumber != null && endedNumber.equals(dialogue.getIntent().getStringExtra("phonenumber")))
            dialogue.finish();
    }
}
