/*
 * Checks a server for a newer build of the host app and fetches a list of recommended games, then
 * shows both in dialogs. Each constructor starts background threads that run the two Runnables.
 * These fetch JSON over HTTP GET, read the body as a string and parse it. An update offer goes to
 * myHandler as a Message so its dialog is built on the Handler's thread. The parsed game list
 * lands in static fields that the static showGameList reads later. SharedPreferences timestamps
 * limit each network check to once per 24 hours.
 */
package com.daldavel.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.daldavel.game.adapter.GameAdapter;
import com.daldavel.game.obj.Game;
import com.daldavel.game.util.ApponlyUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApponlyManager {
	private Context context;
	private Activity activity;
	/**
	 * Static, so the last instance built decides whether showGameList offers the list; the
	 * one-argument constructor leaves it as it was, initially true.
	 */
	private static boolean ifGetGameList = true;
	/**
	 * Replaced as a whole by parseGamesJson on a worker thread; volatile lets the UI thread see
	 * the new reference. It is null until a parse finishes.
	 */
	private static volatile List<Game> gameList;
	
	
	/**
	 * Message code the update thread uses to ask myHandler for the update dialog.
	 */
	private final int UPDATE_DOWN = 1;
	private Runnable updateRunnable = new Runnable() {
		public void run() {
			SharedPreferences appOnlyPrefs = context.getSharedPreferences("AppONLY SDK", Context.MODE_PRIVATE);
			// The window is 24*60*60*1000 = 86,400,000 ms, and the default of 0 makes the first
			// run always check. The time is stored only when the dialog is shown, so a failed
			// request or a result of 0 or below lets the next construction check again.
			if (System.currentTimeMillis() > appOnlyPrefs.getLong("update_time", 0) + 24 * 60 * 60 * 1000) {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					
					String packageName = context.getPackageName();
					int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
					// The URL template takes the package name and the installed version code, so
					// the server can compare versions.
					String url = String.format(ApponlyUtil.urlUpdate,
							packageName, versionCode);
					HttpGet httpGet = new HttpGet(url);
					HttpResponse httpResponse = httpClient.execute(httpGet);
					Log.d("AppONLY SDK", httpResponse.getStatusLine().toString());
					HttpEntity entity = httpResponse.getEntity();
					if (entity != null) {
						InputStream inputStream = entity.getContent();
						String jsonString = convertStreamToString(inputStream);
						parseUpdateJsonString(jsonString);
					}
				} catch (Exception e) {
					Log.i("AppONLY SDK",
							"Caught ClientProtocolException in update()", e);
				}
			}
		}
	};
	
	/**
	 * Prefers the cached list JSON and refetches only when the cache is missing or more than a day
	 * old.
	 */
	private Runnable getGameListRunnable = new Runnable() {
		public void run() {
			SharedPreferences appOnlyPrefs = context.getSharedPreferences("AppONLY SDK", Context.MODE_PRIVATE);
			String jsonString = appOnlyPrefs.getString("game_list", null);
			if (System.currentTimeMillis() > appOnlyPrefs.getLong("get_list_time", 0) + 24 * 60 * 60 * 1000 || TextUtils.isEmpty(jsonString)) {
				try {
					String packageName = context.getPackageName();
					HttpClient httpClient = new DefaultHttpClient();
					String url = String.format(ApponlyUtil.urlGameList,
							packageName);
					HttpGet httpGet = new HttpGet(url);
					HttpResponse httpResponse = httpClient.execute(httpGet);
					Log.d("AppONLY SDK", httpResponse.getStatusLine().toString());
					HttpEntity entity = httpResponse.getEntity();
					if (entity != null) {
						InputStream inputStream = entity.getContent();
						jsonString = convertStreamToString(inputStream);
						// parseGameListJsonString logs JSON errors itself, so the body below is
						// cached and the fetch time reset even if the body does not parse or
						// reports a result of 0.
						parseGameListJsonString(jsonString);
						SharedPreferences.Editor editor = appOnlyPrefs.edit();
						editor.putString("game_list", jsonString);
						editor.putLong("get_list_time", System.currentTimeMillis());
						editor.commit();
					}
				} catch (Exception e) {
					Log.i("AppONLY SDK", "Caught ClientProtocolException in getGameList()", e);
					// After a failure, jsonString still holds the cached copy, or the new body if
					// reading had finished, so a stale list is used rather than none.
					if (jsonString != null)
						parseGameListJsonString(jsonString);
				}
			} else {
				if (jsonString != null)
					parseGameListJsonString(jsonString);
			}
		}
	};
	
	/**
	 * A Handler made without a Looper binds to the thread that constructs this instance, so the
	 * dialog is built there and not on the download thread.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {   
		     switch (msg.what) {
		     case UPDATE_DOWN:
		    	String desc = msg.getData().getString("desc");
		    	final String downloadURL = msg.getData().getString("download_url");
		    	final String appName = msg.getData().getString("app_name");
		    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    	builder.setTitle("应用程序有新版本更新")
		    		.setMessage("最新版本：" + desc)
		    		.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int whichButton) {
							Toast.makeText(context, "\"" + appName + "\"开始下载", Toast.LENGTH_SHORT).show();
							Intent updateIntent = new Intent(context, UpdateService.class);
							updateIntent.putExtra("apponly_title", appName);
							updateIntent.putExtra("apponly_link", downloadURL);
							Log.v("downloadURL", downloadURL);
							context.startService(updateIntent);
						}
					})
					.setNegativeButton("以后再说", null)
					.show();
		    		// Stamping the time here starts the 24-hour gap once the offer is shown,
		    		// whichever button the user then picks.
		    		SharedPreferences appOnlyPrefs = context.getSharedPreferences("AppONLY SDK", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = appOnlyPrefs.edit();
					editor.putLong("update_time", System.currentTimeMillis());
					editor.commit();
		     }
		     super.handleMessage(msg);
		  }
	};

	/**
	 * Each flag chooses whether its thread starts. The icon cache dir is set first because
	 * ApponlyUtil holds it statically.
	 */
	public ApponlyManager(Activity activity, boolean isUpdate, boolean isGetGameList) {
		this.activity = activity;
		context = activity.getApplicationContext();
		ApponlyUtil.getDensity(activity);
		ApponlyUtil.iconCacheDir = ApponlyUtil.iconCacheRoot + context.getPackageName() + "/";
		ifGetGameList = isGetGameList;
		if (isUpdate)
			updateGame();
		if (isGetGameList)
			getGameList();
	}
	
	/**
	 * Acts like the three-argument form with both flags true, except that ifGetGameList is not
	 * reset.
	 */
	public ApponlyManager(Activity activity) {
		this.activity = activity;
		context = activity.getApplicationContext();
		ApponlyUtil.iconCacheDir = ApponlyUtil.iconCacheRoot + context.getPackageName() + "/";
		ApponlyUtil.getDensity(activity);
		updateGame();
		getGameList();
	}
	
	private void updateGame() {		
		new Thread(updateRunnable).start();
	}
	
	private void getGameList() {
		new Thread(getGameListRunnable).start();
	}
	
	/**
	 * Reads the whole body with the default charset and ends every line with "\n", so "a\r\nb"
	 * becomes "a\nb\n".
	 */
	private String convertStreamToString(InputStream is) {
	    /*
	     * To convert the InputStream to String we use the
	     * BufferedReader.readLine() method. We iterate until the BufferedReader
	     * return null which means there's no more data to read. Each line will
	     * appended to a StringBuilder and returned as String, or null if
	     * reading or closing the stream fails.
	     */
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    String result = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	        result = sb.toString();
	    } catch (IOException e) {
	        Log.i("AppONLY SDK", "Caught IOException in convertStreamToString()", e);
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	        	Log.i("AppONLY SDK", "Caught IOException in convertStreamToString()", e);
	        	return null;
	        }
	    }
	    return result;
	}
	
	private void parseUpdateJsonString(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			int result = json.getInt("result");
			// Only a positive result offers an update. If desc or download_url is missing, the
			// lookup throws and is logged, and no dialog appears.
			if (result > 0) {
				String desc = json.getString("desc");
				String downloadURL = json.getString("download_url");
				String appName = "";
				// A failed label lookup leaves the app name empty rather than dropping the update.
				try {
					appName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.loadLabel(context.getPackageManager()).toString();
				} catch (PackageManager.NameNotFoundException e) {
				}
				
				// The values reach the Handler's thread in a Bundle under the keys handleMessage
				// reads.
				Message message = new Message();
				message.what = UPDATE_DOWN;
				Bundle bundle = new Bundle();
				bundle.putString("desc", desc);
				bundle.putString("download_url", downloadURL);
				bundle.putString("app_name", appName);
				message.setData(bundle);
				myHandler.sendMessage(message);
			}
		} catch (Exception e) {
			Log.i("AppONLY SDK", "Caught JSONException in parseUpdateJsonString()", e);
		}
	}
	
	/**
	 * A result of 0 or below leaves gameList untouched, so an earlier list stays in use.
	 */
	private void parseGameListJsonString(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			int result = json.getInt("result");
			if (result > 0) {
				JSONArray games = json.getJSONArray("games");
				parseGamesJson(games);
			}
		} catch (JSONException e) {
			Log.i("AppONLY SDK", "Caught JSONException in parseUpdateJsonString()", e);
		}
	}
	
	/**
	 * Parsing stops at the first entry missing a required field. If the third entry lacks "title",
	 * only the first two are kept, and that partial list is still published.
	 */
	private void parseGamesJson(JSONArray json) {
		List<Game> games = new ArrayList<Game>();
		try {
			for (int i = 0; i < json.length(); i++) {
				JSONObject jsonGame = json.getJSONObject(i);
				if (jsonGame != null) {
					Game game = new Game();
					game.iconUrl = jsonGame.getString("icon_url");
					game.title = jsonGame.getString("title");
					game.gameDesc = jsonGame.getString("desc");
					game.downloadUrl = jsonGame.getString("download_url");
					games.add(game);
				}
			}
		} catch (JSONException e) {
			Log.i("AppONLY SDK", "JSONException in parsing gameList JSON. This may or may not be fatal.", e);
		}
		gameList = games;
	}
	
	/**
	 * 显示推荐列表
	 * @param activity
	 * @param showExitBtn 是否显示退出按钮
	 */
	public static void showGameList(final Activity activity, boolean showExitBtn) {
		// Falls back to a plain exit-confirm dialog when the list is turned off or no parse has
		// finished yet, for example right after launch.
		if (ifGetGameList && gameList != null) {
			GameAdapter adapter = new GameAdapter(activity, gameList);
			AlertDialog.Builder listBuilder = new AlertDialog.Builder(activity);
			listBuilder.setTitle("以下游戏更精彩")
				.setAdapter(adapter ,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A click hands the chosen game's title and link to UpdateService, with
						// the same extras the update dialog uses.
						Toast.makeText(activity, "\"" + gameList.get(which).title + "\"开始下载", Toast.LENGTH_SHORT).show();
						Intent updateIntent = new Intent(activity, UpdateService.class);
						updateIntent.putExtra("apponly_title", gameList.get(which).title);
						updateIntent.putExtra("apponly_link", gameList.get(which).downloadUrl);
						activity.startService(updateIntent);
					}
			});
			// Exit ends the whole process through System.exit(0). Without showExitBtn the dialog
			// has only the list.
			if (showExitBtn) {
				listBuilder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						System.exit(0);
					}
				}).setNegativeButton("取消", null);
			}
			listBuilder.show();
		} else {
			new AlertDialog.Builder(activity)
				.setTitle("退出程序")
				.setMessage("您确定要退出程序吗？")
				.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						System.exit(0);
					}
				}).setNegativeButton("取消", null)
				.show();
		}
	}
}
