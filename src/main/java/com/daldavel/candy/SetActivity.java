/*
 * Shows a settings screen whose buttons each open a single-choice dialog for music, vibration,
 * count or style, plus a reset confirmation and a close button. Each choice is written both to the
 * static fields of DataSet, which other screens read at runtime, and to the private "Candy"
 * preferences file, which WelcomeActivity loads back into DataSet on creation. One shared editor
 * field carries the writes, and every handler commits right after putting its value, so a choice
 * is saved the moment it is picked rather than by the save button.
 */
package com.daldavel.candy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class SetActivity extends Activity {
	private Button setMusicBtn;
	private Button setVBtn;
	private Button levelBtn;
	private Button styleBtn;
	private Button saveBtn;
	private Button resetBtn;
	private SharedPreferences preferences;
	/**
	 * Editor shared by all dialog handlers; the music and reset handlers replace it with a fresh
	 * edit() before writing, the others reuse the one made in onCreate, and each handler calls
	 * commit itself.
	 */
	private SharedPreferences.Editor editor;
	private int mode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);
		// 绑定控件
		setMusicBtn = (Button) findViewById(R.id.setmusic_btn);
		setVBtn = (Button) findViewById(R.id.setv_btn);
		levelBtn = (Button) findViewById(R.id.level_btn);
		styleBtn = (Button) findViewById(R.id.style_btn);
		resetBtn = (Button) findViewById(R.id.reset_btn);
		saveBtn = (Button) findViewById(R.id.save_btn);

		mode = Context.MODE_PRIVATE;
		// Same file name and mode that WelcomeActivity reads, so the keys written here ("isMusic",
		// "vibrator", "count", "style") are what it loads into DataSet on its next creation.
		preferences = getSharedPreferences("Candy", mode);
		editor = preferences.edit();

		// 设置音乐的选择框
		setMusicBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int i;
				// Maps the boolean to the checked row: true checks row 0 (on), false checks row 1;
				// the callback below reverses the mapping.
				if (DataSet.music) {
					i = 0;
				} else {
					i = 1;
				}
				new AlertDialog.Builder(SetActivity.this)
						.setIcon(R.drawable.p1)
						.setTitle(R.string.music)
						.setSingleChoiceItems(R.array.musicItem, i,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										if (which == 0) {
											DataSet.music = true;
											editor = preferences.edit();
											editor
													.putBoolean(
															"isMusic",
															true);
										} else {
											DataSet.music = false;
											editor = preferences.edit();
											editor
													.putBoolean(
															"isMusic",
															false);
										}
										// The new value is already in DataSet.music, which
										// WelcomeActivity.onResume checks to decide whether to
										// loop its music, so returning there applies it.
										editor.commit();
										dialog.dismiss();
									}
								}).setNegativeButton(R.string.cancel_btn, null)
						.show();
			}

		});
		// 设置振动
		setVBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int i;
				// Same row mapping as the music dialog: true checks row 0.
				if (DataSet.vibrator) {
					i = 0;
				} else {
					i = 1;
				}
				new AlertDialog.Builder(SetActivity.this)
						.setIcon(R.drawable.p2)
						.setTitle(R.string.vibrator)
						.setSingleChoiceItems(R.array.vibratorItem, i,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										if (which == 0) {
											DataSet.vibrator = true;
											editor
													.putBoolean(
															"vibrator",
															DataSet.vibrator);
										} else {
											DataSet.vibrator = false;
											editor
													.putBoolean(
															"vibrator",
															DataSet.vibrator);
										}
										dialog.dismiss();
										// commit runs synchronously inside this same callback, so
										// dismissing first does not lose the write.
										editor.commit();
									}
								}).setNegativeButton(R.string.cancel_btn, null)
						.show();
			}
		});
		// 难度选择
		levelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// count is stored 1-based while rows are 0-based, so count 3 checks row 2, and
				// picking row 2 stores 3 back.
				new AlertDialog.Builder(SetActivity.this).setIcon(R.drawable.p3)
						.setTitle(R.string.count).setSingleChoiceItems(
								R.array.countItem, DataSet.count - 1,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										DataSet.count = which + 1;
										editor.putInt(
												"count",
												DataSet.count);
										editor.commit();
										dialog.dismiss();
									}
								}).setNegativeButton(R.string.cancel_btn, null)
						.show();
			}
		});
		// 风格选择
		styleBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same 1-based to 0-based shift as the count dialog: style 1 checks row 0, and
				// picking row 0 stores 1.
				new AlertDialog.Builder(SetActivity.this).setIcon(R.drawable.p4)
						.setTitle(R.string.style).setSingleChoiceItems(
								R.array.styleItem, DataSet.style - 1,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										DataSet.style = which + 1;
										editor.putInt("style",
												DataSet.style);
										editor.commit();
										dialog.dismiss();
									}
								}).setNegativeButton(R.string.cancel_btn, null)
						.show();
			}
		});
		// 恢复默认设置
		resetBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(
						SetActivity.this);
				mBuilder.setTitle(R.string.recovery_title);
				mBuilder.setMessage(R.string.recovery_msg);
				mBuilder.setIcon(R.drawable.p5);
				mBuilder.setPositiveButton(R.string.ok_btn,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Restores music on, style 1 and count 1 in both DataSet and the
								// preferences, writes them in one commit, then shows a
								// confirmation through MyControl.
								DataSet.music = true;
								DataSet.style = 1;
								DataSet.count = 1;
								editor = preferences.edit();
								editor
										.putBoolean("isMusic",
												true);
								editor.putInt("style", 1);
								editor.putInt("count", 1);
								editor.commit();
								MyControl
										.showDialog(R.string.recovery_ok, 2000,
												0, SetActivity.this);
							}
						});
				mBuilder.setNegativeButton(R.string.cancel_btn, null);
				mBuilder.show();
			}
		});
		// 保存退出
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Nothing is written here; every choice was committed when made, so finishing just
				// closes this screen.
				finish();
			}
		});
	}
}
