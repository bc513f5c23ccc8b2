/*
 * A message-centre entry with id, type, supplier id, time, title, content and image. read is the
 * one server field with a setter, so its read state can be changed in place; select is a local
 * flag only.
 */
package com.misatro.mitun.entity;

import java.io.Serializable;

/** 消息中心的消息 */
public class ShareAdv implements Serializable {
	private int id;
	private int read;
	private String type;
	private int supplier_id;
	private long create_time;
	private String title;
	private String content;
	private String adver_img;
	/** 本地标记: 已选中 */
	private boolean select;

	public int getId() { return id; }
	public int getRead() { return read; }
	public void setRead(int read) { this.read = read; }
	public String getType() { return type; }
	public int getSupplier_id() { return supplier_id; }
	public long getCreate_time() { return create_time; }
	public String getTitle() { return title; }
	public String getContent() { return content; }
	public String getAdver_img() { return adver_img; }
	public boolean isSelect() { return select; }
	public void setSelect(boolean select) { this.select = select; }
}
