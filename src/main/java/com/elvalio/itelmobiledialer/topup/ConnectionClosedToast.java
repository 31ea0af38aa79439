/*
 * Runnable that shows the short connection-closed toast with the login task's activity as context;
 * TopUpLoginTask posts it through the activity's handler when it cannot connect.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.mir_communication.u_mobile.R;

final class ConnectionClosedToast implements Runnable {
	final TopUpLoginTask task;

	ConnectionClosedToast(TopUpLoginTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		Toast.makeText(task.activity, R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
	}
}
