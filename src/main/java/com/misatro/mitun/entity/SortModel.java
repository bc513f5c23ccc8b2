/*
 * One row of an index list. SortAdapter uses the first character of sortLetters as the section, so
 * sortLetters must be non-empty and start with an uppercase letter.
 */
package com.misatro.mitun.entity;

import java.io.Serializable;

/** 城市/联系人索引列表的一行 */
public class SortModel implements Serializable {
	private int id;
	private String name;
	private String sortLetters;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getSortLetters() { return sortLetters; }
	public void setSortLetters(String sortLetters) { this.sortLetters = sortLetters; }
}
