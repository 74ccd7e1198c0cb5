/*
 * Lists the ways tracks are played; there is only one.
 */
package com.fennorex.mihrajanatalfaynwsb3;

/**
 * How the audio screens play their tracks. STREAM (ordinal 0) is the PLAYER_TYPE extra 0 the
 * screens send to AudioService.
 */
public enum PlayerType {
    STREAM
}
