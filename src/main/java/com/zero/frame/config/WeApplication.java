/*
 * At application start, puts FileManager's save and compressed image paths into Settings and
 * creates both folders on disk. getUserInfo builds a new UserInfo bound to this application on
 * each call.
 */
package com.zero.frame.config;

import android.app.Application;

import com.zero.frame.imageloader.FileManager;

import java.io.File;

/**
 * 应用对象：提供用户信息，并准备缓存目录
 */
public class WeApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Settings.cachePath = FileManager.getSaveFilePath();
		Settings.cacheCompressPath = FileManager.getCompressFilePath();
		// The mkdirs results are ignored, and an existing folder is left as it is.
		new File(Settings.cachePath).mkdirs();
		new File(Settings.cacheCompressPath).mkdirs();
	}

	/** 用户信息（每次从偏好设置读取） */
	public UserInfo getUserInfo() {
		return new UserInfo(this);
	}
}
