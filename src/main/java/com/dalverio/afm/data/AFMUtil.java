/*
 * Turns a broadcast status and its bytes into a BluetoothData, and on the way stores the device
 * information as text in BluetoothLeService's static fields. Multi-byte numbers are big-endian and
 * are read by readShort.
 */
package com.dalverio.afm.data;

import com.dalverio.afm.service.BluetoothLeService;

/**
 * Reads the packets that BluetoothLeService broadcasts as ACTION_DATA_AVAILABLE.
 */
public class AFMUtil {

	public static final int STATUS_DEVICE_INFO = 4;
	public static final int STATE_RESULT = 12;
	public static final int STATE_ERROR = 14;
	
	/**
	 * status: the device's state (byte 0 of a da01 packet), or STATUS_DEVICE_INFO for da04.
	 * error: the error code of a STATE_ERROR packet. value: the reading of a STATE_RESULT packet.
	 */
	public static class BluetoothData {
		public int status;
		public int error;
		public float value;
	}
	
	/**
	 * da04 (status 4) holds the test count in bytes 0-1 and the days left until calibration in
	 * byte 2; they are kept in BluetoothLeService.mTestNumber and mCalibrationDday. Any other
	 * status is a da01 packet whose byte 0 is the device's state. Null or empty data gives null.
	 */
	public static BluetoothData checkDataResult(int status, byte[] data) {
		if(data == null || data.length == 0) {
			return null;
		}
		
		BluetoothData btData = new BluetoothData();
		if(status == STATUS_DEVICE_INFO) {
			btData.status = STATUS_DEVICE_INFO;
			// For bytes 01 F4 1E, readShort gives (1 << 8) | 244 = 500, and byte 2 gives 30.
			BluetoothLeService.mTestNumber = "Tests " + readShort(data, 0);
			BluetoothLeService.mCalibrationDday = "Calibration D-" + (data[2] & 0xFF);
			return btData;
		}
		
		// Masking with 0xFF reads the byte as 0 to 255, so states above 127 don't turn negative.
		btData.status = data[0] & 0xFF;
		if(btData.status == STATE_RESULT) {
			// Thousandths, so 00 2D is 0.045.
			btData.value = readShort(data, 1) / 1000f;
		} else if(btData.status == STATE_ERROR) {
			btData.error = data[1] & 0xFF;
		}
		return btData;
	}
	
	/**
	 * Needs two bytes starting at offset; a shorter array throws ArrayIndexOutOfBoundsException.
	 */
	private static int readShort(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 8) | (data[offset+1] & 0xFF);
	}
}
