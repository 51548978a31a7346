package com.dranenix.voicesofmlbb;

/**
 * Screen Audioplayer_1614426298_4c39a358be: its
 * helpers use the track-info members of
 * TrackInfoDialogActivity. It has no layout, playlist or launcher entry.
 */
public class Audioplayer_1614426298_4c39a358be extends TrackInfoDialogActivity {}
