/*
 * Converts dp to pixels by the screen density, rounded; for example, 120 dp at density 1.5 gives
 * 180 px.
 */
package com.zero.frame.tool;

import android.content.Context;

public class Toolkit {

	/** dp 转像素 */
	public static int dipToPx(Context context, int dip) {
		float density = context.getResources().getDisplayMetrics().density;
		return Math.round(dip * density);
	}
}
