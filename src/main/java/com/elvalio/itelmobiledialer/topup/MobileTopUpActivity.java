package com.elvalio.itelmobiledialer.topup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.elvalio.mobiledialer.mir_communication.u_mobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A new top-up: logs in, then offers the countries, the chosen country's operators and the chosen
 * operator's services, and asks the server what the chosen service costs.
 */
public class MobileTopUpActivity extends Activity {

	/**
	 * These are package-private so the static populate methods and the action receiver can reach
	 * them.
	 */
	EditText mobileNumberInput;
	Spinner countrySpinner;
	Spinner operatorSpinner;
	Spinner serviceSpinner;
	TopUpSession session;

	private final BroadcastReceiver receiver = new TopUpActionReceiver(this);

	/**
	 * The names stay in list order, so a spinner position is also an index into items.
	 */
	private static ArrayAdapter<String> namesAdapter(Activity activity, List<TopUpItem> items) {
		ArrayList<String> names = new ArrayList<>();
		for (TopUpItem item : items) {
			names.add(item.getName());
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	static void populateCountryList(MobileTopUpActivity activity) {
		activity.countrySpinner.setAdapter(namesAdapter(activity, activity.session.countries));
	}

	static void populateOperatorList(MobileTopUpActivity activity) {
		activity.operatorSpinner.setAdapter(namesAdapter(activity, activity.session.operatorListResponse.operators));
	}

	/** Sends a request off the main thread, with the progress dialog up until the answer. */
	private void send(Runnable request) {
		// The previous dialog is dismissed first, so only one is ever up. progressDialog must not
		// be null here, which onCreate ensures.
		TopUpSession.progressDialog.dismiss();
		TopUpSession.progressDialog = ProgressDialog.show(this, getString(R.string.getting_data), getString(R.string.please_wait));
		new Thread(request).start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topup_mobile);

		mobileNumberInput = (EditText) findViewById(R.id.mobile_number);
		countrySpinner = (Spinner) findViewById(R.id.country);
		operatorSpinner = (Spinner) findViewById(R.id.operator);
		serviceSpinner = (Spinner) findViewById(R.id.service);
		session = TopUpSession.getInstance(this);

		IntentFilter filter = new IntentFilter();
		// The receiver hears these four answers, each under TopUpSession.ACTION_PREFIX, as the
		// session broadcasts them.
		for (String action : new String[]{"TOP_UP_COUNTRY_LIST", "TOP_UP_OPERATOR_LIST", "TOP_UP_AMOUNT", "LOGIN_FAILED"}) {
			filter.addAction(TopUpSession.ACTION_PREFIX + action);
		}
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

		// Setting the country adapter selects position 0, which fires this and requests that
		// country's operators.
		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int countryId = session.countries.get(position).getId();
				send(() -> TopUpProtocol.sendTopupOperatorListRequest(session.getSocket(),
						TopUpSession.password, countryId, TopUpSession.userName));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Services come from the stored operator list with no request, so a position here must
		// index operatorTopUps just as it indexes operators.
		operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				serviceSpinner.setAdapter(namesAdapter(MobileTopUpActivity.this,
						session.operatorListResponse.operatorTopUps.get(position)));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// A dialog must exist before send dismisses it.
		TopUpSession.progressDialog = new ProgressDialog(this);
		send(() -> TopUpProtocol.sendTopupCountryListRequest(session.getSocket(), TopUpSession.userName));
	}

	/**
	 * Asks the cost of the chosen service: its operator's id, its place in the operator's list and
	 * its amount, which the server gives as the service's id.
	 */
	public void onGetAmount(View v) {
		int operator = operatorSpinner.getSelectedItemPosition();
		int service = serviceSpinner.getSelectedItemPosition();
		// A spinner with nothing selected returns -1, and no request is sent then.
		if (operator < 0 || service < 0) {
			return;
		}
		String operatorId = String.valueOf(session.operatorListResponse.operators.get(operator).getId());
		int amount = session.operatorListResponse.operatorTopUps.get(operator).get(service).getId();
		send(() -> TopUpProtocol.sendTopupAmountRequest(session.getSocket(), operatorId, service, amount,
				TopUpSession.userName, TopUpSession.password));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 12322 must match the request code that the confirm screen is started with; its RESULT_OK
		// closes this screen too.
		if (requestCode == 12322 && resultCode == RESULT_OK) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}
}
