/*
 * A phone contact with id, name, number and sort key. The sort key is text from which
 * CheckTextUtil.getSortKey can take an uppercase index letter, or "#" when it is empty.
 */
package com.misatro.mitun.entity;

import java.io.Serializable;

/** 手机联系人 */
public class ContactMember implements Serializable {
	private int id;
	private String name;
	private String phone;
	private String sortKey;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }
	public String getSortKey() { return sortKey; }
	public void setSortKey(String sortKey) { this.sortKey = sortKey; }
}
