/*
 * Shows a soundboard's tracks in a RecyclerView and drives playback, caching, sharing and ringtone
 * setting for them through background services. The playlist is either built straight from
 * resource arrays in onCreate or requested from Audio269631_PlaylistManager, which hands finished
 * lists back through its static loaded-playlist slot and a local broadcast that
 * PlaylistManagerReceiver applies. onStart binds the playback service and registers three local
 * receivers, and onStop undoes them, so each service call first checks that playbackService or
 * cacheService is set. Row taps and context-menu groups become service intents, and the ringtone
 * path carries a pending choice through the write-settings screen and the storage-permission
 * request before SetRingtoneService gets it.
 */
package com.dranenix.voicesofmlbb;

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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the listener for the transport and mode buttons through onClick, and for row taps and
 * row long presses through the two PlaylistAdapter interfaces it implements.
 */
public class Audio269631 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingActive();
        }
    }

    /**
     * Turns the playback service's local broadcasts into screen updates: state changes redraw the
     * rows, position ticks move the seek bar and time text, and error broadcasts replace the track
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is bound and holds a playlist with the
            // same identity as this screen's, so progress from a list started elsewhere never
            // moves this seek bar.
            if (!Audio269631.this.isPlayingPlaylist())
                return;
            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
                // notifyDataSetChanged rebinds every visible row, so each row is drawn again
                // against the playlist's new state.
                RecyclerView.Adapter adapter = Audio269631.this.trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // onStop nulls seekBar, so after a restart the view is found again here on the
                // first position broadcast.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (Audio269631.this.seekBar != null) {
                    int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    // The maximum is reset from the service's duration on every tick, so the bar's
                    // range follows whichever track is loaded; without a bound service the old
                    // maximum stays.
                    if (playbackService != null) {
                        Audio269631.this.seekBar.setMax(playbackService.getDuration());
                    }
                    // The extra's default of 0 puts the bar at the start when a broadcast carries
                    // no position.
                    Audio269631.this.seekBar.setProgress(position);
                    Audio269631.this.setCurrentTimeText(formatTime(position));
                } else {
                    hasPlayerControls();
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
            } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                // setTrackTitle also stores the message in statusText, which onSaveInstanceState
                // writes and onCreate shows again, so the error outlives a rotation. A missing
                // message leaves the title as it was.
                String errorMsg = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                    Audio269631.this.setTrackTitle(errorMsg);
            }
        }
    }

    /**
     * Off the UI thread, walks every playlist item that has a cache record and brings the record
     * in line with the disk and with the playback service, returning a Boolean that tells
     * onPostExecute whether any row needs redrawing. owner is read with no null check, so it has
     * to be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio269631 owner;

        @Override
        protected final Object doInBackground(Object[] voidParams) {
            Playlist playlist = owner.playlist;
            boolean refreshNeeded = false;
            // Without a playlist or a connected cache service nothing is checked and false is
            // returned.
            if ((playlist != null) && (owner.cacheService != null)) {
                // Two preference snapshots are taken once for the whole scan: the cache setting,
                // which decides whether a cached file counts as present at all, and the
                // auto-download setting, which decides whether queued items are started.
                boolean downloadingEnabled = CachePreferences.isCacheEnabled();
                boolean streamingEnabled = CachePreferences.isAutoDownloadEnabled();
                // With a playback service the scan also mirrors the playing item's status into the
                // cache records; without one only the file checks in the else branch run.
                if (owner.playbackService != null) {
                    boolean samePlaylist = owner.playlist.isSamePlaylist(owner.playbackService.getPlaylist());
                    // When the service is on another playlist, each item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playingItem = samePlaylist ? owner.playbackService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the scan between items rather than after the last one.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(playingItem);
                            if (owner.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                // A record flagged as downloaded keeps the flag only while caching
                                // is on and its file still exists; for example, with caching
                                // turned off the flag is cleared even though the file is still on
                                // disk.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = (downloadingEnabled) && (owner.isCachedFilePresent(cacheItem.fileName));
                                    if (!fileExists) {
                                        owner.cacheService.markDownloaded(uri, false);
                                        refreshNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (downloadingEnabled) && (owner.isCachedFilePresent(cacheItem.fileName));
                                    if (fileExists)
                                        owner.cacheService.markDownloaded(uri, true);
                                    else
                                        owner.cacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                    refreshNeeded = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued item is handed to download only when auto-download is
                                // on and the item is remote and not a live stream; local and live
                                // entries stay queued.
                                if ((streamingEnabled) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isRemote()) && (!item.type.isLiveStream()))
                                        owner.cacheService.download(item.uri);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if ((!samePlaylist) || (!isCurrent)) {
                                        owner.cacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
                                        refreshNeeded = true;
                                    }
                                }
                            }
                            // The current item's record follows the service: playing while
                            // streaming gives STREAMING, playing otherwise gives PLAYING, paused
                            // gives PAUSED. In any other service state continue skips the write
                            // and leaves refreshNeeded as it was.
                            if ((samePlaylist) && (isCurrent)) {
                                AudioCacheService svc = owner.cacheService;
                                CacheItem.CacheState newState;
                                if (owner.playbackService.isPlaying())
                                    if (owner.playbackService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                else if (owner.playbackService.isPaused())
                                    newState = CacheItem.CacheState.PAUSED;
                                else continue;
                                svc.setCacheStatus(uri, newState);
                                refreshNeeded = true;
                            }
                        }
                    }

                } else {
                    // Without a playback service only the file checks run; continue skips records
                    // that already agree with the disk, so refreshNeeded turns true only when
                    // something was changed.
                    int count = owner.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = (downloadingEnabled) && (owner.isCachedFilePresent(cacheItem.fileName));
                                    if (!fileExists) owner.cacheService.markDownloaded(uri, false);
                                    else continue;
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    boolean fileExists = (downloadingEnabled) && (owner.isCachedFilePresent(cacheItem.fileName));
                                    if (fileExists) owner.cacheService.markDownloaded(uri, true);
                                    else
                                        owner.cacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                }
                                refreshNeeded = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            // The primitive is boxed to Boolean, which onPostExecute casts back.
            return refreshNeeded;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshNeeded = (Boolean) result;
            // Nothing is redrawn after a cancel, when no record changed, or when there is no list
            // view.
            if ((isCancelled()) || (!refreshNeeded) || (owner.trackList == null))
                return;
            RecyclerView.Adapter adapter = owner.trackList.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies the playlist manager's results: a loaded list replaces the current one and is saved,
     * a missing list triggers expansion from the resource arrays, an expanded list replaces the
     * current one without a save, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.Audio269631.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, so the comparison is with the list the
                // screen showed until now; it is also true when the service holds no playlist at
                // all.
                boolean isServicePlayingPlaylist = (Audio269631.this.playbackService != null) && ((Audio269631.this.playbackService.getPlaylist() == null) || (Audio269631.this.playbackService.getPlaylist().isSamePlaylist(Audio269631.this.playlist)));
                // Modes are read before the swap and copied onto the new list, so a reload keeps
                // the current repeat and shuffle choice.
                Playlist.RepeatMode repeatMode = Audio269631.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio269631.this.getShuffleMode();
                // The new list arrives through the manager's static slot, not in the broadcast
                // intent, and a null slot leaves everything unchanged.
                Playlist newPlaylist = Audio269631_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Audio269631.this.playlist = newPlaylist;
                    Audio269631.this.playlist.repeatMode = repeatMode;
                    Audio269631.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track index and playback
                    // state over to the new list before the view redraws from it.
                    Audio269631.this.syncServicePlaylist(Audio269631.this.playlist);
                    Audio269631.this.refreshPlaylistView();
                    // The loaded list is written straight back through the manager's SAVE action.
                    Audio269631.this.savePlaylist();
                    // The service is pointed at the new object only when it was playing this
                    // screen's list or had none, so a list from another screen keeps playing.
                    if (isServicePlayingPlaylist) {
                        Audio269631.this.playbackService.setPlaylist(Audio269631.this.playlist);
                        Audio269631.this.playbackService.playerType = 1;
                    }
                    hasPlaylistTitle();
                    hasPlayerControls();
                    isCachingActive();
                }
            } else if ("com.dranenix.voicesofmlbb.Audio269631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list was found, so the tracks are collected again from the resource
                // arrays.
                Audio269631.this.expandPlaylist();
            } else if ("com.dranenix.voicesofmlbb.Audio269631.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isServicePlayingPlaylist = (Audio269631.this.playbackService != null) && ((Audio269631.this.playbackService.getPlaylist() == null) || (Audio269631.this.playbackService.getPlaylist().isSamePlaylist(Audio269631.this.playlist)));
                Playlist.RepeatMode repeatMode = Audio269631.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio269631.this.getShuffleMode();
                Playlist newPlaylist = Audio269631_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Audio269631.this.playlist = newPlaylist;
                    Audio269631.this.playlist.repeatMode = repeatMode;
                    Audio269631.this.playlist.shuffleMode = shuffleMode;
                    Audio269631.this.syncServicePlaylist(Audio269631.this.playlist);
                    Audio269631.this.refreshPlaylistView();
                    if (isServicePlayingPlaylist) {
                        Audio269631.this.playbackService.setPlaylist(Audio269631.this.playlist);
                        Audio269631.this.playbackService.playerType = 1;
                    }
                    isCachingActive();
                }
                // Runs even when the slot was empty, so the spinner does not stay on after an
                // expansion broadcast.
                Audio269631.this.stopRefreshAnimation();
            } else if ("com.dranenix.voicesofmlbb.Audio269631.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // define; only ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio269631.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Static, so every instance of this activity uses one checker for its reachability test.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean sEnabled = true;
    /**
     * Set in playerConnection.onServiceConnected and cleared only in onDestroy; each use checks it
     * for null because clicks and broadcasts can arrive before the connection does.
     */
    private AudioService playbackService;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds; serviceBindRequested is
     * set as soon as bindService is called, so onStart does not bind a second time while a
     * connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set by cacheConnection; while it is null, the download, queue and delete menu actions send
     * intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The list on screen; when the service already holds a list with the same identity,
     * playerConnection swaps this for the service's instance so both work on one current index.
     */
    private Playlist playlist;

    @Override
    public String[] getParentClassNamesArray() {
        // The allowed parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int desiredPrimary) {
        // A swatch of -1 means none was extracted, and the previous toolbarColor stays.
        if (swatch != -1) this.toolbarColor = swatch;
    }

    /**
     * Builds the share text for one item: the title with any of album, year and artist in
     * parentheses, the URI added for remote items, then everything placed into the listening_to
     * format string. For title "Intro" with album "Best" and artist "Crew" the inner text is
     * "Intro (Best, Crew)".
     */
    private String buildListeningText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String year = item.year;
                String artist = item.artist;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                // Parts are joined with ", " in the fixed order album, year, artist, and the
                // brackets appear only when at least one part is non-empty; a title alone stays
                // bare.
                if ((hasAlbum) || (hasYear) || (hasArtist)) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasYear)
                            title = title + ", " + year;
                        if (hasArtist)
                            title = title + ", " + artist;
                    } else if (hasYear) {
                        title = title + year;
                        if (hasArtist)
                            title = title + ", " + artist;
                    } else if (hasArtist) {
                        title = title + artist;
                    }
                    title = title + ")";
                }
                listeningTo = title;
                // Remote items get their URI after a space even when a title exists, so the shared
                // text points at the source.
                if (item.isRemote()) {
                    if (listeningTo.length() > 0)
                        listeningTo = listeningTo + " ";
                    listeningTo = listeningTo + item.uri;
                }
            } else {
                // Without a title the URI stands alone; a null or empty URI leaves the inner text
                // empty.
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                    listeningTo = item.uri;
            }
        }
        // The text is formatted even for a null item, so callers always get the listening_to
        // wording around whatever was built.
        listeningTo = getString(R.string.listening_to, new Object[]{listeningTo});
        return listeningTo;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Items that the current state rules out are removed from the inflated menu rather than
        // hidden.
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // With shareMenuVisible false, as it is initialised, the share item is removed.
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Value 2 is SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar instead of the
                // overflow.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. Its reference is kept so the
        // refresh spinner can reach it, and a start requested before the menu was built, recorded
        // in progressWhenReady, is replayed now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady)
                startRefreshAnimation();
        } else {
            // Clearing the reference makes startRefreshAnimation fall back to setting
            // progressWhenReady.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case sets handled; anything left unhandled goes to the base class.
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with the no-current-track toast; it does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first because the expanded list redraws through
            // refreshPlaylistView, which scrolls back to the saved row.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio269631");
                handled = true;
                break;
            // Repeat items are handled only when a playlist exists; otherwise they fall through to
            // the base class. No message is passed, so no toast appears.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            }
            break;
            // Stop is always reported as handled, even when no service is bound and nothing is
            // sent.
            case R.id.stop:
                if (this.playbackService != null)
                    startService(new Intent(this.playbackService.getStopAction(), null, this, this.playbackService.getClass()));
                handled = true;
                break;
            // Picks the text to share in order: the service's now-playing text when it is active
            // and not the no-track string, plus the URI of a remote current item; else the
            // playlist's current item through buildListeningText; else the theme name.
            case R.id.share:
                String listeningTo = "";
                if ((this.playbackService != null) && (this.playbackService.isActive())) {
                    String nowTitle = this.playbackService.getNowPlayingText();
                    if ((nowTitle != null) && (nowTitle.length() > 0) && (!nowTitle.equals(getString(R.string.no_track))))
                        listeningTo = getString(R.string.listening_to, new Object[]{nowTitle});
                    AudioItem playingItem = this.playbackService.getCurrentItem();
                    if ((playingItem != null) && (playingItem.isRemote()))
                        listeningTo = (listeningTo.length() > 0 ? listeningTo + " " : listeningTo) + playingItem.uri;
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    // Reached only when the playlist has a selected row; getCurrentIndex gives -1
                    // when none is.
                    AudioItem playingItem = this.playlist.getCurrentItem();
                    listeningTo = buildListeningText(playingItem);
                }
                // The fallback names the theme looked up from listeningSource, so the share never
                // goes out with empty text.
                if (listeningTo.length() == 0)
                    listeningTo = getString(R.string.listening_to, new Object[]{ThemeHelper.getThemeName(this, this.listeningSource)});
                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listeningTo);
                startActivity(intent);
                handled = true;
                break;
        }
        return (handled) || (super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before the menu opens, the repeat submenu entry matching getRepeatMode is checked; OFF
        // keeps the default off entry.
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text, restored after layout and saved with the instance
     * state; reset to 0 whenever new details are shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog's sections; a null or empty value hides its section in
     * onPrepareDialog, and all of them are written to the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; saved as "GettingTrackInfo" and, when restored,
     * makes onCreate request the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, cancelled in onDestroy or when the progress dialog is cancelled.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared with a stream URI in isNewStatus and saved under "LastBad7Html"; volatile, so a
     * write from another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need expanding by the playlist manager; it gates saving
     * in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance, which runs between onStop and onDestroy
     * during a configuration change, so onDestroy leaves playback running; onPause clears it
     * again.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner requested before the menu item existed.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should show its contents; OK and cancel clear it, and it is saved
     * so the dialog survives recreation.
     */
    boolean showingTrackInfo;
    private PlaylistHolder expandWatcher;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * A theme colour taken once in onCreate and turned into a name by ThemeHelper for fallback
     * share text.
     */
    int listeningSource = -1;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and the row waiting for a permission
     * answer; -1 in either means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    private int lastPosition = -536870913;
    private int lastDuration = -536870913;
    /**
     * Per-action switches for the row context menu; share starts disabled.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;
    private boolean timeVisible = false;
    /**
     * Created with the activity on the UI thread, so runnables posted to it run there and can
     * touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Last text put in the title view, kept so it can be saved and shown again after recreation.
     */
    private String statusText;
    /**
     * The display rotation seen in onCreate, used by onPause to recognise a pause caused by
     * rotation.
     */
    private int rotationAtCreate = -1;
    /**
     * Row to play once the service and playlist are ready, taken from the "AutoPlayTrack" extra;
     * -1 means none.
     */
    private int autoPlayTrackIndex = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache scan, unbinds the player and
     * unregisters the three receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The save is skipped while the manager reports that it is already saving or expanding for
        // this screen.
        if ((this.playlistExpandable) && (!Audio269631_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding happens only after a connection; both flags are cleared so the next onStart
        // binds again.
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        // Receivers are nulled after unregistering so onStart's null checks register fresh ones.
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped; they are found again by id the next time they are needed.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Playback is stopped when the activity really goes away, but not during a configuration
        // change, when retainingInstance is true.
        if ((this.playbackService != null) && (!this.retainingInstance) && (this.playbackService.isPlaying()))
            startService(new Intent(this.playbackService.getStopAction(), null, this, this.playbackService.getClass()));
        // A running metadata task is cancelled with interruption allowed and its reference
        // dropped.
        if (metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackItem = null;
        this.playbackService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the screen by user action also stops playback unless a configuration change is
        // under way.
        if ((this.playbackService != null) && (!this.retainingInstance) && (this.playbackService.isPlaying()))
            startService(new Intent(this.playbackService.getStopAction(), null, this, this.playbackService.getClass()));
    }

    @Override
    public void onPause() {
        super.onPause();
        if ((this.playbackService != null) && (this.playbackService.isPlaying())) {
            // "window" is Context.WINDOW_SERVICE.
            Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // Only stop playback when the pause is not caused by a rotation.
                if (this.rotationAtCreate == rotation)
                    startService(new Intent(this.playbackService.getStopAction(), null, this, this.playbackService.getClass()));
            }
        }
        // Saving the row here lets refreshPlaylistView scroll back to it on the next redraw.
        saveScrollPosition();
        // Cleared here; onRetainCustomNonConfigurationInstance, which runs later during a
        // configuration change, sets it again before onDestroy checks it.
        this.retainingInstance = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the system write-settings screen opened in
        // requestWriteSettings. If the grant was given and a choice is pending, the sound is set
        // now; otherwise the choice is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.pendingType != -1) && (this.pendingTrackIndex != -1))
                    setAsSound(this.pendingType, this.pendingTrackIndex);
            } else {
                this.pendingType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending type from setAsSound (1, 2 or 3), mapped to
        // setAsRingtone's 1, 2 or 4; grant value 0 is PERMISSION_GRANTED. For example, request 3
        // granted calls setAsRingtone with type 4 for the alarm.
        switch (requestCode) {
            case 1:
                // An empty grant array, as when the request is interrupted, sets nothing.
                if (grantResults.length > 0) {
                    if (grantResults[0] == 0)
                        setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == 0)
                        setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == 0)
                        setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending choice is cleared after any answer, granted or not.
        this.pendingType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) return;
        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio269631");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id encodes the action and its item id the row, which
        // onContextItemSelected decodes.
        if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry appears only on devices with telephony.
            if ((this.ringtoneAllowed) && (hasTelephony()))
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (this.notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (this.alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (this.shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry the row position; -1 marks items not added by this menu, which go to the
        // base class.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Group 6 shows the track info dialog; the others act on the selected track.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    this.pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
        } else
            switch (groupId) {
                // Setting a system sound needs the write-settings grant first; without it the
                // choice is parked and resumed from onActivityResult.
                case 1:
                    if (this.ringtoneAllowed)
                        if (canWriteSettings()) setAsSound(1, position);
                        else
                            requestWriteSettings(1, position);
                    break;
                case 2:
                    if (this.notificationAllowed)
                        if (canWriteSettings()) setAsSound(2, position);
                        else
                            requestWriteSettings(2, position);
                    break;
                case 3:
                    if (this.alarmAllowed)
                        if (canWriteSettings()) setAsSound(3, position);
                        else
                            requestWriteSettings(3, position);
                    break;
                case 4:
                    // Shares one row's text built by buildListeningText, with the theme name when
                    // it is empty; a missing playlist or item gives a toast instead.
                    if (this.shareAllowed) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String listeningTo = buildListeningText(audioItem);
                                if (listeningTo.length() == 0)
                                    listeningTo = getString(R.string.listening_to, new Object[]{ThemeHelper.getThemeName(this, this.listeningSource)});
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // Downloads a remote, non-live track with autoplay: a PLAY intent for AudioService
                // carrying the row, playlist id, manager prefix, title and a pending reload of the
                // playlist file is wrapped in a PendingIntent and handed to the cache service with
                // the download.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream())) {
                            // Fresh ids from IdGenerator serve as request codes, since
                            // PendingIntents whose intents match and whose request codes are equal
                            // are treated as the same one.
                            int pendingIntentId = IdGenerator.nextId();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                            if (playlist != null)
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", playlist.id);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio269631_PlaylistManager.getPrefix());
                            if ((title != null) && (!title.isEmpty()))
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                            Intent loadIntent = Audio269631_PlaylistManager.createLoadIntent(this, "Audio269631_playlist.json");
                            PendingIntent plItem = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", plItem);
                            PendingIntent pending = PendingIntent.getService(this, pendingIntentId, intent, 0);
                            if (pending != null) {
                                // A bound cache service takes the request directly; otherwise the
                                // same request goes as a DOWNLOAD intent with the autoplay flag
                                // and the PendingIntent as extras.
                                if (this.cacheService != null) {
                                    this.cacheService.startDownload(audioItem.uri, false, true, pending);
                                } else {
                                    intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", pending);
                                    startService(intent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Soundboard", "Play", "Audio269631");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a remote, non-live track for download without playing it, by a direct
                // call or a DOWNLOAD intent with autoplay off.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream())) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri);
                            } else {
                                Intent queueItem = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                queueItem.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                queueItem.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                                startService(queueItem);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if ((this.playlist != null) && (this.cacheService != null)) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null)
                            this.cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                case 14:
                // Groups 14 and 15 both play the row.
                case 15:
                    playTrackAt(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269631");
                    break;
                // Pause and stop act only when the row is the service's current track on this same
                // playlist; autoplay is turned off first.
                case 16:
                    if ((this.playbackService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.playbackService.getPlaylist())) && (this.playlist.isCurrentIndex(position))) {
                        this.playbackService.playerType = 1;
                        this.playbackService.setAutoPlay(false);
                        Intent it = new Intent(this.playbackService.getPauseAction(), null, this, this.playbackService.getClass());
                        startService(it);
                    }
                    break;
                case 17:
                    if ((this.playbackService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.playbackService.getPlaylist())) && (this.playlist.isCurrentIndex(position))) {
                        this.playbackService.playerType = 1;
                        this.playbackService.setAutoPlay(false);
                        Intent it = new Intent(this.playbackService.getStopAction(), null, this, this.playbackService.getClass());
                        startService(it);
                    }
                    break;
                // Rewinds a row: the current track also seeks to 0; with a cache service the saved
                // progress for the row's URI is reset either way, and the list redraws when
                // anything changed.
                case 18:
                    if ((this.playbackService != null) && (this.playlist != null)) {
                        boolean needsRefresh = false;
                        if ((this.playlist.isSamePlaylist(this.playbackService.getPlaylist())) && (this.playlist.isCurrentIndex(position))) {
                            this.playbackService.playerType = 1;
                            this.playbackService.setAutoPlay(false);
                            this.playbackService.seekTo(0);
                            if (this.cacheService != null) this.cacheService.setCacheProgress(this.playlist.getUri(position), 0);
                            needsRefresh = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setCacheProgress(this.playlist.getUri(position), 0);
                            needsRefresh = true;
                        }
                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = this.trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes a row's cached file directly, or by a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent cacheItem = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheItem.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                startService(cacheItem);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        // Every group reached here counts as handled, even when a guard above skipped the action.
        return true;
    }

    /**
     * Collapsing the action view ends the spinner, and clearing progressWhenReady stops
     * onCreateOptionsMenu from starting it again.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null)
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.progressWhenReady = false;
    }

    /**
     * Expands the refresh action view at once if the menu item exists; otherwise records the
     * request in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean setWhenReady = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            setWhenReady = false;
        }
        this.progressWhenReady = setWhenReady;
    }

    private void restoreScrollPosition() {
        // The row comes from this activity's private preferences under "listIndex", defaulting to
        // 0, the top.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which
            // is stored as 0; commit writes synchronously.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is bound and its playlist has the same identity as this
        // screen's.
        return (this.playbackService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.playbackService.getPlaylist()));
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) shuffleMode = this.playlist.shuffleMode;
            else if (this.playbackService != null) shuffleMode = this.playbackService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference comes first; the playlist's mode, then the service's, then OFF are
        // used only when loadSavedRepeatMode returns null.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) repeatMode = this.playlist.repeatMode;
            else if (this.playbackService != null) repeatMode = this.playbackService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // The same preference file and key are written by setRepeatMode, so any screen reading
        // this file sees one repeat mode.
        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
        if (prefs != null) {
            // A missing key gives OFF; valueOf throws IllegalArgumentException if the stored text
            // is not a RepeatMode name.
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }
        return repeatMode;
    }

    /**
     * Starts a rebuild from the track resource arrays: an empty list with this screen's id and
     * modes goes into the manager's static slot, the manager service gets the EXPAND action, and
     * the refresh spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent collectIntent = new Intent("com.dranenix.voicesofmlbb.Audio269631.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269631_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id as the list built directly in onCreate.
        expander.id = "Audio269631/playlist_62";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

            Playlist builtPlaylist = expander.build();
            Audio269631_PlaylistManager.setLoadedPlaylist(builtPlaylist);
            collectIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269631_track_files);
            collectIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269631_track_titles);
            collectIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269631_track_descriptions);
            collectIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269631_track_types);
            collectIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269631_playlist.json");
            // SAVE_AFTER_EXPANDING asks the manager to write the result to the same JSON file name
            // that LOAD is given.
            collectIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(collectIntent);
            startRefreshAnimation();
        }

    /**
     * The list to write is placed in the manager's static slot, not in the intent, before the
     * service is started.
     */
    private void savePlaylist() {
        Intent collectIntent = new Intent("com.dranenix.voicesofmlbb.Audio269631.PlaylistManager.action.SAVE", null, this, Audio269631_PlaylistManager.class);

            collectIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269631_playlist.json");
            Audio269631_PlaylistManager.setLoadedPlaylist(this.playlist);
            startService(collectIntent);

        }

    /**
     * Phone type 0 is PHONE_TYPE_NONE; with no TelephonyManager at all the device is treated as
     * having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return (tm == null) || (tm.getPhoneType() != 0);
    }

    /**
     * Records the choice, explains the need, and on OK opens the system write-settings screen for
     * this package with request code 50; Cancel or dismissal drops the choice.
     */
    private void requestWriteSettings(final int type, final int position) {
        this.pendingType = type;
        this.pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE.
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                        startActivityForResult(intent, 50);
                        break;
                    case -2:
                    default:
                        Audio269631.this.pendingType = -1;
                        Audio269631.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio269631.this.pendingType = -1;
                Audio269631.this.pendingTrackIndex = -1;
            }
        });
    }

    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings() {
        // Before API 23 the permission is granted at install, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < 23) return true;
        return Settings.System.canWrite(this);
    }

    /**
     * Handles the transport buttons; play, pause and stop need a bound service and otherwise do
     * nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.playbackService != null) {
                    // The service is given this screen's list before play, so it starts from this
                    // list even if another was loaded.
                    this.playbackService.setPlaylist(this.playlist);
                    this.playbackService.playerType = 1;
                    Intent intent = new Intent(this.playbackService.getPlayAction(), null, this, this.playbackService.getClass());
                    // Plays from the playlist's current index, or index 0 when there is no
                    // playlist.
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269631");
                }
            } else if (id == R.id.pause) {
                if (this.playbackService != null) {
                    Intent intent = new Intent(this.playbackService.getPauseAction(), null, this, this.playbackService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.playbackService != null) {
                    Intent intent = new Intent(this.playbackService.getStopAction(), null, this, this.playbackService.getClass());
                    startService(intent);
                }
            } else {
                Toast toastMessage;
                if (id == R.id.prev) {
                    // While the service plays this list, previous and next go through it;
                    // otherwise only the playlist's own index moves and the rows redraw.
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(this.playbackService.getPreviousAction(), null, this, this.playbackService.getClass());
                        startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter pAdapter = this.trackList.getAdapter();
                        if (pAdapter != null)
                            pAdapter.notifyDataSetChanged();
                    } else {
                        toastMessage = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toastMessage.show();
                    }
                } else if (id == R.id.next) {
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(this.playbackService.getNextAction(), null, this, this.playbackService.getClass());
                        startService(intent);
                    } else if (this.playlist != null) {
                        Playlist.AdvanceReason advanceReason = Playlist.AdvanceReason.MANUAL;
                        this.playlist.next(advanceReason);
                        RecyclerView.Adapter pAdapter = this.trackList.getAdapter();
                        if (pAdapter != null)
                            pAdapter.notifyDataSetChanged();
                    } else {
                        toastMessage = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toastMessage.show();
                    }
                } else if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        String message = getString(R.string.audio_shuffle_is_on);
                    } else {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        String message = getString(R.string.audio_shuffle_is_off);
                    }
                } else if (id == R.id.indicator_repeat) {
                    // Cycles off -> one track -> all tracks -> off.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Selects the row and asks the service to play it, binding with the same intent if no
     * connection exists yet. Nothing is sent when the adapter gives no item or no service is
     * bound.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(position);
        // The item is read through the adapter, so trackList must already be set, as it is from
        // onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if ((audioItem != null) && (this.playbackService != null)) {
            this.playbackService.setPlaylist(this.playlist);
            this.playbackService.playerType = 1;
            // Autoplay is turned off for an explicit row choice.
            this.playbackService.setAutoPlay(false);
            Intent intent = new Intent(this.playbackService.getPlayAction(), null, this, this.playbackService.getClass());
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
            startService(intent);
            // The title view is looked up again the next time it is written.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                // Flag 1 is BIND_AUTO_CREATE; serviceBindRequested is set first so onStart does
                // not bind again.
                bindService(intent, this.playerConnection, 1);
            }
        }
    }

    /**
     * Type is 1 ringtone, 2 notification or 3 alarm. Without storage permission it either explains
     * and then asks, or asks at once, using the type as request code so onRequestPermissionsResult
     * can resume; with permission it maps 3 to setAsRingtone's 4 and clears the pending choice.
     */
    private void setAsSound(int type, int position) {
        this.pendingType = type;
        this.pendingTrackIndex = position;
        // 0 is PERMISSION_GRANTED, so any other value means the storage permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1:
                                // The request code is read from pendingType, which still holds the
                                // type given to setAsSound.
                                ActivityCompat.requestPermissions(Audio269631.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio269631.this.pendingType);
                                break;
                            case -2:
                            default:
                                Audio269631.this.pendingType = -1;
                                Audio269631.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio269631.this.pendingType = -1;
                        Audio269631.this.pendingTrackIndex = -1;
                    }
                });
            else
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
        } else {
            switch (type) {
                case 1:
                    setAsRingtone(position, 1);
                    break;
                case 2:
                    setAsRingtone(position, 2);
                    break;
                case 3:
                    setAsRingtone(position, 4);
                    break;
            }
            this.pendingType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269631_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Gives "soundboard_event".
     */
    private static String getAnalyticsEvent() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads a banner into the content ad layout once the base class's delayed load runs.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount does not.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Type follows RingtoneManager's constants: 1 ringtone, 2 notification, 4 alarm. The checks
     * run in order: storage mounted, playlist present, valid row, not a live stream, telephony for
     * a ringtone; the first failure shows its toast and the rest is skipped.
     */
    private void setAsRingtone(int position, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(position))
                audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                if (!audioItem.type.isLiveStream()) {
                    if ((!hasTelephony()) && (type == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the item, the playlist folder and the type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        String name = null;
        // Only 1, 2 and 4 are accepted; any other type throws IllegalArgumentException, and the
        // callers here pass only those.
        switch (type) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The list view and its layout manager are set up before any playlist work, because
        // refreshPlaylistView and restoreScrollPosition need both.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio269631_activity_title);
        this.trackList = ((RecyclerView) findViewById(R.id.recycler));
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        boolean createdPendingTask = false;
        // listeningSource is filled only while it is still -1.
        if (this.listeningSource == -1)
            this.listeningSource = ThemeHelper.getThemeColor(this);
        // Restores the info-dialog texts, the status text and the menu flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            // A restored pending item marks a track-info lookup that was running before
            // recreation.
            if (this.pendingTrackItem != null)
                createdPendingTask = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status text is put back in the title at once.
            if (this.statusText != null)
                setTrackTitle(this.statusText);
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is not already loading for this screen, the playlist is either requested
        // from it or built here; if it is loading, that request's broadcast delivers the list.
        if (!Audio269631_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio269631_track_types, R.array.Audio269631_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is 86400000 ms, that is 24 × 60 × 60 × 1000 or one day; it drops to
                // 0 when the info dialog was showing or a lookup was pending.
                startPlaylistLoad((!this.showingTrackInfo) && (!createdPendingTask) ? 86400000L : 0L);
            } else {
                // Non-expandable tracks are built straight from the four resource arrays and shown
                // at once, without the manager.
                Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(this);
                base.id = "Audio269631/playlist_62";
                Playlist.PlaylistExpander expander = base.addTracks(this, R.array.Audio269631_track_files, R.array.Audio269631_track_titles, R.array.Audio269631_track_descriptions, R.array.Audio269631_track_types);

                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                this.playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // While a load is already running, the flags are recomputed only on a fresh start;
            // after recreation the saved ones are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio269631_track_types, R.array.Audio269631_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // A running expansion gets its spinner back.
            if (Audio269631_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation kept here lets onPause tell a rotation from a real pause.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null)
            this.rotationAtCreate = display.getRotation();
    }

    /**
     * Dialog 2 shows the track details and dialog 3 is an indeterminate progress dialog shown
     * while they are fetched; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text and scroll views.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Closing by OK or cancel clears showingTrackInfo, so the dialog
                                // is not filled again after recreation.
                                Audio269631.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio269631.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the lookup and removes dialog 3, so
                        // the next showDialog(3) builds and prepares a new one.
                        if (Audio269631.this.metadataTask != null) {
                            Audio269631.this.metadataTask.cancel(true);
                            Audio269631.this.metadataTask = null;
                            Audio269631.this.pendingTrackItem = null;
                            Audio269631.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Contents are filled only while showingTrackInfo is set and the inflated view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream details, description) shows
                // its heading, rule and text when the value is non-empty and hides all three with
                // GONE otherwise.
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is restored only when the description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio269631.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the lookup for pendingTrackItem: live streams query
            // station metadata, asset tracks read tags from the packaged file, and other tracks
            // read tags from their URI.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Station metadata is fetched only when the stream URI differs from
                    // lastBadHtml; otherwise the dialog opens with title and description alone.
                    if (isNewStatus(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Audio269631TrackDownloadListener(this, item));
                        this.metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // DownloadResult.empty() sends setStreamTrackInfo down its no-metadata branch.
                    showStreamTrackInfo(item, DownloadResult.empty());
                    return;
                }
                this.pendingTrackItem = item;
                TrackInfoCallback tagListener = new Audio269631TrackInfoLoadedCallback(this, item);
                // Assets are opened through the AssetManager, so the path is relative to the
                // assets folder.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(tagListener);
                    this.metadataTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // With folder "sounds" and file "a.mp3" the path is "sounds/a.mp3"; a null
                        // or empty folder uses the file name alone.
                        String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingTrackItem = null;
                        // The dialog change is posted, so it runs after this onPrepareDialog call
                        // returns.
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio269631.this.removeDialog(3);
                                    Audio269631.this.setStreamTrackInfo(item, null);
                                    Audio269631.this.trackInfoScrollY = 0;
                                    Audio269631.this.showingTrackInfo = true;
                                    Audio269631.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamTrackInfoTask fileTask = new StreamTrackInfoTask(tagListener);
                this.metadataTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed on
            // the handler's next pass.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio269631.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Ends a stream lookup with its result or DownloadResult.empty(): clears the lookup state at
     * once, then on the UI thread replaces the progress dialog with the info dialog opened at its
     * top.
     */
    void showStreamTrackInfo(final AudioItem item, final DownloadResult metadata) {
        this.metadataTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio269631.this.removeDialog(3);
                    Audio269631.this.setStreamTrackInfo(item, metadata);
                    Audio269631.this.trackInfoScrollY = 0;
                    Audio269631.this.showingTrackInfo = true;
                    Audio269631.this.showDialog(2);
                    Audio269631.this.isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * With metadata, the current song follows the station title after two line separators; for
     * example "Radio", a blank line, then "Song". status 0 reads as offline and any other
     * value as online. Artist, album and year are emptied so their sections hide.
     */
    private void setStreamTrackInfo(AudioItem item, DownloadResult metadata) {
        String shoutcastText;
        // Metadata is compared by reference with DownloadResult.empty(), so only a real result
        // adds the song line and stream details.
        if ((metadata != null) && (metadata != DownloadResult.empty())) {
            String newline = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description always comes from the item.
        this.trackInfoDescription = item.description;
    }

    /**
     * Hands a replacement list to the service without losing its place: when the service holds a
     * list with the same identity, the current track index and playback state move over before the
     * service switches to the new object.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((this.playbackService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = this.playbackService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // matches is checked against this.playlist, which both callers have already set to
                // newPlaylist.
                if (!servicePlaylist.matches(this.playlist)) {
                    // A service list from a different playlist is left alone and the service is
                    // not switched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's index is trusted only when it points at the service's current
                    // item; otherwise the item is searched for in the new list, first as an item,
                    // then by URI. For example, if the current track moved from row 3 to row 5 in
                    // the reloaded list, indexOf finds 5.
                    int streamIndex = servicePlaylist.getCurrentIndex();
                    if ((streamIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(streamIndex), this.playbackService.getCurrentItem()))) {
                        AudioItem currentItem = this.playbackService.getCurrentItem();
                        if (currentItem != null) {
                            streamIndex = newPlaylist.indexOf(currentItem);
                            if (streamIndex == -1)
                                streamIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            streamIndex = -1;
                        }
                    }
                    // An index of -1 or outside the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(streamIndex))
                        newPlaylist.setCurrentIndex(streamIndex);
                }
                // Playback state is copied whenever the service had a list.
                newPlaylist.playbackState = this.playbackService.getPlaybackState();
            }
            // With no service list the new one is handed over directly.
            this.playbackService.setPlaylist(newPlaylist);
            this.playbackService.playerType = 1;
        }
    }

    /**
     * Asks the manager service to read the playlist JSON file, passing the largest age in
     * milliseconds the stored copy may have.
     */
    private void startPlaylistLoad(long expiryTime) {
        Intent collectIntent = new Intent("com.dranenix.voicesofmlbb.Audio269631.PlaylistManager.action.LOAD", null, this, Audio269631_PlaylistManager.class);

            collectIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269631_playlist.json");
            collectIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryTime);
            startService(collectIntent);

        }

    private boolean isNewStatus(String status) {
        // A null URI is never new; with lastBadHtml null, any other URI is.
        return (status != null) && (!status.equals(this.lastBadHtml));
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void finishTrackInfoLoad() {
        this.metadataTask = null;
        this.pendingTrackItem = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void refreshTrackInfoViews() {
        removeDialog(2);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    private boolean isCachedFilePresent(String fileName) {
        // Needs the cache service to turn the file name into a local path; a null or empty name
        // counts as absent.
        return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.cacheService.getLocalPath(fileName)).exists());
    }

    /**
     * Attaches the adapter on the first call and gives it the current list afterwards, scrolls
     * back to the saved row, and then runs any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (this.trackList == null) return;
        if (this.trackList.getAdapter() == null) {
            // The activity is passed as context and as both adapter listeners, with this screen's
            // row layout.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio269631);
            this.trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }
        restoreScrollPosition();
        if ((this.playlist == null) || (this.playbackService == null)) return;
        // An explicit row from the intent wins over autoPlayPending. It plays only when the
        // service is stopped, or paused on another playlist, so a paused track of this list is not
        // restarted; both flags are cleared either way so this happens once.
        if (this.autoPlayTrackIndex >= 0) {
            boolean samePlaylist = this.playlist.isSamePlaylist(this.playbackService.getPlaylist());
            if ((this.playbackService.isStopped()) || ((this.playbackService.isPaused()) && (!samePlaylist)))
                playTrackAt(this.autoPlayTrackIndex);
            this.autoPlayTrackIndex = -1;
            this.autoPlayPending = false;
            return;
        }
        if (!this.autoPlayPending) return;
        boolean samePlaylist = this.playlist.isSamePlaylist(this.playbackService.getPlaylist());
        // The same rule applies to autoPlayPending, which plays row 0.
        if ((this.playbackService.isStopped()) || ((this.playbackService.isPaused()) && (!samePlaylist))) playTrackAt(0);
        this.autoPlayPending = false;
    }

    private void setTrackTitle(String title) {
        // Stored before the view write, so the text can be saved even when the view is missing.
        this.statusText = title;
        if (this.trackTitleView == null)
            this.trackTitleView = ((TextView) findViewById(R.id.track_title));
        if (this.trackTitleView != null)
            this.trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String text) {
        // The view is found once and kept for later ticks.
        if (this.currentTimeView == null)
            this.currentTimeView = ((TextView) findViewById(R.id.time_current));
        if (this.currentTimeView != null)
            this.currentTimeView.setText(text);
    }

    private static String formatTime(int milliseconds) {
        // Called with milliseconds from the service.
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the playlist and the preference
     * that getRepeatMode reads first. A non-empty message is shown in a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.playbackService != null)
            this.playbackService.setRepeatMode(repeatMode);
        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next getRepeatMode already sees the new
                // value.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
                // One Toast is reused, so quick repeated taps change its text instead of queueing
                // new toasts.
                if (this.toast == null)
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }


    private Toast toast = null;

    private int toolbarColor;

    /**
     * On connection, takes the cache service from the binder, switches it to the shared
     * audio_cache.dat file and passes this screen's own cache file to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = ((AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get());
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio269631_cache.dat");
            isCachingActive();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            expandWatcher = null;
            isCachingActive();
        }
    };


    /**
     * On connection, settles which playlist object both sides use: a non-empty service list with
     * the same identity replaces this screen's, an empty or missing service list is replaced by
     * this screen's, and a different non-empty list is left playing. Autoplay is set to false in
     * both handled cases.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            playbackService = ((AudioService) ((ServiceBinder) iBinder).serviceReference.get());
            serviceBound = true;
            hasPlayerControls();
            if ((playlist != null) && (playbackService != null)) {
                Playlist servicePlaylist = playbackService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means index changes made by either side
                        // are seen by both.
                        playlist = servicePlaylist;
                        playbackService.playerType = 1;
                        playbackService.setAutoPlay(isCachingActive());
                        isCachingActive();
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    playbackService.setPlaylist(playlist);
                    playbackService.playerType = 1;
                    playbackService.setAutoPlay(isCachingActive());
                }
                isCachingActive();
                // An explicit autoplay row plays here whatever the service's state, unlike in
                // refreshPlaylistView, and is then cleared.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };



    /**
     * Each run flips the current-time view between visible and invisible; timeVisible holds the
     * state for the next run.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time text to the service's position and reschedules itself every 1000
     * ms while playing, so the ticks end once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (playbackService != null) {
                if (seekBar != null) {
                    int seekPos = playbackService.getCurrentPosition();
                    seekBar.setProgress(seekPos);
                    // A position of -1 is shown as "0:00".
                    String timeText = seekPos != -1 ? formatTime(seekPos) : "0:00";
                    setCurrentTimeText(timeText);
                    if (playbackService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }
                hasPlayerControls();
            }
        }
    };

    /**
     * Binds the player service once and registers the three local receivers; each is registered
     * only while its field is null, which onStop resets.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The bind is skipped while a connection exists or is still pending.
        if ((!this.serviceBound) && (!this.serviceBindRequested)) {
            this.serviceBindRequested = true;
           Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);

                // Player type 1 is the same value passed with every play intent from this screen.
                intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                bindService(intent, this.playerConnection, 1);

        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269631.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269631.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269631.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
        }
    }

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * On return from the background, an expandable playlist is refreshed: an EXPANDED status runs
     * the expansion again, and a SAVED one reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio269631_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming onDestroy as part of a configuration change.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a lookup runs, so its absence on restore means none
        // was running.
        if (this.pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise no offset is saved and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    // Always false for this activity.
    private static boolean hasPlayerControls() {
        return false;
    }

    // Always false for this activity.
    private static boolean hasNowPlayingText() {
        return false;
    }

    // Always false for this activity.
    private static boolean isCachingActive() {
        return false;
    }

    // Always false for this activity.
    private static boolean hasPlaylistTitle() {
        return false;
    }

}
