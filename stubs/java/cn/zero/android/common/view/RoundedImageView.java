package cn.zero.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Stand-in for the outside library cn.zero.android.common: a plain ImageView for layouts. */
public class RoundedImageView extends ImageView {
	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
