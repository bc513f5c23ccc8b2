/*
 * One withdrawal record. state is a two-character string code, so compare it as text, e.g. "02",
 * not as an int.
 */
package com.misatro.mitun.entity;

import java.io.Serializable;

/** 提现记录; state 00申请 01驳回 02通过 03请款 04失败 05已付 */
public class TakeMoney implements Serializable {
	private String bankName;
	private String createTime;
	private double money;
	private String state;

	public String getBankName() { return bankName; }
	public String getCreateTime() { return createTime; }
	public double getMoney() { return money; }
	public String getState() { return state; }
}
