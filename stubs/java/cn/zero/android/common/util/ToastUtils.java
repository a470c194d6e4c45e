package cn.zero.android.common.util;

import android.content.Context;
import android.widget.Toast;

/** Stand-in for the outside library cn.zero.android.common: a short toast. */
public class ToastUtils {
	public static void show(Context context, CharSequence text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
