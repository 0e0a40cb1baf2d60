/*
 * Drives the connection from start-up. onCreate registers the receiver and binds the service; once
 * bound, the service is initialized, stored in App, and a scan begins. The service's broadcasts
 * then move the state text from searching through connecting to connected, and the game button
 * follows. Any disconnect starts a new scan. Device-information packets are read here as well, so
 * the test count and calibration days are ready before a game screen opens.
 */
package com.dalverio.afm.activity;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.dalverio.afm.R;
import com.dalverio.afm.application.App;
import com.dalverio.afm.data.AFMUtil;
import com.dalverio.afm.service.BluetoothLeService;
import com.gream.sunlib.view.BasicTextView;

/**
 * The launcher. It binds BluetoothLeService, hands it to App, finds the tester and keeps the
 * connection: after a disconnect it scans again. It stays at the bottom of the back stack, so its
 * receiver lives from onCreate to onDestroy.
 */
public class HomeActivity extends BaseActivity {

	private BluetoothLeService mBleService;
	private BasicTextView mTextState;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		
		initializeUI();
		
		// The receiver is registered before binding, so it already exists when the first scan's
		// broadcasts arrive.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(mGattUpdateReceiver);
		unbindService(mServiceConnection);
	}
	
	@Override
	protected void initializeUI() {
		super.initializeUI();
		
		mTextState = (BasicTextView)findViewById(R.id.text_home_state);
		mTextState.setText(R.string.home_state_searching);
	}
	
	/**
	 * Home stays in the back stack under the game screens.
	 */
	@Override
	protected void moveToGameActivity() {
		startActivity(new Intent(this, GameMainActivity.class));
	}
	
	private void scanDevice() {
		mTextState.setText(R.string.home_state_searching);
		// The game button stays off from here until ACTION_GATT_SERVICES_DISCOVERED enables it
		// again.
		enabledGameButton(false);
		mBleService.scanLeDevice(true, -1);
	}
	
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBleService = ((BluetoothLeService.LocalBinder)service).getService();
			// When Bluetooth can't be initialized, the activity finishes before the service
			// reaches App, so other screens keep seeing a null service.
			if(!mBleService.initialize()) {
				Log.e("sunLog", "[HomeActivity] Unable to initialize Bluetooth");
				finish();
				return;
			}
			App.getInstance().setBLEService(mBleService);
			scanDevice();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBleService = null;
			// Clearing App's copy makes every screen treat the service as not connected.
			App.getInstance().setBLEService(null);
		}
	};
	
	/*
	 * Service Action Listener
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothLeService.ACTION_SCAN_DEVICE.equals(action)) {
				mTextState.setText(R.string.home_state_connecting);
				// EXTRA_DATA carries the found device's address. The button stays disabled until
				// services are discovered, not merely when the connection is made.
				mBleService.connect(intent.getStringExtra(BluetoothLeService.EXTRA_DATA), false);
			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				mTextState.setText(R.string.home_state_connected);
				enabledGameButton(true);
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				scanDevice();
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				// Keeps the device information that the game screens show.
				AFMUtil.checkDataResult(intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS),
						intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA));
			}
		}
	};
	
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_SCAN_DEVICE);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		return intentFilter;
	}
}
