package com.dranenix.voicesofmlbb;

/**
 * Screen Audioplayer_1614426380_016a3e17bb: its
 * helpers use the track-info members of
 * TrackInfoDialogActivity. It has no layout, playlist or launcher entry.
 */
public class Audioplayer_1614426380_016a3e17bb extends TrackInfoDialogActivity {}
