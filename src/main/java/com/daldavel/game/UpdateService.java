/*
 * Started with apponly_link and apponly_title extras. It downloads on a worker thread, then on the
 * main thread hands the saved file to the package installer and stops itself. download is static
 * and is also used by GameAdapter for icons.
 */
package com.daldavel.game;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

/**
 * 下载 apponly_link 到 SD 卡上的 apponly_title.apk，然后交给安装程序
 */
public class UpdateService extends Service {
	/**
	 * Created with the service on the main thread, so results posted to it run there.
	 */
	private Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String link = intent.getStringExtra("apponly_link");
		final File file = new File(Environment.getExternalStorageDirectory(),
				intent.getStringExtra("apponly_title") + ".apk");
		new Thread(new Runnable() {
			public void run() {
				boolean done = download(link, file);
				handler.post(new Runnable() {
					public void run() {
						if (done) {
							Intent install = new Intent(Intent.ACTION_VIEW);
							install.setDataAndType(Uri.fromFile(file),
									"application/vnd.android.package-archive");
							// Needed because the activity is started from a Service, which has no
							// task of its own.
							install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(install);
						}
						// Runs whether or not the download worked. Stopping with startId stops the
						// service only if no later start is pending.
						stopSelf(startId);
					}
				});
			}
		}).start();
		// The service is not restarted after being killed.
		return START_NOT_STICKY;
	}

	public static boolean download(String link, File file) {
		file.getParentFile().mkdirs();
		try (InputStream in = new URL(link).openStream();
				OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			// read returns -1 at end of stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			return true;
		} catch (Exception e) {
			Log.i("AppONLY SDK", "download of " + link + " failed", e);
			// Removes the partial file so a cache check on file.exists() never takes a truncated
			// download.
			file.delete();
			return false;
		}
	}
}
