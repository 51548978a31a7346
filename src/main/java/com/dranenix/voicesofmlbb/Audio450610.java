/*
 * Runs a soundboard screen: a RecyclerView list of audio tracks, built in place from resource
 * arrays or obtained from a playlist manager service that loads, expands and saves
 * Audio450610_playlist.json. The manager hands its results back through a shared static playlist
 * slot plus a local broadcast, which PlaylistManagerReceiver picks up to swap the list, sync it
 * into the bound audio service and rebind the adapter. Track taps, transport buttons and context
 * menu choices become started-service intents whose actions come from the bound service. Setting a
 * track as ringtone, notification or alarm sound passes through a system-settings grant and a
 * storage permission, with the choice parked in pendingType and pendingItemId between callbacks.
 * onStart binds the player and registers three local receivers, and onStop undoes both.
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

import com.dranenix.voicesofmlbb.CacheItem.CacheState;
import com.dranenix.voicesofmlbb.Playlist.RepeatMode;
import com.dranenix.voicesofmlbb.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The lifecycle drives everything. onCreate builds or requests the playlist. onStart binds the
 * player service and registers the receivers. onStop saves an expandable playlist, unbinds and
 * unregisters. Playback commands are intents whose action strings come from the bound
 * AudioService, so play, pause, stop and row taps do nothing until playerConnection has connected.
 * Dialog ids 2 (track info) and 3 (lookup progress) go through the managed-dialog callbacks,
 * showDialog then onCreateDialog then onPrepareDialog, with the fields below as their only input.
 */
public class Audio450610 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * List of playlist rows. bindPlaylistAdapter creates its adapter on first use, and other
     * methods cast it back to PlaylistAdapter or call notifyDataSetChanged on it.
     */
    protected RecyclerView recyclerView;
    /**
     * Shared by saveListPosition and restoreListPosition to keep the first fully visible row
     * across pauses and refreshes.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown on screen. It is replaced wholesale when the playlist manager broadcasts a
     * load or expansion, and it may be swapped for the service's own instance when the binding
     * connects, so other code must not keep a stale reference to it.
     */
    private Playlist playlist;
    /**
     * Last text written to the title view, kept so it can be put back after recreation through the
     * saved state.
     */
    private String statusText;
    int themeId = -1; // the current theme; -1 until it is looked up in onCreate
    /**
     * Sound choice waiting on a permission: 1 ringtone, 2 notification, 3 alarm, and -1 means
     * nothing is pending. It is also passed as the permission request code, so
     * onRequestPermissionsResult can map the answer back to a sound type.
     */
    private int pendingType = -1;
    /**
     * Playlist index of the track waiting to be set as a sound. It is set and reset to -1 together
     * with pendingType.
     */
    private int pendingItemId = -1;
    /**
     * Reloaded from the player preferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One toast reused for repeat-mode messages. Repeated taps replace its text rather than
     * stacking up separate toasts.
     */
    private Toast toast = null;
    private int sentinelX = -536870913;
    private int sentinelY = -536870913;
    /**
     * Becomes true only inside playerConnection.onServiceConnected and false on disconnect or in
     * onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is issued, so onStart and playTrackAt don't issue a second bind while
     * the first is still connecting. It is cleared with serviceBound in onStop.
     */
    private boolean serviceBindRequested = false;
    /**
     * These menu flags gate both the entries added in onCreateItemContextMenu and the handling in
     * onContextItemSelected. Because share starts false, group 4 is neither added nor acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu instead of
     * pinning it to the toolbar.
     */
    private boolean shareMenuVisible = false;

    /**
     * Content view of dialog 2. It is inflated in onCreateDialog, filled in onPrepareDialog, and
     * read for its scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog should be up. It is saved across recreation, and when set,
     * onCreate reloads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description area. It is applied after layout in onPrepareDialog and
     * reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2. Each null or empty one hides its heading, divider and text in
     * onPrepareDialog. All of them are saved and restored with the instance state.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being looked up. It is saved as a parcelable, so a lookup interrupted by
     * recreation is restarted by the progress dialog after onCreate.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup. It is cancelled by the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream URI equal to this value skips the network lookup in onPrepareDialog, and the
     * item's own info is shown instead. It is carried through the saved state under LastBad7Html.
     */
    volatile String lastBadHtml;

    private int toolbarColor;
    /**
     * Toggled by blinkController on every tick to flash the current-time label.
     */
    private boolean timeLabelVisible = false;
    /**
     * Handler on the thread that constructs the activity. Track info results use it to post dialog
     * changes back onto that thread.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Bound cache service. When it is null, cache actions fall back to starting AudioCacheService
     * with an explicit intent, except cancel, which needs the binding.
     */
    private AudioCacheService cacheService;
    private PlaylistHolder playlistLoader;
    /**
     * Background cache reconciliation. It is cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the track arrays need expanding by the playlist manager. Such a playlist is then
     * loaded or expanded asynchronously, re-checked in onRestart and saved in onStop.
     */
    private boolean cacheBound;
    /**
     * Set to false in onCreate. It is consumed by bindPlaylistAdapter and onServiceConnected,
     * which play track 0 while it is set.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    /**
     * Set when the instance is retained over a configuration change. It keeps onDestroy and
     * onUserLeaveHint from stopping playback, and onPause resets it.
     */
    private boolean retainingInstance;
    /**
     * Refresh toolbar item, or null when the menu lacks it or hasn't been built yet. Spinner start
     * and stop go through it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner start is requested before the refresh item exists. onCreateOptionsMenu
     * honours it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists and is
     * saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Display rotation at creation. onPause compares it with the rotation at pause time.
     */
    private int initialRotation = -1;
    /**
     * Track to play from the launching intent's AutoPlayTrack extra, where -1 means none.
     * Whichever of bindPlaylistAdapter and onServiceConnected first runs with both a playlist and
     * a service consumes it and resets it to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Single static checker shared by all instances and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentLookup = new AndromoActivity.ParentChecker();

    /**
     * Builds share text for one track. With a title, it writes the title, then a parenthesised,
     * comma-joined list of whichever of album, artist and year are non-empty, always in that
     * order, then a space and the URI for remote items. Without a title, it writes just the URI.
     * Example: title Hi with album A and year Y gives Hi (A, Y). The result is always wrapped in
     * the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String songDescription = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            boolean hasTitle = (title != null) && (title.length() > 0);
            if (hasTitle)
            {
                songDescription = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parentheses appear only when at least one of the three parts exists. The
                // nested branches below only decide which part goes first without a leading comma.
                if (hasAlbum || hasArtist || hasYear)
                {
                    songDescription += " (";
                    if (hasAlbum)
                    {
                        songDescription += album;
                        if (hasArtist)
                        {
                            songDescription += ", " + artist;
                        }
                        if (hasYear)
                        {
                            songDescription += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        songDescription += artist;
                        if (hasYear)
                        {
                            songDescription += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        songDescription += year;
                    }
                    songDescription += ")";
                }
                // Remote items also carry their URI, so the person receiving the share can open
                // the stream. A single space separates it from the text before it.
                if (audioItem.isRemote())
                {
                    if (songDescription.length() > 0)
                    {
                        songDescription += " ";
                    }
                    songDescription += audioItem.uri;
                }
            }
            else
            {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    songDescription = audioItem.uri;
                }
            }
        }
        // songDescription fills the format argument. For a null item, or one with neither title
        // nor URI, the argument is the empty string.
        return getString(R.string.listening_to, songDescription);
    }

    /**
     * Second step of setting a sound, taken after system-settings write access is confirmed, and
     * it requires WRITE_EXTERNAL_STORAGE. If storage is already granted, setAsSound runs at once.
     * Otherwise the permission is requested, behind a confirm dialog when the platform says a
     * rationale is due, and the answer arrives in onRequestPermissionsResult. Types 1, 2 and 3 map
     * to ringtone, notification and alarm. Any other type sets no sound and only clears the
     * pending state.
     */
    private void saveWithPermissionCheck(int type, int itemId)
    {
        // Stored before anything else, so the dialog callbacks below and the later permission
        // result can find the choice.
        pendingType = type;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType doubles as the request code, matching the case
                                // labels in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio450610.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel and any other button drop the pending choice, so no later
                            // callback acts on it.
                            default:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                });
            }
            else
            {
                // No rationale needed: ask directly. The type is the request code, as on the
                // dialog path.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            // Permission already held, so the sound is set synchronously, without a round trip.
            switch (type)
            {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after the direct path, so a later onActivityResult finds nothing pending to
            // replay.
            pendingType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file if it is no older than
     * maxAge milliseconds. The outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED,
     * which adopts the shared playlist, or PLAYLIST_NOT_LOADED, which falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio450610.PlaylistManager.action.LOAD", null, this,
                Audio450610_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio450610_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Completion target for the info lookups. It clears the task state at once, then on the
     * handler's thread closes progress dialog 3, fills the track fields and opens dialog 2. A null
     * or empty result shows just the item's title. Otherwise the song title from the result is
     * appended after a blank line, and a five-line stream status block is built from the listener
     * counts and bitrate.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // builds and prepares a fresh one.
                    removeDialog(3);
                    String shoutcast;
                    // The empty case is detected by reference comparison with
                    // DownloadResult.empty().
                    if ((result == null) || (result == DownloadResult.empty()))
                    {
                        trackTitle = item.title;
                        shoutcast = "";
                    }
                    else
                    {
                        String eol = System.getProperty("line.separator");
                        // Example: item title A and song title B give A, two line separators, then
                        // B. An empty song title leaves just A.
                        trackTitle = (result.getSongTitle().length() > 0) ? item.title + eol + eol + result.getSongTitle() : item.title;
                        // A non-zero status selects the online string. The five lines are joined
                        // with the platform line separator.
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + eol
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackShoutcast = shoutcast;
                    // Artist, album and year are blanked so values from an earlier track don't
                    // linger. onPrepareDialog then hides those rows.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // Reset so the new dialog opens at the top of its description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and to the on-screen playlist, then persists it under
     * REPEAT_MODE in the preferences file that loadRepeatMode reads. When s is non-empty it is
     * shown in the reused toast. Options-menu callers pass null to apply the mode silently.
     */
    private void setRepeatMode(RepeatMode mode, String s)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the next getRepeatMode already sees the new
                // value.
                editor.commit();
            }
        }
        if ((s != null) && (s.length() > 0))
        {
            if ((s != null) && (s.length() > 0))
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(s);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissal by back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * True for any non-null string that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null string passes.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void finishTrackInfoLoad()
    {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void refreshTrackInfoViews()
    {
        removeDialog(2);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * First step when the app can't write system settings. After the user confirms, it opens the
     * system write-settings screen for this package with request code 50. onActivityResult then
     * re-checks the grant and continues with saveWithPermissionCheck, using the values stored
     * here.
     */
    private void requestWriteSettingsAndSave(int type, int itemId)
    {
        pendingType = type;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                        // Request code 50 is the one onActivityResult matches.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the playing position. If the
     * service's list already matches the on-screen playlist (which callers have just set to
     * playlistToSet), only the playback state is copied. If the service holds a different playlist
     * identity, nothing changes. For the same identity, the current index comes from the service's
     * list, or, when that index no longer points at the playing item, from looking that item up in
     * the new list, first by equality and then by URI.
     */
    private void setPlaylistFrom(Playlist playlistToSet)
    {
        if ((audioService != null) && (playlistToSet != null))
        {
            Playlist curPlaylist = audioService.getPlaylist();
            if (curPlaylist != null)
            {
                // Called before the matches and isSamePlaylist comparisons that follow.
                Playlist.prepare();
                if (!curPlaylist.matches(playlist))
                {
                    if (!curPlaylist.isSamePlaylist(playlistToSet))
                    {
                        // A different playlist stays in the service untouched, and the new one is
                        // not pushed.
                        return;
                    }
                    int index = curPlaylist.getCurrentIndex();
                    // A missing index, or one whose item isn't the one actually playing, means the
                    // service's cursor can't be trusted.
                    if ((index == -1) || !AudioItem.areSame(curPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem curAudio = audioService.getCurrentItem();
                        if (curAudio != null)
                        {
                            index = playlistToSet.indexOf(curAudio);
                            if (index == -1)
                            {
                                index = playlistToSet.indexOfUri(curAudio.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied. A track absent from the new list leaves the
                    // cursor as the list was built.
                    if (playlistToSet.isValidIndex(index))
                    {
                        playlistToSet.setCurrentIndex(index);
                    }
                }
                // Copied so the service doesn't treat the replacement as a stopped list while a
                // track is playing or paused.
                playlistToSet.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlistToSet);
            audioService.playerType = 1;
        }
    }

    /**
     * Writes into the track title view. The view is looked up lazily because onStop and
     * playTrackAt drop the field. The text is also kept in statusText for the saved state.
     */
    private void showStatusText(String s)
    {
        statusText = s;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(s);
        }
    }

    /**
     * Plays the track at index. It moves the playlist cursor, hands the whole playlist to the
     * service, and sends the service's play action with TRACK_INDEX as a started-service intent,
     * binding as well if no binding exists. The item is read through the adapter, so nothing plays
     * before an adapter exists or while the service is disconnected. recyclerView must already be
     * set.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter plistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = plistAdapter != null ? (AudioItem) plistAdapter.getItem(index) : null;
        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            // Auto-play is switched off before the play intent, so the explicit index decides what
            // starts.
            audioService.setAutoPlay(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            audioIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
            startService(audioIntent);
            // Dropped so the next showStatusText looks the view up again.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBindRequested = true;
                // Binding with the same play intent attaches playerConnection, and
                // serviceBindRequested blocks a duplicate bind from onStart.
                bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sends the actual assignment to SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type. The service reports back through broadcasts that SetRingtoneReceiver
     * listens for. A toast refuses the request when external storage isn't mounted, when there is
     * no playlist, when the index is invalid, for live streams, and for ringtones on devices
     * without phone service.
     */
    private void setAsSound(int itemId, int type)
    {
        if (isExternalStorageMounted())
        {
            AudioItem audioItem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(itemId))
                {
                    audioItem = playlist.getItem(itemId);
                }
                if (audioItem != null)
                {
                    // Live streams have no fixed file to install, so they are refused for every
                    // sound type.
                    if (audioItem.type.isLiveStream())
                    {
                        String typeName = getSoundTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getSoundTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers pass only the three types used in this class.
     */
    private String getSoundTypeName(int type)
    {
        int typeStringId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(typeStringId);
    }

    private static String getEventName()
    {
        String prefix = "Soundboard".toLowerCase();
        return prefix + "_event";
    }

    /**
     * Rebuilds the playlist from the track resource arrays in the playlist manager service. A
     * template list without tracks, carrying id, manual source, current modes and this class name,
     * goes into the manager's shared slot. The intent carries only the array resource ids, the
     * file name and a save flag. Completion comes back as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING, and both stop the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio450610.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio450610_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Audio450610/playlist_4";
        pe.source = Playlist.PlaylistSource.MANUAL;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.className = getClass().getName();
        Playlist newPlaylist = pe.build();
        // Set before startService, because the id, modes and class name reach the manager only
        // through this shared slot and not through the intent.
        Audio450610_PlaylistManager.setSharedPlaylist(newPlaylist);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio450610_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio450610_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio450610_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio450610_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio450610_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist on screen. It creates the adapter on first use or swaps the list
     * into the existing one, scrolls back to the saved row, then handles a pending play if the
     * service is connected. autoPlayIndex plays only when the service is stopped, or paused on a
     * different playlist, and is cleared either way. A pending refresh plays track 0 under the
     * same rule. With neither pending, the method returns before refreshPending is touched.
     */
    private void bindPlaylistAdapter()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            // The activity serves as context, row click listener and context-menu listener for the
            // adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio450610));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Restored on every bind, so a list that was replaced by a load or expansion keeps the row
        // the user last saw.
        restoreListPosition();
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayIndex >= 0)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // A track already playing, or paused on this same list, is not interrupted by an
                // auto-play request.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList))
                {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else if (refreshPending)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList))
                {
                    playTrackAt(0);
                }
            }
            else
            {
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * Returns the stored preference, which loadRepeatMode defaults to OFF when no value is saved.
     * The playlist, service and OFF fallbacks below are reached only when loadRepeatMode yields
     * null, that is, when no preferences object is returned.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    private ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = ShuffleMode.SEQUENTIAL;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads REPEAT_MODE from the same file that setRepeatMode writes. A stored name that isn't a
     * RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private RepeatMode loadRepeatMode()
    {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none is saved. It uses the
     * activity's own getPreferences file, not the repeat-mode file.
     */
    private void restoreListPosition()
    {
        int index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row. NO_POSITION, for an empty list or when no row fits
     * fully, is stored as 0, so restoreListPosition never scrolls to -1.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds this same playlist. It decides whether prev and next go to
     * the service, and every AudioServiceReceiver broadcast is ignored without it.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null) && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Writing system settings became a runtime grant in API 23 (M). Older versions report true, so
     * their flow goes straight to the storage check.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Assumes a phone when the telephony service is unavailable. Otherwise any phone type other
     * than NONE counts. The result both hides the ringtone menu entry and refuses ringtone
     * requests.
     */
    private boolean hasPhoneService()
    {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null)
        {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the refresh spinner by expanding the refresh item's action view.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            // the menu item isn't there yet, so start once the options menu is created
            progressWhenReady = true;
        }
    }

    /**
     * Also clears progressWhenReady, so a later menu rebuild doesn't start the spinner again.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Writes the on-screen playlist to the JSON file through the playlist manager. The list
     * travels in the shared static slot, set before startService, and the service answers with
     * PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio450610.PlaylistManager.action.SAVE", null, this,
                Audio450610_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio450610_playlist.json");
        Audio450610_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared ParentChecker with this activity and the tag material.
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio450610_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Row tap. Negative indexes, such as RecyclerView.NO_POSITION, are ignored. Otherwise the
     * track plays and a Soundboard/Play analytics event is logged.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio450610");
    }

    // creates the context menu for tracks
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Adds entries only for a valid index. Each entry's group id picks the action (1 ringtone,
        // 2 notification, 3 alarm, 4 share), and its item id carries the track index for
        // onContextItemSelected to read back. The ringtone entry also needs phone service, and the
        // header falls back to a generic title when the item is null.
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Only request code 50, the write-settings screen, is handled here. If the grant is now
     * present and a choice is pending, the flow moves on to the storage-permission step. If it
     * isn't granted, the choice is dropped. The superclass then sees every result, including 50.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingType != -1) && (pendingItemId != -1))
                {
                    // the user has granted the "write settings" permission, so
                    // let's proceed with the settings change
                    saveWithPermissionCheck(pendingType, pendingItemId);
                }
            }
            else
            {
                // the user has denied the "write settings" permission, so
                // reset our pending params that got stored for the settings change
                pendingType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Transport controls, dispatched by view id. Play, pause and stop need the bound service, and
     * play first pushes the on-screen playlist and starts at its current index, or at 0 without a
     * playlist. Prev and next go to the service only while it plays this playlist. Otherwise they
     * just move the on-screen cursor and redraw the rows. The repeat indicator cycles OFF, then
     * ONE_TRACK, then ALL_TRACKS, then back to OFF, persisting each step.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio450610");
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // Without the service on this playlist, the cursor moves but nothing starts
                // playing.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL)
                {
                    mode = ShuffleMode.SHUFFLE;
                    String s = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    mode = ShuffleMode.SEQUENTIAL;
                    String s2 = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Example: a stored ONE_TRACK becomes ALL_TRACKS and shows the repeating-all-songs
                // toast.
                RepeatMode mode = getRepeatMode();
                RepeatMode newMode;
                String s;
                switch (mode)
                {
                    case OFF:
                        newMode = RepeatMode.ONE_TRACK;
                        s = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        newMode = RepeatMode.ALL_TRACKS;
                        s = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        newMode = RepeatMode.OFF;
                        s = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }
                setRepeatMode(newMode, s);
            }
        }
    }

    // responds to context menu item selections
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index, and the group id picks the action. Groups 1 to 3 check
        // their menu flag, then take the write-settings route or go straight to the storage check.
        // Groups 11, 12, 13 and 19 are cache actions: download and play, download only, cancel,
        // delete. Group 6 looks up track info. Groups 14 and 15 play. Groups 16, 17 and 18 pause,
        // stop or rewind only the service's current track. Unknown groups, and item id -1, go to
        // the superclass.
        boolean result = true;
        int listIndex = item.getItemId();
        if (listIndex != -1)
        {
            int groupId = item.getGroupId();
            String message = "";
            AudioItem audioItem;
            Intent intent = null;
            switch (groupId)
            {
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        // Without write-settings access, the confirm dialog and the system
                        // settings screen come first, and onActivityResult resumes the flow.
                        if (canWriteSettings())
                        {
                            saveWithPermissionCheck(1, listIndex);
                        }
                        else
                        {
                            requestWriteSettingsAndSave(1, listIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveWithPermissionCheck(2, listIndex);
                        }
                        else
                        {
                            requestWriteSettingsAndSave(2, listIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveWithPermissionCheck(3, listIndex);
                        }
                        else
                        {
                            requestWriteSettingsAndSave(3, listIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled)
                    {
                        int msgId = 0;
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(listIndex);
                            if (audioItem != null)
                            {
                                message = buildNowPlayingText(audioItem);
                                // When the built text is empty, the share falls back to
                                // listening_to with the theme name.
                                if (message.length() == 0)
                                {
                                    msgId = R.string.listening_to;
                                    String title = ThemeHelper.getThemeName(this, themeId);
                                    message = getString(msgId, title);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                msgId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            msgId = R.string.error_no_playlist;
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(listIndex);
                        if ((audioItem != null) && audioItem.isCacheable()
                                && !audioItem.type.isLiveStream())
                        {
                            // Download then play. A play intent for this track, with playlist id,
                            // manager prefix and title, is wrapped in a PendingIntent and handed
                            // to the cache service for autoplay. A second PendingIntent carries a
                            // playlist load intent. Each gets a fresh IdGenerator request code,
                            // because PendingIntents whose intents differ only in extras would
                            // otherwise be matched and reused.
                            int requestCode = IdGenerator.nextId();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent audioIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null,
                                    this, AudioService.class);
                            audioIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", listIndex);
                            audioIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                            if (playlist != null)
                            {
                                audioIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", playlist.id);
                            }
                            audioIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio450610_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty())
                            {
                                audioIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio450610_PlaylistManager.createLoadIntent(this,
                                    "Audio450610_playlist.json");
                            PendingIntent pendingActionIntent = PendingIntent.getService(
                                    this, IdGenerator.nextId(), loadIntent, 0);
                            audioIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", pendingActionIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, requestCode, audioIntent, 0);
                            // With the cache service bound, the call is direct. Otherwise the same
                            // request is sent as a DOWNLOAD intent with AUTOPLAY true and the
                            // PendingIntent attached.
                            if (pendingIntent != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.startDownload(audioItem.uri, false,
                                            true, pendingIntent);
                                }
                                else
                                {
                                    intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Soundboard", "Play", "Audio450610");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(listIndex);
                        if ((audioItem != null) && audioItem.isCacheable()
                                && !audioItem.type.isLiveStream())
                        {
                            // Download without playing: a direct call when bound, or else a
                            // DOWNLOAD intent with AUTOPLAY false.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel goes only through the bound cache service. When unbound, nothing is
                    // sent.
                    if ((playlist != null) && (cacheService != null))
                    {
                        audioItem = playlist.getItem(listIndex);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 19:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(listIndex);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                // Deleting also falls back to a DELETE intent when the cache
                                // service isn't bound.
                                cacheService.deleteCache(audioItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 6:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(listIndex);
                        if (audioItem != null)
                        {
                            // Setting pendingItem before showDialog(3) matters, because
                            // onPrepareDialog for the progress dialog starts the lookup for it.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(listIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio450610");
                    break;
                case 16:
                    if (audioService != null)
                    {
                        // Pause applies only when this row is the service's current track in this
                        // same playlist. Other rows are ignored.
                        if ((playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(listIndex))
                        {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null)
                    {
                        if ((playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(listIndex))
                        {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if ((audioService != null) && (playlist != null))
                    {
                        // Rewind. For the playing track it seeks to 0 and clears saved cache
                        // progress. For any other track only the cache progress is reset, which
                        // needs the bound cache service. The rows redraw only if one of these
                        // happened.
                        boolean resetted = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(listIndex))
                        {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setCacheProgress(playlist.getUri(listIndex), 0);
                            }
                            resetted = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setCacheProgress(playlist.getUri(listIndex), 0);
                            resetted = true;
                        }
                        if (resetted)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the list, then gets a playlist by one of three routes. If the manager is idle and
        // the arrays need expanding, a saved copy is requested asynchronously. If the arrays need
        // no expanding, the list is built here from the arrays and bound at once. If the manager
        // is already loading or expanding, as after recreation, nothing new is started and the
        // spinner resumes only during an expansion. Saved state restores the track info fields,
        // the status text and the menu flags.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio450610_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once per instance, since the field starts at -1.
        if (themeId == -1)
        {
            themeId = ThemeHelper.getThemeColor(this);
        }

        Intent intent;
        boolean showInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pendingItem means an info lookup was interrupted. showInfo then makes the
            // load below use a maximum age of 0.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showInfo = (pendingItem != null);
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Written straight back into the title view, so an error or status message
                // outlives the rotation.
                showStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        if (intent != null)
        {
            // Taken from every launch intent. -1 means there is nothing to auto-play.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        boolean isExpanding = Audio450610_PlaylistManager.isLoadingOrExpanding(this);
        if (!isExpanding)
        {
            // Re-evaluated from the track types and files on every fresh start, overriding the
            // saved value.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio450610_track_types,
                    R.array.Audio450610_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // reload without an age limit while restoring track info, else allow a day old copy
                loadPlaylist(showingTrackInfo || showInfo ? 0L : 86400000L);
            }
            else
            {
                // Built synchronously, with the tracks added here, unlike the template in
                // expandPlaylist. onServiceConnected later syncs it into the service.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.id = "Audio450610/playlist_4";
                pe = pe.addTracks(this, R.array.Audio450610_track_files,
                        R.array.Audio450610_track_titles,
                        R.array.Audio450610_track_descriptions,
                        R.array.Audio450610_track_types);
                pe.source = Playlist.PlaylistSource.MANUAL;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.className = getClass().getName();
                playlist = pe.build();
                bindPlaylistAdapter();
            }
        }
        else
        {
            // After recreation the saved flags are kept. A first start while the manager is busy
            // computes them here.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio450610_track_types,
                        R.array.Audio450610_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio450610_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
        {
            // Kept for onPause, which compares against it.
            initialRotation = display.getRotation();
        }
    }

    /**
     * Builds dialog 2, an alert around a newly inflated trackInfoView, and dialog 3, an
     * indeterminate progress dialog. Both are filled or started in onPrepareDialog. Dismissing
     * dialog 2 by OK or cancel clears showingTrackInfo, so it isn't restored after recreation.
     * Cancelling dialog 3 cancels the running task and removes the dialog, so the next
     * showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                final ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Acts only while a task is running. The task fields are cleared together,
                        // so a later save doesn't restart the lookup.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Removes share unless shareMenuVisible is set, and refresh unless needRefresh is set.
     * refreshMenuItem is cached only when the item is kept. That lets startRefreshAnimation either
     * run at once or leave progressWhenReady for this method to honour on the next build.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareMenuVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the superclass overload that takes the inflater and a flag, and returns its answer.
        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads the banner into the same container used in onCreate.
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);
    }

    @Override
    public void onDestroy()
    {
        // Stops playback unless the instance is being retained for a configuration change. The
        // stop is sent as an intent, since the service reference is dropped right after. Any info
        // lookup is cancelled too.
        if ((audioService != null) && !retainingInstance)
        {
            if (audioService.isPlaying())
            {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Refresh saves the scroll row and re-expands from the arrays. The repeat items need a
        // playlist and apply silently. Share uses the service's now-playing text, ignoring the
        // no_track placeholder, plus the URI of a remote current item. Failing that it uses the
        // playlist's current item, then a theme-name fallback. Unhandled ids set result to false
        // and defer to the superclass.
        boolean result = true;
        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio450610");
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
            {
                ShuffleMode mode = ShuffleMode.SHUFFLE;
                result = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                result = false;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else
                {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    result = false;
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.share:
                String message = "";
                // The service's text is preferred only while the service is active. Otherwise the
                // playlist cursor supplies the item.
                if ((audioService != null) && audioService.isActive())
                {
                    String title = audioService.getNowPlayingText();
                    boolean hasTitle = (title != null) && (title.length() > 0);
                    if (hasTitle && !title.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote())
                    {
                        if (message.length() > 0)
                        {
                            message = message + " ";
                        }
                        message = message + audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = buildNowPlayingText(audioItem);
                }
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                break;
            default:
                result = false;
                break;
        }
        // Short-circuits: the superclass is asked only when this method didn't handle the item.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Stops playing audio when the screen is left. A pause caused by rotation keeps it going.
        // Example: created at ROTATION_0 and paused at ROTATION_90, the rotations differ and no
        // stop is sent. The list row is saved in every case.
        super.onPause();
        if ((audioService != null)
                && audioService.isPlaying())
        {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                    .getDefaultDisplay();
            if (display != null)
            {
                int rotation = display.getRotation();
                // an unchanged rotation means the activity is really being left
                if (initialRotation == rotation)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        saveListPosition();
        // Reset on each pause. A configuration change sets it again later in the same teardown,
        // before onDestroy reads it.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog. For dialog 2 it copies the track fields into the view: artist,
        // album, year, stream status and description are each shown with heading and divider only
        // when non-empty, and the description's scroll offset is restored after layout. For dialog
        // 3 it starts the lookup for pendingItem. Live streams get stream info unless the URI
        // equals lastBadHtml, assets get file metadata, and anything else gets stream metadata.
        // Each reports back through a callback object built with this activity.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                if (showingTrackInfo
                        && (trackInfoView != null))
                {
                    TextView infoTitleView = (TextView) trackInfoView.findViewById(
                            R.id.title_text);
                    if (infoTitleView != null)
                    {
                        boolean hasTitle = (trackTitle != null) && (trackTitle.length() > 0);
                        // An empty or null title falls back to the track_has_no_title string.
                        infoTitleView.setText(hasTitle ? trackTitle :
                                getString(R.string.track_has_no_title));
                    }
                    // Artist block: heading, divider and text are shown or hidden together. The
                    // album, year, stream status and description blocks below follow the same
                    // rule.
                    boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                    View infoItemView = trackInfoView.findViewById(R.id.artist_heading);
                    View infoItemView2 = trackInfoView.findViewById(R.id.artist_line);
                    TextView infoItemTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (hasArtist)
                    {
                        if (infoItemView != null)
                        {
                            infoItemView.setVisibility(View.VISIBLE);
                        }
                        if (infoItemView2 != null)
                        {
                            infoItemView2.setVisibility(View.VISIBLE);
                        }
                        if (infoItemTextView != null)
                        {
                            infoItemTextView.setText(trackArtist);
                            infoItemTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (infoItemView != null)
                        {
                            infoItemView.setVisibility(View.GONE);
                        }
                        if (infoItemView2 != null)
                        {
                            infoItemView2.setVisibility(View.GONE);
                        }
                        if (infoItemTextView != null)
                        {
                            infoItemTextView.setVisibility(View.GONE);
                        }
                    }
                    boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                    infoItemView = trackInfoView.findViewById(R.id.album_heading);
                    infoItemView2 = trackInfoView.findViewById(R.id.album_line);
                    infoItemTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (hasAlbum)
                    {
                        if (infoItemView != null)
                        {
                            infoItemView.setVisibility(View.VISIBLE);
                        }
                        if (infoItemView2 != null)
                        {
                            infoItemView2.setVisibility(View.VISIBLE);
                        }
                        if (infoItemTextView != null)
                        {
                            infoItemTextView.setText(trackAlbum);
                            infoItemTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (infoItemView != null)
                        {
                            infoItemView.setVisibility(View.GONE);
                        }
                        if (infoItemView2 != null)
                        {
                            infoItemView2.setVisibility(View.GONE);
                        }
                        if (infoItemTextView != null)
                        {
                            infoItemTextView.setVisibility(View.GONE);
                        }
                    }
                    boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
                    infoItemView = trackInfoView.findViewById(R.id.year_heading);
                    infoItemView2 = trackInfoView.findViewById(R.id.year_line);
                    infoItemTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (hasYear)
                    {
                        if (infoItemView != null)
                        {
                            infoItemView.setVisibility(View.VISIBLE);
                        }
                        if (infoItemView2 != null)
                        {
                            infoItemView2.setVisibility(View.VISIBLE);
                        }
                        if (infoItemTextView != null)
                        {
                            infoItemTextView.setText(trackYear);
                            infoItemTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (infoItemView != null)
                        {
                            infoItemView.setVisibility(View.GONE);
                        }
                        if (infoItemView2 != null)
                        {
                            infoItemView2.setVisibility(View.GONE);
                        }
                        if (infoItemTextView != null)
                        {
                            infoItemTextView.setVisibility(View.GONE);
                        }
                    }
                    boolean hasShoutcast = (trackShoutcast != null) && (trackShoutcast.length() > 0);
                    infoItemView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    infoItemView2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoItemTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (hasShoutcast)
                    {
                        if (infoItemView != null)
                        {
                            infoItemView.setVisibility(View.VISIBLE);
                        }
                        if (infoItemView2 != null)
                        {
                            infoItemView2.setVisibility(View.VISIBLE);
                        }
                        if (infoItemTextView != null)
                        {
                            infoItemTextView.setText(trackShoutcast);
                            infoItemTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (infoItemView != null)
                        {
                            infoItemView.setVisibility(View.GONE);
                        }
                        if (infoItemView2 != null)
                        {
                            infoItemView2.setVisibility(View.GONE);
                        }
                        if (infoItemTextView != null)
                        {
                            infoItemTextView.setVisibility(View.GONE);
                        }
                    }
                    boolean hasDescription = (trackDescription != null) && (trackDescription.length() > 0);
                    infoItemView = trackInfoView.findViewById(R.id.description_heading);
                    infoItemView2 = trackInfoView.findViewById(R.id.description_line);
                    infoItemTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (hasDescription)
                    {
                        if (infoItemView != null)
                        {
                            infoItemView.setVisibility(View.VISIBLE);
                        }
                        if (infoItemView2 != null)
                        {
                            infoItemView2.setVisibility(View.VISIBLE);
                        }
                        if (infoItemTextView != null)
                        {
                            infoItemTextView.setText(trackDescription);
                            infoItemTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the text is laid out. A scroll
                            // before layout would be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (infoItemView != null)
                        {
                            infoItemView.setVisibility(View.GONE);
                        }
                        if (infoItemView2 != null)
                        {
                            infoItemView2.setVisibility(View.GONE);
                        }
                        if (infoItemTextView != null)
                        {
                            infoItemTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                AudioItem audioItem = pendingItem;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        String html = audioItem.uri;
                        if (isNewHtml(html))
                        {
                            pendingItem = audioItem;
                            // The stream info task reports to a listener built with this activity
                            // and item. That is how showTrackInfo and the task fields get cleared
                            // afterwards.
                            Downloader.DownloadListener processor = new Audio450610TrackDownloadListener(this, audioItem);
                            trackInfoTask = new StreamInfoTask(processor);
                            trackInfoTask.execute(new String[]{ html });
                        }
                        else
                        {
                            // Known-bad stream URI: no network request is made, and the item's own
                            // info is shown with an empty result.
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    }
                    else
                    {
                        pendingItem = audioItem;
                        TrackInfoCallback processor = new Audio450610TrackInfoLoadedCallback(this, audioItem);
                        if (audioItem.isAsset())
                        {
                            trackInfoTask = new AssetTrackInfoTask(processor);
                            try
                            {
                                String assetPath = audioItem.uri;
                                String folder = playlist.folder;
                                // The asset path is relative to the playlist folder when one is
                                // set. Example: folder sounds and URI a.mp3 give sounds/a.mp3.
                                if ((folder != null) && !"".equals(folder))
                                {
                                    assetPath = folder + "/" + assetPath;
                                }
                                trackInfoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
                            }
                            catch (IOException ex)
                            {
                                // On failure the task state is cleared, and the dialog removal is
                                // posted to run after this prepare call returns. The URI is shown
                                // as status text so the user sees which track failed.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                            showStatusText(audioItem.uri);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            trackInfoTask = new StreamTrackInfoTask(processor);
                            trackInfoTask.execute(new String[]{ audioItem.uri });
                        }
                    }
                }
                else
                {
                    // Nothing to look up, for instance after an interrupted lookup was already
                    // cleared. The progress dialog is closed once this prepare call returns.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the repeat submenu entry that matches getRepeatMode each time the menu opens.
        // Unknown modes check the Off entry.
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                RepeatMode mode = getRepeatMode();
                int modeItemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case OFF:
                    default:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeMenuItem = subMenu.findItem(modeItemId);
                if (modeMenuItem != null)
                {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types passed by saveWithPermissionCheck. A grant runs
        // setAsSound for pendingItemId, and a denial or an empty result does nothing. The pending
        // choice is cleared after every result, including codes handed to the superclass.
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // the user granted the "save to storage" permission, so
                    // let's proceed with the ringtone save
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // the user granted the "save to storage" permission, so
                    // let's proceed with the notification sound save
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingType = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed when the screen comes back. The manager's last
        // recorded status decides: EXPANDED re-expands, SAVED reloads under the one-day limit, and
        // any other status leaves the current list.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio450610_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // if the current playlist is older than a day, update it
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change, so onDestroy and onUserLeaveHint leave playback running.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        // Saves everything onCreate reads back. pendingItem is written only when set. The scroll
        // offset is read live from the dialog only while it is showing, and otherwise the
        // TrackInfoScrollY key is absent and onCreate's default of 0 applies.
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo
                && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState
                .putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        // Binds the player on the first start: the soundboard service is created by the binding,
        // with player type 1. Three local receivers are registered, for player state, ringtone
        // results and playlist manager results. Each is registered only when its field is null,
        // pairing with onStop, which unregisters it and nulls the field.
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        // Skipped when playTrackAt already issued a bind that hasn't connected yet.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this,
                    SoundboardService.class);
            startIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            IntentFilter audioIntentFilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneIntentFilter = new IntentFilter(
                    "com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter playlistIntentFilter = new IntentFilter("com.dranenix.voicesofmlbb.Audio450610.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.dranenix.voicesofmlbb.Audio450610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.dranenix.voicesofmlbb.Audio450610.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.dranenix.voicesofmlbb.Audio450610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.dranenix.voicesofmlbb.Audio450610.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }
    }

    @Override
    public void onStop()
    {
        // Saves an expandable playlist unless the manager is already saving or expanding. It also
        // cancels the cache sync, unbinds the player, unregisters the three receivers, drops
        // cached views so they are found again after restart, and stops the spinner.
        super.onStop();
        if (playlistExpandable && !Audio450610_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchIndex, int swatchTitleColor)
    {
        // A swatch index of -1 means no swatch, and the previous color is kept.
        if (swatchIndex != -1) toolbarColor = swatchIndex;
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Leaving by home or recents stops playback, except while a configuration change is in
        // progress.
        if (audioService != null)
        {
            if (!retainingInstance
                    && audioService.isPlaying())
            {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
    }

    /**
     * On connect, takes the service from the binder's reference and reconciles playlists. If the
     * service holds the same non-empty playlist, the activity adopts the service's instance so
     * cursor and state agree. If the service's list is null or empty, the on-screen list is handed
     * over. A different non-empty list is left alone. A pending auto-play index or refresh then
     * plays. Nothing is reconciled before the activity has a playlist, and bindPlaylistAdapter
     * repeats the pending-play check for that order.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className,
                                       final IBinder binder)
        {
            ServiceBinder service_binder = (ServiceBinder) binder;
            audioService = (AudioService) service_binder.serviceReference.get();
            serviceBound = true;
            if ((playlist != null) && (audioService != null))
            {
                Playlist mngrPlaylist = audioService.getPlaylist();
                if ((mngrPlaylist != null) && (mngrPlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(mngrPlaylist))
                    {
                        playlist = mngrPlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        // The adapter must follow the adopted instance, or the rows would reflect
                        // the discarded list's cursor.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(mngrPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayIndex >= 0)
                {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }

            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at audio_cache.dat, then calls mergeAndDelete with this screen's
     * own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName className,
                                       final IBinder binder)
        {
            ServiceBinder service_binder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) service_binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio450610_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className)
        {
            // Disconnect clears the bound flag and playlistLoader. cacheService keeps its
            // reference.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. It does nothing until
     * the label has been looked up.
     */
    private BlinkTimer blinkController = new BlinkTimer(
            new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, and reposts itself every
     * second while the service is playing. A position of -1 shows 0:00. It stops simply by not
     * reposting once playback ends, or whenever seekBar is null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Background pass that reconciles cache records with files on disk and with the player. A
     * record marked downloaded whose file is missing, or whose cache folder is disabled, is
     * unmarked. A DOWNLOADED state is confirmed or reset to NONE. Queued items start downloading
     * when auto-download is on. PLAYING or STREAMING on any other track becomes STOPPED, and the
     * current track gets PLAYING, STREAMING or PAUSED. onPostExecute redraws the rows when
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {

        /**
         * Must be assigned before execute, because doInBackground dereferences it without a check.
         */
        Audio450610 activity;

        @Override
        protected final Boolean doInBackground(final Void... params)
        {
            boolean cacheChanged = false;
            final Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.cacheService != null))
            {
                final boolean useCacheFolder = CachePreferences.isCacheEnabled();
                final boolean downloadItemsInQueue = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    final boolean isPlayingPlist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem curItem = (isPlayingPlist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // The loop re-checks isCancelled, so the cancel in onStop ends the pass
                    // between items.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            final String key = audioItem.uri;
                            final boolean isPlaying = audioItem.isSameAs(curItem);
                            if (activity.cacheService.isInCache(key))
                            {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.downloaded)
                                {
                                    boolean exists = false;
                                    // With the cache folder disabled, or no file name, exists
                                    // stays false and the downloaded mark is removed.
                                    if (useCacheFolder && (activity.cacheService != null))
                                    {
                                        String original = cacheItem.fileName;
                                        if ((original != null) && (original.length() > 0))
                                        {
                                            String path = activity.cacheService.getLocalPath(original);
                                            final File file = new File(path);
                                            exists = file.exists();
                                        }
                                    }
                                    if (!exists)
                                    {
                                        activity.cacheService.markDownloaded(key, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    boolean exists = false;
                                    if (useCacheFolder && (activity.cacheService != null))
                                    {
                                        String original = cacheItem.fileName;
                                        if ((original != null) && (original.length() > 0))
                                        {
                                            String path = activity.cacheService.getLocalPath(original);
                                            final File file = new File(path);
                                            exists = file.exists();
                                        }
                                    }
                                    if (exists)
                                    {
                                        activity.cacheService.markDownloaded(key, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setCacheStatus(key,
                                                CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheState cacheState = cacheItem.state;
                                if (downloadItemsInQueue && (cacheState == CacheState.QUEUED))
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.download(audioItem.uri);
                                        // this status shouldn't change, so we don't set the
                                        // changed flag here
                                    }

                                }
                                else
                                {
                                    // Example: a row left in STREAMING after the user moved to
                                    // another track is set to STOPPED here. The current row is
                                    // then overwritten below with its live state.
                                    if (((cacheState == CacheState.PLAYING) ||
                                            (cacheState == CacheState.STREAMING)) &&
                                            (!isPlayingPlist || !isPlaying))
                                    {
                                        activity.cacheService.setCacheStatus(key,
                                                CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // The playing row's state tracks the player: streaming or playing
                            // while active, PAUSED while paused, and unchanged when stopped.
                            if (isPlayingPlist && isPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    CacheState cacheState;
                                    if (activity.audioService.isStreaming())
                                    {
                                        cacheState = CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        cacheState = CacheState.PLAYING;
                                    }
                                    activity.cacheService.setCacheStatus(key, cacheState);
                                    cacheChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setCacheStatus(key,
                                            CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player, only the file checks run, and play states are left
                    // as stored.
                    final int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            final String key = audioItem.uri;
                            if (activity.cacheService.isInCache(key))
                            {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.downloaded)
                                {
                                    boolean exists = false;
                                    if (useCacheFolder && (activity.cacheService != null))
                                    {
                                        String original = cacheItem.fileName;
                                        if ((original != null) && (original.length() > 0))
                                        {
                                            String path = activity.cacheService.getLocalPath(original);
                                            final File file = new File(path);
                                            exists = file.exists();
                                        }
                                    }
                                    if (!exists)
                                    {
                                        activity.cacheService.markDownloaded(key, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    boolean exists = false;
                                    if (useCacheFolder && (activity.cacheService != null))
                                    {
                                        String original = cacheItem.fileName;
                                        if ((original != null) && (original.length() > 0))
                                        {
                                            String path = activity.cacheService.getLocalPath(original);
                                            final File file = new File(path);
                                            exists = file.exists();
                                        }
                                    }
                                    if (exists)
                                    {
                                        activity.cacheService.markDownloaded(key, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setCacheStatus(key,
                                                CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return cacheChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Boolean cacheUpdated)
        {
            // A cancelled task doesn't touch the rows, since the activity may already be stopping.
            if (!isCancelled())
            {
                if (cacheUpdated && (activity.recyclerView != null))
                {
                    // because we've updated the cache info asynchronously, we have to notify the
                    // UI of the fact...
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. State changes redraw
     * all rows. Position updates set the seek bar maximum from the service duration, and set the
     * progress and time label from SEEK_POSITION, which is 0 when missing. Errors with a message
     * are shown in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            final boolean isPlayingPlist = isPlayingPlaylist();
            if (!isPlayingPlist)
            {
                return;
            }
            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                final int playerType = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null)
                {
                    final int playerPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(playerPosition);
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.format(playerPosition));
                    }
                }
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action))
            {
                String errMsg = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (errMsg != null)
                {
                    showStatusText(errMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's shared playlist, reapply the current repeat and
     * shuffle modes, sync it into the service and rebind the adapter. LOADED also saves it again,
     * and EXPANDED stops the spinner. NOT_LOADED falls back to expandPlaylist, so a missing or
     * stale file ends in an expansion. ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.Audio450610.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the swap. The service counts as playing this list when it has no
                // list or the same playlist, and only then does it receive the new instance below.
                final boolean isPlayingPlist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                final Playlist sharedPlaylist = Audio450610_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null)
                {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFrom(playlist);
                    bindPlaylistAdapter();
                    // Saved straight away, so the file reflects the modes just applied.
                    savePlaylist();
                    if (isPlayingPlist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.dranenix.voicesofmlbb.Audio450610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.dranenix.voicesofmlbb.Audio450610.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                final boolean isPlayingPlist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist sharedPlaylist = Audio450610_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null)
                {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFrom(playlist);
                    bindPlaylistAdapter();
                    if (isPlayingPlist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.dranenix.voicesofmlbb.Audio450610.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dranenix.voicesofmlbb.Audio450610.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that isn't a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
