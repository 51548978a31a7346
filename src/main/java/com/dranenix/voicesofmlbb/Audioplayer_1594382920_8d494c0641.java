package com.dranenix.voicesofmlbb;

/**
 * Screen Audioplayer_1594382920_8d494c0641: its
 * helpers use the track-info members of
 * TrackInfoDialogActivity. It has no layout, playlist or launcher entry.
 */
public class Audioplayer_1594382920_8d494c0641 extends TrackInfoDialogActivity {}
