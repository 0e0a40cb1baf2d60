/*
 * Gives every screen the bottom menu's game button and the moves home or into a new game.
 * Subclasses call initializeUI after setContentView, because it looks the button up in the current
 * layout. Screens may override moveToGameActivity, and showErrorDialog puts a device error code
 * into its message.
 */
package com.dalverio.afm.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import com.dalverio.afm.R;
import com.dalverio.afm.application.App;
import com.dalverio.afm.service.BluetoothLeService;

/**
 * Shared by every screen: the bottom menu's game button and the moves between screens.
 */
public class BaseActivity extends Activity {

	/**
	 * Wires the bottom menu's game button, which is enabled only while the tester is connected.
	 */
	protected void initializeUI() {
		View btnBottomGame = findViewById(R.id.btn_bottom_menu_game);
		if(btnBottomGame != null) {
			btnBottomGame.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					moveToGameActivity();
				}
			});
		}
		
		// App holds a service only after HomeActivity has bound it, so a null service counts as
		// not connected and leaves the button disabled.
		BluetoothLeService bleService = App.getInstance().getBLEService();
		enabledGameButton(bleService != null && bleService.isConnectionState());
	}
	
	protected void enabledGameButton(boolean enabled) {
		View btnBottomGame = findViewById(R.id.btn_bottom_menu_game);
		if(btnBottomGame != null) {
			btnBottomGame.setEnabled(enabled);
		}
	}
	
	/**
	 * Returns to the HomeActivity already in the back stack, closing every screen above it.
	 */
	protected void moveToHomeActivity() {
		Intent intent = new Intent(this, HomeActivity.class);
		// With CLEAR_TOP and SINGLE_TOP together, the existing HomeActivity gets the intent in
		// onNewIntent instead of being recreated, so its binding and receiver stay as they are.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Starts a new game on a fresh GameMainActivity and closes this screen.
	 */
	protected void moveToGameActivity() {
		startActivity(new Intent(this, GameMainActivity.class));
		finish();
	}
	
	protected void showErrorDialog(int error) {
		new AlertDialog.Builder(this)
			.setMessage(getString(R.string.error_dialog_message, error))
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}
}
