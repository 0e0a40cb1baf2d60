/*
 * Shows the game setup screen, where the player count is chosen from 1 to MAX_GAME_TESTER_NUMBER
 * and passed on to GameMemberActivity. onCreate builds the label array once. setTesterNumber then
 * keeps mNumberTester and the button text in step, and the choice dialog reads and writes that
 * same 1-based count through a 0-based index. Resuming the screen and moving on to
 * GameMemberActivity both first check that the shared BLE service exists and reports a connection,
 * and otherwise call moveToHomeActivity. While the screen is resumed, a broadcast receiver leaves
 * on a GATT disconnect and shows a dialog for error results.
 */
package com.dalverio.afm.activity;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import com.dalverio.afm.R;
import com.dalverio.afm.application.App;
import com.dalverio.afm.data.AFMUtil;
import com.dalverio.afm.service.BluetoothLeService;
import com.dalverio.afm.view.AfmChoiceItemDialog;
import com.gream.sunlib.view.BasicButton;
import com.gream.sunlib.view.BasicTextView;

public class GameMainActivity extends BaseActivity implements OnClickListener {

	/**
	 * Display labels for 1 to MAX_GAME_TESTER_NUMBER players, where index i holds the label for
	 * i+1 players. It must be filled before setTesterNumber is first called.
	 */
	private String[] mArrTesterNumber;
	
	private BasicTextView mTextTestNumber;
	private BasicTextView mTextCalibrationReminder;
	private BasicButton mBtnNumberTester;
	
	public final int MAX_GAME_TESTER_NUMBER = 5;
	/**
	 * Chosen player count, 1-based. setTesterNumber uses it minus one as the array index, so it
	 * must stay within 1..MAX_GAME_TESTER_NUMBER.
	 */
	private int mNumberTester = 0;
	
	private BluetoothLeService mBleService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_main);
		
		initializeUI();
		
		mArrTesterNumber = new String[MAX_GAME_TESTER_NUMBER];
		// Each label is the string resource formatted with the 1-based count, so i=0 gives the
		// label for 1 player and i=4 the label for 5.
		for(int i=0; i<MAX_GAME_TESTER_NUMBER; i++) {
			String strNumber = String.format(getString(R.string.game_main_tester_number), (i+1));
			mArrTesterNumber[i] = strNumber;
		}
		// Starts at one player. This must run after initializeUI and after the array is filled,
		// since setTesterNumber reads both the array and the button.
		mNumberTester = 1;
		setTesterNumber(mNumberTester);
		
		updateTestNumber();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		mBleService = App.getInstance().getBLEService();
		// With a connected service, the status code 16 is passed to setChangeStatus; otherwise the
		// screen is left at once. The receiver below is registered in both cases.
		if(mBleService != null && mBleService.isConnectionState()) {
			BluetoothLeService.setChangeStatus(mBleService, 16);
		} else {
			moveToHomeActivity();
		}
		
		// Registered here and unregistered in onPause so the two calls pair across the lifecycle;
		// Android throws if a receiver is unregistered without being registered.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		unregisterReceiver(mGattUpdateReceiver);
	}

	@Override
	public void onBackPressed() {
		moveToHomeActivity();
	}

	@Override
	public void onClick(View view) {
		
		switch(view.getId()) {
		case R.id.btn_game_back:
			moveToHomeActivity();
			break;
		case R.id.btn_game_main_number:
			// The dialog gets the current selection as a 0-based index (count minus one), and its
			// callback converts back, so picking index 2 sets three players.
			AfmChoiceItemDialog dlg = new AfmChoiceItemDialog(GameMainActivity.this, mArrTesterNumber, mNumberTester-1, new AfmChoiceItemDialog.OnItemSelectListener() {
				
				@Override
				public void onSelectItem(int index) {
					setTesterNumber(index+1);
				}
			});
			dlg.show();
			break;
		case R.id.btn_btn_game_main_next:
			moveGameMemberActivity();
			break;
		}
	}

	@Override
	protected void initializeUI() {
		super.initializeUI();
		
		// 하단 메뉴
		ImageButton btnBottomGame = (ImageButton) findViewById(R.id.btn_bottom_menu_game);
		if(btnBottomGame != null) {
			btnBottomGame.setSelected(true);
		}
		
		// @. 타이틀 영역
		BasicButton btnBack = (BasicButton)findViewById(R.id.btn_game_back);
		btnBack.setOnClickListener(this);
		
		// @. 게임
		// _ 테스트 회수 캘리브레이션 리마인드
		mTextTestNumber = (BasicTextView)findViewById(R.id.text_game_test_number);
		mTextCalibrationReminder = (BasicTextView)findViewById(R.id.text_game_calibration_reminder);
		
		// _ 게임 인원
		mBtnNumberTester = (BasicButton)findViewById(R.id.btn_game_main_number);
		mBtnNumberTester.setOnClickListener(this);
		
		// _ 다음 버튼
		BasicButton btnNext = (BasicButton)findViewById(R.id.btn_btn_game_main_next);
		btnNext.setOnClickListener(this);
	}
	
	private void updateTestNumber() {
		BluetoothLeService bleService = ((App)getApplication()).getBLEService();
		if(bleService != null && bleService.isConnectionState()) {
			// The text comes from static fields on BluetoothLeService, the same fields the other
			// game screens read.
			mTextTestNumber.setText(BluetoothLeService.mTestNumber);
			mTextCalibrationReminder.setText(BluetoothLeService.mCalibrationDday);
			
			mTextTestNumber.setVisibility(View.VISIBLE);
			mTextCalibrationReminder.setVisibility(View.VISIBLE);
		} else {
			// Without a connection, both labels are set to GONE, so they take no layout space.
			mTextTestNumber.setVisibility(View.GONE);
			mTextCalibrationReminder.setVisibility(View.GONE);
		}
	}
	
	private void setTesterNumber(int num) {
		mNumberTester = num;
		// num must be 1..MAX_GAME_TESTER_NUMBER; 0 or 6 would index outside the five-entry array.
		String strNumber = mArrTesterNumber[mNumberTester-1];
		mBtnNumberTester.setText(strNumber);
	}

	private void moveGameMemberActivity() {
		BluetoothLeService bleService = App.getInstance().getBLEService();
		if(bleService != null && bleService.isConnectionState()) {
			Intent intent = new Intent(this, GameMemberActivity.class);
			// Only the count is passed. GameMemberActivity reads it under
			// INTENT_GAME_TESTER_NUMBER and builds that many input rows.
			intent.putExtra(GameMemberActivity.INTENT_GAME_TESTER_NUMBER, mNumberTester);
			startActivity(intent);
			// This screen is finished rather than kept on the back stack. GameMemberActivity's
			// back action starts a new GameMainActivity, which begins again at one player.
			finish();
		} else {
			moveToHomeActivity();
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
            	// A missing status extra is read as GATT_SUCCESS.
            	final int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
                final byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                
                AFMUtil.BluetoothData btData = AFMUtil.checkDataResult(status, data);
                if(btData != null) {
                	// Only STATE_ERROR is acted on here. Other results are ignored.
                	if(btData.status == AFMUtil.STATE_ERROR) {
                		showErrorDialog(btData.error);
                	}
            	}
            }
		}
	};
    
    /**
     * Each action that onReceive handles must be added here, or its broadcasts never reach the
     * receiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }
}
