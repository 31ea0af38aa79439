/*
 * Asks the server for the status of the activity's top-up ids: onPreExecute swaps in a new
 * cancelable progress dialog, then doInBackground connects if needed and sends the request. After
 * a send the dialog stays up until StatusCheckReceiver handles the result broadcast.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvalio.mobiledialer.mir_communication.u_mobile.R;

final class StatusCheckTask extends AsyncTask {
	final TopUpLogReportActivity activity;

	StatusCheckTask(TopUpLogReportActivity activity) {
		this.activity = activity;
	}

	@Override
	protected final Object doInBackground(Object params[]) {
		if (!activity.session.isConnected()) {
			activity.session.connect();
		}
		if (activity.session.isConnected()) {
			// With no ids nothing is sent, so the dialog closes here instead.
			if (activity.topUpIds.length > 0) {
				TopUpProtocol.sendCheckTopupStatusRequest(activity.session.getSocket(), activity.topUpIds,
						TopUpSession.userName);
			} else {
				TopUpSession.progressDialog.dismiss();
			}
		} else {
			TopUpSession.progressDialog.dismiss();
			// Posted through the handler because this code runs on the background thread.
			activity.handler.post(new UpdateFailedToast(this));
		}
		return null;
	}

	@Override
	protected final void onPreExecute() {
		TopUpSession.progressDialog.dismiss();
		TopUpSession.progressDialog = ProgressDialog.show(activity,
				activity.getString(R.string.getting_data),
				activity.getString(R.string.please_wait));
		TopUpSession.progressDialog.setCancelable(true);
	}
}
