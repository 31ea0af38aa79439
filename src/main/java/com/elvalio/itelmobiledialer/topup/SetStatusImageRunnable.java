/*
 * Runnable that sets the background of the activity's registration status image to the given
 * drawable resource id, for posting through a handler.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.ImageView;

import com.elvalio.mobiledialer.mir_communication.u_mobile.R;

final class SetStatusImageRunnable implements Runnable {
	final TopUpLogReportActivity activity;
	final int imageResource;

	SetStatusImageRunnable(TopUpLogReportActivity activity, int imageResource) {
		this.activity = activity;
		this.imageResource = imageResource;
	}

	@Override
	public final void run() {
		((ImageView) activity.findViewById(R.id.registration_status))
				.setBackgroundResource(imageResource);
	}
}
