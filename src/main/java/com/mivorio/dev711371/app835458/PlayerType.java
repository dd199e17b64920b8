/*
 * Renaming a constant would change the preference value it stands for.
 */
package com.mivorio.dev711371.app835458;

/**
 * How a remote episode is played by default (PodcastPreferences' DEFAULT_PLAY_MODE): streamed, or
 * downloaded first. The names are the preference's stored values.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
