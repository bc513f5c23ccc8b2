/*
 * Holds one junior member's id, user name and mobile number as a Serializable value exposing
 * getters only, with no setters.
 */
package com.misatro.mitun.entity;

import java.io.Serializable;

/** 下级会员 */
public class Junior implements Serializable {
	private int id;
	private String user_name;
	private String mobile;

	public int getId() { return id; }
	public String getUser_name() { return user_name; }
	public String getMobile() { return mobile; }
}
