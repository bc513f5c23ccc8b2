/*
 * Holds a bank card's bank name, card number and holder name; the holder name can be set, but this
 * class offers no getter for it.
 */
package com.misatro.mitun.entity;

import java.io.Serializable;

/** 银行卡 */
public class BankCard implements Serializable {
	private String bankName;
	private String bankCardCode;
	private String bankCardName;

	public String getBankName() { return bankName; }
	public void setBankName(String bankName) { this.bankName = bankName; }
	public String getBankCardCode() { return bankCardCode; }
	public void setBankCardCode(String bankCardCode) { this.bankCardCode = bankCardCode; }
	public void setBankCardName(String bankCardName) { this.bankCardName = bankCardName; }
}
