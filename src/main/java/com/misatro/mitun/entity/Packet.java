/*
 * A received red packet: receive time, name, amount as text and an int status code. The amount
 * stays a string, while the status is an int that can be switched on.
 */
package com.misatro.mitun.entity;

import java.io.Serializable;

/** 收到的红包; revocationStatus 0撤销 1未到账 2已到账 3已转出 */
public class Packet implements Serializable {
	private String receiveTime;
	private String name;
	private int revocationStatus;
	private String bonusValue;

	public String getReceiveTime() { return receiveTime; }
	public String getName() { return name; }
	public int getRevocationStatus() { return revocationStatus; }
	public String getBonusValue() { return bonusValue; }
}
