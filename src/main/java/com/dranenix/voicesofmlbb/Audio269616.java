package com.dranenix.voicesofmlbb;

/**
 * Screen Audio269616, whose own class is not in the first commit: its helpers
 * use the track-info members of TrackInfoDialogActivity. It has no layout,
 * playlist or launcher entry.
 */
public class Audio269616 extends TrackInfoDialogActivity {}
