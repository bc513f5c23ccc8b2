/*
 * A title and URL pair for one web entry; both have setters, so a parser can fill them field by
 * field.
 */
package com.misatro.mitun.entity;

import java.io.Serializable;

/** 配置 XML 中的网页入口 */
public class WebAction implements Serializable {
	private String title;
	private String url;

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
}
