/*
 * Plays the first asset in the asset root whose name starts with the given name and a dot, on one
 * looping MediaPlayer; an asset that ends in the same name without the dot never matches.
 */
package com.daldavel.candy;

import java.io.IOException;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * 循环播放 assets 下名为 name 的声音文件（任意扩展名）
 */
public class AssetsSound {
	private String name;
	private Context context;
	MediaPlayer player;

	public AssetsSound(String name, Context context) {
		this.name = name;
		this.context = context;
	}

	public void loop() {
		// Releases any earlier player first, so repeated calls replace it rather than stacking
		// players.
		stop();
		try {
			for (String file : context.getAssets().list("")) {
				if (file.startsWith(name + ".")) {
					AssetFileDescriptor fd = context.getAssets().openFd(file);
					player = new MediaPlayer();
					player.setDataSource(fd.getFileDescriptor(),
							fd.getStartOffset(), fd.getLength());
					fd.close();
					player.setLooping(true);
					player.prepare();
					player.start();
					return;
				}
			}
		} catch (IOException e) {
			// Having no matching asset is not an error: the loop just ends and nothing plays. Only
			// I/O failures reach this log.
			Log.w("AssetsSound", "cannot play " + name, e);
		}
	}

	public void stop() {
		// Does nothing when no player exists, and leaves player null afterwards, so loop can start
		// again cleanly.
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}
}
