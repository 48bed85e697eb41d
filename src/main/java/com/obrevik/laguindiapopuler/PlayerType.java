/*
 * Single playback mode; its ordinal, 0, is the value of the PLAYER_TYPE extra.
 */
package com.obrevik.laguindiapopuler;

/**
 * How tracks are played. Its ordinal is the PLAYER_TYPE extra.
 */
public enum PlayerType {
	STREAM
}
