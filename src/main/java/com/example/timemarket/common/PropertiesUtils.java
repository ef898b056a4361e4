/*
 * Resolves server addresses and error messages. getApi joins the server base with a key prefixed
 * with api., and getPrompt looks up a key prefixed with prompt.. Both reload the bundled file on
 * every call, so nothing is cached between calls.
 */
package com.example.timemarket.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * 读取随应用发布的配置文件timemarket.properties：服务器接口地址和错误代码提示语
 */
public class PropertiesUtils {

    /** 服务器地址：默认正式服务器，设置系统属性timemarket.server时用其值 */
    public static String getServer() {
        // When the system property is set, its value replaces the built-in base exactly as given.
        return System.getProperty("timemarket.server", "https://api.shop-server.example/");
    }

    /** 接口的完整地址，如checkVersion */
    public static String getApi(String name) throws IOException {
        return getServer() + load().getProperty("api." + name);
    }

    /** 错误代码对应的提示语，未列出的代码用通用提示 */
    public static String getPrompt(int errorCode) throws IOException {
        Properties p = load();
        // Example: code 404 reads prompt.404, and when that key is absent the value of
        // prompt.other is returned instead.
        return p.getProperty("prompt." + errorCode, p.getProperty("prompt.other"));
    }

    private static Properties load() throws IOException {
        InputStream in = PropertiesUtils.class.getClassLoader().getResourceAsStream("timemarket.properties");
        if (in == null) {
            throw new IOException("timemarket.properties not found");
        }
        Properties p = new Properties();
        try {
            // Read through a UTF-8 reader, because Properties.load on a raw stream would treat the
            // bytes as ISO-8859-1 and garble non-Latin prompts.
            p.load(new InputStreamReader(in, "UTF-8"));
        } finally {
            in.close();
        }
        return p;
    }
}
