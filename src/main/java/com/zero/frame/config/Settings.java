/*
 * Static screen size and cache folder paths shared across the app; SDCardTools.clear reads both
 * paths.
 */
package com.zero.frame.config;

/**
 * 全局运行参数（屏幕尺寸、缓存路径）
 */
public class Settings {
	public static int displayHeight = 0;
	public static int displayWidth = 0;
	// sdcard
	public static String cachePath;
	public static String cacheCompressPath;
}
