package com.dranenix.voicesofmlbb;

/**
 * Screen Audioplayer_1620050465_d07dbc4743: its
 * helpers (AudioPlayerItemListener, AudioPlayerLoadRunnable, AudioPlayerTrackErrorRunnable and
 * AudioPlayerTrackInfoListener) use the track-info members of TrackInfoDialogActivity. It has no
 * layout, playlist or launcher entry.
 */
public class Audioplayer_1620050465_d07dbc4743 extends TrackInfoDialogActivity {}
