/*
 * Covers the two setup screens with a connected tester: choosing the player count, filling member
 * rows, and starting a round by button or start key. It also covers status writes to the device,
 * going home on disconnect, back moves and error dialogs. GameMemberActivity is built from an
 * intent carrying the number of testers, and fill types into one of its rows.
 */
package com.dalverio.afm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalverio.afm.activity.GameMainActivity;
import com.dalverio.afm.activity.GameMemberActivity;
import com.dalverio.afm.activity.GameTestingActivity;
import com.dalverio.afm.data.AFMGameMemberObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

public class GameSetupTest extends ConnectedTestBase {

	private GameMemberActivity member(int testers) {
		Intent intent = new Intent().putExtra(GameMemberActivity.INTENT_GAME_TESTER_NUMBER, testers);
		return Robolectric.buildActivity(GameMemberActivity.class, intent).setup().get();
	}
	
	private static void fill(GameMemberActivity member, int row, String name, String guess) {
		// Rows are the children of list_game_member in order, so row 0 is the first member.
		View view = ((LinearLayout)member.findViewById(R.id.list_game_member)).getChildAt(row);
		((TextView)view.findViewById(R.id.edittext_list_item_game_member_name)).setText(name);
		((TextView)view.findViewById(R.id.edittext_list_item_game_member_estimated)).setText(guess);
	}
	
	@Test
	public void chosenCountReachesTheMemberRowsWithTheDeviceInformation() {
		// Home's receiver stores this device information in BluetoothLeService's static fields
		// before any game screen exists.
		tester.sendDeviceInfo(120, 30);
		idle();
		home.findViewById(R.id.btn_bottom_menu_game).performClick();
		GameMainActivity main = open(home, GameMainActivity.class);
		assertEquals("1 players", text(main, R.id.btn_game_main_number));
		assertEquals("Tests 120", text(main, R.id.text_game_test_number));
		
		main.findViewById(R.id.btn_game_main_number).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog preselects index 0, which matches the default of one player.
		assertEquals(0, dialog.getListView().getCheckedItemPosition());
		// Index 2 is the third item, so the button reads 3 players.
		shadowOf(dialog).clickOnItem(2);
		assertEquals("3 players", text(main, R.id.btn_game_main_number));
		
		main.findViewById(R.id.btn_btn_game_main_next).performClick();
		GameMemberActivity member = open(main, GameMemberActivity.class);
		assertEquals(3, ((LinearLayout)member.findViewById(R.id.list_game_member)).getChildCount());
		// The calibration text reached this screen from the packet sent at the start of the test.
		assertEquals("Calibration D-30", text(member, R.id.text_game_member_calibration_reminder));
	}
	
	@Test
	public void startNeedsEveryRowAndHandsTheListToTesting() {
		GameMemberActivity member = member(2);
		fill(member, 0, "Ann", "0.03");
		member.findViewById(R.id.btn_game_member_start).performClick();
		// The second row is still empty, so start opens nothing.
		assertNull(shadowOf(member).getNextStartedActivity());
		
		// A guess that is not a number holds the screen too.
		fill(member, 1, "Bob", ".");
		member.findViewById(R.id.btn_game_member_start).performClick();
		assertNull(shadowOf(member).getNextStartedActivity());
		
		fill(member, 1, "Bob", "0.02");
		member.findViewById(R.id.btn_game_member_start).performClick();
		Intent intent = shadowOf(member).getNextStartedActivity();
		assertEquals(GameTestingActivity.class.getName(), intent.getComponent().getClassName());
		
		// The list crosses to the next screen as a parcel.
		Parcel parcel = Parcel.obtain();
		// This round trip runs AFMGameMemberObject's writeToParcel and, on the way back, its
		// CREATOR.
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent received = Intent.CREATOR.createFromParcel(parcel);
		// Without this class loader, the unparcelled extras could not find AFMGameMemberObject's
		// CREATOR.
		received.setExtrasClassLoader(AFMGameMemberObject.class.getClassLoader());
		ArrayList<AFMGameMemberObject> list = received.getParcelableArrayListExtra(GameTestingActivity.INTENT_GAME_TESTER_LIST);
		// Members are numbered from 1, so the second row gets number 2.
		assertEquals(2, list.get(1).getNumber());
		assertEquals("Bob", list.get(1).getName());
		assertEquals(0.02f, list.get(1).getValue(), 0f);
	}
	
	@Test
	public void startKeyDoesWhatStartDoes() {
		GameMemberActivity member = member(1);
		fill(member, 0, "Ann", "0.03");
		tester.pressStart();
		idle();
		assertEquals(GameTestingActivity.class.getName(), shadowOf(member).getNextStartedActivity().getComponent().getClassName());
	}
	
	@Test
	public void screensWriteTheirStatusWhileConnectedAndGoHomeWhenNot() {
		GameMainActivity main = Robolectric.buildActivity(GameMainActivity.class).setup().get();
		// Each setup screen writes a status packet when it opens; only the first byte is checked.
		assertEquals(0x4B, tester.getLastWrite()[0]);
		GameMemberActivity member = member(1);
		assertEquals(0x4C, tester.getLastWrite()[0]);
		
		tester.disconnect();
		idle();
		assertWentHome(main);
		assertWentHome(member);
		
		// A screen opened while disconnected goes home at once and hides the test count.
		GameMainActivity resumedUnconnected = Robolectric.buildActivity(GameMainActivity.class).setup().get();
		assertWentHome(resumedUnconnected);
		assertEquals(View.GONE, resumedUnconnected.findViewById(R.id.text_game_test_number).getVisibility());
	}
	
	@Test
	public void backMovesAndTheBackgroundHidesTheKeyboard() {
		GameMainActivity main = Robolectric.buildActivity(GameMainActivity.class).setup().get();
		main.findViewById(R.id.btn_game_back).performClick();
		assertWentHome(main);
		
		GameMemberActivity member = member(1);
		InputMethodManager imm = (InputMethodManager)member.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(member.findViewById(R.id.edittext_list_item_game_member_name), 0);
		// A tap on the background hides the soft keyboard shown above.
		member.findViewById(R.id.layout_game_member_bg).performClick();
		assertFalse(shadowOf(imm).isSoftInputVisible());
		member.findViewById(R.id.btn_game_member_back).performClick();
		// Back on the member screen returns to GameMainActivity, not home.
		open(member, GameMainActivity.class);
	}
	
	@Test
	public void deviceErrorShowsTheDialog() {
		member(1);
		// An error packet with code 7 reaches BaseActivity.showErrorDialog, which puts the code
		// into the message.
		tester.sendError(7);
		idle();
		assertEquals("The tester reported an error (code 7).", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
