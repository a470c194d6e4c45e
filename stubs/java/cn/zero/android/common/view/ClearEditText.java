package cn.zero.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** Stand-in for the outside library cn.zero.android.common: a plain EditText for layouts. */
public class ClearEditText extends EditText {
	public ClearEditText(Context context) {
		super(context);
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
