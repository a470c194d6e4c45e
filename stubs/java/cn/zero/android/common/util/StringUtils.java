package cn.zero.android.common.util;

/** Stand-in for the outside library cn.zero.android.common: string helpers. */
public class StringUtils {
	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0;
	}
}
