/*
 * A city's server id, name and pinyin text, the same three values the city cache table stores.
 */
package com.misatro.mitun.entity;

import java.io.Serializable;

/** 城市 */
public class City implements Serializable {
	private int id;
	private String name;
	private String py;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getPy() { return py; }
	public void setPy(String py) { this.py = py; }
}
