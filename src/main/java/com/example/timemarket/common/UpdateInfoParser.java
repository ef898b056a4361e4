/*
 * Pulls the version and APK address out of the server's update XML into one UpdateInfo, matching
 * tags by name at any depth.
 */
package com.example.timemarket.common;

import android.util.Xml;

import com.example.timemarket.bean.UpdateInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * 解析服务器的版本信息，如 &lt;info&gt;&lt;version&gt;1.1&lt;/version&gt;&lt;apkurl&gt;…&lt;/apkurl&gt;&lt;/info&gt;
 */
public class UpdateInfoParser {

	public static UpdateInfo getUpdateInfo(InputStream is) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");
		UpdateInfo info = new UpdateInfo();
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			if (type == XmlPullParser.START_TAG) {
				if ("version".equals(parser.getName())) {
					// nextText leaves the parser on the end tag, which next() then passes; a
					// repeated tag overwrites the earlier value and a missing one leaves that
					// field unset.
					info.setVersion(parser.nextText());
				} else if ("apkurl".equals(parser.getName())) {
					info.setApkurl(parser.nextText());
				}
			}
			type = parser.next();
		}
		return info;
	}
}
