package com.elvalio.itelmobiledialer.topup;

import java.util.ArrayList;

/**
 * An empty password marks a failed login in TopUpSession.handle. countries starts as an empty
 * list, never null.
 */
final class LoginResponse {
	public String password;
	public ArrayList<TopUpItem> countries;

	public LoginResponse() {
		password = "";
		countries = new ArrayList<>();
	}
}
