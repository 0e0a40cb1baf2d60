/*
 * Feeds checkDataResult one packet of each kind, then checks the returned fields and the text it
 * stores in BluetoothLeService.
 */
package com.dalverio.afm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalverio.afm.data.AFMUtil;
import com.dalverio.afm.data.AFMUtil.BluetoothData;
import com.dalverio.afm.service.BluetoothLeService;

import org.junit.Test;

public class AFMUtilTest {

	@Test
	public void readsEachPacket() {
		assertNull(AFMUtil.checkDataResult(0, null));
		assertNull(AFMUtil.checkDataResult(0, new byte[0]));
		
		// Bytes 01 F4 make 500 tests, and 1E makes 30 days.
		assertEquals(4, AFMUtil.checkDataResult(4, new byte[]{0x01, (byte)0xF4, 0x1E}).status);
		assertEquals("Tests 500", BluetoothLeService.mTestNumber);
		assertEquals("Calibration D-30", BluetoothLeService.mCalibrationDday);
		
		BluetoothData reading = AFMUtil.checkDataResult(0, new byte[]{12, 0x00, 0x2D});
		assertEquals(12, reading.status);
		assertEquals(0.045f, reading.value, 0f);
		// A state other than 12 or 14 keeps only its status; error and value stay at 0.
		assertEquals(13, AFMUtil.checkDataResult(0, new byte[]{13}).status);
		BluetoothData error = AFMUtil.checkDataResult(0, new byte[]{14, 7});
		assertEquals(14, error.status);
		assertEquals(7, error.error);
	}
}
