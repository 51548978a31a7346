package com.dranenix.voicesofmlbb;

/**
 * Screen Audioplayer_1587820520_105b255639: its
 * helpers use the track-info members of
 * TrackInfoDialogActivity. It has no layout, playlist or launcher entry.
 */
public class Audioplayer_1587820520_105b255639 extends TrackInfoDialogActivity {}
