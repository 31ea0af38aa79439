/*
 * Handles the positive button by putting a "Return Action" for the current action into the
 * dialogue's shared resultIntent, then finishing with RESULT_OK only while the dialogue's proceed
 * flag is true. For the operator-code and number-picking actions it checks input first: an empty
 * code or no checked row clears proceed, so the dialog stays open for another try. Actions with no
 * branch here still finish with RESULT_OK and whatever the intent already holds.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.view.View;

final class ConfirmPositiveListener implements View.OnClickListener{

    private final ConfirmDialogue dialogue;
    ConfirmPositiveListener (ConfirmDialogue dialogue){
        this.dialogue = dialogue;
    }

    @Override
    public final void onClick(View v) {

        if (dialogue.extras.get("Action").equals("Exit"))
            dialogue.resultIntent.putExtra("Return Action", "Exit");

        else if (dialogue.extras.get("Action").equals("CredentialAlert"))
            dialogue.resultIntent.putExtra("Return Action", "CredentialAlert");

        else if (dialogue.extras.get("Action").equals("ConnectToNetworkAlert"))
            dialogue.resultIntent.putExtra("Return Action", "ConnectToNetworkAlert_Connect");

        else if (dialogue.extras.get("Action").equals("OperatorCodeAlert")){

            // Only a non-empty code is returned, with the typed text under "Operator Code".
            if(dialogue.operatorCodeInput.getText().toString().length() > 0) {

                dialogue.resultIntent.putExtra("Return Action", "OperatorCodeAlert");
                dialogue.resultIntent.putExtra("Operator Code", dialogue.operatorCodeInput.getText().toString());

                if (!dialogue.proceed) dialogue.proceed = true;

            } else
                dialogue.proceed = false;

        }
        else if (dialogue.extras.get("Action").equals("SignUpPinAlert"))
            dialogue.resultIntent.putExtra("Return Action", "SignUpPinAlert");

        else if (dialogue.extras.get("Action").equals("SignUpConfirmAlert"))
            dialogue.resultIntent.putExtra("Return Action", "SignUpConfirmAlert");

        else if (dialogue.extras.get("Action").equals("ConfirmBuyAjuraNumberDID"))
            dialogue.resultIntent.putExtra("Return Action", "ConfirmBuyAjuraNumberDID");

        else if (dialogue.extras.get("Action").equals("PickFromMultipleContactsForText")
                || dialogue.extras.get("Action").equals("PickFromMultipleContactsForInvite")
                || dialogue.extras.get("Action").equals("PickFromMultipleContactsForCall")
                || dialogue.extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber")
                || dialogue.extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers")
                ){

            // Takes the first checked index; with states [false, true, true] it picks
            // phoneNumbers.get(1). The indices line up because checkedStates was sized from the
            // same list.
            for (int i = 0; i < dialogue.checkedStates.size(); i++)
                if (dialogue.checkedStates.get(i) == true) {
                    dialogue.selectedNumber = dialogue.phoneNumbers.get(i);
                    break;
                }

            // An empty pick clears proceed, so the click does nothing visible and the dialog
            // remains open.
            if(dialogue.selectedNumber.length() != 0)
                dialogue.proceed = true;
            else
                dialogue.proceed = false;

            if(dialogue.proceed) {

                if (dialogue.extras.get("Action").equals("PickFromMultipleContactsForText"))
                    dialogue.resultIntent.putExtra("Return Action", "PickFromMultipleContactsForText");

                else if (dialogue.extras.get("Action").equals("PickFromMultipleContactsForInvite"))
                    dialogue.resultIntent.putExtra("Return Action", "PickFromMultipleContactsForInvite");

                else if (dialogue.extras.get("Action").equals("PickFromMultipleContactsForCall"))
                    dialogue.resultIntent.putExtra("Return Action", "PickFromMultipleContactsForCall");

                else if (dialogue.extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber"))
                    dialogue.resultIntent.putExtra("Return Action", "PickFromMultipleContactsForAjuraNumber");

                else if (dialogue.extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers"))
                    dialogue.resultIntent.putExtra("Return Action", "PickFromMultipleContactsForMultipleLineNumbers");

                // The picked number is returned as the list showed it, not reduced to digits.
                dialogue.resultIntent.putExtra("NumberPicked", dialogue.selectedNumber);
            }
        }

        // Reached for every action; proceed starts true, so actions without input checks finish at
        // once.
        if(dialogue.proceed) {
            dialogue.setResult(Activity.RESULT_OK, dialogue.resultIntent);
            dialogue.finish();
        }

    }



}
