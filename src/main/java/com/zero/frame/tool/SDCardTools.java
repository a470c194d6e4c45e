/*
 * File helpers on external storage. Every name a caller passes is relative to SDPATH and is joined
 * by plain string concatenation, so folder arguments must end with a separator. The write methods
 * create missing folders and files first through createFile and createPath, and the read methods
 * return null for missing files. clear works from the cache paths stored in Settings, and the two
 * toast helpers only report problems.
 */
package com.zero.frame.tool;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import com.zero.frame.config.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Scanner;

/**
 * SDCard 管理类
 * 
 */
public class SDCardTools {
	/**
	 * Computed once when the class loads and ends with a separator, so names such as
	 * "MilaTec/a.txt" can be appended directly.
	 */
	public static final String SDPATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + File.separator;
	public final static String SDCARD_FOLDER_NAME = "MilaTec";

	/**
	 * 清除缓存路径下的所有缓存文件
	 */
	public static void clear(Context mContext) {

		// Settings.cachePath must be set first: new File(null) throws a NullPointerException.
		File file = new File(Settings.cachePath);

		if (file.exists()) {
			File[] listFiles = file.listFiles();
			for (File f : listFiles) {
				// Only direct entries are deleted; File.delete fails on a subfolder that still
				// holds files, so such folders remain.
				f.delete();
			}
		}

		file = new File(Settings.cacheCompressPath);

		if (file.exists()) {
			File[] listFiles = file.listFiles();
			for (File f : listFiles) {
				f.delete();
			}
		}

	}

	/**
	 * 检测SDCARD是否可用
	 * 
	 * @return
	 */
	public static boolean isAvailable() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/** 删除文件 */
	public static boolean delete(String fileName) {
		File file = new File(SDPATH + fileName);
		return file.delete();
	}

	/** 判断文件是否存在,true存在 */
	public static boolean isPathExists(String filepath) {
		File file = new File(SDPATH + filepath);

		return file.exists();

	}

	/**
	 * 创建文件
	 * 
	 * @throws IOException
	 */
	public static boolean createFile(String fileName) throws IOException {
		File file = new File(SDPATH + fileName);

		return file.createNewFile();

	}

	/**
	 * 创建文件
	 * 
	 * @Description 在创建文件之前没有存在目录路径的情况下，自动创建
	 */
	public static boolean createFile(String pathName, String fileName)
			throws IOException {
		// createPath uses mkdirs, so a nested folder such as "a/b/" is created in full before the
		// file.
		if (!isPathExists(pathName)) {
			createPath(pathName);
		}

		// The folder and the name are joined without a separator, e.g. ("MilaTec/", "x.txt") gives
		// "MilaTec/x.txt".
		return createFile(pathName + fileName);
	}

	/**
	 * 创建目录
	 */
	public static boolean createPath(String path) {
		File file = new File(SDPATH + path);
		return file.mkdirs();
	}

	/**
	 * 写入byte（覆盖原内容）
	 */
	public static void writeSDCard(String filepath, String fileName,
			byte[] content) throws IOException {

		File file = new File(SDPATH + filepath + fileName);

		if (!file.exists()) {
			createFile(filepath, fileName);
		}

		// Opening without the append flag truncates the file, so the old content is replaced.
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(content);
		fos.close();

	}

	/**
	 * 写入字符
	 * 
	 * @param append 是否追加到文件末尾
	 */
	public static void writeSDCard(String filepath, String fileName,
			String str, boolean append) throws IOException {

		File file = new File(SDPATH + filepath + fileName);

		if (!file.exists()) {
			createFile(filepath, fileName);
		}
		FileOutputStream fos = new FileOutputStream(file, append);
		PrintWriter writer = new PrintWriter(fos);
		
		// println adds a line separator after str, so each call writes one full line.
		writer.println(str);
		
		writer.flush();
		writer.close();
		
		fos.close();

	}

	/**
	 * 读取byte
	 */
	public static byte[] readSDCardByte(String fileName) throws IOException {

		File file = new File(SDPATH + fileName);
		byte[] b = null;
		if (!file.exists()) {
			b = null;
		} else {
			FileInputStream fis = new FileInputStream(file);
			// The array is sized from available() and filled with a single read call.
			b = new byte[fis.available()];
			fis.read(b, 0, b.length);
			fis.close();
		}		

		return b;
	}
	
	/**
	 * 读取字符
	 */
	public static String readSDCardStr(String fileName) throws IOException{
		
		File file = new File(SDPATH + fileName);
		String str = null;
		// A missing file returns null rather than "", so callers can tell missing apart from
		// empty.
		if (file.exists()) {
			StringBuffer sb = new StringBuffer();
			FileInputStream fis = new FileInputStream(file);
			
			Scanner scanner = new Scanner(fis);
			while (scanner.hasNext()) {
				// Every line, including the last, gets "\n"; the loop stops once only whitespace
				// remains, so trailing blank lines are not copied.
				sb.append(scanner.nextLine() + "\n");
			}

			scanner.close();
			fis.close();
			str = sb.toString();
		} 
		
		return str;
	}

	/** 提示Sdcard不可用 */
	public static void sdCardNotAvailable(Context context) {
		// Shows the toast only when storage is not mounted; otherwise it does nothing.
		if (!isAvailable()) {
			Toast.makeText(context, "SDCard不可用", Toast.LENGTH_LONG)
					.show();
		}

	}

	/** 指定目录不存在 */

	public static void pathNotExistence(String filepath, Context context) {
		if (!isPathExists(filepath)) {
			Toast.makeText(context, "文件不存在", Toast.LENGTH_LONG).show();
		}
	}
}
