/*
 * One consumption record: order id, merchant name, order time, amount and status. All values are
 * strings, so callers must parse the amount before doing arithmetic.
 */
package com.misatro.mitun.entity;

import java.io.Serializable;

/** 消费记录 */
public class Consume implements Serializable {
	private String order_id;
	private String merchant_name;
	private String order_time;
	private String order_money;
	private String transaction_status;

	public String getOrder_id() { return order_id; }
	public String getMerchant_name() { return merchant_name; }
	public String getOrder_time() { return order_time; }
	public String getOrder_money() { return order_money; }
	public String getTransaction_status() { return transaction_status; }
}
