/*
 * Runnable that shows the long update-failed toast in the status check task's activity;
 * StatusCheckTask posts it when the session cannot connect.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.mir_communication.u_mobile.R;

final class UpdateFailedToast implements Runnable {
	final StatusCheckTask task;

	UpdateFailedToast(StatusCheckTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		Toast.makeText(task.activity, R.string.update_failed_alert, Toast.LENGTH_LONG).show();
	}
}
