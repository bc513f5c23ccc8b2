/*
 * A store category's server id and name, the two values the store_type cache table holds.
 */
package com.misatro.mitun.entity;

import java.io.Serializable;

/** 门店类型 */
public class StoreType implements Serializable {
	private int id;
	private String name;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
