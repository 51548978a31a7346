package com.dranenix.voicesofmlbb;

/**
 * Screen Audioplayer_1614425494_c7a038fa18: its
 * helpers use the track-info members of
 * TrackInfoDialogActivity. It has no layout, playlist or launcher entry.
 */
public class Audioplayer_1614425494_c7a038fa18 extends TrackInfoDialogActivity {}
