/*
 * A nearby user with ids, name, avatar, signature, distance and a preformatted locate time. The
 * distance is a double; CheckTextUtil.getDistanceUser takes such a value as metres and truncates
 * it for display.
 */
package com.misatro.mitun.entity;

import java.io.Serializable;

/** 附近的人 */
public class NearUser implements Serializable {
	private int id;
	private int uid;
	private String user_name;
	private String user_avatar;
	private String signature;
	private double distance;
	private String locate_time_format;

	public int getId() { return id; }
	public int getUid() { return uid; }
	public String getUser_name() { return user_name; }
	public String getUser_avatar() { return user_avatar; }
	public String getSignature() { return signature; }
	public double getDistance() { return distance; }
	public String getLocate_time_format() { return locate_time_format; }
}
