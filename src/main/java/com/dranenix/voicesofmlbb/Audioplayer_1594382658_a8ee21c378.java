package com.dranenix.voicesofmlbb;

/**
 * Screen Audioplayer_1594382658_a8ee21c378: its
 * helpers use the track-info members of
 * TrackInfoDialogActivity. It has no layout, playlist or launcher entry.
 */
public class Audioplayer_1594382658_a8ee21c378 extends TrackInfoDialogActivity {}
