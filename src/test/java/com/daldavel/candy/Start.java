/*
 * Walks the app's menu against a local HTTP server and records each screen. show renders a
 * laid-out root view into a bitmap of its size and prints its flattened texts. open works out what
 * a button produced: a dialog, a share chooser or a new activity. Real sleeps give background
 * threads wall-clock time, while idle only advances the main looper's virtual clock.
 */
package com.daldavel.candy;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import apponly.AppOnlyServer;

/**
 * The app's host on these machines: starts the AppONLY stand-in, launches WelcomeActivity under
 * Robolectric and presses each menu button as a user would, printing what each screen shows and
 * saving it as target/screens/NAME.png. Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private static void show(String name, View root) throws Exception {
		System.out.println("== " + name + ":" + texts(root));
		// Needs a laid-out root, since a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		new File("target/screens").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static String texts(View view) {
		// A visible TextView or ImageView ends the walk on that branch. isShown also checks
		// ancestors, so the children of a hidden group add nothing.
		if (view instanceof TextView && view.isShown())
			return " [" + ((TextView) view).getText() + "]";
		if (view instanceof ImageView && view.isShown())
			return " [picture]";
		String texts = "";
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts += texts(((ViewGroup) view).getChildAt(i));
		return texts;
	}

	private static void open(String name, Activity menu, int button) throws Exception {
		menu.findViewById(button).performClick();
		WelcomeActivityTest.idle(0);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		// No new activity means the click opened a dialog, which is drawn from its window's decor
		// view.
		if (intent == null) {
			show(name, ShadowDialog.getLatestDialog().getWindow().getDecorView());
		} else if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
			Intent share = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			System.out.println("== " + name + ": chooser [" + share.getStringExtra(Intent.EXTRA_SUBJECT) + "] ["
					+ share.getStringExtra(Intent.EXTRA_TEXT) + "]");
		} else {
			// Builds the named activity from the same intent the menu sent, so its extras reach
			// it.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity screen = Robolectric.buildActivity(type, intent).setup().get();
			// One second lets delayed posts on the new screen run before it is drawn.
			WelcomeActivityTest.idle(1000);
			show(name, screen.getWindow().getDecorView());
		}
	}

	@Test
	public void start() throws Exception {
		// Started before the launch so the app's first requests find it, and stopped in finally so
		// the port is freed even when a step fails.
		HttpServer server = AppOnlyServer.start(8765, new File("stubs/apponly/apps.txt"));
		try {
			Activity menu = WelcomeActivityTest.launch().get();
			// not saved as a picture: a view drawn here stays at its animation's first frame
			System.out.println("== welcome:" + texts(menu.getWindow().getDecorView()));
			// The sleep lets network threads finish in real time. idle then covers the 3.5 s logo
			// delay and runs the results those threads posted.
			Thread.sleep(500);
			WelcomeActivityTest.idle(3500);
			Dialog update = ShadowDialog.getLatestDialog();
			// An update dialog appears only when the server offers one, so its absence is not a
			// failure.
			if (update != null) {
				show("update", update.getWindow().getDecorView());
				update.dismiss();
			}
			show("menu", menu.getWindow().getDecorView());
			open("game", menu, R.id.startBtn);
			open("settings", menu, R.id.setBtn);
			open("about", menu, R.id.aboutBtn);
			open("share", menu, R.id.shareBtn);
			// More wall-clock time for background threads before the exit dialog is built.
			Thread.sleep(500);
			open("exit", menu, R.id.exitBtn);
		} finally {
			server.stop(0);
		}
	}
}
