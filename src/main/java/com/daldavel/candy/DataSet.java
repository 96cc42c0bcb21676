package com.daldavel.candy;

/**
 * 游戏设置：SetActivity 保存，WelcomeActivity 读回，游戏使用
 */
public class DataSet {
	public static boolean music = true;// 背景音乐
	public static boolean vibrator = false;// 振动
	public static int count = 1;// 难度 1-3
	/**
	 * Style 1 uses pictures 1-12 and style 2 uses pictures 13-24.
	 */
	public static int style = 1;// 图片风格 1-2
}
