/*
 * The README's start command: starts the app under Robolectric, as Android would, with the
 * breath-tester stand-in switched on, and prints what the home screen shows while the app finds
 * the tester and connects. It is not one of the tests.
 */
package com.dalverio.afm.stub;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.dalverio.afm.R;
import com.dalverio.afm.activity.HomeActivity;
import com.dalverio.afm.service.BluetoothLeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	private String mShown = "";
	
	@Test
	public void start() {
		BreathTester tester = BreathTester.start(RuntimeEnvironment.getApplication());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		runAndShow(home);
		System.out.println("[tester] advertising as " + BreathTester.NAME + " at " + BreathTester.ADDRESS);
		tester.advertise();
		runAndShow(home);
		tester.sendDeviceInfo(120, 30);
		runAndShow(home);
		System.out.println("[home] device: " + BluetoothLeService.mTestNumber + ", " + BluetoothLeService.mCalibrationDday);
	}
	
	/** Runs the app's queued work one step at a time, printing the screen whenever it changes. */
	private void runAndShow(HomeActivity home) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		show(home);
		while(!looper.isIdle()) {
			looper.runOneTask();
			show(home);
		}
	}
	
	private void show(HomeActivity home) {
		String shown = ((TextView)home.findViewById(R.id.text_home_state)).getText()
				+ " (game button " + (home.findViewById(R.id.btn_bottom_menu_game).isEnabled() ? "enabled" : "disabled") + ")";
		if(!shown.equals(mShown)) {
			System.out.println("[home] " + shown);
			mShown = shown;
		}
	}
}
