/*
 * Stand-in for com.gream.sunlib.view.BasicTextView of the "sunlib" view library, which no registry
 * serves: a plain android.widget.TextView, so that layouts and casts keep their class name.
 */
package com.gream.sunlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class BasicTextView extends TextView {

	public BasicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
