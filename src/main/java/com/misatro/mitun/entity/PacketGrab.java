/*
 * A red packet that can still be grabbed, keyed by its transaction number and the offering
 * business, with a preview and advert text.
 */
package com.misatro.mitun.entity;

import java.io.Serializable;

/** 可抢的红包 */
public class PacketGrab implements Serializable {
	private String transactionNo;
	private int businessId;
	private String businessName;
	private String preview;
	private String adver_content;

	public String getTransactionNo() { return transactionNo; }
	public int getBusinessId() { return businessId; }
	public String getBusinessName() { return businessName; }
	public String getPreview() { return preview; }
	public String getAdver_content() { return adver_content; }
}
