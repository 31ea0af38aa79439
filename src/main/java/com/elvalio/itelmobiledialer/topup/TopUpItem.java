/*
 * Immutable id and name pair for a country, operator or top up; the no-argument form gives id 0
 * and an empty name.
 */
package com.elvalio.itelmobiledialer.topup;

final class TopUpItem {
	private String name;
	private int id;

	public TopUpItem() {
		name = "";
		id = 0;
	}

	public TopUpItem(int id, String name) {
		this.name = name;
		this.id = id;
	}

	public final String getName() {
		return name;
	}

	public final int getId() {
		return id;
	}

}
