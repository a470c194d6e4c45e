/*
 * Caches text responses as files under the app's own cache folder. getFilePath builds a path from
 * a module tag and a request made of two parts, which are joined and encoded into a file name.
 * save and read then write and load that file as a whole string.
 */
package com.zero.frame.tool;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class SaveCache {

	private static final String CACHE_FILE_SUFFIX = ".txt";

	private Context context;

	public SaveCache(Context context) {
		this.context = context;
	}

	/**
	 * 获取系统默认的cache目录，系统有可能会清除，备用
	 * 
	 * @return
	 */
	public String getCacheDir() {
		File file = context.getCacheDir();
		return file.getAbsolutePath();
	}

	/**
	 * 保存的目录
	 * 
	 * @param modelTag
	 * @return
	 */
	public String mixPath(String modelTag) {
		// Files are grouped by modelTag into one subfolder each, e.g. <cacheDir>/news.
		return getCacheDir() + "/" + modelTag;
	}
	
	public String convertUrlToFileName(String[] url){
		// Only url[0] and url[1] are used, so the array needs at least two elements; further
		// elements do not change the name.
		String newURL=url[0]+url[1];   
		
		BASE64Encoder base64Encoder = new BASE64Encoder();     
		String encString= base64Encoder.encode(newURL.getBytes());  
		
		return encString + CACHE_FILE_SUFFIX;
	}
	
	
	/**
	 * 获取文件名
	 * @param url
	 * @return
	 */
	public String getFilePath(String modelTag,String[] url){
		return mixPath(modelTag) + "/" + convertUrlToFileName(url);
	}

	/**
	 * 把数据写入fileName
	 * 
	 * @param fileName
	 * @param datas
	 * @throws Exception
	 */
	public void save(String fileName, String datas) throws Exception {
		File saveFile = new File(fileName);
		if (!saveFile.exists()) {
			// mkdir creates only the last folder level, which is enough for mixPath since the
			// system cache folder already exists.
			File dir = new File(saveFile.getParent());

			dir.mkdir();

			saveFile.createNewFile();
			Log.d("SavaCache", "创建了新文件");
		}
		// Opening without append replaces any earlier cached content.
		FileOutputStream outStream = new FileOutputStream(saveFile);
		// Encodes with the platform default charset, matching the decoding done by
		// stream.toString() in read.
		outStream.write(datas.getBytes());
		outStream.close();
	}

	/**
	 * 获取FILENAME里面的内容
	 * 
	 * @param fileName
	 * @return
	 * @throws Exception
	 */
	public String read(String fileName) throws Exception {
		File readFile = new File(fileName);
		String result = null;
		if (readFile.exists()) {
			FileInputStream inStream = new FileInputStream(readFile);

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length = -1;
			while ((length = inStream.read(buffer)) != -1) {
				stream.write(buffer, 0, length);
			}
			result = stream.toString();
			stream.close();
			inStream.close();
		}

		// Returns null when no cache file exists, so callers can tell a missing cache apart from
		// an empty one.
		return result;
	}

}
