package com.dranenix.voicesofmlbb;

/**
 * Screen Audio269616: its helpers
 * use the track-info members of TrackInfoDialogActivity. It has no layout,
 * playlist or launcher entry.
 */
public class Audio269616 extends TrackInfoDialogActivity {}
