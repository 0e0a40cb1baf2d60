/*
 * Covers the testing and result screens with a connected tester. Readings become ranked rows, and
 * a disconnect while testing goes home. The restart button and the start key open a new game only
 * while connected, and a disconnect on the result screen keeps the results. Both screens are built
 * straight from an intent holding the same three members.
 */
package com.dalverio.afm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalverio.afm.activity.GameMainActivity;
import com.dalverio.afm.activity.GameResultActivity;
import com.dalverio.afm.activity.GameTestingActivity;
import com.dalverio.afm.data.AFMGameMemberObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

public class GameResultTest extends ConnectedTestBase {

	private static ArrayList<AFMGameMemberObject> members() {
		ArrayList<AFMGameMemberObject> members = new ArrayList<>();
		// Each member starts with a result of -1f, which testing replaces with a reading.
		members.add(new AFMGameMemberObject(1, "Ann", 0.03f, -1f));
		members.add(new AFMGameMemberObject(2, "Bob", 0.02f, -1f));
		members.add(new AFMGameMemberObject(3, "Cid", 0.08f, -1f));
		return members;
	}
	
	private GameTestingActivity testing() {
		Intent intent = new Intent().putParcelableArrayListExtra(GameTestingActivity.INTENT_GAME_TESTER_LIST, members());
		return Robolectric.buildActivity(GameTestingActivity.class, intent).setup().get();
	}
	
	private GameResultActivity result() {
		Intent intent = new Intent().putParcelableArrayListExtra(GameResultActivity.INTENT_GAME_TESTER_RESULT_LIST, members());
		return Robolectric.buildActivity(GameResultActivity.class, intent).setup().get();
	}
	
	@Test
	public void readingsOfThreePlayersAreRankedWithATieSharingItsRank() {
		GameTestingActivity testing = testing();
		assertEquals("Player 1: Ann, blow now", text(testing, R.id.text_game_testing_tester));
		// Readings are in thousandths, so 20 shows as 0.020 in the list below.
		tester.sendReading(20);
		idle();
		assertEquals("Player 2: Bob, blow now", text(testing, R.id.text_game_testing_tester));
		tester.sendReading(10);
		// Two readings are sent before one idle; both broadcasts are handled in order, and the
		// third reading finishes the screen.
		tester.sendReading(100);
		idle();
		assertTrue(testing.isFinishing());
		
		GameResultActivity result = open(testing, GameResultActivity.class);
		ListView list = (ListView)result.findViewById(R.id.listview_game_result_list);
		// The gaps between guess and reading are 0.01, 0.01 and 0.02. The first two share rank 1,
		// and the third gets rank 3, not 2.
		String[][] rows = {{"1", "1", "Ann", "0.03", "0.020"}, {"1", "2", "Bob", "0.02", "0.010"}, {"3", "3", "Cid", "0.08", "0.100"}};
		int[] ids = {R.id.text_list_item_game_result_rank, R.id.text_list_item_game_result_no, R.id.text_list_item_game_result_name,
				R.id.text_list_item_game_result_estimated, R.id.text_list_item_game_result_result};
		assertEquals(rows.length, list.getAdapter().getCount());
		for(int i=0; i<rows.length; i++) {
			// getView with a null convertView inflates a fresh row each time.
			View row = list.getAdapter().getView(i, null, list);
			for(int j=0; j<ids.length; j++) {
				assertEquals(rows[i][j], ((TextView)row.findViewById(ids[j])).getText().toString());
			}
		}
	}
	
	@Test
	public void disconnectWhileTestingGoesHome() {
		GameTestingActivity testing = testing();
		tester.disconnect();
		idle();
		assertWentHome(testing);
	}
	
	@Test
	public void restartAndStartKeyOpenANewGameWhileConnectedElseHomeAsBackDoes() {
		GameResultActivity result = result();
		result.findViewById(R.id.btn_game_result_restart).performClick();
		open(result, GameMainActivity.class);
		
		result = result();
		result.onBackPressed();
		assertWentHome(result);
		
		result = result();
		// The start key on the tester works like the restart button.
		tester.pressStart();
		idle();
		open(result, GameMainActivity.class);
		
		// Once disconnected, the same restart button sends the screen home instead.
		tester.disconnect();
		idle();
		result = result();
		result.findViewById(R.id.btn_game_result_restart).performClick();
		assertWentHome(result);
	}
	
	@Test
	public void disconnectKeepsTheResultAndHidesTheDevice() {
		GameResultActivity result = result();
		assertEquals(View.VISIBLE, result.findViewById(R.id.text_game_result_test_number).getVisibility());
		tester.disconnect();
		idle();
		// The result screen stays open after a disconnect; only the game button and the device
		// lines change.
		assertFalse(result.isFinishing());
		assertFalse(result.findViewById(R.id.btn_bottom_menu_game).isEnabled());
		assertEquals(View.GONE, result.findViewById(R.id.text_game_result_test_number).getVisibility());
		assertEquals(View.GONE, result.findViewById(R.id.text_game_result_calibration_reminder).getVisibility());
	}
}
