/*
 * Shows a short untitled message in a dialog with a transparent window background and dismisses it
 * after a delay.
 */
package com.daldavel.candy;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class MyControl {
	/**
	 * 在屏幕中央向下 y 像素处显示无边框提示，time 毫秒后消失
	 */
	public static void showDialog(int textId, int time, int y, Activity activity) {
		View view = activity.getLayoutInflater().inflate(R.layout.message, null);
		((TextView) view.findViewById(R.id.msg_text)).setText(textId);
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.getAttributes().y = y;
		dialog.show();
		// new Handler() binds to the calling thread's Looper, so callers must be on a looper
		// thread such as the UI thread. The dismissal runs after time ms whether or not the user
		// has touched the dialog.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				dialog.dismiss();
			}
		}, time);
	}
}
