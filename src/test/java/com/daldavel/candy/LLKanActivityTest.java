/*
 * Drives LLKanActivity under Robolectric. It deals with a chosen style and checks the pictures,
 * plays a hand-built board by taps through to victory, checks each link shape directly on
 * GameView, forces a dead board, and advances the looper clock to test the countdown. DataSet
 * fields are static and outlive a test, so setUp resets them.
 */
package com.daldavel.candy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LLKanActivityTest {
	private ActivityController<LLKanActivity> controller;
	private GameView cv;

	@Before
	public void setUp() {
		DataSet.style = 1;
		DataSet.count = 1;
		DataSet.vibrator = false;
	}

	private void start() {
		// setup runs create, start, resume and layout, so cv has a size before the first tap.
		controller = Robolectric.buildActivity(LLKanActivity.class).setup();
		cv = (GameView) controller.get().findViewById(R.id.cv);
	}

	private void tap(int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Taps the centre of cell (x, y), the inverse of onTouchEvent's mapping: cell 2 with size
		// 48 and left 0 lands at 120 px.
		cv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
				cv.left + (x + 0.5f) * cv.size, (y + 0.5f) * cv.size, 0));
	}

	/** Every cell of the board holds picture 9, but for the tiles given as picture, x, y. */
	private void board(int... tiles) {
		for (int x = 1; x <= GameView.COLS; x++)
			for (int y = 1; y <= GameView.ROWS; y++)
				cv.map[x][y] = 9;
		// Triples of picture, x, y, where picture 0 opens a cell. Example: 1, 3, 3, 1, 4, 3 puts
		// picture 1 at (3,3) and (4,3) among the 9s.
		for (int i = 0; i < tiles.length; i += 3)
			cv.map[tiles[i + 1]][tiles[i + 2]] = tiles[i];
	}

	private void clear() {
		// Zeros the ring as well as the board.
		for (int[] column : cv.map)
			Arrays.fill(column, 0);
	}

	@Test
	public void playingLinksEqualPicturesOfTheSavedStyleUntilVictory() {
		DataSet.style = 2;
		DataSet.vibrator = true;
		start();
		assertTrue(cv.size > 0);
		int[] seen = new int[25];
		for (int x = 1; x <= GameView.COLS; x++)
			for (int y = 1; y <= GameView.ROWS; y++)
				seen[cv.map[x][y]]++;
		// Style 2 uses only pictures 13-24, each an even number of times, so every picture can
		// pair off.
		for (int picture = 0; picture <= 24; picture++)
			assertTrue(picture >= 13 ? seen[picture] > 0 && seen[picture] % 2 == 0 : seen[picture] == 0);

		clear();
		cv.map[2][2] = cv.map[2][5] = 13;
		cv.map[4][2] = cv.map[6][2] = 14;
		tap(2, 2);
		// A second tap on the selected cell deselects it.
		tap(2, 2);
		assertFalse(cv.selected);
		tap(2, 2);
		// 13 and 14 differ, so this tap only moves the selection.
		tap(4, 2);
		assertTrue(cv.selected);
		assertEquals(4, cv.selX);
		tap(2, 2);
		// (2,3) and (2,4) are empty, so this straight link clears both cells and vibrates. The 14s
		// can still link afterwards, so no reshuffle moves them.
		tap(2, 5);
		assertEquals(0, cv.map[2][2]);
		assertEquals(0, cv.map[2][5]);
		assertEquals(100, shadowOf((Vibrator) controller.get().getSystemService(Context.VIBRATOR_SERVICE))
				.getMilliseconds());

		tap(4, 2);
		// (5,2) is empty, and this last pair empties the board, which opens the victory dialog.
		tap(6, 2);
		AlertDialog victory = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(controller.get().getString(R.string.victory_msg), shadowOf(victory).getMessage());
		// Play again deals a fresh board once the click's queued work has run.
		victory.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WelcomeActivityTest.idle(0);
		assertFalse(cv.isCleared());
	}

	@Test
	public void linkRule() {
		start();
		board(1, 3, 3, 1, 4, 3);
		assertTrue("neighbours", cv.link(3, 3, 4, 3));
		board(1, 3, 3, 1, 6, 3, 0, 4, 3, 0, 5, 3);
		assertTrue("straight", cv.link(3, 3, 6, 3));
		board(1, 3, 3, 1, 5, 5, 0, 4, 3, 0, 5, 3, 0, 5, 4);
		assertTrue("one turn", cv.link(3, 3, 5, 5));
		board(1, 3, 3, 1, 5, 5, 0, 4, 3, 0, 4, 4, 0, 4, 5);
		assertTrue("two turns", cv.link(3, 3, 5, 5));
		// Only (4,3), (4,4) and (5,4) are open here. Reaching (5,5) would need right, down, right,
		// down, three turns, which no pivot row or column allows.
		board(1, 3, 3, 1, 5, 5, 0, 4, 3, 0, 4, 4, 0, 5, 4);
		assertFalse("three turns", cv.link(3, 3, 5, 5));
		// Row 0 of the empty ring carries the path past the 9s between the two cells.
		board(1, 1, 1, 1, 8, 1);
		assertTrue("through the ring", cv.link(1, 1, 8, 1));
		// With every other cell holding 9, the ring cannot be reached.
		board(1, 2, 2, 1, 7, 2);
		assertFalse("blocked", cv.link(2, 2, 7, 2));
		board(1, 3, 3, 2, 4, 3);
		assertFalse("different pictures", cv.link(3, 3, 4, 3));
	}

	@Test
	public void aDeadBoardIsReshuffledWithANotice() {
		start();
		clear();
		// This 2x2 checkerboard of 1s and 2s has no link once the 3s are gone.
		cv.map[2][2] = cv.map[3][3] = 1;
		cv.map[2][3] = cv.map[3][2] = 2;
		cv.map[6][6] = cv.map[7][6] = 3;
		tap(6, 6);
		tap(7, 6);
		assertTrue(cv.canLink());
		// Reshuffling keeps the same pictures in the same cells, so they still sum to 1+1+2+2.
		assertEquals(6, cv.map[2][2] + cv.map[2][3] + cv.map[3][2] + cv.map[3][3]);
		assertEquals(controller.get().getString(R.string.isDeadNotice),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msg_text)).getText().toString());
	}

	@Test
	public void theTimeLimitFollowsTheDifficultyAndPausesWithTheGame() {
		DataSet.count = 3;
		start();
		ProgressBar pb = (ProgressBar) controller.get().findViewById(R.id.pb);
		assertEquals(180, pb.getMax());
		// Count 3 gives 180 s. After 10 s, 170 remain, the paused 10 s change nothing, and the
		// last 170 s reach 0.
		WelcomeActivityTest.idle(10000);
		assertEquals(170, pb.getProgress());
		controller.pause();
		WelcomeActivityTest.idle(10000);
		assertEquals(170, pb.getProgress());
		controller.resume();
		WelcomeActivityTest.idle(170000);
		AlertDialog timeUp = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(controller.get().getString(R.string.notime_msg), shadowOf(timeUp).getMessage());
		timeUp.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		WelcomeActivityTest.idle(0);
		assertTrue(controller.get().isFinishing());
	}
}
