/*
 * An event with its text, icon, counts, and signup and end times. Only the icon and the close flag
 * can change after parsing, so a screen can swap the icon URL or mark signup as not yet open.
 */
package com.misatro.mitun.entity;

import java.io.Serializable;

/** 活动; 时间为秒, 0 表示不限 */
public class Event implements Serializable {
	private int id;
	private String name;
	private String icon;
	private String brief;
	private String address;
	private String content;
	private long submit_begin_time;
	private long submit_end_time;
	private long event_end_time;
	private int event_count;
	private int submit_count;
	/** 本地标记: 报名尚未开始 */
	private boolean close;

	public int getId() { return id; }
	public String getName() { return name; }
	public String getIcon() { return icon; }
	public void setIcon(String icon) { this.icon = icon; }
	public String getBrief() { return brief; }
	public String getAddress() { return address; }
	public String getContent() { return content; }
	/**
	 * Seconds, so compare with System.currentTimeMillis() / 1000, and check for 0, meaning no
	 * limit, before comparing.
	 */
	public long getSubmit_begin_time() { return submit_begin_time; }
	public long getSubmit_end_time() { return submit_end_time; }
	public long getEvent_end_time() { return event_end_time; }
	public int getEvent_count() { return event_count; }
	public int getSubmit_count() { return submit_count; }
	public boolean isClose() { return close; }
	public void setClose(boolean close) { this.close = close; }
}
