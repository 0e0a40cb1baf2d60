/*
 * Runs as a bound Android service that finds, connects to and exchanges data with one Bluetooth LE
 * device over GATT, and reports each step to the rest of the app through broadcast intents. A
 * client binds, calls initialize, then calls scanLeDevice; the scan callback stops scanning on the
 * first device whose name matches SCAN_NAME and broadcasts its address, which can then be passed
 * to connect. The GATT callback then discovers services, enables notifications in the ffe0 service
 * through setNotification, and broadcasts the address and a discovered action. Read and notified
 * values come back as ACTION_DATA_AVAILABLE. mConnectionState is shared by the public calls and
 * the callbacks, and setChangeStatus only writes once it has reached STATE_DISCOVERED.
 */
package com.dalverio.afm.service;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.movisens.smartgattlib.Descriptor;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothLeService extends Service {
	/**
	 * Actions broadcast by this service. Receivers must register for these exact strings, so
	 * renaming one means changing every receiver's filter too.
	 */
	public final static String ACTION_GATT_CONNECTED = "com.android.afm.service.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.android.afm.service.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.android.afm.service.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.android.afm.service.ACTION_DATA_AVAILABLE";
	public final static String ACTION_CONNECT_ADDRESS = "com.android.afm.service.ACTION_CONNECT_ADDRESS";
	public final static String ACTION_SCAN_DEVICE = "com.android.afm.service.ACTION_SCAN_DEVICE";
	/**
	 * EXTRA_STATUS carries the 0 or 4 chosen in broadcastUpdate. EXTRA_DATA carries either a
	 * device address string (scan and connect actions) or the raw characteristic bytes
	 * (ACTION_DATA_AVAILABLE).
	 */
	public final static String EXTRA_STATUS = "com.android.afm.service.EXTRA_STATUS";
	public final static String EXTRA_DATA = "com.android.afm.service.EXTRA_DATA";
	
	/**
	 * Internal link states kept in mConnectionState. Only STATE_DISCOVERED makes isConnectionState
	 * return true.
	 */
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	private static final int STATE_DISCOVERED = 3;
	private static final int STATE_SCANNING = 4;
	
	/**
	 * The scan callback compares this against the whole advertised name, ignoring case.
	 * removeBondBleDevice instead looks for it as a case-sensitive substring of bonded device
	 * names.
	 */
	private static final String SCAN_NAME = "ALCOFIND";
	
	/**
	 * Written both by public calls and by the GATT callback. connect sets CONNECTING, the callback
	 * sets CONNECTED and then DISCOVERED, and a disconnect event or close sets DISCONNECTED again.
	 */
	private int mConnectionState = STATE_DISCONNECTED;
	
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Returned from onBind so clients in the same process can call this service's methods directly
	 * on the instance.
	 */
	public class LocalBinder extends Binder {
		
		public BluetoothLeService getService(){
			return BluetoothLeService.this;
		}
	}
	
	public static String mTestNumber;
	public static String mCalibrationDday;
	/**
	 * Static and shared across instances. Its low byte becomes the last byte of every packet that
	 * writeCharacteristic builds.
	 */
	public static int mAlarmLimit = 0; 
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d("sunLog", "[BluetoothLeService_onBind]");
		return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d("sunLog", "[BluetoothLeService_onUnbind]");
		// Unbinding releases the GATT client, so the next bind starts with no connection.
		close();
		return super.onUnbind(intent);
	}
	
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private String mLeScanAddress;
	private Handler mLeScanningHandler;
	/**
	 * Must succeed before scanLeDevice is called, because it creates the Handler that timed scans
	 * post to. It returns false when there is no manager or adapter. The manager is fetched only
	 * once, but the adapter and handler are replaced on every call. The Handler binds to the
	 * calling thread's Looper.
	 */
	public boolean initialize(){
		if( mBluetoothManager == null ){
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if( mBluetoothManager == null ){					
				Log.e("sunLog", "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if( mBluetoothAdapter == null ){
			Log.e("sunLog", "Unable to obtain a BluetoothAdapter."); 
			return false;
		}

		mLeScanningHandler = new Handler();
		
		return true;
	}
	
	private BluetoothGatt mBluetoothGatt;
	
	public void close(){
		if( mBluetoothGatt != null ){
			mBluetoothGatt.close();
			mBluetoothGatt = null;
			// A closed client gets no disconnect callback, so the state is set here.
			mConnectionState = STATE_DISCONNECTED;
		}
	}
	
	/**
	 * True only after service discovery, not merely once the link is up, so callers that check it
	 * wait until the ffe0 service is known.
	 */
	public boolean isConnectionState(){
		Log.d("sunLog", "[BluetoothLeService_isConnectionState] State : "+mConnectionState);
		if( mConnectionState == STATE_DISCOVERED ){
			return true;
		}
		return false;
	}
	
	/**
	 * With enable true, it starts a scan and, unless scanPeriod is -1, schedules a stop after
	 * scanPeriod milliseconds. With -1 the scan runs until the callback finds a match or a later
	 * call stops it. With enable false it stops the scan at once.
	 */
	public void scanLeDevice(final boolean enable, int scanPeriod){
		Log.d("sunLog", "[BluetoothLeService_scanLeDevice] enable : "+enable);
		// Drops the stop of an earlier timed scan, so it can't end this one early.
		mLeScanningHandler.removeCallbacksAndMessages(null);
		if( enable ){
			if(scanPeriod != -1) {
				mLeScanningHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
					}
				}, scanPeriod);
			}
			
			// Drops the current link and releases its client before scanning so a new device can be
			// connected afterwards.
			if (mBluetoothGatt != null) {
				mBluetoothGatt.disconnect();
				close();
			}
			mBluetoothAdapter.startLeScan(mLeScanCallback);
			
		} else {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);		
		}
	}
	
	private String mBluetoothDeviceAddress;
	
	/**
	 * Returns true once a connection attempt has started, not when it succeeds. Success arrives
	 * later as ACTION_GATT_CONNECTED, followed by ACTION_CONNECT_ADDRESS after discovery. address
	 * must not be null, since isEmpty is called on it.
	 */
	public boolean connect(String address, boolean hasPin) {
		Log.d("sunLog", "[BluetoothLeService_connect] address : "+address);
		if( mBluetoothAdapter == null || address.isEmpty() ){ 
			Log.w("sunLog", "[BluetoothLeService_connect] BluetoothAdapter가 초기화 되지 않거나 기기 어드레스가 없음.");
			return false;
		}
		
		// Same address with a client still held: the existing client is asked to reconnect instead
		// of a new one being created.
		if( mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null ) {
			Log.d("sunLog", "[BluetoothLeService_connect] 이미 연결된 기기임.");
			if( mBluetoothGatt.connect() ){
				mConnectionState = STATE_CONNECTING;
				return true;
			}else {
				return false;
			}
		}
		
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if( device == null ){
			Log.w("sunLog", "[BluetoothLeService_connect] 어드레스의 정보가 잘못 됨.");
			return false;
		}
		
		// Closes any client still held before opening a new one, so the service owns at most one
		// GATT client at a time.
		if( mBluetoothGatt != null ){
			mBluetoothGatt.close();
			mBluetoothGatt = null;			
		}
		
		Log.d("sunLog", "[BluetoothLeService_connect] 기기 연결 시작");
		// With autoConnect true, the system connects whenever the device comes into range instead
		// of failing after a timeout. It also reconnects after link loss for as long as this
		// client stays open.
		mBluetoothGatt = device.connectGatt(this, true, mGattCallback);
		
		// Clear the cached GATT services through the hidden refresh() method
		try {
			if( mBluetoothGatt != null ) {
				// refresh is not public API, so it is looked up by reflection. getMethod throws
				// rather than returning null when the method is absent; that exception, like any
				// other here, is swallowed, and the connect goes on using whatever services are
				// cached.
				Method refresh = mBluetoothGatt.getClass().getMethod("refresh");
				if(refresh != null) {
					boolean result = (Boolean) refresh.invoke(mBluetoothGatt);
					Log.d("sunLog", "[BluetoothLeService_connect] BluetoothGatt refresh - "+result);
				}
			}
		}catch(Exception e){}		
		
		// Recording the address lets the reuse check above match on the next connect call to the
		// same device.
		mBluetoothDeviceAddress = address;
		mConnectionState = STATE_CONNECTING;
		
		return true;
	}
	
	/**
	 * Calls non-public BluetoothDevice methods by reflection to set a fixed PIN on the device and
	 * then confirm pairing. Each failure is only printed. A failure in the confirmation step
	 * leaves the PIN already set.
	 */
	public void setBluetoothPairingPin(BluetoothDevice device) {
		try {
			byte[] pinBytes = (byte[]) BluetoothDevice.class.getMethod("convertPinToBytes", String.class).invoke(BluetoothDevice.class, "000000");
		    Method setPin = device.getClass().getMethod("setPin", byte[].class);
		    setPin.invoke(device, new Object[]{pinBytes});
		    
		    try {
	            final Method setPairingConfirmation = device.getClass().getMethod("setPairingConfirmation", boolean.class);
	            setPairingConfirmation.invoke(device, true);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only requests the disconnect. The client is closed and the state reset later, in
	 * onConnectionStateChange, when the disconnected event arrives.
	 */
	public void disconnect(){
		if( mBluetoothAdapter == null || mBluetoothGatt == null ){					
			Log.w("sunLog", "[BluetoothLeService_disconnect] 기기 연결 끊음");
			return;
		}
		
		mBluetoothGatt.disconnect();
	}
	
	
	/**
	 * Null when no client is held; otherwise the services found by the last discovery.
	 */
	public List<BluetoothGattService> getSupportedGattServices(){
		return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
	}
	
	/**
	 * Finds the characteristic by its short id inside the ffe0 service. A missing service or
	 * characteristic is silently ignored, and the value arrives later in onCharacteristicRead.
	 */
	public void readCharacteristic(String uuid){
		if(mBluetoothAdapter == null || mBluetoothGatt == null) return;
		
		UUID serv_uuid = getFullUUID("ffe0");
		UUID char_uuid = getFullUUID(uuid);
		
		BluetoothGattService service = mBluetoothGatt.getService(serv_uuid);
		if( service != null ){
			BluetoothGattCharacteristic chracteristic = service.getCharacteristic(char_uuid);
			if(chracteristic != null ){
				mBluetoothGatt.readCharacteristic(chracteristic);
			}
		}
	}
	
	public void readCharacteristic(BluetoothGattCharacteristic characteristic){
		if(mBluetoothAdapter == null || mBluetoothGatt == null) return;
		
		mBluetoothGatt.readCharacteristic(characteristic);
	}
	
	/**
	 * Places a short id into the Bluetooth base UUID, so "ffe0" gives
	 * 0000ffe0-0000-1000-8000-00805f9b34fb. Pass four hex digits to get this standard form.
	 */
	private UUID getFullUUID(String shortUUID) {
		String BaseUUID = "0000%s-0000-1000-8000-00805f9b34fb";
		return UUID.fromString(String.format(BaseUUID, shortUUID));
	}
	
	/**
	 * Called from onServicesDiscovered. It handles only the first ffe0 service, because the break
	 * ends the outer loop. Local notification delivery is enabled for da01, da04, da20 and ffe1.
	 * Only ffe1 also gets its client configuration descriptor written, which is the step that asks
	 * the device itself to start sending.
	 */
	public void setNotification() {
		// Needs a client to exist; with none this list is null and the for loop throws.
		List<BluetoothGattService> gattServices = getSupportedGattServices();
		for (BluetoothGattService gattService : gattServices) {
			if( !gattService.getUuid().equals(getFullUUID("ffe0"))) continue;
			
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				UUID char_uuid = gattCharacteristic.getUuid();
				if( char_uuid.equals(getFullUUID("da01")) || char_uuid.equals(getFullUUID("da04")) ) {
					//da01, da04 status 
						//확득된 state 값 수신을 위한 notification 설정
						Log.w("sunLog", "[BluetoothLeService_setNotification] FIND UUID : " +gattCharacteristic.getUuid());
						mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
				}
				if( char_uuid.equals(getFullUUID("da20")) ) {
					//da20 
					mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
				}		
				// Same UUID that getFullUUID("ffe1") would build.
				if(gattCharacteristic.getUuid().equals(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"))) {
					Log.i("sunLog", "[setNotification] FIND : 0000ffe1 ------------------");
					mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
					
					BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(Descriptor.CLIENT_CHARACTERISTIC_CONFIGURATION);
					if(descriptor != null) {
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						mBluetoothGatt.writeDescriptor(descriptor);
					}
				}
			}
			break;
		}
	}
	
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if( device.getName() == null) return;
			Log.d("sunLog", "[LeScanCallback_onLeScan] device name : "+device.getName());
			// The toUpperCase call has no effect before equalsIgnoreCase. "alcofind" and
			// "AlcoFind" both match, but "ALCOFIND-1" does not.
			if( device.getName().toUpperCase().equalsIgnoreCase(SCAN_NAME) ){
				Log.e("sunLog", "[LeScanCallback_onLeScan] device find - "+device.getName());
				// Stopping on the first match means each scan sends at most one
				// ACTION_SCAN_DEVICE, with the address in EXTRA_DATA.
				mBluetoothAdapter.stopLeScan(this);
				
				Intent intent = new Intent(ACTION_SCAN_DEVICE);
				intent.putExtra(EXTRA_DATA, device.getAddress());
				sendBroadcast(intent);	
			}
		}
	};
	
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback(){
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			
			Log.w("sunLog", "[BluetoothGattCallback_onConnectionStateChange] - " +newState);
			// status is not checked here; newState alone decides the branch. Discovery starts
			// immediately, and its boolean start result is only logged.
			if( newState == BluetoothProfile.STATE_CONNECTED ) {
				//GATT 프로파일에 연결됨.
				mConnectionState = STATE_CONNECTED;
				String intentAction = ACTION_GATT_CONNECTED;
				broadcastUpdate(intentAction);
				Log.w("sunLog", "[BluetoothGattCallback_onConnectionStateChange] "+gatt.discoverServices());
			}else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
				//GATT 프로파일에 해제됨.
				if(mBluetoothGatt != null) {
					mBluetoothGatt.close();
					mBluetoothGatt = null;
				}
				mConnectionState = STATE_DISCONNECTED;
				mBluetoothDeviceAddress = "";
				String intentAction = ACTION_GATT_DISCONNECTED;
				broadcastUpdate(intentAction);
				
				Log.w("sunLog", "[BluetoothGattCallback_onConnectionStateChange] Disconnected server.");
			}
		}
    
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.w("sunLog", "[BluetoothGattCallback_onServicesDiscovered] status : "+status);
			// On a failed discovery, or one for a client that has since been dropped, the state stays
			// and nothing is broadcast.
			if( status == BluetoothGatt.GATT_SUCCESS && gatt == mBluetoothGatt) {
				//서비스를 발견함.
				mConnectionState = STATE_DISCOVERED;
				//characteristic notification 설정
				setNotification();
				
				//서비스 발견 알림
				Intent intent = new Intent(ACTION_CONNECT_ADDRESS);
				// The address recorded by connect is sent with ACTION_CONNECT_ADDRESS before the
				// generic discovered action, and both go out after setNotification has requested
				// its setup.
				intent.putExtra(EXTRA_DATA, mBluetoothDeviceAddress);
				sendBroadcast(intent);				
				
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			}
		}
    	
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if(status == BluetoothGatt.GATT_SUCCESS ){
				Log.i("sunLog", "-----------------------------------------------------");
				
				byte[] data = characteristic.getValue();
				StringBuilder str = new StringBuilder();
				// Each byte becomes two uppercase hex digits and a space; Formatter treats a
				// negative byte as unsigned. For example, {0x0A, (byte)0xFF} gives "0A FF ".
				for( byte databyte : data ) str.append(String.format("%02X ", databyte));
				Log.i("sunLog", "[onCharacteristicRead] uuid - "+characteristic.getUuid());
				Log.i("sunLog", "[onCharacteristicRead] value - "+str.toString());				
				
				/*data를 받으면 알림 발생 ACTION_DATA_AVAILABLE, notification 은 이벤트 발생하면 메시지로 달라고 부탁하느 것인데 데이터를 받는 이벤트는 여기서 받으므로*/
				broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
			}
		}
     
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			
			Log.i("sunLog", "-----------------------------------------------------");
			Log.i("sunLog", "[onCharacteristicChanged] uuid - "+characteristic.getUuid());
			byte[] data = characteristic.getValue();
			
			StringBuilder str = new StringBuilder();
			for( byte databyte : data ) str.append(String.format("%02X ", databyte));
			Log.i("sunLog", "[onCharacteristicChanged] data - "+str.toString());
			
			// Notified values go through the same broadcast as reads. The broadcast carries no
			// UUID, so receivers can tell sources apart only by EXTRA_STATUS.
			broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
		}
    	
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

			// Only logs successful writes; nothing is broadcast for them.
			if(status == BluetoothGatt.GATT_SUCCESS ){
				Log.w("sunLog", "-----------------------------------------------------");
				
				byte[] data = characteristic.getValue();
				StringBuilder str = new StringBuilder();
				for( byte databyte : data ) str.append(String.format("%02X ", databyte));
				Log.w("sunLog", "[onCharacteristicWrite] uuid - "+characteristic.getUuid());
				Log.w("sunLog", "[onCharacteristicWrite] value - "+str.toString());				
			}
		}
	};
	
	private void broadcastUpdate(final String action){
		Log.d("sunLog", "[BluetoothLeService_broadcastUpdate] action : "+action);
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}
	
	/**
	 * EXTRA_STATUS is 4 for da04 and 0 for every other UUID, da01 included. Nothing is sent when
	 * the value is null or empty.
	 */
	private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic){
		Intent intent = new Intent(action);
		UUID uuid = characteristic.getUuid();
		byte[] data = characteristic.getValue();
		int nStatus = 0;
		if( uuid.equals(getFullUUID("da01"))) {
			nStatus = 0;
		} else if( uuid.equals(getFullUUID("da04")) ) {
			nStatus = 4;
		}
		
		if(data != null && data.length > 0){
			StringBuilder str = new StringBuilder();
			for( byte databyte : data ) str.append(String.format("%02X ", databyte));
			intent.putExtra(EXTRA_STATUS, nStatus);
			intent.putExtra(EXTRA_DATA, data);
	
			sendBroadcast(intent);
		}
	}
	
	// Sends the command byte matching the given device status to the da20 characteristic
	public static void setChangeStatus(final BluetoothLeService bluetoothLeService, int _value){
		// Does nothing unless services have been discovered. Each listed status code maps to one
		// command pair written to da20. writeCharacteristic keeps only the first byte of the pair,
		// so 0x0F sends 0x0B followed by the current date, time and alarm limit. Codes not listed
		// send nothing.
		if( bluetoothLeService == null || !bluetoothLeService.isConnectionState()) return;
		
		Log.i("sunLog", "-----------------------------------------------------");
		Log.i("sunLog", "[setChangeStatus] status - "+_value);
			
		switch(_value){
		case 0x02:
			bluetoothLeService.writeCharacteristic("da20", new byte[]{(byte)0x01, (byte)0x01});
			break;
		case 0x06:
			bluetoothLeService.writeCharacteristic("da20", new byte[]{(byte)0x05, (byte)0x05});
			break;
		case 0x08:
			bluetoothLeService.writeCharacteristic("da20", new byte[]{(byte)0x06, (byte)0x06});
			break;
		case 0x09:
			bluetoothLeService.writeCharacteristic("da20", new byte[]{(byte)0x07, (byte)0x07});
			break;
		case 0x0B:
			bluetoothLeService.writeCharacteristic("da20", new byte[]{(byte)0x08, (byte)0x08});
			break;
		case 0x0C:
			bluetoothLeService.writeCharacteristic("da20", new byte[]{(byte)0x09, (byte)0x09});
			break;
		case 0x0F:
			bluetoothLeService.writeCharacteristic("da20", new byte[]{(byte)0x0B, (byte)0x0B});
			break;
		case 0x10:
			bluetoothLeService.writeCharacteristic("da20", new byte[]{(byte)0x4B, (byte)0x4B});
			break;
		case 0x11:
			bluetoothLeService.writeCharacteristic("da20", new byte[]{(byte)0x4C, (byte)0x4C});
			break;
		
		case 0x14:
			bluetoothLeService.writeCharacteristic("da20", new byte[]{(byte)0x51, (byte)0x51});
			break;
		case 0x15:
			bluetoothLeService.writeCharacteristic("da20", new byte[]{(byte)0x61, (byte)0x61});
			break;
		case 0x16:
			bluetoothLeService.writeCharacteristic("da20", new byte[]{(byte)0x71, (byte)0x71});
			break;
	
		}
	}
	
	/**
	 * Writes _data unchanged, unlike writeCharacteristic, which builds its own timestamped packet.
	 * The logged boolean only says the write was queued; the outcome arrives in
	 * onCharacteristicWrite.
	 */
	public void writeSingleCharacteristic(String uuid, byte[] _data ){
		if(mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w("sunLog", "BluetoothAdapter not initialized");
			return;
		}
		
		UUID serv_uuid = getFullUUID("ffe0");
		UUID char_uuid = getFullUUID(uuid);
		
		BluetoothGattService service = mBluetoothGatt.getService(serv_uuid);
		if( service != null ){
			BluetoothGattCharacteristic chracteristic = service.getCharacteristic(char_uuid);
			if( chracteristic != null ){
				chracteristic.setValue(_data);

				boolean succ = mBluetoothGatt.writeCharacteristic(chracteristic);
				
				StringBuilder str = new StringBuilder();
				for( byte databyte : _data ) str.append(String.format("%02X ", databyte));
							
				Log.w("sunLog", "write Single char [ "+uuid+" : "+str.toString()+" ] : "+succ);
			}
		}
	}
	
	// Packet: status, year (high, low), month, day, hour, minute, alarm limit
	public void writeCharacteristic(String uuid, byte[] _status) {
		if( mBluetoothAdapter == null || mBluetoothGatt == null ){
			Log.w("sunLog", "BluetoothAdapter not initialized");
			return;
		}
		
		// Only _status[0] is read, so a one-byte array is enough, but an empty array throws here.
		byte[] data = new byte[8];
		data[0] = _status[0];
		
		Calendar today = Calendar.getInstance();
		int nYear = today.get(Calendar.YEAR);
		// Calendar months count from zero, so adding one gives 1 to 12.
		int nMonth = today.get(Calendar.MONTH)+1;
		int nDay = today.get(Calendar.DATE);
		int nHour = today.get(Calendar.HOUR_OF_DAY);
		int nMin = today.get(Calendar.MINUTE);
		// The array starts zeroed, so |= acts as plain assignment. The year is split big-endian
		// across two bytes: a year of 0x07D0 gives 0x07 then 0xD0.
		data[1] |= (byte)(((nYear & 0x0000FF00) >> 8 ) & 0xFF);
		data[2] |= (byte)( nYear & 0x000000FF );
		data[3] |= (byte)( nMonth & 0x000000FF);
		data[4] |= (byte)( nDay & 0x000000FF );
		data[5] |= (byte)( nHour & 0x000000FF );
		data[6] |= (byte)( nMin & 0x000000FF );
		// Only the low byte is kept, so a limit above 255 wraps; for example, 300 is sent as 44.
		data[7] |= (byte)( mAlarmLimit & 0x000000FF );
		
		UUID serv_uuid = getFullUUID("ffe0");
		UUID char_uuid = getFullUUID(uuid);
		
		BluetoothGattService service = mBluetoothGatt.getService(serv_uuid);
		if( service != null ){
			BluetoothGattCharacteristic chracteristic = service.getCharacteristic(char_uuid);
			if( chracteristic != null ){
				chracteristic.setValue(data);

				// Like the single write, this returns whether the write was queued, not whether
				// the device accepted it.
				boolean succ = mBluetoothGatt.writeCharacteristic(chracteristic);
				
				StringBuilder str = new StringBuilder();
				for( byte databyte : data ) str.append(String.format("%02X ", databyte));
							
				Log.w("sunLog", "write char [ "+uuid+" : "+str.toString()+" ] : "+succ);
			}
		}
	}
	
	/**
	 * Static, so it can run without a bound service. It removes the bond of every paired device
	 * whose name contains SCAN_NAME by calling the non-public removeBond through reflection. A
	 * failure is logged and the loop moves on to the next device.
	 */
	public static void removeBondBleDevice(Activity _activity )
	{
		BluetoothManager bluetoothManager = (BluetoothManager) _activity.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		
		if( pairedDevices.size() > 0 )
		{
			for( BluetoothDevice device : pairedDevices )
			{
				if( device.getName() != null && device.getName().contains(SCAN_NAME) )
				{
					try
					{
						Method m = device.getClass().getMethod("removeBond",(Class[]) null);
						m.invoke(device, (Object[]) null);
					} catch( Exception e )
					{ 
						Log.e("sunLog", "AAAA : "+e.getMessage());
					}
				}
			}
		}
	}
}
