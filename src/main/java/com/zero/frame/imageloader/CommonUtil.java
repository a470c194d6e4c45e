/*
 * Holds one storage helper. It uses external storage only when the state is exactly MEDIA_MOUNTED,
 * so read-only or removed storage falls back to the app's internal files path.
 */
package com.zero.frame.imageloader;

import android.os.Environment;

import java.io.File;

public class CommonUtil {

	/** 存储卡已挂载时返回其根目录，否则返回应用自己的文件目录，均以分隔符结尾 */
	public static String getRootFilePath() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
		}
		return Environment.getDataDirectory().getAbsolutePath() + "/data/com.milatec.wcg/files/";
	}
}
