/*
 * Tests the welcome screen and provides helpers that the other tests reuse. launch forces a first
 * start with the logo. idle advances the main looper's virtual clock and runs what falls due.
 * music reads the private player wrapper. setUp turns DataSet.music back on because the static
 * setting outlives each test.
 */
package com.daldavel.candy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
	/** The host's settings: media files have a length, and the title wobble runs as real animations. */
	public static void host() {
		// Gives every data source a 5000 ms length so the shadow player can prepare and start.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowView.setUseRealViewAnimations(true);
	}

	/** Launches WelcomeActivity as on a first start: the logo, then the menu after 3.5 s. */
	public static ActivityController<WelcomeActivity> launch() throws Exception {
		host();
		// isShowLogo is a private static that keeps its value from an earlier launch in the same
		// JVM. Setting it true makes the logo show again.
		Field showLogo = WelcomeActivity.class.getDeclaredField("isShowLogo");
		showLogo.setAccessible(true);
		showLogo.set(null, true);
		return Robolectric.buildActivity(WelcomeActivity.class).setup();
	}

	public static void idle(long ms) {
		// Tasks due within ms run in order, and ms 0 runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static AssetsSound music(WelcomeActivity activity) throws Exception {
		Field field = WelcomeActivity.class.getDeclaredField("welcomeMusic");
		field.setAccessible(true);
		return (AssetsSound) field.get(activity);
	}

	@Before
	public void setUp() {
		DataSet.music = true;
	}

	@Test
	public void launchShowsLogoThenMenuWithLoopingMusic() throws Exception {
		ActivityController<WelcomeActivity> controller = launch();
		WelcomeActivity activity = controller.get();
		assertTrue(activity.findViewById(R.id.logo).isShown());
		// During the logo, the menu buttons are not in the view tree yet.
		assertNull(activity.findViewById(R.id.startBtn));
		AssetsSound music = music(activity);
		assertTrue(music.player.isPlaying());
		assertTrue(music.player.isLooping());
		idle(3500);
		for (int id : new int[] { R.id.startBtn, R.id.setBtn, R.id.aboutBtn, R.id.shareBtn, R.id.exitBtn })
			assertTrue(activity.findViewById(id).isShown());
		controller.pause();
		// Pause releases the MediaPlayer, and resume creates a new one on the same wrapper.
		assertNull(music.player);
		controller.resume();
		assertTrue(music.player.isPlaying());
		idle(1200);
		controller.pause().stop().destroy();
		// After destroy, neither wobble runnable may remain queued.
		assertFalse(activity.mHandler.hasCallbacks(activity.leftAnim) || activity.mHandler.hasCallbacks(activity.rightAnim));
	}

	@Test
	public void aboutOpensAboutActivityWithItsLayout() throws Exception {
		WelcomeActivity activity = launch().get();
		idle(3500);
		activity.findViewById(R.id.aboutBtn).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		// The about layout's second child holds the app name.
		assertEquals(about.getString(R.string.app_name), ((TextView) layout.getChildAt(1)).getText().toString());
	}

	@Test
	public void shareStartsAChooserWithBothTexts() throws Exception {
		WelcomeActivity activity = launch().get();
		idle(3500);
		activity.findViewById(R.id.shareBtn).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the share intent as its EXTRA_INTENT extra.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(activity.getString(R.string.tofriend_title), share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(activity.getString(R.string.tofriend_notice), share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
