package cn.zero.android.common.util;

import java.util.List;

/** Stand-in for the outside library cn.zero.android.common: list helpers. */
public class ListUtils {
	public static <V> boolean isEmpty(List<V> sourceList) {
		return sourceList == null || sourceList.size() == 0;
	}

	public static <V> int getSize(List<V> sourceList) {
		return sourceList == null ? 0 : sourceList.size();
	}

	/** Adds the entry unless the list already holds it. */
	public static <V> boolean addDistinctEntry(List<V> sourceList, V entry) {
		return !sourceList.contains(entry) && sourceList.add(entry);
	}
}
