/*
 * Runs the game's entry screen: on the first creation in a process it plays a logo animation for
 * 3.5 seconds and then swaps in the menu layout, while later creations show the menu at once. On
 * creation it copies the saved settings from the "Candy" preferences into DataSet's static fields,
 * defaulting to music on, vibration off, style 1 and count 1. Delayed work, the menu switch and
 * the title wobble loop, all runs on one Handler so onDestroy can cancel it in one call. Menu
 * buttons start the game, settings and about screens, share a text, or quit.
 */
package com.daldavel.candy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import com.admogo.AdMogoManager;
import com.daldavel.game.ApponlyManager;

public class WelcomeActivity extends Activity {//继承于Activity类
	private Button startBtn; // 开始游戏按钮
	private Button exitBtn; // 退出按钮
	private Button setBtn; // 设置按钮
	private Button aboutBtn;// 关于按纽
	private Button shareBtn;// 分享游戏按纽
	private ImageView titleImg;// 游戏标图片
	private ImageView logo;
	private SharedPreferences preferences;
	/**
	 * Static, so it survives activity recreation within the process; once cleared, later onCreate
	 * calls skip the logo.
	 */
	private static boolean isShowLogo=true;
	
	private RotateAnimation left, right;// 用于图标的摇晃效果
	private Animation logoShow;//logo动画
	private boolean music = false;// 是否有音乐背景
	private AssetsSound welcomeMusic;//背景音乐
	/**
	 * Single handler for showMenu, startAnim and the wobble runnables; onDestroy clears everything
	 * posted to it.
	 */
	final Handler mHandler = new Handler();
	private Context context = this;
	private int mode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		new ApponlyManager(this);
		mode = Context.MODE_PRIVATE;
		welcomeMusic = new AssetsSound("welcome",context);
		// 获取首选项对象       
		preferences = getSharedPreferences("Candy", mode);
		DataSet.music = preferences.getBoolean(
				"isMusic", true);
		DataSet.vibrator = preferences.getBoolean(
				"vibrator", false);
		DataSet.style = preferences.getInt(
				"style", 1);
		DataSet.count = preferences.getInt(
				"count", 1);
		if (isShowLogo) {
			isShowLogo=false;
			logo = (ImageView) findViewById(R.id.logo);
			logoShow = AnimationUtils.loadAnimation(context, R.anim.logoshow);
			logo.startAnimation(logoShow);
			// 3500 ms lets the logo animation play before showMenu replaces the whole content
			// view, which discards the logo layout.
			mHandler.postDelayed(showMenu, 3500);
		} else {
			// Posted rather than run directly, so the menu is built on a later message pass after
			// onCreate returns.
			mHandler.post(showMenu);
		}
	}
	
	Runnable showMenu = new Runnable() {
		@Override
		public void run() {
			// 加载界面，并实例化相关控件
			setContentView(R.layout.index);
			// These lookups must follow setContentView(R.layout.index), since the ids belong to
			// the menu layout, not the welcome layout.
			titleImg = (ImageView) findViewById(R.id.title);
			startBtn = (Button) findViewById(R.id.startBtn);
			exitBtn = (Button) findViewById(R.id.exitBtn);
			setBtn = (Button) findViewById(R.id.setBtn);
			aboutBtn = (Button) findViewById(R.id.aboutBtn);
			shareBtn = (Button) findViewById(R.id.shareBtn);
			// 两个动画效果的切换　
			left = new RotateAnimation(5f, -5f, Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			right = new RotateAnimation(-5f, 5f, Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			// Both rotations swing between +5 and -5 degrees around the view centre (0.5 of its
			// width and height) over 1000 ms; the loop alternates them.
			left.setDuration(1000);
			right.setDuration(1000);
			// Delays the first wobble 200 ms after the menu appears; startAnim then hands over to
			// the rightAnim and leftAnim pair.
			mHandler.postDelayed(startAnim, 200);
			// 设置开始按钮事件
			startBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					Bundle bundle=new Bundle();
					// The game screen receives this under the key "music"; the value comes from
					// this class's own music field, not from DataSet.music.
					bundle.putBoolean("music", music);
					intent.putExtras(bundle);
					intent.setClass(WelcomeActivity.this, LLKanActivity.class);
					startActivity(intent);
				}
			});
			// 设置设置按钮事件
			setBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(WelcomeActivity.this, SetActivity.class);
					startActivity(intent);
				}
			});
			// 设置关于按钮事件
			aboutBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(WelcomeActivity.this, AboutActivity.class);
					startActivity(intent);
				}
			});
			shareBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");

					intent.putExtra(
							Intent.EXTRA_SUBJECT,
							getString(R.string.tofriend_title));

					intent.putExtra(
							Intent.EXTRA_TEXT,
							getString(R.string.tofriend_notice));
					// Wraps the send intent in a chooser titled with this activity's title, so the
					// user picks which app shares the subject and text.
					startActivity(Intent.createChooser(intent, getTitle()));
				}
			});
			exitBtn.setOnClickListener(new View.OnClickListener() {// 设置退出按钮事件
						public void onClick(View v) {
							quitGame();
						}
					});

		}
	};


	/**
	 * rightAnim and leftAnim repost each other on the same handler, so the wobble keeps
	 * alternating until onDestroy removes them. Each turn is 1000 ms left, then 800 ms
	 * until the next left.
	 */
	Runnable rightAnim = new Runnable() {
		@Override
		public void run() {
			titleImg.startAnimation(right);
			mHandler.postDelayed(leftAnim, 800);
		}
	};

	Runnable leftAnim = new Runnable() {
		@Override
		public void run() {
			titleImg.startAnimation(left);
			mHandler.postDelayed(rightAnim, 1000);
		}
	};
	Runnable startAnim = new Runnable() {
		@Override
		public void run() {
			titleImg.startAnimation(left);
			mHandler.postDelayed(rightAnim, 1000);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Requiring repeat count 0 limits quitGame to the first press event, so holding the key
		// does not call it again; the method returns false for every key and never calls super.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			quitGame();
		}
		return false;
	}

	/**
	 * 退出游戏
	 */
	private void quitGame() {
		ApponlyManager.showGameList(this, true);
		AdMogoManager.clear();
	}
	@Override
	protected void onPause() {
		// Stopping on pause and checking DataSet.music on resume means a music change made in
		// SetActivity takes effect on return.
		welcomeMusic.stop();
		super.onPause();
	}
	@Override
	protected void onResume() {
		if (DataSet.music)
			welcomeMusic.loop();
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		// Passing null removes every pending runnable, ending the wobble loop, which would
		// otherwise repost itself forever and keep touching titleImg.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
