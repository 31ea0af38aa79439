package com.elvalio.itelmobiledialer.dialogues;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.mir_communication.u_mobile.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Drives each dialogue activity directly under Robolectric and reads its outcome from the shadow's
 * result code and result intent.
 */
@RunWith(RobolectricTestRunner.class)
public class DialoguesTest {

    private Application app;
    /**
     * Every intent sent locally on the dialer GUI action, oldest first, so the last one is the
     * most recent command.
     */
    private final ArrayList<Intent> dialerCommands = new ArrayList<>();

    @Before
    public void listenToDialer() {
        app = RuntimeEnvironment.getApplication();
        // A new receiver is registered before every test, so this list only ever holds commands
        // sent during the current test.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dialerCommands.add(intent);
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
    }

    /**
     * Runs everything posted to the main looper; local broadcasts and posted UI work only take
     * effect after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the activity through create, start and resume with one string extra, then drains the
     * looper so posted work has run before any assertion.
     */
    private static <T extends Activity> T start(Class<T> type, String key, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra(key, value);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static ConfirmDialogue confirm(String action) {
        return start(ConfirmDialogue.class, "Action", action);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fails unless the activity finished with RESULT_OK, then gives its "Return Action" extra.
     */
    private static String returned(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra("Return Action");
    }

    /**
     * Drains the looper first because local broadcasts are delivered from it. With no command
     * sent, the index is -1 and this throws instead of returning null.
     */
    private String lastCommand(String key) {
        idle();
        return dialerCommands.get(dialerCommands.size() - 1).getStringExtra(key);
    }

    @Test
    public void confirmPromptsReturnTheirActions() {
        ConfirmDialogue exit = confirm("Exit");
        assertEquals(app.getString(R.string.exit_title), text(exit, R.id.dialog_message_textview));
        assertEquals(app.getString(R.string.exit_confirmation), text(exit, R.id.dialog_confirm_textview));
        // The positive button returns the action name unchanged.
        exit.findViewById(R.id.dialog_positive_textview).performClick();
        assertEquals("Exit", returned(exit));

        exit = confirm("Exit");
        // The negative button cancels and sets no "Return Action".
        exit.findViewById(R.id.dialog_negetive_textview).performClick();
        assertTrue(exit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(exit).getResultCode());

        // This alert relabels the negative button "work offline" and returns the action with
        // "_WorkOffline" appended. Back returns "Exit" rather than cancelling.
        ConfirmDialogue network = confirm("ConnectToNetworkAlert");
        assertEquals(app.getString(R.string.network_dialog_work_offlie), text(network, R.id.dialog_negetive_textview));
        network.findViewById(R.id.dialog_negetive_textview).performClick();
        assertEquals("ConnectToNetworkAlert_WorkOffline", returned(network));
        network = confirm("ConnectToNetworkAlert");
        network.onBackPressed();
        assertEquals("Exit", returned(network));

        // The "Number" extra appears in the confirmation text. The negative button returns
        // "ResetNumberView" rather than cancelling.
        Intent signUp = new Intent(app, ConfirmDialogue.class).putExtra("Action", "SignUpPinAlert").putExtra("Number", "5550100");
        ConfirmDialogue pin = Robolectric.buildActivity(ConfirmDialogue.class, signUp).setup().get();
        assertTrue(text(pin, R.id.dialog_confirm_textview).contains("5550100"));
        pin.findViewById(R.id.dialog_negetive_textview).performClick();
        assertEquals("ResetNumberView", returned(pin));

        // The "AjuraNumberCost" extra is shown as given in the message.
        Intent ajura = new Intent(app, ConfirmDialogue.class).putExtra("Action", "ConfirmBuyAjuraNumberDID").putExtra("AjuraNumberCost", "2 USD");
        ConfirmDialogue buy = Robolectric.buildActivity(ConfirmDialogue.class, ajura).setup().get();
        assertTrue(text(buy, R.id.dialog_message_textview).contains("2 USD"));
        buy.findViewById(R.id.dialog_positive_textview).performClick();
        assertEquals("ConfirmBuyAjuraNumberDID", returned(buy));
    }

    @Test
    public void operatorCodeIsRequired() {
        // This alert has no negative button, and positive clicks are ignored while the code field
        // is empty.
        ConfirmDialogue prompt = confirm("OperatorCodeAlert");
        assertEquals(View.GONE, prompt.findViewById(R.id.dialog_negetive_textview).getVisibility());
        prompt.findViewById(R.id.dialog_positive_textview).performClick();
        assertFalse(prompt.isFinishing());

        ((EditText) prompt.findViewById(R.id.operator_code)).setText("42");
        prompt.findViewById(R.id.dialog_positive_textview).performClick();
        assertEquals("OperatorCodeAlert", returned(prompt));
        // The entered code comes back as "Operator Code", next to the action.
        assertEquals("42", shadowOf(prompt).getResultIntent().getStringExtra("Operator Code"));
    }

    @Test
    public void picksTheCheckedNumber() {
        Bundle list = new Bundle();
        // The first element is the contact name shown as the title and the rest are numbers: three
        // elements give two rows.
        list.putSerializable("PhoneList", new ArrayList<>(Arrays.asList("Ann", "+1 555 0100", "+1 555 0200")));
        Intent intent = new Intent(app, ConfirmDialogue.class)
                .putExtra("Action", "PickFromMultipleContactsForCall").putExtra("ListOfNumbers", list);
        ConfirmDialogue picker = Robolectric.buildActivity(ConfirmDialogue.class, intent).setup().get();
        idle();
        assertEquals("Ann", text(picker, R.id.dialog_message_textview));
        ListView rows = picker.findViewById(R.id.phoneno);
        assertEquals(2, rows.getChildCount());

        // Confirming with no row checked does nothing.
        picker.findViewById(R.id.dialog_positive_textview).performClick();
        assertFalse(picker.isFinishing());

        // checkedStates holds one flag per row. Checking row 1 gives [false, true] and picks the
        // second number, "+1 555 0200".
        rows.getChildAt(1).findViewById(R.id.item_select).performClick();
        assertEquals(Arrays.asList(false, true), picker.checkedStates);
        picker.findViewById(R.id.dialog_positive_textview).performClick();
        assertEquals("PickFromMultipleContactsForCall", returned(picker));
        assertEquals("+1 555 0200", shadowOf(picker).getResultIntent().getStringExtra("NumberPicked"));
    }

    @Test
    public void incomingCallIsAnsweredOrRejected() {
        IncomingCallDialogue prompt = start(IncomingCallDialogue.class, "phonenumber", "5550100");
        // With no contact found, the message is the incoming_call_from text, a space and the raw
        // number.
        assertEquals(app.getString(R.string.incoming_call_from) + " 5550100", text(prompt, R.id.msg));
        // Answering opens the call screen and broadcasts "acceptcall" carrying the number, which
        // the call screen then shows.
        prompt.onYes(null);
        Intent call = shadowOf(prompt).getNextStartedActivity();
        assertEquals(CallFrameGUIActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("5550100", lastCommand("acceptcall"));
        CallFrameGUIActivity screen = Robolectric.buildActivity(CallFrameGUIActivity.class, call).setup().get();
        assertEquals("5550100", text(screen, R.id.call_number));

        // From here every content resolver query yields this cursor, whose first row reads "Ann"
        // in any column, so the contact name replaces the number.
        shadowOf(app.getContentResolver()).setCursor(new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return "Ann"; }
            @Override public void close() { }
        });
        prompt = start(IncomingCallDialogue.class, "phonenumber", "5550200");
        assertEquals(app.getString(R.string.incoming_call_from) + " Ann", text(prompt, R.id.msg));
        // The back key rejects the call, broadcasting "rejectcall" with the number.
        prompt.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("5550200", lastCommand("rejectcall"));

        prompt = start(IncomingCallDialogue.class, "phonenumber", "5550300");
        LocalBroadcastManager dialer = LocalBroadcastManager.getInstance(app);
        // A "callended" for another number leaves the dialogue open; only the dialogue's own
        // number closes it.
        dialer.sendBroadcast(new Intent("com.elvalio.dialer.broadcastfromdialer").putExtra("callended", "5550999"));
        idle();
        assertFalse(prompt.isFinishing());
        dialer.sendBroadcast(new Intent("com.elvalio.dialer.broadcastfromdialer").putExtra("callended", "5550300"));
        idle();
        assertTrue(prompt.isFinishing());

        // The user leaving the dialogue also rejects the call.
        Robolectric.buildActivity(IncomingCallDialogue.class,
                new Intent(app, IncomingCallDialogue.class).putExtra("phonenumber", "5550400")).setup().userLeaving();
        assertEquals("5550400", lastCommand("rejectcall"));
    }

    /**
     * Sends NEW_OUTGOING_CALL as an ordered broadcast with the number as its initial result data.
     * The final receiver records what is left after all receivers: null means a receiver cleared
     * it, and "unset" means the final receiver never ran.
     */
    private String dialOut(String number) {
        String[] result = {"unset"};
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        result[0] = getResultData();
                    }
                }, null, Activity.RESULT_OK, number, null);
        idle();
        return result[0];
    }

    @Test
    public void outgoingCallIsOfferedToTheApp() {
        // Launching the root activity starts DialerService. Robolectric only records startService,
        // so the service is created by hand here.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        RootActivity root = Robolectric.buildActivity(RootActivity.class, launcher).setup().get();
        assertEquals(DialerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        Robolectric.buildService(DialerService.class).create();

        // The first dial is taken over: the result data is cleared and the offer dialogue is
        // started.
        assertNull(dialOut("+1 555-0100"));
        Intent offer = shadowOf(app).getNextStartedActivity();
        assertEquals(OutgoingCallDialogue.class.getName(), offer.getComponent().getClassName());
        OutgoingCallDialogue prompt = Robolectric.buildActivity(OutgoingCallDialogue.class, offer).setup().get();
        // Declining places a native ACTION_CALL with the number URI-encoded: "+" becomes %2B and
        // the space becomes %20.
        prompt.onNo(null);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:%2B1%20555-0100", call.getDataString());
        assertEquals("+1 555-0100", call.getData().getSchemeSpecificPart());
        // The same number then passes through untouched, while interception stays on for the next
        // call.
        assertEquals("+1 555-0100", dialOut("+1 555-0100"));
        assertTrue(DialerService.interceptOutgoingCall);

        assertNull(dialOut("+1 555-0200"));
        prompt = Robolectric.buildActivity(OutgoingCallDialogue.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Accepting brings RootActivity forward with the number reduced to digits ("+1 555-0200"
        // gives "15550200") and opens the call screen with it.
        prompt.onYes(null);
        assertEquals(RootActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        idle();
        assertEquals("15550200", text(root, R.id.dialpad_number));
        Intent call2 = shadowOf(app).getNextStartedActivity();
        assertEquals(CallFrameGUIActivity.class.getName(), call2.getComponent().getClassName());
        assertEquals("15550200", call2.getStringExtra("number"));
    }

    @Test
    public void passwordChangeChecksTheOldPassword() {
        // commit() writes synchronously, so the dialogue sees "old" when it is created.
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("password", "old").commit();
        PasswordChangeDialogue dialogue = Robolectric.buildActivity(PasswordChangeDialogue.class).setup().get();
        EditText oldInput = dialogue.findViewById(R.id.old_password);
        EditText newInput = dialogue.findViewById(R.id.new_password);

        // A wrong old password shows a toast, clears both fields and keeps the dialogue open.
        oldInput.setText("wrong");
        newInput.setText("new");
        dialogue.onChangePassword(null);
        assertEquals(app.getString(R.string.invalid_password_alert), ShadowToast.getTextOfLatestToast());
        assertEquals("", oldInput.getText().toString());
        assertEquals("", newInput.getText().toString());
        assertFalse(dialogue.isFinishing());

        oldInput.setText("old");
        newInput.setText("new");
        dialogue.onChangePassword(null);
        assertTrue(dialogue.isFinishing());
        assertEquals("new", app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("password", null));
        // A successful change broadcasts "start_registration" with an empty string value.
        assertEquals("", lastCommand("start_registration"));
    }
}
