/*
 * Declares a single constant, STREAM, the only value a lookup by name can return.
 */
package com.dranenix.voicesofmlbb;

/**
 * How a screen's tracks are played; stored by name in the podcast preferences.
 */
public enum PlayerType {
	STREAM
}
