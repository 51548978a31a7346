package com.dranenix.voicesofmlbb;

/**
 * Screen Audioplayer_1620050080_fa7f21d266: its
 * helpers use the track-info members of
 * TrackInfoDialogActivity. It has no layout, playlist or launcher entry.
 */
public class Audioplayer_1620050080_fa7f21d266 extends TrackInfoDialogActivity {}
