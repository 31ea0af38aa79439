/*
 * On the TOP_UP_CHECK_STATUS broadcast, copies each status in the session's statusList into the
 * top-up log, then closes the progress dialog that StatusCheckTask left open.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class StatusCheckReceiver extends BroadcastReceiver {
	final TopUpLogReportActivity activity;

	StatusCheckReceiver(TopUpLogReportActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(
				"com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS")) {
			for (int i = 0; i < activity.session.statusList.size(); i++) {
				// Both ids arrive as strings and are parsed here; a non-numeric value throws
				// NumberFormatException, which ends the loop before the dialog is dismissed.
				int topUpId = Integer.parseInt(activity.session.statusList.get(i).topUpId);
				int statusId = Integer.parseInt(activity.session.statusList.get(i).statusId);
				activity.topUpLog.updateStatus(topUpId, statusId);
			}

			TopUpSession.progressDialog.dismiss();
		}
	}
}
