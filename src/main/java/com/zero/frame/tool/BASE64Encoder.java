/*
 * Encodes bytes as one line of URL-safe Base64, which uses '-' and '_' where standard Base64 uses
 * '+' and '/'.
 */
package com.zero.frame.tool;

import android.util.Base64;

/** Base64 编码，不换行、不含 '/'，可作文件名 */
public class BASE64Encoder {

	public String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP | Base64.URL_SAFE);
	}
}
