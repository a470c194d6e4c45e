/*
 * Builds a crop intent on the source uri and starts CropImageActivity for result 6709.
 */
package cn.zero.android.common.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/** Stand-in for the outside library cn.zero.android.common: starts CropImageActivity for a result. */
public class Crop {
	public static final int REQUEST_CROP = 6709;
	static final String EXTRA_ASPECT_SQUARE = "aspect_square";
	static final String EXTRA_ERROR = "error";

	private final Intent cropIntent;

	public Crop(Uri source) {
		cropIntent = new Intent();
		cropIntent.setData(source);
	}

	public Crop output(Uri output) {
		cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		return this;
	}

	public Crop asSquare() {
		cropIntent.putExtra(EXTRA_ASPECT_SQUARE, true);
		return this;
	}

	public void start(Activity activity) {
		cropIntent.setClass(activity, CropImageActivity.class);
		activity.startActivityForResult(cropIntent, REQUEST_CROP);
	}

	public static Throwable getError(Intent result) {
		return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
	}
}
