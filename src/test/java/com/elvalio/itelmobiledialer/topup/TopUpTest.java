package com.elvalio.itelmobiledialer.topup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.mobiledialer.mir_communication.u_mobile.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubs.TopUpServerStub;

/**
 * Runs the top-up screens against a TopUpServerStub on loopback; its replies arrive on other
 * threads, so assertions poll.
 */
@RunWith(RobolectricTestRunner.class)
public class TopUpTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TopUpServerStub server;

    /**
     * Credentials and the stub's host and port go into preferences before the activity is built,
     * so it connects there. A balance of 2000 cents is 20.00 USD.
     */
    private ActivityController<TopUpLogReportActivity> openLog(int balanceCents, String password) throws Exception {
        server = TopUpServerStub.start(0, "alice", password, balanceCents);
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("username", "alice")
                .putString("password", password).putString("topup_host", "127.0.0.1").putInt("topup_port", server.port()).commit();
        return Robolectric.buildActivity(TopUpLogReportActivity.class, new Intent(app, TopUpLogReportActivity.class)).setup();
    }

    /**
     * Every test must call openLog, or server is null here. Closing again after a test has closed
     * it is harmless.
     */
    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /**
     * Polls up to 400 times at 25 ms, about 10 s, idling the main looper each round so posted UI
     * updates run, then fails if the condition still does not hold.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Robolectric only records startActivity, so the started intent is checked and launched by
     * hand.
     */
    private <T extends Activity> T next(Class<T> type) throws InterruptedException {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /**
     * The first country's first operator, Alpha Telecom, has two services. Selecting index 1
     * switches to Gamma Cell and its first service, "1000 NGN".
     */
    private MobileTopUpActivity chooseGammaCellTopUp(TopUpLogReportActivity log) throws InterruptedException {
        log.findViewById(R.id.top_up).performClick();
        MobileTopUpActivity topUp = next(MobileTopUpActivity.class);
        waitFor(() -> topUp.serviceSpinner.getCount() == 2);
        assertEquals("Alpha Telecom", topUp.operatorSpinner.getSelectedItem());
        topUp.countrySpinner.setSelection(1);
        waitFor(() -> "1000 NGN".equals(topUp.serviceSpinner.getSelectedItem()));
        assertEquals("Gamma Cell", topUp.operatorSpinner.getSelectedItem());
        topUp.mobileNumberInput.setText("2348030000001");
        topUp.findViewById(R.id.get_amount).performClick();
        return topUp;
    }

    private static String row(ListView list, int id) {
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void topUpIsSentLoggedAndCompleted() throws Exception {
        ActivityController<TopUpLogReportActivity> controller = openLog(2000, "secret");
        TopUpLogReportActivity log = controller.get();
        Intent balance = new Intent("com.elvalio.dialer.broadcastfromdialer");
        LocalBroadcastManager.getInstance(app).sendBroadcast(balance.putExtra("com.elvalio.itelmobiledialer.message.update_balance", "20.00 USD"));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(balance.getAction())
                .putExtra("com.elvalio.itelmobiledialer.message.update_registration_image", true));
        waitFor(() -> "20.00 USD".equals(((TextView) log.findViewById(R.id.info)).getText().toString()));
        View image = log.findViewById(R.id.registration_status);
        assertEquals(R.drawable.registered, shadowOf(image.getBackground()).getCreatedFromResId());

        MobileTopUpActivity topUp = chooseGammaCellTopUp(log);
        ConfirmTopUpActivity confirm = next(ConfirmTopUpActivity.class);
        assertEquals(1, confirm.getIntent().getIntExtra("country_index", -1));
        String summary = ((TextView) confirm.findViewById(R.id.topup_summary)).getText().toString();
        // Gamma Cell's 1000 NGN service costs 130 cents, shown as "1.30 USD".
        assertTrue(summary, summary.contains("2348030000001") && summary.contains("1.30 USD"));
        confirm.findViewById(R.id.confirm).performClick();
        waitFor(confirm::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertEquals("Top-up 1001 sent", ShadowToast.getTextOfLatestToast());
        // Robolectric does not deliver the confirm screen's result, so it is handed over here, and
        // that finishes the top-up screen.
        shadowOf(topUp).receiveResult(shadowOf(topUp).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(topUp.isFinishing());
        // 2000 - 130 = 1870 cents.
        assertEquals(1870, server.balanceCents());

        ListView list = log.findViewById(R.id.topup_list);
        waitFor(() -> list.getCount() == 1);
        assertEquals("2348030000001", row(list, R.id.topup_number));
        assertEquals("1000 NGN", row(list, R.id.topup_amount));
        assertEquals("Pending", row(list, R.id.topup_status));

        log.findViewById(R.id.check_status).performClick();
        // The stub completes a top-up the first time its status is asked, so one check moves it
        // from Pending to Completed.
        waitFor(() -> "Completed".equals(row(list, R.id.topup_status)));

        // Destroying the log screen must close its session.
        controller.destroy();
        waitFor(() -> !log.session.isConnected());
    }

    @Test
    public void lowBalanceAndWrongPasswordAreRefused() throws Exception {
        TopUpLogReportActivity log = openLog(100, "secret").get();
        MobileTopUpActivity topUp = chooseGammaCellTopUp(log);
        // A balance of 100 cents is below the cost of 130, so no confirm screen starts and the
        // top-up screen stays open.
        waitFor(() -> "Insufficient balance".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(topUp.isFinishing());

        // Dropping the session makes the next top-up log in again, now with the wrong password.
        log.session.disconnect();
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("password", "guess").commit();
        log.findViewById(R.id.top_up).performClick();
        MobileTopUpActivity refused = next(MobileTopUpActivity.class);
        waitFor(refused::isFinishing);
        assertEquals(app.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passwordWhoseDigestStartsWithZeroIsAccepted() throws Exception {
        // the MD5 digest of this password begins with a zero byte
        TopUpLogReportActivity log = openLog(2000, "secret672").get();
        // This passes only if the client's login digest keeps its leading zero, since the stub
        // compares against 32 padded hex digits.
        chooseGammaCellTopUp(log);
        next(ConfirmTopUpActivity.class);
    }

    @Test
    public void noServerIsReported() throws Exception {
        TopUpLogReportActivity log = openLog(2000, "secret").get();
        // With the port closed, a top-up reports connection_closed_alert and a status check
        // reports update_failed_alert.
        server.close();
        log.findViewById(R.id.top_up).performClick();
        waitFor(() -> app.getString(R.string.connection_closed_alert).equals(ShadowToast.getTextOfLatestToast()));
        log.findViewById(R.id.check_status).performClick();
        waitFor(() -> app.getString(R.string.update_failed_alert).equals(ShadowToast.getTextOfLatestToast()));
    }
}
