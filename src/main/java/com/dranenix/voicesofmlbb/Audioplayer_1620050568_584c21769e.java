package com.dranenix.voicesofmlbb;

/**
 * Screen Audioplayer_1620050568_584c21769e: its
 * helpers (AudioplayerDownloadListener, AudioplayerTrackInfoCallback,
 * AudioplayerTrackInfoFailedRunnable and AudioplayerTrackInfoLoadedRunnable) use the track-info
 * members of TrackInfoDialogActivity. It has no layout, playlist or launcher entry.
 */
public class Audioplayer_1620050568_584c21769e extends TrackInfoDialogActivity {}
