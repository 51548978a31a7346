package com.dranenix.voicesofmlbb;

/**
 * Screen Audio269633: its helpers
 * (Audio269633DownloadListener, Audio269633ErrorRunnable, Audio269633ShowInfoRunnable and
 * Audio269633TrackInfoCallback) use the track-info members of TrackInfoDialogActivity. It has no
 * layout, playlist or launcher entry.
 */
public class Audio269633 extends TrackInfoDialogActivity {}
