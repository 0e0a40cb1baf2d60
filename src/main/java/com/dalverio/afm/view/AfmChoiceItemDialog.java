/*
 * Builds the AlertDialog once in the constructor and shows it on demand. A tap first dismisses the
 * dialog, then passes the zero-based index of the tapped item to the listener.
 */
package com.dalverio.afm.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A single-choice list that preselects one item and hands the tapped index to its listener.
 */
public class AfmChoiceItemDialog {

	public interface OnItemSelectListener {
		void onSelectItem(int index);
	}
	
	private final AlertDialog mDialog;
	
	public AfmChoiceItemDialog(Context context, String[] items, int selected, final OnItemSelectListener listener) {
		mDialog = new AlertDialog.Builder(context)
			.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					listener.onSelectItem(which);
				}
			})
			.create();
	}
	
	public void show() {
		mDialog.show();
	}
}
