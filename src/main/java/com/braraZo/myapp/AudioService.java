package com.braraZo.myapp;

/**
 * Stand-in for the app's player service, which is not part of this project: it only keeps the
 * playlist that the playlist manager hands to the player, as the one playback uses.
 */
public class AudioService {

	// the playlist that playback uses
	static volatile Playlist playlist;

	/**
	 * Both just replace the playlist, so whichever call came last wins.
	 */
	public static void onPlaylistLoaded(Playlist loadedPlaylist) {
		playlist = loadedPlaylist;
	}

	public static void onPlaylistExpanded(Playlist expandedPlaylist) {
		playlist = expandedPlaylist;
	}
}
