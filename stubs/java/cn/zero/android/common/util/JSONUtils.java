package cn.zero.android.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the outside library cn.zero.android.common: JSON text to maps of strings (via org.json). */
public class JSONUtils {

	/** A JSON object as a map; a nested value stays as its JSON text. Null when the text is no object. */
	public static Map<String, String> parseKeyAndValueToMap(String source) {
		if (StringUtils.isEmpty(source)) {
			return null;
		}
		try {
			return toMap(new JSONObject(source));
		} catch (JSONException e) {
			return null;
		}
	}

	/** A JSON array of objects as a list of maps. Null when the text is no array. */
	public static ArrayList<Map<String, String>> parseKeyAndValueToMapList(String source) {
		if (StringUtils.isEmpty(source)) {
			return null;
		}
		try {
			JSONArray array = new JSONArray(source);
			ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toMap(array.getJSONObject(i)));
			}
			return list;
		} catch (JSONException e) {
			return null;
		}
	}

	private static Map<String, String> toMap(JSONObject object) {
		Map<String, String> map = new HashMap<String, String>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, String.valueOf(object.opt(key)));
		}
		return map;
	}
}
