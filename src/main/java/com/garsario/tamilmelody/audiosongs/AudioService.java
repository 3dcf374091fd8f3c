package com.garsario.tamilmelody.audiosongs;

/**
 * The app's audio player is not among these files: this holds only the callbacks that the
 * playlist manager calls, each keeping the playlist it is given as the player's current one.
 */
public class AudioService {
    static volatile Playlist currentPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
