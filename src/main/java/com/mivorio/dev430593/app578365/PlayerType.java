package com.mivorio.dev430593.app578365;

/**
 * How a remote episode is played: STREAM plays it from its URL; DOWNLOAD fetches it into the audio
 * cache first and plays it from there. Stored by name under "DEFAULT_PLAY_MODE".
 */
public enum PlayerType {
    /**
     * Saved by name, so renaming a constant loses the stored choice.
     */
    STREAM,
    DOWNLOAD
}
