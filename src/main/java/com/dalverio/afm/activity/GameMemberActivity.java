/*
 * Builds one input row per player, taking the count from the launching intent, and starts
 * GameTestingActivity with each player's name and numeric value. initializeData creates the
 * AFMGameMemberObject list and the inflated rows in the same order, so row i in mLayoutList and
 * entry i in mArrGameMember belong to the same player. moveToStartGame relies on that pairing when
 * it copies text into the objects. Both the start button and a status 13 result from the device
 * run moveToStartGame. Like the setup screen, it checks the BLE service before moving on,
 * registers its receiver only while resumed, and returns home on disconnect.
 */
package com.dalverio.afm.activity;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalverio.afm.R;
import com.dalverio.afm.application.App;
import com.dalverio.afm.data.AFMGameMemberObject;
import com.dalverio.afm.data.AFMUtil;
import com.dalverio.afm.service.BluetoothLeService;
import com.gream.sunlib.view.BasicButton;
import com.gream.sunlib.view.BasicEditText;
import com.gream.sunlib.view.BasicTextView;

import java.util.ArrayList;

public class GameMemberActivity extends BaseActivity implements OnClickListener {

	/**
	 * Key for the player count. GameMainActivity puts 1..5 under it, and a missing extra reads as
	 * 0.
	 */
	public static final String INTENT_GAME_TESTER_NUMBER = "intent_tester_number";
	
	private LinearLayout mLayoutList;
	private RelativeLayout mLayoutBG;
	
	/**
	 * Number of rows to build and validate; with 0, no rows are made and the validation loop does
	 * nothing.
	 */
	private int mTesterNumber = 0;
	/**
	 * One object per row, in row order. moveToStartGame writes names and values into these same
	 * objects before passing the list on.
	 */
	private ArrayList<AFMGameMemberObject> mArrGameMember;
	
	private BasicTextView mTextTestNumber;
	private BasicTextView mTextCalibrationReminder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_member);
		
		// Read before initializeData, because that method loops over this count.
		mTesterNumber = getIntent().getIntExtra(INTENT_GAME_TESTER_NUMBER, 0);
		
		initializeUI();
		
		initializeData();
		
		updateTestNumber();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		BluetoothLeService bleService = App.getInstance().getBLEService();
		if(bleService != null && bleService.isConnectionState()) {
			// The status code 17 is passed here, where GameMainActivity passes 16.
			BluetoothLeService.setChangeStatus(bleService, 17);
		} else {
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
	public void onBackPressed() {
		moveBack();
	}
	
	@Override
	public void onClick(View view) {
		
		switch(view.getId()) {
		case R.id.btn_game_member_back:
			moveBack();
			break;
		case R.id.layout_game_member_bg:
			// Tapping the background hides the soft keyboard. The list's window token is used
			// because any view in this window identifies it.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mLayoutList.getWindowToken(), 0);
			break;
		case R.id.btn_game_member_start:
			moveToStartGame();
			break;
		}
	}

	@Override
	protected void initializeUI() {
		super.initializeUI();
		
		mLayoutBG = (RelativeLayout)findViewById(R.id.layout_game_member_bg);
		mLayoutBG.setOnClickListener(this);
		
		// 하단 메뉴
		ImageButton btnBottomGame = (ImageButton) findViewById(R.id.btn_bottom_menu_game);
		if(btnBottomGame != null) {
			btnBottomGame.setSelected(true);
		}
		
		// @. 타이틀 영역
		BasicButton btnBack = (BasicButton)findViewById(R.id.btn_game_member_back);
		btnBack.setOnClickListener(this);
		
		// @. 인원수
		// _ 테스트 회수 캘리브레이션 리마인드
		mTextTestNumber = (BasicTextView)findViewById(R.id.text_game_member_test_number);
		mTextCalibrationReminder = (BasicTextView)findViewById(R.id.text_game_member_calibration_reminder);
		
		// _ 시작 버튼
		BasicButton btnStart = (BasicButton)findViewById(R.id.btn_game_member_start);
		btnStart.setOnClickListener(this);
		
		// @. 게임 인원 리스트
		mLayoutList = (LinearLayout)findViewById(R.id.list_game_member);
	}
	
	private void initializeData() {
		
		// Existing rows are cleared first, so a second call does not append another set.
		mLayoutList.removeAllViews();
		mArrGameMember = new ArrayList<AFMGameMemberObject>();
		for(int i=0; i<mTesterNumber; i++) {
			// Each object starts with its 1-based number, an empty name and -1f for both float
			// arguments, until moveToStartGame writes the entered text.
			AFMGameMemberObject data = new AFMGameMemberObject(i+1, "", -1f, -1f);
			mArrGameMember.add(data);
			
			// Each row is inflated without a parent and then added to mLayoutList, so child index
			// i is the row for player i+1.
			View view = LayoutInflater.from(this).inflate(R.layout.list_item_game_member, null, false);
			BasicTextView textNo = (BasicTextView)view.findViewById(R.id.text_list_item_game_member_no);
			textNo.setText(String.valueOf(i+1));
			
			BasicEditText editName = (BasicEditText)view.findViewById(R.id.edittext_list_item_game_member_name);
			editName.setText("");
			
			BasicEditText editGuess = (BasicEditText)view.findViewById(R.id.edittext_list_item_game_member_estimated);
			editGuess.setText("");
			
			mLayoutList.addView(view);
		}
		
		
	}
	
	private void updateTestNumber() {
		BluetoothLeService bleService = ((App)getApplication()).getBLEService();
		if(bleService != null && bleService.isConnectionState()) {
			mTextTestNumber.setText(BluetoothLeService.mTestNumber);
			mTextCalibrationReminder.setText(BluetoothLeService.mCalibrationDday);
			
			mTextTestNumber.setVisibility(View.VISIBLE);
			mTextCalibrationReminder.setVisibility(View.VISIBLE);
		} else {
			mTextTestNumber.setVisibility(View.GONE);
			mTextCalibrationReminder.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Back starts a new GameMainActivity and finishes this one, so the count and names typed here
	 * are not kept.
	 */
	private void moveBack() {
		Intent intent = new Intent(this, GameMainActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void moveToStartGame() {
		
		// If any row has an empty name or a value that is empty or not a number, the method returns
		// without starting and without a message. Rows before it have already been written into
		// their objects.
		for(int i=0; i<mTesterNumber; i++) {
			// Row i here is entry i in mArrGameMember, because initializeData added them in the
			// same order.
			View root = mLayoutList.getChildAt(i);
			
			BasicEditText editName = (BasicEditText)root.findViewById(R.id.edittext_list_item_game_member_name);
			BasicEditText editGuess = (BasicEditText)root.findViewById(R.id.edittext_list_item_game_member_estimated);
			
			if(editName.getText().toString().isEmpty() || editGuess.getText().toString().isEmpty()) {
				return;
			}
			
			AFMGameMemberObject data = mArrGameMember.get(i);
			data.setName(editName.getText().toString());
			try {
				// The name is written before the value is parsed, so a row whose value fails keeps
				// its new name beside the old value. Input "12.5" parses, while "abc" or "1,5"
				// throws.
				data.setValue(Float.parseFloat(editGuess.getText().toString()));
			} catch(NumberFormatException e) {
				return;
			}
		}
		
		// The connection is checked only after every row passes, so incomplete input returns
		// silently instead of leading to the home screen.
		BluetoothLeService bleService = App.getInstance().getBLEService();
		if(bleService != null && bleService.isConnectionState()) {
			Intent intent = new Intent(this, GameTestingActivity.class);
			// The list carries the names and values filled in above.
			intent.putParcelableArrayListExtra(GameTestingActivity.INTENT_GAME_TESTER_LIST, mArrGameMember);
			// There is no finish here, unlike GameMainActivity, so this screen stays beneath
			// GameTestingActivity.
			startActivity(intent);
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
            	final int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
                final byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                
                AFMUtil.BluetoothData btData = AFMUtil.checkDataResult(status, data);
                // A null result from checkDataResult is ignored.
                if(btData != null) {
                	if(btData.status == AFMUtil.STATE_ERROR) {
                		showErrorDialog(btData.error);
                	} else if(btData.status == 13) {
                		BluetoothLeService bleService = ((App)getApplication()).getBLEService();
                		if(bleService != null && bleService.isConnectionState()) {
                			moveToStartGame();
                		}
                	}
            	}
            }
		}
	};
    
    /**
     * Both actions handled in onReceive must be listed here for the receiver to get them.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }
}
