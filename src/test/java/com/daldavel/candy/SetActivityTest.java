/*
 * Checks that SetActivity's choice dialogs write the Candy preferences and that WelcomeActivity
 * reads them back into DataSet. It also checks that reset asks before restoring defaults. open
 * clicks a button and returns the newest AlertDialog, which each step then reads or clicks.
 */
package com.daldavel.candy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {
	private SetActivity activity;

	private AlertDialog open(int button) {
		activity.findViewById(button).performClick();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private SharedPreferences prefs() {
		return activity.getSharedPreferences("Candy", 0);
	}

	@Test
	public void choicesAreSavedAndReadBackByTheMenu() throws Exception {
		DataSet.music = true;
		DataSet.count = 1;
		// From target 24 on, a world-readable preferences file throws at getSharedPreferences.
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 24;
		activity = Robolectric.buildActivity(SetActivity.class).setup().get();
		AlertDialog music = open(R.id.setmusic_btn);
		// Item 0 is checked while music is on. Picking item 1 saves the choice at once and closes
		// the dialog.
		assertEquals(0, music.getListView().getCheckedItemPosition());
		shadowOf(music).clickOnItem(1);
		assertFalse(music.isShowing());
		assertFalse(prefs().getBoolean("isMusic", true));
		// Level item 2 is stored as count 3 and shown checked again when the dialog reopens.
		shadowOf(open(R.id.level_btn)).clickOnItem(2);
		assertEquals(3, prefs().getInt("count", 0));
		assertEquals(2, open(R.id.level_btn).getListView().getCheckedItemPosition());
		activity.findViewById(R.id.save_btn).performClick();
		assertTrue(activity.isFinishing());

		// Setting DataSet back to defaults first shows that the values come from the saved
		// preferences, not from memory.
		DataSet.music = true;
		DataSet.count = 1;
		WelcomeActivity welcome = WelcomeActivityTest.launch().get();
		assertFalse(DataSet.music);
		assertEquals(3, DataSet.count);
		// With music off, the welcome screen never starts a player.
		assertNull(WelcomeActivityTest.music(welcome).player);
	}

	@Test
	public void resetAsksFirstAndKeepsVibration() {
		activity = Robolectric.buildActivity(SetActivity.class).setup().get();
		// Every key gets a non-default value, so the reset's effect on each one is visible.
		prefs().edit().putBoolean("isMusic", false).putBoolean("vibrator", true).putInt("count", 3)
				.putInt("style", 2).commit();
		// Declining the reset leaves the preferences untouched.
		open(R.id.reset_btn).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		WelcomeActivityTest.idle(0);
		assertFalse(prefs().getBoolean("isMusic", true));
		assertEquals(3, prefs().getInt("count", 0));

		open(R.id.reset_btn).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WelcomeActivityTest.idle(0);
		assertTrue(prefs().getBoolean("isMusic", false));
		assertEquals(1, prefs().getInt("count", 0));
		assertEquals(1, prefs().getInt("style", 0));
		// Vibration is the one setting that reset leaves as it was.
		assertTrue(prefs().getBoolean("vibrator", false));
		Dialog message = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.recovery_ok),
				((TextView) message.findViewById(R.id.msg_text)).getText().toString());
		// The confirmation message closes between 1.9 s and 2.1 s after the reset.
		WelcomeActivityTest.idle(1900);
		assertTrue(message.isShowing());
		WelcomeActivityTest.idle(200);
		assertFalse(message.isShowing());
	}
}
