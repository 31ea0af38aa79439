/*
 * Handles top-up broadcasts for MobileTopUpActivity: the shared progress dialog is dismissed
 * first, then the action picks the work, which is refreshing the country or operator spinners,
 * opening the confirmation screen once an amount is accepted, or closing the activity after a
 * failed login.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.mobiledialer.mir_communication.u_mobile.R;

import java.util.Iterator;

final class TopUpActionReceiver extends BroadcastReceiver {
	final MobileTopUpActivity activity;

	TopUpActionReceiver(MobileTopUpActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		Log.d("MobileTopUpActivity",
				"BroadcastReceived for action  : " + intent.getAction());
		TopUpSession.progressDialog.dismiss();
		if (intent.getAction().equals(
				"com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST")) {
			MobileTopUpActivity.populateCountryList(activity);
		} else if (intent
				.getAction()
				.equals("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST")) {
			MobileTopUpActivity.populateOperatorList(activity);
		} else if (intent.getAction().equals(
				"com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT")) {
			// A balance status of "0" lets the amount proceed; any other value shows the server's
			// status message and stays on this screen.
			if (!activity.session.amountResponse.balanceStatus.equals("0")) {
				Toast.makeText(activity, activity.session.amountResponse.statusMessage, Toast.LENGTH_LONG).show();
			} else {
				Intent confirmIntent = new Intent(activity,
						ConfirmTopUpActivity.class);
				confirmIntent.putExtra("mobile", activity.mobileNumberInput.getText().toString());
				confirmIntent.putExtra("country_index",
						activity.countrySpinner.getSelectedItemPosition());
				// index of the selected operator in the operator list
				int operatorIndex = 0;
				// Finds the selected operator by name, not by spinner position: with operators A,
				// B, C and B selected, the loop skips A, counts 1 and stops at B; with no match
				// the index ends at the list size.
				Iterator<TopUpItem> iterator = activity.session.operatorListResponse.operators.iterator();
				do {
					if (!iterator.hasNext()) {
						break;
					}
					if (iterator.next().getName().equals(
							activity.operatorSpinner.getSelectedItem().toString())) {
						break;
					}
					operatorIndex++;
				} while (true);
				confirmIntent.putExtra("opeartor_index", operatorIndex);
				confirmIntent.putExtra("service_index",
						activity.serviceSpinner.getSelectedItemPosition());
				// The result returns to the activity's onActivityResult under request code 12322.
				activity.startActivityForResult(confirmIntent, 12322);
			}
		} else if (intent.getAction().equals(
				"com.elvalio.itelmobiledialer.topup.LOGIN_FAILED")) {
			Log.v("MobileTopUpActivity", "Login failed");
			Toast.makeText(context.getApplicationContext(),
					R.string.login_failed, Toast.LENGTH_LONG).show();
			activity.finish();
		}
	}

}
