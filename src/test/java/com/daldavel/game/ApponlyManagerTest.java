/*
 * Runs the update offer, the exit game list and the offline fallbacks against a local HTTP server
 * that serves a listed apps file. Each test launches WelcomeActivity and lets the manager's
 * network threads run in real time while waitFor drives the looper. It then inspects the dialogs,
 * the started services and the manager's preferences. tearDown stops the server that a test
 * started.
 */
package com.daldavel.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.daldavel.candy.R;
import com.daldavel.candy.WelcomeActivity;
import com.daldavel.candy.WelcomeActivityTest;
import com.sun.net.httpserver.HttpServer;

import apponly.AppOnlyServer;

/** The AppONLY jobs against the stand-in in stubs/apponly, started on the address ApponlyUtil names. */
@RunWith(RobolectricTestRunner.class)
public class ApponlyManagerTest {
	private static final File APPS = new File("stubs/apponly/apps.txt");
	private HttpServer server;
	private WelcomeActivity activity;
	private Application app = RuntimeEnvironment.getApplication();
	/**
	 * The manager's own preferences file, read here to see what it recorded.
	 */
	private SharedPreferences prefs = app.getSharedPreferences("AppONLY SDK", 0);

	/** ApponlyManager's static field, which lasts from one test to the next. */
	private static Field field(String name) throws Exception {
		Field field = ApponlyManager.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	@Before
	public void setUp() throws Exception {
		// Each test starts with no kept list and ifGetGameList true.
		field("gameList").set(null, null);
		field("ifGetGameList").set(null, true);
	}

	@After
	public void tearDown() {
		// Some tests never start a server.
		if (server != null)
			server.stop(0);
	}

	private void serve(File apps) throws Exception {
		server = AppOnlyServer.start(8765, apps);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 200 times at 25 ms, about 5 s of real time. It runs due looper tasks between
		// checks so results posted from background threads can land, and fails if done never
		// holds.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			WelcomeActivityTest.idle(0);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Launches the app, waits for the game list to be fetched, and opens the exit dialog. */
	private AlertDialog exit() throws Exception {
		// By default, the launch counts as ready once get_list_time is nonzero.
		return exit(() -> prefs.getLong("get_list_time", 0) > 0);
	}

	private AlertDialog exit(BooleanSupplier ready) throws Exception {
		activity = WelcomeActivityTest.launch().get();
		waitFor(ready);
		// 3.5 s of virtual time lets the logo give way to the menu.
		WelcomeActivityTest.idle(3500);
		activity.findViewById(R.id.exitBtn).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void aNewerVersionIsOfferedAndDownloaded() throws Exception {
		serve(APPS);
		WelcomeActivityTest.launch();
		// The update dialog opens on launch without any click.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("应用程序有新版本更新", shadowOf(dialog).getTitle().toString());
		assertEquals("最新版本：1.1：新增一套图片", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WelcomeActivityTest.idle(0);
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(app.getString(R.string.app_name), intent.getStringExtra("apponly_title"));
		assertEquals("http://localhost:8765/candy.apk", intent.getStringExtra("apponly_link"));

		// startId 1 is the id the service later passes to stopSelf.
		UpdateService service = Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1).get();
		// The service stops only after the worker's result has run on the main thread.
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer receives the file the service wrote, byte for byte equal to the served
		// candy.apk.
		assertArrayEquals(Files.readAllBytes(new File(APPS.getParentFile(), "candy.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void theSameVersionIsNotOffered() throws Exception {
		File apps = File.createTempFile("apps", ".txt");
		// Changes the tab-delimited 2 field to 1, so the listed version is the same as the
		// installed one.
		Files.writeString(apps.toPath(), Files.readString(APPS.toPath()).replace("\t2\t", "\t1\t"));
		serve(apps);
		exit();
		assertEquals("以下游戏更精彩", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// update_time stays unset.
		assertEquals(0, prefs.getLong("update_time", 0));
	}

	@Test
	public void exitListsTheOtherGamesAndPickingOneDownloadsIt() throws Exception {
		prefs.edit().putLong("update_time", System.currentTimeMillis()).commit();
		serve(APPS);
		AlertDialog dialog = exit();
		assertEquals("以下游戏更精彩", shadowOf(dialog).getTitle().toString());
		ListAdapter adapter = dialog.getListView().getAdapter();
		assertEquals(2, adapter.getCount());
		// Icons arrive from background downloads, so this waits until row 1's picture is set.
		waitFor(() -> ((ImageView) ((ViewGroup) adapter.getView(1, null, null)).getChildAt(0)).getDrawable() != null);
		ViewGroup texts = (ViewGroup) ((ViewGroup) adapter.getView(1, null, null)).getChildAt(1);
		assertEquals("数独", ((TextView) texts.getChildAt(0)).getText().toString());
		assertEquals("每天一道新数独，三种难度", ((TextView) texts.getChildAt(1)).getText().toString());
		shadowOf(dialog).clickOnItem(0);
		// Picking a row starts the update service with that game's title and link.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals("五子棋", intent.getStringExtra("apponly_title"));
		assertEquals("http://localhost:8765/gomoku.apk", intent.getStringExtra("apponly_link"));
	}

	@Test
	public void withTheServerDownTheKeptListOrThePlainDialogShows() throws Exception {
		prefs.edit().putLong("update_time", System.currentTimeMillis()).commit();
		// With no server and nothing kept, exit shows the plain dialog at once.
		AlertDialog dialog = exit(() -> true);
		assertEquals("退出程序", shadowOf(dialog).getTitle().toString());

		// After one fetch while the server is up, the server stops, get_list_time is zeroed and
		// the statics are cleared. The next list can then come only from what that earlier fetch
		// left behind.
		serve(APPS);
		exit();
		server.stop(0);
		prefs.edit().putLong("get_list_time", 0).commit();
		setUp();
		dialog = exit(() -> {
			try {
				return field("gameList").get(null) != null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertEquals("以下游戏更精彩", shadowOf(dialog).getTitle().toString());
		assertEquals(2, dialog.getListView().getAdapter().getCount());

		ApponlyManager.showGameList(activity, false);
		// Passing false hides the positive button.
		assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		new ApponlyManager(activity, false, false);
		ApponlyManager.showGameList(activity, true);
		assertEquals("退出程序", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
