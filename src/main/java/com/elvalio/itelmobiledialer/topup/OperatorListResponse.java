/*
 * Result of parsing an operator list: operatorTopUps runs parallel to operators, so entry i holds
 * the top ups of operator i, and everything starts empty.
 */
package com.elvalio.itelmobiledialer.topup;

import java.util.ArrayList;

final class OperatorListResponse {
	public String currency;
	public ArrayList<ArrayList<TopUpItem>> operatorTopUps;
	public ArrayList<TopUpItem> operators;

	public OperatorListResponse() {
		currency = "";
		operators = new ArrayList<>();
		operatorTopUps = new ArrayList<>();
	}
}
