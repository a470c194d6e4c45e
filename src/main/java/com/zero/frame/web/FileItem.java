/*
 * Wraps a file to be sent with a request. exists() is false for a null file, and clear() deletes
 * the file from disk without checking whether the delete worked.
 */
package com.zero.frame.web;

import java.io.File;
import java.io.Serializable;

/**
 * @ClassName: FileItem
 * @Description: 随请求上传的文件
 */
public class FileItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private File file;

	public FileItem(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public boolean exists() {
		return file != null && file.exists();
	}

	/** 删除文件 */
	public void clear() {
		if (file != null) {
			file.delete();
		}
	}
}
