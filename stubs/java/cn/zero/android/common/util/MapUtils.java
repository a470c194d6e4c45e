package cn.zero.android.common.util;

import java.util.Map;

/** Stand-in for the outside library cn.zero.android.common: map helpers. */
public class MapUtils {
	public static <K, V> boolean isEmpty(Map<K, V> sourceMap) {
		return sourceMap == null || sourceMap.size() == 0;
	}
}
