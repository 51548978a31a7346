package com.dranenix.voicesofmlbb;

/**
 * Screen Audioplayer_1587819933_8522b276e3: its
 * helpers use the track-info members of
 * TrackInfoDialogActivity. It has no layout, playlist or launcher entry.
 */
public class Audioplayer_1587819933_8522b276e3 extends TrackInfoDialogActivity {}
