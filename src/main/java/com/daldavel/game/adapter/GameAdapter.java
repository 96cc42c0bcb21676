/*
 * Backs a list of Game rows whose views are built in code. The constructor starts a background
 * fetch for each game that has no icon yet. Each fetch reuses or downloads a cached file, decodes
 * it off the main thread, and posts back through handler to set game.iconDrawable and refresh the
 * list. getView shows whatever icon is present at that moment.
 */
package com.daldavel.game.adapter;

import java.io.File;
import java.util.List;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldavel.game.UpdateService;
import com.daldavel.game.obj.Game;
import com.daldavel.game.util.ApponlyUtil;

/**
 * 推荐游戏列表：图标、名称、介绍。图标在后台线程下载，缓存在 iconCacheDir
 */
public class GameAdapter extends BaseAdapter {
	private Context context;
	private List<Game> gameList;
	private Handler handler = new Handler();

	public GameAdapter(Context context, List<Game> gameList) {
		this.context = context;
		this.gameList = gameList;
		// Games that already carry an icon are not fetched again.
		for (Game game : gameList)
			if (game.iconDrawable == null)
				loadIcon(game);
	}

	public int getCount() {
		return gameList.size();
	}

	public Object getItem(int position) {
		return gameList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Game game = gameList.get(position);
		// Sizes are in dp scaled by ApponlyUtil.density: density 2 gives 16 px padding and a 96 px
		// icon.
		int pad = (int) (8 * ApponlyUtil.density);
		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(pad, pad, pad, pad);
		ImageView icon = new ImageView(context);
		icon.setImageDrawable(game.iconDrawable);
		int size = (int) (48 * ApponlyUtil.density);
		row.addView(icon, new LinearLayout.LayoutParams(size, size));
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setPadding(pad, 0, 0, 0);
		TextView title = new TextView(context);
		title.setText(game.title);
		title.setTextSize(18);
		texts.addView(title);
		TextView desc = new TextView(context);
		desc.setText(game.gameDesc);
		texts.addView(desc);
		row.addView(texts);
		return row;
	}

	private void loadIcon(final Game game) {
		new Thread(new Runnable() {
			public void run() {
				// The cache name is the hex of the URL's hashCode, so the same URL always maps to
				// the same file.
				File file = new File(ApponlyUtil.iconCacheDir,
						Integer.toHexString(game.iconUrl.hashCode()));
				// An existing file is reused without a network request. A failed download posts
				// nothing, and the row keeps showing no picture.
				if (file.exists() || UpdateService.download(game.iconUrl, file)) {
					final Drawable drawable = Drawable.createFromPath(file.getPath());
					// Game fields and the adapter are changed only on the main thread.
					handler.post(new Runnable() {
						public void run() {
							game.iconDrawable = drawable;
							notifyDataSetChanged();
						}
					});
				}
			}
		}).start();
	}
}
