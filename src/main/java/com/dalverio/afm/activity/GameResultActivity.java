/*
 * Ranks the players from the passed list by how far each entered value lies from its result value,
 * and hands both lists to GameResultAdapter. onCreate must call calculationRank before
 * initializeUI, because the adapter is built with mArrResultRank. Ranking sorts GameResultDiff
 * entries by absolute difference and gives equal differences the same rank, skipping the positions
 * they fill. Restart and a status 13 result call moveToGameActivity when the service is connected.
 * Unlike the earlier screens, a disconnect here keeps the screen open and only disables the game
 * button and refreshes the test labels.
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
import android.widget.ListView;

import com.dalverio.afm.R;
import com.dalverio.afm.adapter.GameResultAdapter;
import com.dalverio.afm.application.App;
import com.dalverio.afm.data.AFMGameMemberObject;
import com.dalverio.afm.data.AFMUtil;
import com.dalverio.afm.service.BluetoothLeService;
import com.gream.sunlib.view.BasicButton;
import com.gream.sunlib.view.BasicTextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GameResultActivity extends BaseActivity {

	/**
	 * Key for the AFMGameMemberObject list read in onCreate.
	 */
	public static final String INTENT_GAME_TESTER_RESULT_LIST = "intent_tester_result_list";
	
	private BasicTextView mTextTestNumber;
	private BasicTextView mTextCalibrationReminder;
	private GameResultAdapter mAdapterResult;
	private ListView mListviewResult;
	
	private ArrayList<AFMGameMemberObject> mArrGameMember;
	/**
	 * Built by calculationRank. It is sorted by difference, not by player order, and links back to
	 * players through number.
	 */
	private ArrayList<GameResultDiff> mArrResultRank;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_result);
		
		// The list must be present, since calculationRank calls size() on it.
		mArrGameMember = getIntent().getParcelableArrayListExtra(INTENT_GAME_TESTER_RESULT_LIST);
		
		calculationRank();
		
		initializeUI();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The labels are refreshed on each resume, not once in onCreate.
		updateTestNumber();
		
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
	protected void initializeUI() {
		super.initializeUI();
		
		// 하단 메뉴
		ImageButton btnBottomGame = (ImageButton) findViewById(R.id.btn_bottom_menu_game);
		if(btnBottomGame != null) {
			btnBottomGame.setSelected(true);
		}
		
		// @. 타이틀 영역
		BasicButton btnRestart = (BasicButton)findViewById(R.id.btn_game_result_restart);
		// Restart goes to the game screen only with a connected service, and otherwise goes home.
		btnRestart.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BluetoothLeService bleService = ((App)getApplication()).getBLEService();
				if(bleService != null && bleService.isConnectionState()) {
					moveToGameActivity();
				} else {
					moveToHomeActivity();
				}
			}
		});
		
		// @. 인원수
		// _ 테스트 회수 캘리브레이션 리마인드
		mTextTestNumber = (BasicTextView)findViewById(R.id.text_game_result_test_number);
		mTextCalibrationReminder = (BasicTextView)findViewById(R.id.text_game_result_calibration_reminder);
		
		// @. 결과
		mListviewResult = (ListView)findViewById(R.id.listview_game_result_list);
		mAdapterResult = new GameResultAdapter(this, mArrGameMember, mArrResultRank);
		mListviewResult.setAdapter(mAdapterResult);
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
	
	private void calculationRank() {
		
		mArrResultRank = new ArrayList<GameResultDiff>();
		
		for(int i=0; i<mArrGameMember.size(); i++) {
			AFMGameMemberObject result = mArrGameMember.get(i);
			
			GameResultDiff data = new GameResultDiff();
			data.number = result.getNumber();
			// The difference is a distance from the entered value: value 3.0 and result 4.5 give
			// diff 1.5. Because of abs, guesses above and below the result count as equally close.
			data.diff = Math.abs(result.getValue() - result.getResultValue());
			
			mArrResultRank.add(data);
		}
		
		// The sort is ascending, so the smallest difference comes first.
		Collections.sort(mArrResultRank, mValueComparator);
		
		// -1 can never equal an absolute difference, so the first entry always starts a new rank.
		// An empty list skips the loop.
		float fPreDiff = -1;
		int nPreRank = 0;
		for(int i=0; i<mArrResultRank.size(); i++) {
			GameResultDiff result = mArrResultRank.get(i);
			
			// Equal differences share a rank, and the next distinct one takes its position. For
			// example, diffs 0.5, 1.0, 1.0 and 2.0 get ranks 1, 2, 2 and 4.
			if(result.diff != fPreDiff) {
				nPreRank = i+1;
				fPreDiff = result.diff;
			}
			
			result.rank = nPreRank;
		}
	}
	
	/**
	 * One rank row per player. number matches AFMGameMemberObject.getNumber, and rank is 1-based.
	 */
	public class GameResultDiff {
		public int rank;
		public int number;
		public float diff;
	}
	
	private static final Comparator<GameResultDiff>  mValueComparator = new Comparator<GameResultDiff>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(GameResultDiff object1, GameResultDiff object2) {
            // Float.compare orders by value and places NaN after all numbers.
            return Float.compare(object1.diff, object2.diff);
        }
    };
	
	/*
	 * Service Action Listener
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
            if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
            	// On disconnect, the screen stays open; the game button is disabled and the labels
            	// are recomputed from the current service state.
            	enabledGameButton(false);
            	
            	updateTestNumber();
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
            	final int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
                final byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                
                AFMUtil.BluetoothData btData = AFMUtil.checkDataResult(status, data);
                if(btData.status == AFMUtil.STATE_ERROR) {
                	showErrorDialog(btData.error);
            	} else if(btData.status == 13) {
                	BluetoothLeService bleService = ((App)getApplication()).getBLEService();
                	if(bleService != null && bleService.isConnectionState()) {
                		moveToGameActivity();
                	}
            	}
            }
		}
	};
	
    /**
     * Both actions handled in onReceive must be listed here, or their broadcasts are never
     * delivered to this receiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }
}
