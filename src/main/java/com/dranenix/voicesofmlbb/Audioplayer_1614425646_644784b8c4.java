package com.dranenix.voicesofmlbb;

/**
 * Screen Audioplayer_1614425646_644784b8c4: its
 * helpers use the track-info members of
 * TrackInfoDialogActivity. It has no layout, playlist or launcher entry.
 */
public class Audioplayer_1614425646_644784b8c4 extends TrackInfoDialogActivity {}
