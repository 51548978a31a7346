package com.dranenix.voicesofmlbb;

/**
 * Screen AudioActivity: its helpers
 * use the track-info members of TrackInfoDialogActivity. It has no layout,
 * playlist or launcher entry.
 */
public class AudioActivity extends TrackInfoDialogActivity {}
