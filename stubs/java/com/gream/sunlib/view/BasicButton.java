/*
 * Stand-in for com.gream.sunlib.view.BasicButton of the "sunlib" view library, which no registry
 * serves: a plain android.widget.Button, so that layouts and casts keep their class name.
 */
package com.gream.sunlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class BasicButton extends Button {

	public BasicButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
