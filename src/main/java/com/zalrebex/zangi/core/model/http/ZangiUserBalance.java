/*
 * Carries an account balance amount together with its currency code.
 */
package com.zalrebex.zangi.core.model.http;

import java.math.BigDecimal;

public class ZangiUserBalance {

	/**
	 * Starts at zero, so the getter returns a non-null value unless setBalance is given null.
	 */
	private BigDecimal balance = new BigDecimal(0);
	private String currencyCode;

	public BigDecimal getBalance() {
		return balance;
	}

	public void setBalance(BigDecimal balance) {
		this.balance = balance;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

}
