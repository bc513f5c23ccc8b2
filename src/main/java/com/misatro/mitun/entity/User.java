/*
 * The logged-in user's account fields, member counts and an in-memory avatar bitmap. Every profile
 * field has a setter, so local edits can be kept on the object, while the member counts have
 * getters only.
 */
package com.misatro.mitun.entity;

import android.graphics.Bitmap;

import java.io.Serializable;

/** 登录用户, Gson 由整个 login 回复填入 */
public class User implements Serializable {
	private int uid;
	private String user_email;
	private String user_pwd;
	private String user_name;
	private String user_avatar;
	private String signature;
	private int member_total;
	private int member_total_direct;
	private int member_total_indirect;
	private int member_total_third;
	/** 头像, 不从 JSON 解析 */
	private transient Bitmap logo;

	public int getUid() { return uid; }
	public void setUid(int uid) { this.uid = uid; }
	public String getUser_email() { return user_email; }
	public void setUser_email(String user_email) { this.user_email = user_email; }
	public String getUser_pwd() { return user_pwd; }
	public void setUser_pwd(String user_pwd) { this.user_pwd = user_pwd; }
	public String getUser_name() { return user_name; }
	public void setUser_name(String user_name) { this.user_name = user_name; }
	public String getUser_avatar() { return user_avatar; }
	public void setUser_avatar(String user_avatar) { this.user_avatar = user_avatar; }
	public String getSignature() { return signature; }
	public void setSignature(String signature) { this.signature = signature; }
	public int getMember_total() { return member_total; }
	public int getMember_total_direct() { return member_total_direct; }
	public int getMember_total_indirect() { return member_total_indirect; }
	public int getMember_total_third() { return member_total_third; }
	/**
	 * transient also keeps the Bitmap, which is not Serializable, out of Java serialization, so a
	 * User passed that way arrives with a null logo.
	 */
	public Bitmap getLogo() { return logo; }
	public void setLogo(Bitmap logo) { this.logo = logo; }
}
