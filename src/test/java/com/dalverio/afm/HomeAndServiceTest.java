/*
 * Covers HomeActivity's connection cycle and the parts of BluetoothLeService the screens rely on.
 * That includes reconnecting after a disconnect, enabling notifications, reusing the GATT client,
 * broadcasting notifications and reads, building command packets, and pairing. service() reads the
 * instance App holds, which is the one HomeActivity bound.
 */
package com.dalverio.afm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.view.View;

import com.dalverio.afm.activity.GameMainActivity;
import com.dalverio.afm.application.App;
import com.dalverio.afm.service.BluetoothLeService;
import com.dalverio.afm.stub.BreathTester;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class HomeAndServiceTest extends ConnectedTestBase {

	private BluetoothLeService service() {
		return App.getInstance().getBLEService();
	}
	
	@Test
	public void homeConnectsAndItsGameButtonOpensTheGame() {
		assertEquals("Connected", text(home, R.id.text_home_state));
		View btnGame = home.findViewById(R.id.btn_bottom_menu_game);
		assertTrue(btnGame.isEnabled());
		
		// Opening the game leaves home unfinished, because HomeActivity overrides
		// moveToGameActivity.
		btnGame.performClick();
		open(home, GameMainActivity.class);
		assertFalse(home.isFinishing());
	}
	
	@Test
	public void homeSearchesAgainAfterADisconnect() {
		// The disconnect broadcast makes home scan again, which resets its text and disables the
		// button.
		service().disconnect();
		idle();
		assertEquals("Searching for the tester…", text(home, R.id.text_home_state));
		assertFalse(home.findViewById(R.id.btn_bottom_menu_game).isEnabled());
		
		// A scan releases a client that is still connecting, so it can't connect by itself later.
		service().connect(BreathTester.ADDRESS, false);
		List<BluetoothGatt> gatts = shadowOf(tester.getDevice()).getBluetoothGatts();
		service().scanLeDevice(true, -1);
		idle();
		assertTrue(shadowOf(gatts.get(gatts.size()-1)).isClosed());
		
		// A fresh advertisement lets the new scan find the device and connect to it.
		tester.advertise();
		idle();
		assertEquals("Connected", text(home, R.id.text_home_state));
	}
	
	@Test
	public void discoverySetsNotificationsAndConnectReusesTheClient() {
		assertTrue(service().isConnectionState());
		// The last write is ffe1's 0x2902 descriptor, switched to notifications.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, tester.getLastWrite());
		
		assertTrue(service().connect(BreathTester.ADDRESS, false));
		assertEquals(1, shadowOf(tester.getDevice()).getBluetoothGatts().size());
	}
	
	@Test
	public void notificationsAndReadsAreBroadcastWithTheirStatus() {
		// Four ACTION_DATA_AVAILABLE broadcasts follow: the start key's notification, the notified
		// device information, and one for each read, by name and by characteristic.
		tester.pressStart();
		tester.sendDeviceInfo(120, 30);
		service().readCharacteristic("da04");
		service().readCharacteristic(service().getSupportedGattServices().get(0).getCharacteristic(UUID.fromString("0000da04-0000-1000-8000-00805f9b34fb")));
		
		List<Intent> broadcasts = new ArrayList<>();
		for(Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if(BluetoothLeService.ACTION_DATA_AVAILABLE.equals(intent.getAction())) {
				broadcasts.add(intent);
			}
		}
		assertEquals(4, broadcasts.size());
		// The notification arrives with status 0 and the da04 packets with STATUS_DEVICE_INFO,
		// which is how checkDataResult tells them apart.
		int[] statuses = {0, 4, 4, 4};
		for(int i=0; i<statuses.length; i++) {
			assertEquals(statuses[i], broadcasts.get(i).getIntExtra(BluetoothLeService.EXTRA_STATUS, -1));
		}
		assertArrayEquals(new byte[]{13}, broadcasts.get(0).getByteArrayExtra(BluetoothLeService.EXTRA_DATA));
		// 120 fits in byte 1 with byte 0 at 0, and 30 is byte 2, the layout that readShort and
		// checkDataResult expect.
		assertArrayEquals(new byte[]{0, 120, 30}, broadcasts.get(3).getByteArrayExtra(BluetoothLeService.EXTRA_DATA));
	}
	
	@Test
	public void commandsGoToDa20AsEightBytePacketsOrUnchanged() {
		// mAlarmLimit is static, so it is set for this one command and reset right after. 300 is
		// 0x012C, so byte 7 should hold 0x2C, which is 44.
		BluetoothLeService.mAlarmLimit = 300;
		BluetoothLeService.setChangeStatus(service(), 17);
		BluetoothLeService.mAlarmLimit = 0;
		byte[] packet = tester.getLastWrite();
		Calendar today = Calendar.getInstance();
		assertEquals(8, packet.length);
		assertEquals(0x4C, packet[0]);
		// The year spans bytes 1 and 2, high byte first.
		assertEquals(today.get(Calendar.YEAR), ((packet[1] & 0xFF) << 8) | (packet[2] & 0xFF));
		// Calendar.MONTH counts from 0, so the packet's month is one more.
		assertEquals(today.get(Calendar.MONTH)+1, packet[3]);
		assertEquals(today.get(Calendar.DATE), packet[4]);
		// Only the low byte of the alarm limit fits.
		assertEquals(44, packet[7]);
		
		// A status without a command writes nothing.
		BluetoothLeService.setChangeStatus(service(), 3);
		// assertSame shows the last write is still the very same array, not merely equal bytes.
		assertSame(packet, tester.getLastWrite());
		
		// A direct write to da20 goes out byte for byte.
		service().writeSingleCharacteristic("da20", new byte[]{1, 2});
		assertArrayEquals(new byte[]{1, 2}, tester.getLastWrite());
	}
	
	@Test
	public void pairingPinAndBondRemoval() {
		BluetoothDevice device = tester.getDevice();
		// setBluetoothPairingPin also confirms the pairing on the device.
		service().setBluetoothPairingPin(device);
		assertArrayEquals("000000".getBytes(), shadowOf(device).getPin());
		assertTrue(shadowOf(device).getPairingConfirmation());
		
		shadowOf(device).setCreatedBond(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		BluetoothLeService.removeBondBleDevice(home);
		// The shadow's createBond() reports whether a bond is still held.
		assertFalse(device.createBond());
	}
}
