/*
 * Runnable that puts the given text into the activity's info text view, so the update can be
 * posted through a handler instead of being made directly.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.TextView;

import com.elvalio.mobiledialer.mir_communication.u_mobile.R;

final class SetInfoTextRunnable implements Runnable {
	final TopUpLogReportActivity activity;
	final CharSequence text;

	SetInfoTextRunnable(TopUpLogReportActivity activity, CharSequence text) {
		this.activity = activity;
		this.text = text;
	}

	@Override
	public final void run() {
		((TextView) activity.findViewById(R.id.info)).setText(text);
	}
}
