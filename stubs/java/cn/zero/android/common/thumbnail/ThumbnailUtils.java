package cn.zero.android.common.thumbnail;

import android.graphics.Bitmap;

/** Stand-in for the outside library cn.zero.android.common: hands on to android.media.ThumbnailUtils. */
public class ThumbnailUtils {
	public static Bitmap extractThumbnail(Bitmap source, int width, int height) {
		return android.media.ThumbnailUtils.extractThumbnail(source, width, height);
	}
}
