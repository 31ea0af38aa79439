/*
 * Handles the dialog's negative button. For the network alert and the two sign-up alerts, it sets
 * RESULT_OK with a "Return Action" naming the choice. It then always finishes the dialog.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class ConfirmNegativeListener implements View.OnClickListener {

    private final ConfirmDialogue dialogue;
    ConfirmNegativeListener (ConfirmDialogue dialogue) {
        this.dialogue = dialogue;
    }

    @Override
    public final void onClick(View v) {

        if (dialogue.extras.get("Action").equals("ConnectToNetworkAlert")) {

            // Uses a fresh intent rather than the dialogue's shared resultIntent.
            Intent intent = new Intent();
            intent.putExtra("Return Action", "ConnectToNetworkAlert_WorkOffline");
            dialogue.setResult(Activity.RESULT_OK, intent);
        } else if (dialogue.extras.get("Action").equals("SignUpPinAlert") || dialogue.extras.get("Action").equals("SignUpConfirmAlert")) {

            Intent intent = new Intent();
            intent.putExtra("Return Action", "ResetNumberView");
            dialogue.setResult(Activity.RESULT_OK, intent);
        }



        // Other actions set no result, so the caller sees the default canceled result.
        dialogue.finish();
    }
}
