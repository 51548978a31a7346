package com.dranenix.voicesofmlbb;

final class Audio269561$16
        implements TrackInfoCallback
{
    private final Audio269561 owner;
    private final AudioItem item;

    Audio269561$16(com.dranenix.voicesofmlbb.Audio269561 paramActivity, AudioItem paramRadioItem)
    {
        owner = paramActivity;
        item = paramRadioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo paramTrackInfo)
    {
        // Dialog 3 is removed and every track field reset first, so nothing from an earlier track
        // survives.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackTitle = item.title;
        // Without track info, artist, album and year become empty strings, never null.
        if (paramTrackInfo != null)
        {
            owner.trackArtist = paramTrackInfo.artist;
            owner.trackAlbum = paramTrackInfo.album;
            owner.trackYear = paramTrackInfo.year;
        }
        else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackComment = "";
        owner.trackUrl = item.url;
        owner.refreshTrackInfoView();
        // Set after the view refresh and before the dialog is prepared and shown.
        owner.trackInfoReady = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
