/*
 * A store as returned by the server, plus cashback and free flags filled in later. Most fields are
 * read-only; logo, coordinates, favourite status and the two later values have setters. Ordering
 * is by maxCashBack, highest first, so sorting a list puts the best cashback at the top; stores
 * not yet filled in keep 0.0 and sort below any positive value.
 */
package com.misatro.mitun.entity;

import java.io.Serializable;

/** 门店; 按最高返现从高到低排序 */
public class Store implements Serializable, Comparable<Store> {
	private int id;
	/** 商户号, 0 表示不支持线上支付 */
	private int mid;
	private String name;
	private String logo;
	private int comment_count;
	private String api_address;
	/** 距离(米) */
	private int distance;
	private double avg_point;
	private String posId;
	private String xpoint;
	private String ypoint;
	private String address;
	private String tel;
	private String index_img;
	private String preview;
	private String store_introduce;
	private String brief;
	private int dp_count;
	private int fav_status;
	private String seo_keyword;
	private String adv_name;
	private String adv_other;
	private String adv_brief;
	private String diy_field;
	/** 以下两项由 socket 查询后填入 */
	private double maxCashBack;
	private int isFree;

	public int getId() { return id; }
	public int getMid() { return mid; }
	public String getName() { return name; }
	public String getLogo() { return logo; }
	public void setLogo(String logo) { this.logo = logo; }
	public int getComment_count() { return comment_count; }
	public String getApi_address() { return api_address; }
	/**
	 * Whole metres, the int form that CheckTextUtil.getDistance formats, e.g. 1234 becomes
	 * "1.2km".
	 */
	public int getDistance() { return distance; }
	public double getAvg_point() { return avg_point; }
	public String getPosId() { return posId; }
	/**
	 * Coordinates are kept as strings and must be parsed before any map or distance calculation.
	 */
	public String getXpoint() { return xpoint; }
	public void setXpoint(String xpoint) { this.xpoint = xpoint; }
	public String getYpoint() { return ypoint; }
	public void setYpoint(String ypoint) { this.ypoint = ypoint; }
	public String getAddress() { return address; }
	public String getTel() { return tel; }
	public String getIndex_img() { return index_img; }
	public String getPreview() { return preview; }
	public String getStore_introduce() { return store_introduce; }
	public String getBrief() { return brief; }
	public int getDp_count() { return dp_count; }
	public int getFav_status() { return fav_status; }
	public void setFav_status(int fav_status) { this.fav_status = fav_status; }
	public String getSeo_keyword() { return seo_keyword; }
	public String getAdv_name() { return adv_name; }
	public String getAdv_other() { return adv_other; }
	public String getAdv_brief() { return adv_brief; }
	public String getDiy_field() { return diy_field; }
	public double getMaxCashBack() { return maxCashBack; }
	public void setMaxCashBack(double maxCashBack) { this.maxCashBack = maxCashBack; }
	public int getIsFree() { return isFree; }
	public void setIsFree(int isFree) { this.isFree = isFree; }

	@Override
	public int compareTo(Store o) { return Double.compare(o.maxCashBack, maxCashBack); }
}
