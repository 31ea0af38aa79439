package com.elvalio.itelmobiledialer.dialogues;

import android.content.Intent;
import android.view.View;

/**
 * Handles the negative button of ConfirmDialogue.
 */
final class ConfirmNegativeListener implements View.OnClickListener {

    private final ConfirmDialogue dialogue;
    ConfirmNegativeListener (ConfirmDialogue dialogue) {
        this.dialogue = dialogue;
    }

    @Override
    public final void onClick(View v) {

        if (dialogue.extras.get("Action").equals("ConnectToNetworkAlert")) {

            Intent intent = new Intent();
            intent.putExtra("Return Action", "ConnectToNetworkAlert_WorkOffline");
        } else if (dialogue.extras.get("Action").equals("SignUpPinAlert") || dialogue.extras.get("Action").equals("SignUpConfirmAlert")) {

            Intent intent = new Intent();
            intent.putExtra("Return Action", "ResetNumberView");
        }



        // No result is set, so the caller sees the default canceled result.
        dialogue.finish();
    }
}
