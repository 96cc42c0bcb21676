/*
 * Plain mutable record of one game's text fields, URLs and icon drawable.
 */
package com.daldavel.game.obj;

import android.graphics.drawable.Drawable;

public class Game {
	
	public String title;
	
	public String iconUrl;
	
	public String downloadUrl;
	
	public String gameDesc;
	
	/**
	 * Starts null and is never set from iconUrl by this class.
	 */
	public Drawable iconDrawable;
}
