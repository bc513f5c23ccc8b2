/*
 * A store comment as shown in a list: the author's name, a preformatted creation time and the
 * text.
 */
package com.misatro.mitun.entity;

import java.io.Serializable;

/** 门店评论 */
public class Comment implements Serializable {
	private String user_name;
	private String create_time_format;
	private String content;

	public String getUser_name() { return user_name; }
	public String getCreate_time_format() { return create_time_format; }
	public String getContent() { return content; }
}
