/*
 * One call-log entry whose equality and hash depend only on the phone number, so a hash set keeps
 * one entry per number.
 */
package com.misatro.mitun.entity;

import java.io.Serializable;

/** 通话记录, 按号码判断相等 */
public class CallsLog implements Serializable {
	private String number;
	private String name;
	private String type;
	private String time;
	private String duration;

	public String getNumber() { return number; }
	public void setNumber(String number) { this.number = number; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getTime() { return time; }
	public void setTime(String time) { this.time = time; }
	public void setDuration(String duration) { this.duration = duration; }

	@Override
	public boolean equals(Object o) {
		// String.valueOf turns a null number into "null", so the comparison never throws and two
		// entries without a number are equal.
		return o instanceof CallsLog && String.valueOf(number).equals(String.valueOf(((CallsLog) o).number));
	}

	@Override
	public int hashCode() { return String.valueOf(number).hashCode(); }
}
