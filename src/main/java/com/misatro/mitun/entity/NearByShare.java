/*
 * A nearby user's post with author details, text, creation time, like state and count, and a list
 * of images. has_image is an int flag kept alongside the image list. show is local state only,
 * with no counterpart from the server.
 */
package com.misatro.mitun.entity;

import java.io.Serializable;
import java.util.List;

/** 附近的说说 */
public class NearByShare implements Serializable {
	private int id;
	private int user_id;
	private String user_name;
	private String user_avatar;
	private String signature;
	private String content;
	private long create_time;
	private int has_image;
	private List<Image> images;
	private int point_like_status;
	private int point_like_count;
	/** 正文是否展开 */
	private boolean show;

	public int getId() { return id; }
	public int getUser_id() { return user_id; }
	public String getUser_name() { return user_name; }
	public String getUser_avatar() { return user_avatar; }
	public String getSignature() { return signature; }
	public String getContent() { return content; }
	public long getCreate_time() { return create_time; }
	public int getHas_image() { return has_image; }
	public List<Image> getImages() { return images; }
	public int getPoint_like_status() { return point_like_status; }
	/**
	 * The like status and count are the only server fields with setters, so both can be updated
	 * together after a like or unlike.
	 */
	public void setPoint_like_status(int point_like_status) { this.point_like_status = point_like_status; }
	public int getPoint_like_count() { return point_like_count; }
	public void setPoint_like_count(int point_like_count) { this.point_like_count = point_like_count; }
	public boolean isShow() { return show; }

	/** 图片: path 缩略图, o_path 原图(相对路径) */
	public static class Image implements Serializable {
		private String path;
		private String o_path;
		/**
		 * The stored width and height let a view reserve space before the image itself loads.
		 */
		private int width;
		private int height;

		public String getPath() { return path; }
		public String getO_path() { return o_path; }
		public int getWidth() { return width; }
		public int getHeight() { return height; }
	}
}
