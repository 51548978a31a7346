package com.dranenix.voicesofmlbb;

/**
 * Screen Audioplayer_1627147398_eb6ad0a1fc: its
 * helpers use the track-info members of
 * TrackInfoDialogActivity. It has no layout, playlist or launcher entry.
 */
public class Audioplayer_1627147398_eb6ad0a1fc extends TrackInfoDialogActivity {}
