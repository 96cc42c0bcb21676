package com.admogo;

/**
 * Stand-in for the AdMogo ad SDK, which is not part of this project: the game only calls
 * clear() when it exits, and no ads are shown here.
 */
public class AdMogoManager {
	public static void clear() {
	}
}
