/*
 * Runs the measuring round. The testers arrive in the intent, the index starts at 0, and the
 * screen names the tester at that index. Each STATE_RESULT packet that BluetoothLeService
 * broadcasts becomes that tester's result and moves the index on. After the last tester, the whole
 * list, readings included, goes to GameResultActivity. The receiver is registered only between
 * onResume and onPause, and a disconnect at any point sends the screen home.
 */
package com.dalverio.afm.activity;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ImageButton;

import com.dalverio.afm.R;
import com.dalverio.afm.application.App;
import com.dalverio.afm.data.AFMGameMemberObject;
import com.dalverio.afm.data.AFMUtil;
import com.dalverio.afm.service.BluetoothLeService;
import com.gream.sunlib.view.BasicTextView;

import java.util.ArrayList;

/**
 * Measures the testers one after another: each reading from the device becomes the current
 * tester's result value. After the last one the list goes on to GameResultActivity.
 */
public class GameTestingActivity extends BaseActivity {

	public static final String INTENT_GAME_TESTER_LIST = "intent_tester_list";
	
	private ArrayList<AFMGameMemberObject> mArrGameMember;
	/**
	 * Index into mArrGameMember of the tester being measured; it only grows, by one per reading.
	 */
	private int mCurrentTester = 0;
	
	private BasicTextView mTextTester;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_testing);
		
		// The list must hold at least one tester, because updateTester reads index 0 right away.
		mArrGameMember = getIntent().getParcelableArrayListExtra(INTENT_GAME_TESTER_LIST);
		
		initializeUI();
		
		updateTester();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		BluetoothLeService bleService = App.getInstance().getBLEService();
		// A missing or disconnected service sends the screen home, since no reading could arrive.
		if(bleService == null || !bleService.isConnectionState()) {
			moveToHomeActivity();
		}
		
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		unregisterReceiver(mGattUpdateReceiver);
	}
	
	@Override
	protected void initializeUI() {
		super.initializeUI();
		
		// 하단 메뉴
		ImageButton btnBottomGame = (ImageButton) findViewById(R.id.btn_bottom_menu_game);
		if(btnBottomGame != null) {
			btnBottomGame.setSelected(true);
		}
		
		mTextTester = (BasicTextView)findViewById(R.id.text_game_testing_tester);
	}
	
	private void updateTester() {
		AFMGameMemberObject data = mArrGameMember.get(mCurrentTester);
		mTextTester.setText(getString(R.string.game_testing_tester, data.getNumber(), data.getName()));
	}
	
	/**
	 * With three testers, the third reading is stored at index 2 and the index becomes 3. That is
	 * not below the size, so the list goes on to the result screen and this one finishes.
	 */
	private void setTestResult(float resultValue) {
		mArrGameMember.get(mCurrentTester).setResultValue(resultValue);
		mCurrentTester++;
		
		if(mCurrentTester < mArrGameMember.size()) {
			updateTester();
		} else {
			Intent intent = new Intent(this, GameResultActivity.class);
			intent.putParcelableArrayListExtra(GameResultActivity.INTENT_GAME_TESTER_RESULT_LIST, mArrGameMember);
			startActivity(intent);
			finish();
		}
	}
	
	/*
	 * Service Action Listener
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				moveToHomeActivity();
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				// GATT_SUCCESS is the default when the extra is missing. It is 0, not
				// STATUS_DEVICE_INFO, so such a packet is read as a da01 state.
				final int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
				final byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
				
				AFMUtil.BluetoothData btData = AFMUtil.checkDataResult(status, data);
				if(btData != null) {
					// Device-information packets and other states change nothing on this screen.
					if(btData.status == AFMUtil.STATE_ERROR) {
						showErrorDialog(btData.error);
					} else if(btData.status == AFMUtil.STATE_RESULT) {
						setTestResult(btData.value);
					}
				}
			}
		}
	};
	
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		return intentFilter;
	}
}
