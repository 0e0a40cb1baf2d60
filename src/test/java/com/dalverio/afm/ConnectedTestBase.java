/*
 * Before each test, starts BreathTester, builds HomeActivity through its whole lifecycle, and
 * drains the main looper after setup and again after tester.advertise(). That way the queued
 * callbacks and broadcasts have run before the test body starts. Subclasses share helpers for
 * checking which screen an activity started or whether it went home.
 */
package com.dalverio.afm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dalverio.afm.activity.HomeActivity;
import com.dalverio.afm.stub.BreathTester;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android would and lets the home screen connect to the tester stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConnectedTestBase {

	protected BreathTester tester;
	protected HomeActivity home;
	
	@Before
	public void connectHome() {
		tester = BreathTester.start(RuntimeEnvironment.getApplication());
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle();
		tester.advertise();
		idle();
	}
	
	/**
	 * Robolectric queues callbacks and broadcasts on the main looper, so tests call this after
	 * each device event before asserting.
	 */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/** Checks that from started screen last, and starts it with its intent. */
	protected static <T extends Activity> T open(Activity from, Class<T> screen) {
		// getNextStartedActivity consumes the intent, so each started screen can be checked only
		// once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The new screen is built from that same intent, so it gets the extras the first screen
		// put in.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
	
	/** Checks that from went back to the home screen, which stays under the game. */
	protected static void assertWentHome(Activity from) {
		assertEquals(HomeActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
		assertTrue(from.isFinishing());
	}
	
	protected static String text(Activity screen, int id) {
		return ((TextView)screen.findViewById(id)).getText().toString();
	}
}
