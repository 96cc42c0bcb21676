/*
 * Holds shared static settings: the server base with its request URL templates, the icon cache
 * folders, and the screen density used to size list rows.
 */
package com.daldavel.game.util;

import android.app.Activity;
import android.os.Environment;
import android.util.DisplayMetrics;

/**
 * The URL templates are built from server when the class loads, so apponly.server must be set
 * before then, and a later change to server does not reach them.
 */
public class ApponlyUtil {
	/** AppONLY 服务器地址，系统属性 apponly.server 可改 */
	public static String server = System.getProperty("apponly.server",
			"http://localhost:8765");
	/** 参数：包名, versionCode */
	public static String urlUpdate = server + "/update?package=%s&version_code=%d";
	/** 参数：包名 */
	public static String urlGameList = server + "/games?package=%s";
	/** 图标缓存根目录 */
	public static final String iconCacheRoot = Environment.getExternalStorageDirectory()
			.getPath() + "/apponly/";
	/** 图标缓存目录，ApponlyManager 设为根目录加包名 */
	public static String iconCacheDir = iconCacheRoot;
	/**
	 * Stays 1 until getDensity is called with an activity.
	 */
	public static float density = 1;

	public static void getDensity(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;
	}
}
