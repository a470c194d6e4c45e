/*
 * Builds the picture-cache and compress-cache folder paths under CommonUtil.getRootFilePath();
 * each path ends with a separator, so a file name can be appended directly.
 */
package com.zero.frame.imageloader;

import java.io.File;

/**
 * 存储路径管理
 */
public class FileManager {
	
    /**
     * 获取本地储存路径
     * @return      返回保存路径
     */
	public static String getSaveFilePath() {
		return CommonUtil.getRootFilePath() + "MilaTec" + File.separator+ "picture_cache" + File.separator;
	}
	
	public static String getCompressFilePath() {
		return CommonUtil.getRootFilePath() + "MilaTec" + File.separator + "compress_cache" + File.separator;
	}
}
