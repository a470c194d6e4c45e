package cn.zero.android.common.util;

/** Stand-in for the outside library cn.zero.android.common: null-safe equality. */
public class ObjectUtils {
	public static boolean isEquals(Object actual, Object expected) {
		return actual == expected || (actual != null && actual.equals(expected));
	}
}
