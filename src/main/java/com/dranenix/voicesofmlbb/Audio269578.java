package com.dranenix.voicesofmlbb;

/**
 * Screen Audio269578: its helpers
 * use the track-info members of TrackInfoDialogActivity. It has no layout,
 * playlist or launcher entry.
 */
public class Audio269578 extends TrackInfoDialogActivity {}
