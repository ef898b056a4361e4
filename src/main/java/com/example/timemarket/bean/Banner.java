/*
 * Holds an advert's url and action strings; Serializable, so it passes through Java serialization
 * intact.
 */
package com.example.timemarket.bean;

import java.io.Serializable;

/**
 * 首页广告
 */
public class Banner implements Serializable {
	private String url;
	private String action;

	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getAction() { return action; }
	public void setAction(String action) { this.action = action; }
}
