/*
 * Keeps the signed-in user's chat credentials in private preferences and signs back into the chat
 * service at start-up when a user name is stored; setUserName and setPassword store what onCreate
 * reads, and logout clears both. It also builds, once and on demand, one pooled HttpClient for all
 * threads, whose https sockets come from the platform's default SSL factory and host name
 * verifier.
 */
package com.example.timemarket.constant;

import android.app.Application;
import android.content.SharedPreferences;

import com.easemob.chat.EMChatManager;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * 应用：保存当前用户与共享的网络连接
 */
public class MyApplication extends Application {

	private static final String PREF_CHAT = "chat";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";

	/**
	 * Set in onCreate, so getInstance returns null if called before the Application has been
	 * created.
	 */
	private static MyApplication instance;

	/** 当前用户昵称 */
	public static String currentUserNick = "";
	/** 当前用户头像 */
	public static String currentUserHeadpic;
	/** 当前所在省、市在 AddressData 中的下标，-1 为未知 */
	public static int int_province = -1;
	public static int int_city = -1;
	/** 当前所在城市名 */
	public static String city = "";
	/** 已通过分享解锁聊天的用户 id */
	public static Set<String> hasSharedUserNames = new HashSet<String>();

	private HttpClient httpClient;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// 聊天服务记住上次登录的用户，启动时自动登录
		if (!getUserName().equals("")) {
			EMChatManager.getInstance().login(getUserName(), prefs().getString(KEY_PASSWORD, ""), null);
		}
	}

	public static MyApplication getInstance() {
		return instance;
	}

	private SharedPreferences prefs() {
		return getSharedPreferences(PREF_CHAT, MODE_PRIVATE);
	}

	/**
	 * 聊天用户名（即用户 id），未登录时为 ""
	 */
	public String getUserName() {
		return prefs().getString(KEY_USERNAME, "");
	}

	public void setUserName(String username) {
		// commit writes synchronously, so the value is on disk before a later process start reads
		// it in onCreate.
		prefs().edit().putString(KEY_USERNAME, username).commit();
	}

	public void setPassword(String password) {
		prefs().edit().putString(KEY_PASSWORD, password).commit();
	}

	/**
	 * 退出登录：退出聊天，清除保存的用户名和密码
	 */
	public void logout() {
		EMChatManager.getInstance().logout();
		// Removing both keys makes getUserName return "" again, which stops the automatic login in
		// the next onCreate.
		prefs().edit().remove(KEY_USERNAME).remove(KEY_PASSWORD).commit();
	}

	/**
	 * 多线程共用的 HttpClient
	 */
	public synchronized HttpClient getHttpClient() {
		// Built on the first call only; synchronized keeps two threads from building two pools. At
		// most 20 connections in all and 10 to any one route.
		if (httpClient == null) {
			PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(
					RegistryBuilder.<ConnectionSocketFactory>create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory())
							.register("https", new PlatformSslSocketFactory()).build());
			cm.setMaxTotal(20);
			cm.setDefaultMaxPerRoute(10);
			httpClient = HttpClients.custom().setConnectionManager(cm).build();
		}
		return httpClient;
	}

	/**
	 * https 用系统自带的 SSL 与主机名校验（httpclient 自己的 SSL 工厂与系统里的旧版 org.apache.http 冲突）
	 */
	private static class PlatformSslSocketFactory extends PlainConnectionSocketFactory implements LayeredConnectionSocketFactory {
		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			// Opens the plain TCP connection first, then wraps it in TLS on the same socket.
			Socket plain = super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
			return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			// The final true makes closing the SSL socket also close the wrapped plain socket.
			SSLSocket ssl = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(socket, target, port, true);
			// The handshake runs before the host name check because the check reads the peer
			// certificates from the finished session; on a mismatch the socket is closed before
			// throwing so the connection is not left open.
			ssl.startHandshake();
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, ssl.getSession())) {
				ssl.close();
				throw new SSLPeerUnverifiedException("主机名不匹配：" + target);
			}
			return ssl;
		}
	}
}
