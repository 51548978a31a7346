package com.dranenix.voicesofmlbb;

/**
 * Screen Audioplayer_1627147175_f8c48fbfa9: its
 * helpers use the track-info members of
 * TrackInfoDialogActivity. It has no layout, playlist or launcher entry.
 */
public class Audioplayer_1627147175_f8c48fbfa9 extends TrackInfoDialogActivity {}
