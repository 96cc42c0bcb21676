/*
 * Runs one timed round. The progress bar holds the remaining seconds, and tick, posted on mHandler
 * once a second while running, counts it down. GameView reports each cleared pair through
 * onLinked, which either ends the round on an empty board or reshuffles a dead one with a short
 * notice. Pending ticks are removed on pause and on victory and posted again on resume, so time
 * passes only while the activity is in front.
 */
package com.daldavel.candy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

/**
 * 连连看：在限时内连掉所有相同的图片
 */
public class LLKanActivity extends Activity {
	private GameView cv;
	private ProgressBar pb;// 剩余时间
	private Button refreshBtn;
	private boolean running;// 是否在计时
	final Handler mHandler = new Handler();

	Runnable tick = new Runnable() {
		@Override
		public void run() {
			// Reposts itself only while time remains; reaching 0 stops the round and opens the
			// time-up dialog.
			pb.setProgress(pb.getProgress() - 1);
			if (pb.getProgress() > 0) {
				mHandler.postDelayed(tick, 1000);
			} else {
				running = false;
				gameOver(new AlertDialog.Builder(LLKanActivity.this)
						.setMessage(R.string.notime_msg));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		cv = (GameView) findViewById(R.id.cv);
		pb = (ProgressBar) findViewById(R.id.pb);
		refreshBtn = (Button) findViewById(R.id.refresh_btn);
		refreshBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cv.refresh();
				// A manual reshuffle can itself deal a dead board, so it goes through the same
				// check.
				checkDead();
			}
		});
		newGame();
	}

	/** 新的一局：新棋盘，按难度 300、240、180 秒 */
	private void newGame() {
		cv.newGame();
		// The bar's max is the limit in seconds, and each tick takes one step off it.
		pb.setMax(360 - 60 * DataSet.count);
		pb.setProgress(pb.getMax());
		running = true;
		startTimer();
	}

	private void startTimer() {
		// Dropping any pending tick first keeps at most one tick queued, so a resume does not
		// double the rate.
		mHandler.removeCallbacks(tick);
		// running is false once a round has ended, so a resume then does not restart the
		// countdown.
		if (running)
			mHandler.postDelayed(tick, 1000);
	}

	/** 棋盘连掉一对后调用 */
	void onLinked() {
		if (DataSet.vibrator)
			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(100);
		if (cv.isCleared()) {
			running = false;
			// Removing the pending tick keeps the time-up dialog from following the victory
			// dialog.
			mHandler.removeCallbacks(tick);
			gameOver(new AlertDialog.Builder(this).setTitle(R.string.victory_title)
					.setMessage(R.string.victory_msg));
		} else {
			checkDead();
		}
	}

	private void checkDead() {
		if (cv.reshuffleIfDead())
			MyControl.showDialog(R.string.isDeadNotice, 1500, 0, this);
	}

	/** 再来一局或返回菜单 */
	private void gameOver(AlertDialog.Builder builder) {
		// Not cancellable, so the player must pick one of the two buttons.
		builder.setCancelable(false)
				.setPositiveButton("再来一局", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						newGame();
					}
				})
				.setNegativeButton("返回菜单", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}

	@Override
	protected void onPause() {
		mHandler.removeCallbacks(tick);
		super.onPause();
	}

	@Override
	protected void onResume() {
		startTimer();
		super.onResume();
	}
}
