/*
 * Stand-in for com.gream.sunlib.view.BasicEditText of the "sunlib" view library, which no registry
 * serves: a plain android.widget.EditText, so that layouts and casts keep their class name.
 */
package com.gream.sunlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class BasicEditText extends EditText {

	public BasicEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
