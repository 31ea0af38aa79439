/*
 * Forwards broadcast extras to the log report activity: a balance string goes to updateBalance,
 * otherwise a registration flag goes to updateRegistrationImage.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

final class BalanceUpdateReceiver extends BroadcastReceiver {

	final TopUpLogReportActivity activity;

	BalanceUpdateReceiver(TopUpLogReportActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// The balance key is checked first, so an intent carrying both keys only updates the
			// balance; an intent with neither key, or with no extras at all, is ignored.
			if (bundle
					.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
				activity.updateBalance(bundle
						.getString("com.elvalio.itelmobiledialer.message.update_balance"));
			} else if (bundle
					.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
				activity.updateRegistrationImage(bundle
						.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
			}
		}
	}
}
