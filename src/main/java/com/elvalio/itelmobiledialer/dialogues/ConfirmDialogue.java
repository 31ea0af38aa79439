/*
 * Shows one dialog activity whose text, buttons and result depend on the "Action" extra of its
 * launching intent. onCreate reads the extras into fields, fills an optional list of phone
 * numbers, and wires the two buttons to ConfirmPositiveListener and ConfirmNegativeListener. Those
 * listeners read the same package-visible fields (extras, resultIntent, checkedStates,
 * phoneNumbers, selectedNumber, proceed, operatorCodeInput) and report back through setResult
 * before finishing. For the number-picking actions, the adapter keeps one check state per listed
 * number, and the positive listener maps the first checked index back to phoneNumbers.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.mobiledialer.mir_communication.u_mobile.R;

import java.util.ArrayList;
import java.util.List;

public class ConfirmDialogue extends Activity {

    private TextView messageView;
    private TextView confirmView;
    private TextView positiveButton;
    private TextView negativeButton;

    /**
     * Numbers offered for picking, taken from the "PhoneList" serializable inside the
     * "ListOfNumbers" bundle with its first entry removed; stays null when no list is passed.
     */
    List<String> phoneNumbers = null;
    /**
     * First entry of the passed list; it is shown as the message title for the contact-picking
     * actions instead of as a selectable row.
     */
    private String firstNumber = "";
    /**
     * Filled by the positive listener from the first checked row; an empty string means nothing
     * has been picked.
     */
    String selectedNumber = "";

    Bundle extras;
    private ListView phoneList;
    private NumberAdapter numberAdapter;
    EditText operatorCodeInput;

    /**
     * Cleared by the positive listener when required input is missing, so the dialog stays open;
     * set again once the input is valid.
     */
    boolean proceed = true;

    /**
     * Shared result intent; onBackPressed and the positive listener add a "Return Action" and
     * other extras to it before calling setResult.
     */
    Intent resultIntent = new Intent();

    private Bundle listBundle;

    @Override
    public void onBackPressed() {

        // For these two actions, back finishes with RESULT_OK and "Exit" so the caller gets an
        // explicit answer; other actions use the default back handling.
        if (extras.get("Action").equals("OperatorCodeAlert") || extras.get("Action").equals("ConnectToNetworkAlert")) {

            resultIntent.putExtra("Return Action", "Exit");
            setResult(RESULT_OK, resultIntent);
            finish();

        } else {
            super.onBackPressed();
        }
    }

    /**
     * One flag per row of the number list, all false at start; index i here belongs to
     * phoneNumbers.get(i).
     */
    ArrayList<Boolean> checkedStates = new ArrayList<Boolean>();

    /**
     * Binds each number string to a row holding a text and a check box.
     */
    final class NumberAdapter extends ArrayAdapter<String>{

        public NumberAdapter(Context context, List<String> objects) {
            super(context, R.layout.multiple_number_row , objects);

            // Sizes checkedStates to the list so getView can index it by position.
            for (int i = 0; i< objects.size();i++)
                checkedStates.add(false);
        }

        @Override
        public final View getView(int position, View convertView,
                                  ViewGroup parent) {
            final NumberRowHolder holder;

            // Inflates a row only when no recycled view is given and caches its child views in a
            // holder tag; recycled rows reuse that holder.
            if(convertView == null) {
                convertView = getLayoutInflater().
                        inflate(R.layout.multiple_number_row,parent,false);

                holder = new NumberRowHolder();
                holder.phoneText = ((TextView)convertView.findViewById(R.id.phone_number));
                holder.selectBox = ((CheckBox)convertView.findViewById(R.id.item_select));
                convertView.setTag(holder);
            }
            else {
                holder = (NumberRowHolder)convertView.getTag();
            }

            holder.phoneText.setText(getItem(position));
            // Keeps only digits, e.g. "+1 (555) 010-2" becomes "15550102".
            holder.phoneNumber = getItem(position).replaceAll(
                    "\\D", ""
            );

            // The listener is swapped before setChecked, so the change from restoring the box goes
            // to this position's listener and not to the one left from the row's earlier use.
            holder.selectBox.setOnCheckedChangeListener(new NumberCheckListener(this, position));
            holder.selectBox.setChecked(checkedStates.get(position));


            return convertView;
        }
    }

    /**
     * Caches a row's views and its digit-only number between getView calls.
     */
    static final class NumberRowHolder {
        TextView phoneText;
        CheckBox selectBox;
        String phoneNumber;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.rounded_corner_dialog_layout);

        // Clears the window background so only the layout's own drawing shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));

        messageView = (TextView) findViewById(R.id.dialog_message_textview);
        confirmView = (TextView) findViewById(R.id.dialog_confirm_textview);
        operatorCodeInput = (EditText) findViewById(R.id.operator_code);
        phoneList = (ListView) findViewById(R.id.phoneno);

        extras = getIntent().getExtras();

        // The list needs at least one entry, since get(0) throws on an empty list. With [A, B, C],
        // A becomes firstNumber and the rows show B and C.
        if (getIntent().hasExtra("ListOfNumbers")) {

                listBundle = getIntent().getBundleExtra("ListOfNumbers");
                // The list from the bundle is kept and then changed.
                phoneNumbers = (List<String>) listBundle
                        .getSerializable("PhoneList");
                firstNumber = phoneNumbers.get(0);
                phoneNumbers.remove(0);

                numberAdapter = new NumberAdapter(this, phoneNumbers);
                phoneList.setVisibility(View.VISIBLE);
                phoneList.setAdapter(numberAdapter);
        }



	        /* ⎨ Buttons ⎬ Start ⎩ */
        negativeButton = (TextView) findViewById(R.id.dialog_negetive_textview);

        // The negative button is relabelled for the network and picking actions and hidden for the
        // operator-code and multi-line picks; other actions keep the layout's text.
        if (extras.get("Action").equals("ConnectToNetworkAlert"))
            negativeButton.setText(R.string.network_dialog_work_offlie);
        else if (extras.get("Action").equals("OperatorCodeAlert"))
            negativeButton.setVisibility(View.GONE);
        else if(extras.get("Action").equals("PickFromMultipleContactsForText") ||
                extras.get("Action").equals("PickFromMultipleContactsForInvite") ||
                extras.get("Action").equals("PickFromMultipleContactsForCall") ||
                extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber"))
            negativeButton.setText(R.string.cancel);
        else if (extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers"))
            negativeButton.setVisibility(View.GONE);

        negativeButton.setOnClickListener(new ConfirmNegativeListener(this));

        positiveButton = (TextView) findViewById(R.id.dialog_positive_textview);

        // The positive button keeps the layout's text for Exit, CredentialAlert, the sign-up
        // alerts and ConfirmBuyAjuraNumberDID.
        if (extras.get("Action").equals("ConnectToNetworkAlert"))
            positiveButton.setText(R.string.network_dialog_connect);
        else if (extras.get("Action").equals("OperatorCodeAlert") ||
                extras.get("Action").equals("PickFromMultipleContactsForText") ||
                extras.get("Action").equals("PickFromMultipleContactsForInvite") ||
                extras.get("Action").equals("PickFromMultipleContactsForCall") ||
                extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber") ||
                extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers") )
            positiveButton.setText(R.string.ok_button);

        positiveButton.setOnClickListener(new ConfirmPositiveListener(this));

	        /* ⎨ Buttons ⎬ End ⎩ */

        if(extras.get("Action").equals("OperatorCodeAlert"))
            operatorCodeInput.setVisibility(View.VISIBLE);


        // Each branch fills the views for one action; OperatorCodeAlert shows only confirmView,
        // and an action with no branch leaves both views as the layout has them.
        if (extras != null) {
            if (extras.get("Action").equals("Exit")) {
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(R.string.exit_title);
                confirmView.setVisibility(View.VISIBLE);
                confirmView.setText(R.string.exit_confirmation);
            } else if (extras.get("Action").equals("ConnectToNetworkAlert")) {
                messageView.setVisibility(View.VISIBLE);
                messageView
                        .setText(R.string.network_dialog_title);
                confirmView.setVisibility(View.VISIBLE);
                confirmView.setText(R.string.network_dialog_content);
            } else if (extras.get("Action").equals("CredentialAlert")) {
                messageView.setVisibility(View.VISIBLE);
                messageView
                        .setText(R.string.empty_credential_title);
                confirmView.setVisibility(View.VISIBLE);
                confirmView
                        .setText(R.string.empty_credential_alert);
            } else if (extras.get("Action").equals("OperatorCodeAlert")) {
                confirmView.setVisibility(View.VISIBLE);
                confirmView
                        .setText(R.string.operator_code);

            } else if (extras.get("Action").equals("SignUpPinAlert")) {
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(R.string.continue_button);
                confirmView.setVisibility(View.VISIBLE);
                // Argument order differs from the SMS case below: number then app name here, app
                // name then number there.
                String text = String.format(getString(R.string.signup_message_send_pass_by_ivr), extras.get("Number"), getString(R.string.app_name));
                confirmView.setText(text);
            } else if (extras.get("Action").equals("SignUpConfirmAlert")) {
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(R.string.continue_button);
                confirmView.setVisibility(View.VISIBLE);
                String text = String.format(getString(R.string.signup_message_send_pass_by_sms), getString(R.string.app_name), extras.get("Number"));
                confirmView.setText(text);
            } else if (extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers")){
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(getString(R.string.multiple_line_number_dialogue_title));
                confirmView.setVisibility(View.VISIBLE);
                confirmView.setText(R.string.select_a_number_to_subscribe);
            } else if (extras.get("Action").equals("ConfirmBuyAjuraNumberDID")){
                messageView.setVisibility(View.VISIBLE);
                // The cost string is inserted as given, with no formatting.
                messageView.setText("This Ajura number will cost "+ extras.getString("AjuraNumberCost") + " per month.");
                confirmView.setVisibility(View.VISIBLE);
                confirmView.setText(R.string.do_you_want_to_continue);
            }
            else if (extras.get("Action").equals("PickFromMultipleContactsForText") ||
                    extras.get("Action").equals("PickFromMultipleContactsForInvite") ||
                    extras.get("Action").equals("PickFromMultipleContactsForCall") ||
                    extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber")) {
                    // The title row is shown only when a list was passed and its first entry is
                    // non-empty.
                    if(firstNumber.length() > 0) {
                        messageView.setVisibility(View.VISIBLE);
                        messageView.setText(firstNumber);
                }
                    confirmView.setVisibility(View.VISIBLE);
                    confirmView.setText(R.string.select_a_number);

            }
        }
        super.onCreate(savedInstanceState);
    }

}
