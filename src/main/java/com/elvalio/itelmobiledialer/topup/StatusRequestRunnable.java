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

				java.net.Socket socket = activity.session.getSocket();
				String s = TopUpSession.userName;
				TopUpProtocol.sendLogoutRequest(socket, s,
						TopUpProtocol.md5Hex((new StringBuilder(
								String.valueOf(activity.session.nonce))).append(
								TopUpSession.userName).append(TopUpSession.password)
								.toString()));

			}
			activity.session.disconnect();
		}

		catch (Exception exception) {
			exception.printStackTrace();
		}
	}
}
