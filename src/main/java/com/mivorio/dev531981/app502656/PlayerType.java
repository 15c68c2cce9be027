/*
 * Names the player kinds; STREAM is the only one.
 */
package com.mivorio.dev531981.app502656;

/**
 * The kind of player a screen uses. The screens start with STREAM and refresh the value from
 * PodcastPreferences in onStart.
 */
public enum PlayerType {
    STREAM
}
