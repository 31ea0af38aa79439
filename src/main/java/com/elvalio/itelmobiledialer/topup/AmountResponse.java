package com.elvalio.itelmobiledialer.topup;

/**
 * Every field starts as an empty string, never null, so a screen can join and show them before any
 * answer arrives.
 */
final class AmountResponse {
	public String balanceStatus;
	public String statusMessage;
	public String orgCost;
	public String topUpAmount;
	public String systemCurrency;

	public AmountResponse() {
		balanceStatus = "";
		statusMessage = "";
		orgCost = "";
		topUpAmount = "";
		systemCurrency = "";
	}
}
