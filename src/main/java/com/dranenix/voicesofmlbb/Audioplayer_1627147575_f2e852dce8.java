package com.dranenix.voicesofmlbb;

/**
 * Screen Audioplayer_1627147575_f2e852dce8: its
 * helpers use the track-info members of
 * TrackInfoDialogActivity. It has no layout, playlist or launcher entry.
 */
public class Audioplayer_1627147575_f2e852dce8 extends TrackInfoDialogActivity {}
