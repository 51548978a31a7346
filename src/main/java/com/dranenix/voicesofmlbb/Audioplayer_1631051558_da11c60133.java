package com.dranenix.voicesofmlbb;

/**
 * Screen Audioplayer_1631051558_da11c60133: its
 * helpers use the track-info members of
 * TrackInfoDialogActivity. It has no layout, playlist or launcher entry.
 */
public class Audioplayer_1631051558_da11c60133 extends TrackInfoDialogActivity {}
