/*
 * One row of earnings detail: type, amount, state, business, purchase discount and two times.
 * Every field is a string with only a getter, so amounts must be parsed before any sum.
 */
package com.misatro.mitun.entity;

import java.io.Serializable;

/** 收益明细 */
public class CostRows implements Serializable {
	private String type;
	private String money;
	private String createTime;
	private String transState;
	private String businessName;
	private String purchaseDiscount;
	private String tradeTime;

	public String getType() { return type; }
	public String getMoney() { return money; }
	public String getCreateTime() { return createTime; }
	public String getTransState() { return transState; }
	public String getBusinessName() { return businessName; }
	public String getPurchaseDiscount() { return purchaseDiscount; }
	public String getTradeTime() { return tradeTime; }
}
