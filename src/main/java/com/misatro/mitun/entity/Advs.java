/*
 * One home-page advert with its image, name, position, city and type; the type decides which field
 * of the nested Data is the click target. There are only getters, so the values are set by
 * whatever deserializes the object.
 */
package com.misatro.mitun.entity;

import java.io.Serializable;

/** 首页广告 */
public class Advs implements Serializable {
	private int city_id;
	private int type;
	private String position;
	private String img;
	private String name;
	private Data data;

	public int getCity_id() { return city_id; }
	public int getType() { return type; }
	public String getPosition() { return position; }
	public String getImg() { return img; }
	public String getName() { return name; }
	public Data getData() { return data; }

	/** 点击目标: url(类型2), share_id(门店,类型8), cate_id(活动,类型11) */
	public static class Data implements Serializable {
		private String url;
		private int share_id;
		private int cate_id;

		public String getUrl() { return url; }
		public int getShare_id() { return share_id; }
		public int getCate_id() { return cate_id; }
	}
}
