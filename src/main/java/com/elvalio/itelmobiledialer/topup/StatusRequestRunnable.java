/*
 * Logs out and disconnects: when connected it sends a logout whose password field is md5Hex of
 * nonce, user name and password joined in that order; the session is disconnected either way and
 * any exception is only printed.
 */
package com.elvalio.itelmobiledialer.topup;

final class StatusRequestRunnable implements Runnable {
	final TopUpLogReportActivity activity;

	StatusRequestRunnable(TopUpLogReportActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		try {
			if (activity.session.isConnected()) {
				TopUpProtocol.sendLogoutRequest(activity.session.getSocket(), TopUpSession.userName,
						TopUpProtocol.md5Hex(activity.session.nonce + TopUpSession.userName + TopUpSession.password));

			}
			activity.session.disconnect();
		}

		catch (Exception exception) {
			exception.printStackTrace();
		}
	}
}
