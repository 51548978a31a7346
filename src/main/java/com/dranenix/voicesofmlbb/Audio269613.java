/*
 * Shows a soundboard of tracks listed in resource arrays, plays them through a bound audio
 * service, and lets the user set a track as ringtone, notification or alarm sound, share it, cache
 * it or view its details. The playlist is either built directly from the resource arrays or, when
 * expandable, handled by a separate playlist manager service. That service loads, expands and
 * saves the playlist as a JSON file and reports back by local broadcast to
 * PlaylistManagerReceiver. Playback state and seek position arrive through AudioServiceReceiver.
 * The audio and cache services are reached through ServiceConnections that fill audioService and
 * cacheService, which stay null until connected, so most paths check them first. A permission flow
 * keeps the requested sound kind and track position in pendingRequestCode and pendingItemIndex
 * across the rationale dialogs, the system settings screen and the permission callback.
 */
package com.dranenix.voicesofmlbb;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the item-click and context-menu
 * listener that refreshList hands to PlaylistAdapter three times over.
 */
public class Audio269613 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the theme has not been read yet; onCreate fills it from ThemeHelper, and the share
     * paths use it to name the theme when no track text is available.
     */
    int themeIndex = -1;
    /**
     * Sound kind awaiting a permission answer (1 ringtone, 2 notification, 3 alarm), paired with
     * pendingItemIndex for the track position. Both are -1 when nothing is pending, and every exit
     * of the permission flow puts them back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences, so this starting value only holds until the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by setRepeatMode and then reused, so each new repeat message replaces the
     * text of the same toast.
     */
    private Toast toast = null;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private int sentinelX = -536870913;
    private int sentinelY = -536870913;
    /**
     * Holds the last toolbar swatch colour reported by onToolbarSwatchReady; a report of -1 leaves
     * it unchanged.
     */
    private int toolbarColor;

    /**
     * Registered in onStart for the ringtone service's success and error actions. It only tells
     * the two actions apart and changes no field of the activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean success = false;
            if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
                success = true;
            }
            else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action)) {
                success = false;
            }
        }
    }

    /**
     * Receives the playlist manager's local broadcasts from the time onStart registers it until
     * onStop removes it, and swaps the manager's current playlist into the list and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist only takes over the service when the service has no playlist or is
            // still on the old copy of this one. The check runs before playlist is replaced, so it
            // compares against the previous instance.
            if ("com.dranenix.voicesofmlbb.Audio269613.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean switchToNewPlaylist = false;
                if (audioService != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist == null || activePlaylist.isSamePlaylist(playlist)) {
                        switchToNewPlaylist = true;
                    }
                }
                // The incoming playlist takes the repeat and shuffle modes in force now, so
                // loading a saved file does not undo the user's repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio269613_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order is service first, then the list view, then a save. savePlaylist
                    // republishes this instance as the manager's current playlist and writes it
                    // back to the JSON file.
                    applyPlaylistToService(playlist);
                    refreshList();
                    savePlaylist();
                    // A service that is playing some other playlist is left alone. audioService is
                    // non-null here because switchToNewPlaylist can only be true when it was set.
                    if (switchToNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.dranenix.voicesofmlbb.Audio269613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist can be loaded, the list is rebuilt by expansion from the
                // resource arrays, which also starts the refresh animation.
                expandPlaylist();
            }
            else if ("com.dranenix.voicesofmlbb.Audio269613.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handles an expanded playlist the same way as a loaded one, but with no
                // savePlaylist call: expandPlaylist already asked the manager to save after
                // expanding. The refresh animation stops at the end.
                boolean switchToNewPlaylist = false;
                if (audioService != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist == null || activePlaylist.isSamePlaylist(playlist)) {
                        switchToNewPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio269613_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    if (switchToNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.dranenix.voicesofmlbb.Audio269613.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dranenix.voicesofmlbb.Audio269613.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds an enum constant name; valueOf throws
                // IllegalArgumentException for any other string. Only ERROR_EXPANDING has an
                // effect, which is to stop the refresh spinner.
                String sts = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (sts != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(sts);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Does nothing before the service connects or for a null playlist; with no playlist in the
        // service, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist neither matches the activity's current list nor is
                // the same list as the new one, the service keeps its own playlist and nothing is
                // handed over.
                if (!activePlaylist.matches(playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the item the service
                    // is on. Otherwise the service's current item is looked up in the new list,
                    // first as an item and then by uri. Example: active index 3 holds the playing
                    // item, so the new list gets index 3. With active index -1 and the item found
                    // at 5 in the new list, it gets 5. If the item is not found, pos stays -1 and
                    // the new list's index is left unchanged.
                    int pos = activePlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(activePlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            pos = newPlaylist.indexOf(selectedItem);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(selectedItem.uri);
                            }
                        }
                        else {
                            pos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The new instance takes over the service's current playback state before it
                // replaces the service's playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Each run flips the current-time view between visible and invisible; titleVisible holds the
     * state the next run will apply. Runs before the view has been looked up do nothing.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                        titleVisible = !titleVisible;
                    }
                }
            });

    /**
     * Gets playback broadcasts from the audio service while the activity is started; the view
     * fields it looks up lazily are nulled again in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this activity's playlist, so
            // playback of another list does not move this seek bar or change this title.
            boolean playlistIsPlaying = isPlaylistPlaying();
            if (! playlistIsPlaying) return;
            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                final int playerType = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
                // On a state change the whole list is redrawn, so each row's indicator follows the
                // new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and time view are looked up again after onStop has nulled seekBar.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        // The maximum is reset on every position update to the service's current
                        // duration, so progress stays relative to the track now loaded.
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(progress);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(progress));
                    }
                }
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                // The error text goes to the title view through setTrackTitle, which also keeps it
                // in statusText so it survives recreation.
                final String msg = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Builds share text for an item. Example: title "Song", album "Disc", artist "Band", no year
     * gives "Song (Disc, Band)". Only year "1999" gives "Song (1999)". A remote item then gets its
     * uri appended after a space. Finally the text is placed into the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                result = title;
                boolean hasInfo = false;
                // The separating space and the parentheses appear only when at least one of album,
                // artist or year is non-empty; the items inside are joined with ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    hasInfo = true;
                    result = result + " ";
                }
                if (hasInfo) {
                    result = result + "(";
                    if (hasAlbum) {
                        result = result + album;
                        if (hasArtist) {
                            result = result + ", " + artist;
                        }
                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    }
                    else {
                        if (hasArtist) {
                            result = result + artist;
                            if (hasYear) {
                                result = result + ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                result = result + year;
                            }
                        }
                    }
                    result = result + ")";
                }
                if (audioItem.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += audioItem.uri;
                }
            }
            else {
                // With no title, the uri alone is used. With neither title nor uri, the text stays
                // empty and only the listening_to wording remains.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Yields "soundboard_event".
     */
    private static String getEventName() {
        String result = "Soundboard".toLowerCase() + "_event";
        return result;
    }

    /**
     * Receiver with an empty onReceive; no code shown here registers it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings each playlist item's cache entry in line with the files on disk
     * and with what the service is playing. doInBackground returns a Boolean saying whether any
     * entry changed, and onPostExecute redraws the list only in that case. onStop cancels it
     * through cacheTask.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so this unboxing cast does not fail
            // on results from this task.
            boolean success = (Boolean) result;
            if (! isCancelled() && success) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean anyChanged = false;
            // Without a playlist or a bound cache service, nothing is checked and the result is
            // false.
            if (playlist != null && cacheService != null) {
                boolean useCacheEnabled = CachePreferences.isCacheEnabled();
                boolean stopUnwantedDownloadsEnabled = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    // When the service plays another list, nowPlaying is an empty item, so no row
                    // here counts as the playing one.
                    boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem nowPlaying = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = playlist.size();
                    // The loop tests isCancelled on each item, so cancel(true) from onStop ends
                    // the pass part way.
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean thisIsPlaying = audioItem.isSameAs(nowPlaying);
                            if (cacheService.isInCache(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // An entry flagged downloaded loses the flag when caching is
                                // disabled or its file is gone from the cache directory.
                                if (cacheItem.downloaded) {
                                    if (! (useCacheEnabled && cachedFileExists(cacheItem.fileName))) {
                                        cacheService.markDownloaded(uri, false);
                                        anyChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean ok = useCacheEnabled && cachedFileExists(cacheItem.fileName);
                                    if (ok) {
                                        cacheService.markDownloaded(uri, true);
                                    }
                                    else {
                                        cacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                boolean currentItemHasChanged = ! isPlaylistPlaying || ! thisIsPlaying;
                                // With auto-download enabled, a queued entry starts downloading,
                                // but only for cacheable items that are not live streams. This
                                // branch does not set anyDownloaded.
                                if (stopUnwantedDownloadsEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        currentItemHasChanged) {
                                    cacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
                                    anyChanged = true;
                                }
                            }
                            // The item the service is on gets STREAMING, PLAYING or PAUSED from
                            // the service; a stopped service leaves its state as it was.
                            if (isPlaylistPlaying && thisIsPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setCacheStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cacheService.setCacheStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    anyChanged = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setCacheStatus(uri, CacheItem.CacheState.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no audio service connected, only the downloaded flags and DOWNLOADED
                    // states are reconciled; playback states are left as they are.
                    final int numItems = playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.isInCache(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean ok = useCacheEnabled && cachedFileExists(cacheItem.fileName);
                                    if (! ok) {
                                        cacheService.markDownloaded(uri, false);
                                        anyChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean ok = useCacheEnabled && cachedFileExists(cacheItem.fileName);
                                    if (ok) {
                                        cacheService.markDownloaded(uri, true);
                                    }
                                    else {
                                        cacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            Boolean result = anyChanged;
            return result;
        }
    }
    /**
     * The running cache pass, if any; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;

    /**
     * Called once a track-info lookup ends. It clears the lookup state at once, then posts the
     * dialog work to handler. That handler was created with the activity, so removeDialog and
     * showDialog run on the thread that created the activity, whatever thread delivers the result.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String detail = "";
                    // A null or empty result gives the item's title alone. Otherwise the stream's
                    // song title follows two line separators below it, and the stream details fill
                    // the detail text.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = audioItem.title;
                    }
                    else {
                        String lineSep = System.getProperty("line.separator");
                        String title = result.getSongTitle();
                        if (title.length() > 0) {
                            trackInfoTitle = audioItem.title + lineSep + lineSep + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status reads as online; then come the listener counts and the
                        // bitrate, one per line.
                        String statusString = result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        detail = statusString +
                                lineSep +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                lineSep +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                lineSep +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                lineSep +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are cleared, so dialog 2 hides those sections for
                    // results produced here.
                    trackInfoShoutcast = detail;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2's onPrepareDialog fills its views from the fields set just above.
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The running lookup for dialog 3; cancelling the progress dialog, or onDestroy, cancels it
     * and clears this field.
     */
    TrackInfoTask metadataTask = null;
    /**
     * Compared with a stream uri by isNewBadHtml; a uri equal to it skips the network lookup for a
     * live stream. Saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The trackInfo fields hold the text dialog 2 displays. They are saved in onSaveInstanceState
     * and restored in onCreate, so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description, captured on save and reapplied when the dialog
     * is prepared.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is saved under "GettingTrackInfo" while a lookup
     * runs, and onPrepareDialog for dialog 3 starts the lookup from it.
     */
    AudioItem pendingItem;
    /**
     * Applies a repeat mode to the service, the local playlist and the shared preferences that
     * loadRepeatMode reads. commit writes synchronously, so a getRepeatMode call right after sees
     * the new value. A null or empty toastText shows no toast, which is how the options menu items
     * call it.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        SharedPreferences settings = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Audio269613.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }
    /**
     * True while dialog 2 should be on screen; the dialog's OK button and cancel clear it. It is
     * saved, and a restored true makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * These flags decide which context-menu entries exist and are checked again when an entry is
     * chosen; the ringtone entry also needs telephony.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;
    private boolean titleVisible = false;
    /**
     * Null until audioConnection connects, and set back to null in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * serviceBound becomes true only when the connection arrives. serviceStarted is set as soon as
     * a bind is requested, so onStart does not bind a second time while the first bind is pending.
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the track arrays describe a playlist that needs the manager's expansion; it decides
     * between loading through the manager and building the list directly.
     */
    private boolean playlistExpandable;
    /**
     * The activity's playlist. It can be replaced by the manager's playlist in
     * PlaylistManagerReceiver or by the service's own instance in onServiceConnected.
     */
    private Playlist playlist;
    private PlaylistHolder cacheLoader;
    /**
     * The refresh menu item, or null before the menu exists or when the menu has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Asks onCreateOptionsMenu to start the refresh animation once the menu item exists, for
     * starts requested before the menu was built.
     */
    private boolean progressOnReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * When set, the next ready playlist and service start the first track; onCreate clears it.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; while set, onDestroy
     * and onUserLeaveHint do not stop playback.
     */
    private boolean retainingInstance;
    /**
     * Track index from the launch intent to play once both the playlist and the service are ready;
     * -1 means none, and it is reset to -1 when used.
     */
    private int autoPlayTrack = -1;
    private static boolean sActive = true;
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation; onPause compares against it to tell leaving the screen apart
     * from a rotation.
     */
    private int initialRotation = -1;
    /**
     * The inflated view of dialog 2, read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The saved preference comes first, and loadRepeatMode falls back to OFF's name when nothing
     * is stored, so a first run gets OFF. The playlist and service fallbacks apply only when no
     * preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * The result is SEQUENTIAL on every call, since the local starts as that value. Expanders,
     * loaded playlists and the shuffle button all receive it.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * valueOf throws IllegalArgumentException if the stored string is not the name of a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            String modeString = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }
        return repeatMode;
    }
    /**
     * Reads the activity's own preferences (not the shared repeat-mode file); with no saved
     * "listIndex", the list scrolls to the top.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstVisibleItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }
    /**
     * Stores the first fully visible row. RecyclerView.NO_POSITION, as for an empty list or no row
     * fully shown, is stored as 0.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Copies the field to a local so the null check and the call use the same reference. A true
     * result only means the service holds this list, not that it is playing sound.
     */
    private boolean isPlaylistPlaying() {
        AudioService audioService = this.audioService;
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * From API 23 on, changing system sounds needs the user-granted write-settings permission;
     * earlier versions grant it at install, so the result is true there.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * One click listener serves both buttons and tells them apart by the button constant; cancel
     * covers back and outside taps.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Keeps the sound kind and position, then offers the system write-settings screen for this
     * package. OK opens it with request code 50, which onActivityResult handles. The negative
     * button or a cancel clears the pending pair.
     */
    private void showWriteSettingsRationale(int requestKind, int pos) {
        pendingRequestCode = requestKind;
        pendingItemIndex = pos;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Second gate after write-settings: the storage permission. Example: notification sound for
     * position 7 without the permission stores 2 and 7 and requests with code 2. Granting it
     * reaches onRequestPermissionsResult case 2, which calls setAsRingtone(7, TYPE_NOTIFICATION).
     * With the permission already granted, the sound is set at once.
     */
    private void setTrackAsSound(int requestKind, int pos) {
        pendingRequestCode = requestKind;
        pendingItemIndex = pos;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals the requestKind stored above,
                                        // so the callback sees the same code either way.
                                        ActivityCompat.requestPermissions(Audio269613.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestKind);
            }
        } else {
            // Kinds other than 1 to 3 set nothing, and the pending pair is cleared for every kind.
            switch (requestKind) {
                case 1: {
                    setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(pos, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }
    /**
     * An empty grantResults array, as when the request is interrupted, sets nothing. The pending
     * pair is cleared for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }
    /**
     * True for a non-null uri that differs from lastBadHtml; null gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a reported PHONE_TYPE_NONE
     * hides or blocks the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager tman = (TelephonyManager) getSystemService(android.content.Context.TELEPHONY_SERVICE);
        boolean result = tman == null || tman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks, in order: mounted storage, a playlist, a valid index, not a live stream, and
     * telephony for the ringtone type. Each failure shows a long toast. The setting itself is done
     * by SetRingtoneService, which receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsRingtone(int pos, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * If the menu item does not exist yet, progressOnReady records the request so
     * onCreateOptionsMenu can start the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        progressOnReady = (refreshItem == null);
    }

    /**
     * Also clears progressOnReady, so a later menu creation does not restart a finished animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressOnReady = false;
    }

    /**
     * The playlist is published as the manager's current one before the service starts, so the
     * SAVE action writes this instance to the JSON file.
     */
    private void savePlaylist() {
        String filename = "Audio269613_playlist.json";
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269613.PlaylistManager.action.SAVE",
                null, this, Audio269613_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        Audio269613_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Moves the playlist cursor, then has the service play that index. Without an adapter or a
     * connected service, the cursor has moved but nothing plays. If the connection has dropped, it
     * binds again using the same play intent.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", pos);
                startService(intent);
                // Cleared so the next setTrackTitle looks the title view up again.
                trackTitleView = null;
                if (! serviceBound) {
                    serviceStarted = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Negative positions are ignored; other positions play the clicked track and log a play event.
     */
    @Override
    public final void onItemClick(int pos) {
        if (pos >= 0) {
            playTrack(pos);
            final String label = getEventName();
            final String title = getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio269613");
        }
    }

    /**
     * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share) and
     * its item id carries the track position, which onContextItemSelected reads back. Example:
     * long-pressing row 5 gives items (1,5), (2,5), (3,5), with the ringtone entry present only on
     * phones.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem audioItem = playlist.getItem(pos);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269613_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        boolean result = parentChecker.isReachable(this, "material");
        return result;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen. If the permission was granted, the
     * stored request goes on to the storage-permission step; if not, the pending pair is dropped.
     * super receives every result.
     */
    @Override
    public void onActivityResult(int requestKind, int result, Intent data) {
        if (requestKind == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setTrackAsSound(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestKind, result, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int vid = view.getId();
            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The service plays the playlist's current index, or 0 without a playlist,
                    // which also hands the service a null playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    final String label = getEventName();
                    final String title = getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269613");
                }
            }
            else if (vid == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (vid == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (vid == R.id.prev) {
                // When the service holds this list it steps the track. Otherwise only the local
                // cursor moves and the list is redrawn, with no sound.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null){
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio269613.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (vid == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null){
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio269613.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (vid == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    String msg = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String msg = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (vid == R.id.indicator_repeat) {
                // Each press moves to the next mode: OFF, then ONE_TRACK, then ALL_TRACKS, then
                // back to OFF, with a toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the track position set in onCreateItemContextMenu, and the group id selects
     * the action. Position -1 and unknown groups fall through to super. Any listed group counts as
     * handled, even when its checks end it early.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int pos = menuItem.getItemId();
        boolean handled = false;
        if (pos != -1) {
            int groupId = menuItem.getGroupId();

            switch (groupId) {
                case 1: {
                    // Write-settings comes first; without it, the rationale dialog leads to the
                    // settings screen and back through onActivityResult.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setTrackAsSound(1, pos);
                        }
                        else {
                            showWriteSettingsRationale(1, pos);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setTrackAsSound(2, pos);
                        }
                        else {
                            showWriteSettingsRationale(2, pos);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setTrackAsSound(3, pos);
                        }
                        else {
                            showWriteSettingsRationale(3, pos);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareAllowed) {
                        String shareText = "";
                        int errorId = -1;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(pos);
                            if (audioItem != null) {
                                shareText = describeTrack(audioItem);
                            }
                            else {
                                errorId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else {
                            errorId = R.string.error_no_playlist;
                        }
                        // errorId stays -1 unless the playlist or the item is missing, in which
                        // case a toast replaces the share.
                        if (errorId != -1) {
                            Toast.makeText(Audio269613.this, errorId, Toast.LENGTH_LONG).show();
                        }
                        else {
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ThemeHelper.getThemeName(Audio269613.this, themeIndex));
                            }
                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Group 12 downloads without playing. When the cache service is not bound, it is
                // started with a DOWNLOAD intent instead of a direct call.
                case 12: {
                    if (this.playlist == null) break;
                    AudioItem audioItem = this.playlist.getItem(pos);
                    if (audioItem == null) break;
                    if (!audioItem.isCacheable() || audioItem.type.isLiveStream()) break;
                    Intent intent = null;
                    if (cacheService == null) {
                        intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    else {
                        cacheService.download(audioItem.uri);
                    }
                    break;
                }
                // Group 13 cancels a download only when the cache service is bound; otherwise it
                // does nothing.
                case 13: {
                    if (this.playlist == null || cacheService == null) break;
                    AudioItem audioItem = this.playlist.getItem(pos);
                    if (audioItem == null) break;
                    cacheService.cancelDownload(audioItem.uri);
                    break;
                }
                // Group 11 downloads, then plays. The play request is wrapped in a PendingIntent
                // for the cache service to fire once the file is ready. Live streams and items
                // that are not cacheable are skipped.
                case 11: {
                    if (this.playlist == null) break;
                    AudioItem audioItem = this.playlist.getItem(pos);
                    if (audioItem == null) break;
                    if (!audioItem.isCacheable() || audioItem.type.isLiveStream()) break;
                    // Fresh request codes keep each PendingIntent separate; Android reuses an
                    // existing PendingIntent whose intent differs only in extras and has the same
                    // request code.
                    int requestKind = IdGenerator.nextId();
                    PendingIntent pending = null;
                    Playlist pl = this.playlist;
                    String title = audioItem.title;
                    Intent intent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY",
                            null, this, AudioService.class);
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", pos);
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    if (pl != null) {
                        intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", pl.id);
                    }
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio269613_PlaylistManager.getActionPrefix());
                    if (title != null && ! title.isEmpty()) {
                        intent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                    }
                    // The play intent carries a second PendingIntent that asks the playlist
                    // manager to load this playlist's file.
                    Intent playlistLoadIntent = Audio269613_PlaylistManager.createLoadIntent(this, "Audio269613_playlist.json");
                    PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0);
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
                    pending = PendingIntent.getService(this, requestKind, intent, 0);
                    boolean canPlay = pending != null;
                    if (canPlay) {
                        // With the cache bound, the download starts directly with the play
                        // PendingIntent; otherwise the cache service is started with AUTOPLAY set
                        // and the same PendingIntent as an extra.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, pending);
                        }
                        else {
                            intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", pending);
                            startService(intent);
                        }
                        String eventName = getEventName();
                        final String title2 = getActivityTitleForAnalytics();
                        Analytics.logEvent("Soundboard", "Play", "Audio269613");
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrack(pos);
                    final String label = getEventName();
                    final String title = getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269613");
                    break;
                }
                // Pause and stop (16 and 17) act only when the service holds this list and the
                // chosen position is its current index.
                case 16: {
                    if (audioService == null || playlist == null) break;
                    boolean ok = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (ok) {
                        ok = playlist.isCurrentIndex(pos);
                        if (ok) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService == null || playlist == null) break;
                    boolean ok = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (ok) {
                        ok = playlist.isCurrentIndex(pos);
                        if (ok) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Rewind: on the current track it seeks to 0 and resets the cache progress. On
                // another track only the cache progress is reset, and only when the cache service
                // is bound. The list is redrawn after either.
                case 18: {
                    if (audioService == null || playlist == null) break;
                    boolean ok = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (ok) {
                        ok = playlist.isCurrentIndex(pos);
                    }
                    boolean shouldUpdateAdapter = false;
                    if (ok) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setCacheProgress(playlist.getUri(pos), 0);
                        }
                        shouldUpdateAdapter = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setCacheProgress(playlist.getUri(pos), 0);
                        shouldUpdateAdapter = true;
                    }
                    if (shouldUpdateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Group 19 deletes the cached file directly when the cache service is bound, or
                // through a DELETE intent otherwise.
                case 19: {
                    if (this.playlist == null) break;
                    AudioItem audioItem = this.playlist.getItem(pos);
                    if (audioItem == null) break;
                    Intent intent = null;
                    if (cacheService == null) {
                        intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                    else {
                        cacheService.deleteCache(audioItem.uri);
                    }
                    break;
                }
                // Stores the item, then shows progress dialog 3; its onPrepareDialog starts the
                // lookup that ends in showTrackInfo.
                case 6: {
                    if (this.playlist == null) break;
                    AudioItem audioItem = this.playlist.getItem(pos);
                    if (audioItem == null) break;
                    pendingItem = audioItem;
                    showDialog(3);
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            handled = true;
        }
        return handled || super.onContextItemSelected(menuItem);
    }

    /**
     * Restores dialog and refresh state, then gets a playlist one of three ways: asking the
     * manager to load the saved file for an expandable list, building it directly from resource
     * arrays, or waiting for a manager that is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio269613_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeColor(this);
        }
        boolean countdownActive = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // countdownActive marks a track-info dialog or a lookup carried over from before
            // recreation.
            countdownActive = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                countdownActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved status text is put straight back into the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // A track to play once the playlist and the service are ready; it is used by
            // onServiceConnected or refreshList.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // With the manager idle, a fresh request is made. With it already loading or expanding,
        // its coming broadcast delivers the playlist instead.
        if (! Audio269613_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio269613_track_types,
                    R.array.Audio269613_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000L;  // 24 hours
                if (showingTrackInfo || countdownActive) {
                    maxAge = 0L;
                }
                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a carried-over
                // track-info dialog or lookup passes a max age of 0.
                loadPlaylist(maxAge);
            }
            else {
                // Builds the fixed list synchronously from the four resource arrays, under the
                // same id expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio269613/playlist_40";
                expander = expander.addTracks(this,
                        R.array.Audio269613_track_files,
                        R.array.Audio269613_track_titles,
                        R.array.Audio269613_track_descriptions,
                        R.array.Audio269613_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, only a fresh start recomputes the expandable flag; a
            // recreation keeps the restored flag.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio269613_track_types,
                        R.array.Audio269613_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner started here stops on the manager's EXPANDED or ERROR broadcast.
            if (Audio269613_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume control should always adjust the music player
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Add ad tag to layout
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation recorded here is what onPause compares against.
        Display display = ((WindowManager) getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs: 2 shows track info and 3 is a cancellable progress dialog
     * for the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                LayoutInflater inflater = LayoutInflater.from(Audio269613.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so a
                // later showDialog(3) builds a fresh one and starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }


    /**
     * Drops the share item unless shareMenuVisible is set. The refresh item stays only when
     * needRefreshAction is set, in which case it is captured in refreshItem and any deferred
     * animation is started.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressOnReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean show = super.onCreateOptionsMenu(inflater, menu, true);
        return show;
    }

    /**
     * Loads the banner again once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Playback is stopped unless the activity is being recreated with a retained instance. An
     * unfinished lookup is cancelled and the service reference dropped.
     */
    @Override
    public void onDestroy() {
        if (audioService != null && !retainingInstance) {
            boolean isPlaying = audioService.isPlaying();
            if (isPlaying) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // This item only shows a toast and never moves the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The scroll position is saved first, so refreshList can restore it once the
                // expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                final String label = getEventName();
                final String title = getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio269613");
                handled = true;
                break;
            }
            // The repeat items act only with a playlist; without one they are unhandled and go to
            // super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // With an active service, the share text comes from its now-playing text, unless
                // that text equals the no_track string. A remote item's uri is appended after a
                // space.
                if (audioService != null && audioService.isActive()) {
                    String msg = audioService.getNowPlayingText();
                    if (msg != null && msg.length() > 0) {
                        String failed = getString(R.string.no_track);
                        if (!msg.equals(failed)) {
                            shareText = getString(R.string.listening_to, msg);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * A pause with the display still at its creation rotation stops playback. After a rotation the
     * value differs, so a pause caused by rotating lets playback continue.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null) {
            boolean isPlaying = audioService.isPlaying();
            if (isPlaying) {
                Display display = ((WindowManager) getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    if (initialRotation == rotation) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }
        saveScrollPosition();
        // Cleared on every pause, so only a retain call after this pause counts for onDestroy and
        // onUserLeaveHint.
        retainingInstance = false;
    }

    /**
     * For dialog 3, starts the lookup that fits the pending item. For dialog 2, fills the inflated
     * view from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3: {
                if (pendingItem != null) {
                    final AudioItem audioItem = pendingItem;
                    if (audioItem.type.isLiveStream()) {
                        // A live stream whose uri equals lastBadHtml skips the network lookup and
                        // shows a title-only dialog.
                        boolean isNew = isNewBadHtml(audioItem.uri);
                        if (isNew) {
                            pendingItem = audioItem;
                            Downloader.DownloadListener metadataTaskListener = new Audio269613TrackDownloadListener(this, audioItem);
                            StreamInfoTask task = new StreamInfoTask(metadataTaskListener);
                            metadataTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                        else {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    }
                    else {
                        pendingItem = audioItem;
                        TrackInfoCallback metadataTaskListener = new Audio269613TrackInfoLoadedCallback(this, audioItem);
                        // Asset paths are joined with the playlist folder. Example: folder
                        // "sounds" and uri "a.mp3" give "sounds/a.mp3"; an empty or null folder
                        // leaves the uri as it is.
                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(metadataTaskListener);
                            metadataTask = task;
                            try {
                                final String uri = audioItem.uri;
                                final String uriDir = playlist.folder;
                                String fullUri = uri;
                                if (uriDir != null && ! "".equals(uriDir)) {
                                    fullUri = uriDir + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fullUri);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamTrackInfoTask task = new StreamTrackInfoTask(metadataTaskListener);
                            metadataTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = trackInfoTitle;
                        // An empty or missing title shows the track_has_no_title text.
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown only for non-empty text
                    // and set to GONE otherwise, so empty sections take no space; the same rule
                    // repeats for album, year, stream details and description.
                    boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (hasArtist) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (hasAlbum) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (hasYear) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (hasShoutcast) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descrHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descrLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descrView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    boolean hasDescr = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (hasDescr) {
                        if (descrHeadingView != null) {
                            descrHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descrLineView != null) {
                            descrLineView.setVisibility(View.VISIBLE);
                        }
                        if (descrView != null) {
                            descrView.setText(trackInfoDescription);
                            descrView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the description
                            // has its full height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descrHeadingView != null) {
                            descrHeadingView.setVisibility(View.GONE);
                        }
                        if (descrLineView != null) {
                            descrLineView.setVisibility(View.GONE);
                        }
                        if (descrView != null) {
                            descrView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the repeat submenu item that matches getRepeatMode; OFF is the default choice when no
     * other case matches.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                MenuItem selectedRepeatModeItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                selectedRepeatModeItem = submenu.findItem(repeatModeMenuItemId);
                if (selectedRepeatModeItem != null) {
                    selectedRepeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable list, the manager's stored status decides what happens. EXPANDED runs a
     * new expansion, SAVED loads the file with a 24-hour max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio269613_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks the coming destroy as part of a recreation, so onDestroy leaves playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a lookup runs; onCreate treats its presence as a
        // carried-over lookup.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while dialog 2 is showing;
        // otherwise the stored field value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the soundboard service unless bound or already binding, then registers the three local
     * receivers. Each receiver field is null only after onStop, so none is registered twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(Audio269613.this);
        if (! serviceBound && ! serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START",
                    null, this, SoundboardService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269613.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dranenix.voicesofmlbb.Audio269613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dranenix.voicesofmlbb.Audio269613.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dranenix.voicesofmlbb.Audio269613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dranenix.voicesofmlbb.Audio269613.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache pass, unbinds the
     * audio service, unregisters the receivers, and drops the cached views and the refresh
     * animation.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && ! Audio269613_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling the views makes setTrackTitle and the position receiver look them up again after
        // the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }


    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    /**
     * Leaving through the home key or a similar action stops playback unless the activity is being
     * retained.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && ! retainingInstance) {
            boolean isPlaying = audioService.isPlaying();
            if (isPlaying) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private TextView trackTitleView;
    private String statusText;

    /**
     * Keeps the text in statusText so onSaveInstanceState can carry it across recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Copies the service's position into the seek bar and time label, showing "0:00" when the
     * position is -1. It posts itself again every 1000 ms only while the service is playing, so it
     * stops on its own once playback ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    }
                    else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private LocalBroadcastManager broadcastManager;
    /**
     * On connect, takes the service reference and reconciles playlists, then consumes any autoplay
     * track or pending refresh.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder svcBinder = (ServiceBinder) binder;
            audioService = (AudioService) svcBinder.serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this activity's list.
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When the service already holds this list, the activity adopts the service's
                    // instance and gives it to the adapter, so rows reflect the service's live
                    // state.
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        playlist = activePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }
                // The autoplay index is used once and reset to -1; it takes priority over
                // refreshPending, which starts the first track.
                if (autoPlayTrack >= 0) {
                    int index = autoPlayTrack;
                    autoPlayTrack = -1;
                    playTrack(index);
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder svcBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) svcBinder.serviceReference.get();
            cacheBound = true;

            // Points the cache service at the shared cache file, then merges this activity's own
            // cache file into it.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio269613_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag and cacheLoader are cleared; cacheService keeps its last
            // reference.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * False for a null or empty name or with no cache service; otherwise it tests whether the file
     * exists at the cache service's local path.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getLocalPath(filename)).exists();
    }

    /**
     * Asks the manager to load the saved JSON file if it is no older than maxAge milliseconds; the
     * answer arrives at PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        String filename = "Audio269613_playlist.json";
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269613.PlaylistManager.action.LOAD",
                null, this, Audio269613_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269613.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio269613_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio269613/playlist_40";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The playlist built here gets no tracks added before it is published as the manager's
        // current playlist. The manager receives the resource ids of the four track arrays along
        // with it.
        Playlist p = expander.build();
        Audio269613_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269613_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269613_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269613_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269613_track_types);
        String filename = "Audio269613_playlist.json";
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        // SAVE_AFTER_EXPANDING is why the receiver's PLAYLIST_EXPANDED branch does not call
        // savePlaylist.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and later swaps its playlist, then restores the saved
     * scroll position. Does nothing before the recycler view exists.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio269613);
            recyclerView.setAdapter(adapter);
        }
        else {
           PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                int index = autoPlayTrack;
                autoPlayTrack = -1;
                Playlist activePlaylist = audioService.getPlaylist();
                boolean isPlaylistActive = playlist.isSamePlaylist(activePlaylist);
                // An autoplay index or a pending refresh starts a track only when the service is
                // stopped, or paused on another playlist. A track already playing is not
                // interrupted, though the index is still consumed.
                if (audioService.isStopped() || (audioService.isPaused() && ! isPlaylistActive)) {
                    playTrack(index);
                }
                refreshPending = false;
            }
            else if (refreshPending) {
                refreshPending = false;
                Playlist activePlaylist = audioService.getPlaylist();
                boolean isPlaylistActive = playlist.isSamePlaylist(activePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && ! isPlaylistActive)) {
                    playTrack(0);
                }
            }
        }
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void clearTrackInfoState() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void updateTrackInfoViews() {
        removeDialog(2);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoState() {
        // onPrepareDialog scrolls the description to this offset when dialog 2 is next shown.
        trackInfoScrollY = 0;
    }
}
