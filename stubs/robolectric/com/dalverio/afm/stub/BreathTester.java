/*
 * Stand-in for the breath-alcohol tester, a Bluetooth LE device that is not rebuilt here. It plays
 * the device on Robolectric's Bluetooth shadows: it answers a scan under the name the app looks
 * for, takes the GATT connection, offers service ffe0 (da01 state, da04 device information, da20
 * commands, ffe1 with its 0x2902 descriptor), keeps what the app writes and sends what its caller
 * asks for. start() also does what Android does for the app: it grants Bluetooth and creates the
 * service that HomeActivity binds.
 */
package com.dalverio.afm.stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalverio.afm.service.BluetoothLeService;
import com.movisens.smartgattlib.Descriptor;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

public class BreathTester implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

	public static final String ADDRESS = "00:1A:7D:DA:71:13";
	public static final String NAME = "ALCOFIND";
	
	private final BluetoothAdapter mAdapter;
	private final BluetoothDevice mDevice;
	private final BluetoothGattService mService = new BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattCharacteristic mState = characteristic("da01", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
	private final BluetoothGattCharacteristic mInfo = characteristic("da04", BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
	private final BluetoothGattCharacteristic mCommand = characteristic("da20", BluetoothGattCharacteristic.PROPERTY_WRITE);
	private final BluetoothGattCharacteristic mSerial = characteristic("ffe1", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
	private BluetoothGatt mGatt;
	
	public static BreathTester start(Application app) {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
		return new BreathTester(app);
	}
	
	public BreathTester(Context context) {
		mAdapter = ((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(mAdapter).setEnabled(true);
		shadowOf(mAdapter).setBondedDevices(new HashSet<BluetoothDevice>());
		mDevice = mAdapter.getRemoteDevice(ADDRESS);
		shadowOf(mDevice).setName(NAME);
		shadowOf(mDevice).setGattConnectionInterceptor(this);
		mSerial.addDescriptor(new BluetoothGattDescriptor(Descriptor.CLIENT_CHARACTERISTIC_CONFIGURATION,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		for(BluetoothGattCharacteristic characteristic : new BluetoothGattCharacteristic[]{mState, mInfo, mCommand, mSerial}) {
			mService.addCharacteristic(characteristic);
		}
	}
	
	public BluetoothDevice getDevice() {
		return mDevice;
	}
	
	/** Answers every scan under way, as the advertising device would. */
	public void advertise() {
		for(BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(mAdapter).getLeScanCallbacks())) {
			// Every scan callback gets the same fixed signal strength of -60 and an empty scan
			// record, unlike a real advertiser, whose signal strength varies between reports and
			// whose scan record carries its advertising data.
			callback.onLeScan(mDevice, -60, new byte[0]);
		}
	}
	
	/** Takes the connection once connectGatt has returned, then offers ffe0 for discovery. */
	@Override
	public void onNewGattConnection(BluetoothGatt gatt) {
		mGatt = gatt;
		final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
		shadowGatt.addDiscoverableService(mService);
		for(BluetoothGattCharacteristic characteristic : mService.getCharacteristics()) {
			shadowGatt.allowCharacteristicNotification(characteristic);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				// As on Android, a client that the app has closed gets no callbacks.
				if(!shadowGatt.isClosed()) {
					shadowGatt.notifyConnection(ADDRESS);
				}
			}
		});
	}
	
	/** The last bytes the app wrote to a characteristic or descriptor. */
	public byte[] getLastWrite() {
		return shadowOf(mGatt).getLatestWrittenBytes();
	}
	
	/** A measured reading, in thousandths (45 is 0.045). */
	public void sendReading(int thousandths) {
		notify(mState, (byte)12, (byte)(thousandths >> 8), (byte)thousandths);
	}
	
	public void pressStart() {
		notify(mState, (byte)13);
	}
	
	public void sendError(int code) {
		notify(mState, (byte)14, (byte)code);
	}
	
	/** The device's test count and days until calibration, also answered to a read of da04. */
	public void sendDeviceInfo(int testCount, int calibrationDays) {
		notify(mInfo, (byte)(testCount >> 8), (byte)testCount, (byte)calibrationDays);
	}
	
	public void disconnect() {
		shadowOf(mGatt).notifyDisconnection(ADDRESS);
	}
	
	private void notify(BluetoothGattCharacteristic characteristic, byte... value) {
		characteristic.setValue(value);
		shadowOf(mGatt).getGattCallback().onCharacteristicChanged(mGatt, characteristic);
	}
	
	private static BluetoothGattCharacteristic characteristic(String shortUuid, int properties) {
		return new BluetoothGattCharacteristic(uuid(shortUuid), properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
	}
	
	private static UUID uuid(String shortUuid) {
		return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
	}
}
