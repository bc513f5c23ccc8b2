/*
 * A sent red packet, read only through toString; e.g. bonusValue 10.0, bonusCount 5 and
 * surplusCount 2 show "￥10.0  3/5个已领", the count already claimed.
 */
package com.misatro.mitun.entity;

import java.io.Serializable;

/** 发出的红包 */
public class SendPacket implements Serializable {
	private String createTime, adver_content;
	private double bonusValue;
	private int bonusCount, surplusCount;

	/** 列表行(simple_list_item_1)显示的文字 */
	@Override
	public String toString() {
		return createTime + "  ￥" + bonusValue + "  " + (bonusCount - surplusCount) + "/" + bonusCount + "个已领\n" + adver_content;
	}
}
