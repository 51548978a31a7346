package com.dranenix.voicesofmlbb;

/**
 * Screen Audioplayer_1583010066_3aedb43a4c: its
 * helpers use the track-info members of
 * TrackInfoDialogActivity. It has no layout, playlist or launcher entry.
 */
public class Audioplayer_1583010066_3aedb43a4c extends TrackInfoDialogActivity {}
