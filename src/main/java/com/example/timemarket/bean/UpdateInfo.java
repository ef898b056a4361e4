/*
 * Holds two strings, a version and a package address; no parsing or comparison of the version
 * happens here.
 */
package com.example.timemarket.bean;

/**
 * 服务器上的版本信息
 */
public class UpdateInfo {
	private String version;
	private String apkurl;

	public String getVersion() { return version; }
	public void setVersion(String version) { this.version = version; }
	public String getApkurl() { return apkurl; }
	public void setApkurl(String apkurl) { this.apkurl = apkurl; }
}
