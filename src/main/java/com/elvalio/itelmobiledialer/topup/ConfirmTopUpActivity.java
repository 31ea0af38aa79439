package com.elvalio.itelmobiledialer.topup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.mobiledialer.mir_communication.u_mobile.R;

/**
 * Shows the chosen top-up with its cost and sends it; the server's answer is logged in topuplog
 * and shown, and the screen returns RESULT_OK.
 */
public class ConfirmTopUpActivity extends Activity {

	private TopUpSession session;
	private String mobile;
	private int operatorIndex;
	private int serviceIndex;

	/**
	 * Runs on the main thread once the reader broadcasts TOP_UP_RESPONSE. By then
	 * session.topUpStatus holds the answer, and its topUpId and statusId must hold integers.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			TopUpStatus status = session.topUpStatus;
			// The logged amount is the one from the last amount answer, the same one shown on this
			// screen.
			DatabaseHelper.getInstance(ConfirmTopUpActivity.this).insertTopUp(Integer.parseInt(status.topUpId),
					mobile, session.amountResponse.topUpAmount, Integer.parseInt(status.statusId));
			Toast.makeText(ConfirmTopUpActivity.this, status.statusMessage, Toast.LENGTH_LONG).show();
			ConfirmTopUpActivity.this.setResult(RESULT_OK);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topup_confirm);
		session = TopUpSession.getInstance(this);

		Intent intent = getIntent();
		mobile = intent.getStringExtra("mobile");
		// The indexes point into the lists the session holds now, so those lists must not have
		// changed since the choice was made. A missing extra falls back to 0. The keys must match
		// the sender's spelling, "opeartor_index" included.
		int countryIndex = intent.getIntExtra("country_index", 0);
		operatorIndex = intent.getIntExtra("opeartor_index", 0);
		serviceIndex = intent.getIntExtra("service_index", 0);

		OperatorListResponse operators = session.operatorListResponse;
		AmountResponse amount = session.amountResponse;
		((TextView) findViewById(R.id.topup_summary)).setText(getString(R.string.topup_summary, mobile,
				session.countries.get(countryIndex).getName(), operators.operators.get(operatorIndex).getName(),
				operators.operatorTopUps.get(operatorIndex).get(serviceIndex).getName(),
				amount.orgCost + " " + amount.systemCurrency));

		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				new IntentFilter(TopUpSession.ACTION_PREFIX + "TOP_UP_RESPONSE"));
	}

	/**
	 * The request runs on its own thread because socket writes may not run on the main thread. The
	 * answer comes back through receiver.
	 */
	public void onConfirm(View v) {
		String operatorId = String.valueOf(session.operatorListResponse.operators.get(operatorIndex).getId());
		new Thread(() -> TopUpProtocol.sendDialerTopupRequest(session.getSocket(), serviceIndex, mobile,
				operatorId, TopUpSession.userName, TopUpSession.password)).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}
}
