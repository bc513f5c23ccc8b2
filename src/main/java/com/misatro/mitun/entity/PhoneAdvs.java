/*
 * An advert for the dial screen: an image and an int type.
 */
package com.misatro.mitun.entity;

import java.io.Serializable;

/** 拨号页广告 */
public class PhoneAdvs implements Serializable {
	private String img;
	private int type;

	public String getImg() { return img; }
	public int getType() { return type; }
}
