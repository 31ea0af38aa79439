/*
 * Connects the session on a background thread; on success it starts MobileTopUpActivity, and on
 * failure it closes the shared progress dialog and posts ConnectionClosedToast through the
 * activity's handler.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.Intent;
import android.os.AsyncTask;

final class TopUpLoginTask extends AsyncTask {
	final TopUpLogReportActivity activity;

	TopUpLoginTask(TopUpLogReportActivity activity) {
		this.activity = activity;
	}

	@Override
	protected final Object doInBackground(Object params[]) {
		if (!activity.session.isConnected()) {
			activity.session.connect();
		}
		if (activity.session.isConnected()) {
			Intent intent = new Intent(activity, MobileTopUpActivity.class);
			activity.startActivity(intent);
		} else {
			TopUpSession.progressDialog.dismiss();
			activity.handler.post(new ConnectionClosedToast(this));
		}
		return null;
	}

}
