package com.dranenix.voicesofmlbb;

/**
 * Screen AudioActivity, whose own class is not in the first commit: its helpers
 * use the track-info members of TrackInfoDialogActivity. It has no layout,
 * playlist or launcher entry.
 */
public class AudioActivity extends TrackInfoDialogActivity {}
