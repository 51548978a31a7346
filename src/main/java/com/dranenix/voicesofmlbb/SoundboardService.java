/*
 * Changes AudioService only in the action prefix it hands back from getActionPrefix.
 */
package com.dranenix.voicesofmlbb;

/**
 * The audio service the soundboard screens bind to, with the soundboard's own actions.
 */
public class SoundboardService extends AudioService {

	@Override
	protected String getActionPrefix() {
		return "com.dranenix.voicesofmlbb.soundboard.action.";
	}
}
