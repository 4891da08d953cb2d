/*
 * Names the single way remote tracks are played; screens pass it by its ordinal.
 */
package com.telbevik.jordansandhusongs;

/**
 * How remote tracks are played: streamed from their address, the only way the screens use.
 * The screens pass the ordinal as the PLAYER_TYPE extra (0 is STREAM).
 */
public enum PlayerType {
    STREAM
}
