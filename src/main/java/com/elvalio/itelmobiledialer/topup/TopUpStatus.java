package com.elvalio.itelmobiledialer.topup;

/**
 * Every field starts empty. ConfirmTopUpActivity parses topUpId and statusId as integers, so by
 * then they must hold digits.
 */
final class TopUpStatus {
	public String topUpId;
	public String statusId;
	public String statusType;
	public String statusMessage;

	public TopUpStatus() {
		topUpId = "";
		statusId = "";
		statusType = "";
		statusMessage = "";
	}
}
