/*
 * Drives a soundboard screen. It shows a RecyclerView list of audio tracks played by a bound audio
 * service, and each track has context actions for playing, caching, sharing and setting it as a
 * ringtone, notification or alarm sound. The track list is built directly from resource arrays,
 * or, when it is expandable, loaded, expanded and saved by a playlist manager service that replies
 * through local broadcasts handled by PlaylistManagerReceiver. Either way the result lands in the
 * playlist field and reaches the adapter through refreshAdapter. Playback commands go to the audio
 * service as intents, and its state, position and errors come back through AudioServiceReceiver.
 * onCreate prepares the broadcast manager and list, onStart binds the service and registers the
 * receivers, and onStop undoes both, while onPause, onUserLeaveHint and onDestroy stop playback
 * unless a configuration change is in progress.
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
import android.content.res.Resources;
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Acts as its own click listener for the player buttons and as both PlaylistAdapter listeners, so
 * a row tap arrives in onItemClick and a row long-press arrives in onCreateItemContextMenu.
 */
public class Audio269626 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    public Audio269626() {
    }

    private static boolean debugLogging = true;

    /**
     * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog. 2 is
     * the track-info view, and 3 is the progress dialog whose preparation also starts the
     * background info fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2,
            DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269626_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means unset. onCreate replaces it with the theme colour from ThemeHelper, and both share
     * fallbacks pass it to ThemeHelper.getThemeName to build a default text.
     */
    int themeColor = -1;

    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int color, int distance) {
        // A colour of -1 means no swatch was found, so the toolbar colour keeps its previous value
        // instead of being overwritten.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable asks
     * it whether the "material" parent can be reached from here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources rsrc = getResources();
        String[] array = rsrc.getStringArray(R.array.activity_000_classes);
        return array;
    }

    private static String getEventName() {
        // Lower-cases the fixed label and appends a suffix, giving "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Builds share text for one track. It uses the title, followed by whichever of artist, album
     * and year are non-empty in parentheses and separated by commas. For remote items it then
     * appends the uri. Example: title "T", artist "A", album empty, year "Y" gives "T (A, Y)", and
     * a remote item gives "T (A, Y) http-uri". With no title, the uri alone is used.
     */
    private String describeItem(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";

                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                } else {
                    text = title;
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Every path reaches this step, including a null item or one with neither title nor uri,
        // which arrive with an empty text. The result is always wrapped in the listening_to format
        // string.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * -1 in both fields means no ringtone-type request is waiting. The fields carry the request
     * type and track index across the write-settings screen and the storage permission prompt,
     * which both finish in other callbacks.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item. It is set only when the playlist can
     * be expanded, and it survives recreation through the saved state.
     */
    private boolean needRefreshAction;

    /**
     * Stores the first fully visible row in this activity's private preferences under "listIndex".
     * restoreListPosition reads it back after the adapter gets a new playlist, so a refresh or
     * reload keeps the user's place.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // findFirstCompletelyVisibleItemPosition gives -1 when no row is wholly on screen, for
            // example on an empty list, so the stored index falls back to the top.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {
                    ed.putInt("listIndex", index);
                    // commit writes synchronously, so the index is already stored when onPause or
                    // the refresh action goes on.
                    ed.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved index, or to 0 if none was saved. It does nothing until the layout
     * manager exists, which onCreate creates before any playlist arrives.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private Playlist playlist;
    /**
     * Prefers the repeat mode persisted by setRepeatMode. The playlist's mode, then the service's
     * mode, then OFF are used only if the saved lookup yields null, which loadSavedRepeatMode does
     * only when the preferences object is missing.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Supplies the shuffle mode handed to playlist expanders and copied onto loaded playlists. As
     * written, it yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private PlaylistHolder playlistLoader;

    /**
     * Reads the repeat mode from a preferences file shared by name, with OFF as the default when
     * nothing is stored yet. Enum.valueOf throws IllegalArgumentException if the stored text names
     * no RepeatMode constant, so setRepeatMode must keep writing mode.name().
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences
                sharedPrefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity",
                MODE_PRIVATE);
        Playlist.RepeatMode mode = null;

        if (sharedPrefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    sharedPrefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Toast toast = null;

    /**
     * Applies a repeat mode everywhere it lives: the running service, the current playlist and the
     * persisted preference. This keeps getRepeatMode and later loaded playlists consistent. A
     * non-empty message is shown as a toast, while menu selections pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences sharedPrefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor ed = sharedPrefs.edit();

            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One Toast is created lazily and reused, so repeated taps on the repeat indicator
                // replace the text on screen instead of queueing several toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Created during construction on the main thread, so posted runnables run there. This lets
     * background info tasks call showTrackInfo and have dialogs touched only on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Completes a track-info fetch. It clears the running task and item at once, then on the UI
     * thread dismisses the progress dialog, fills the track fields and shows the info dialog. A
     * null result or the DownloadResult.empty() value leaves only the item's title and
     * description.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String metadata = "";

                    // When the stream reports a song title, the dialog title becomes the item
                    // title, two line breaks, then that song title. Otherwise it is the item title
                    // alone.
                    if (result != null && result != DownloadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        String description = result.getSongTitle();

                        if (description.length() > 0) {
                            trackTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // Builds five lines of stream metadata: a non-zero status selects the
                        // online wording and zero the offline wording, followed by current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        metadata = getString((result.status != 0)
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackTitle = item.title;
                    }

                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // three sections after a fetch. Only the title, stream metadata and
                    // description can appear.
                    trackShoutcast = metadata;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A fresh result always opens the dialog scrolled to the top. The saved scroll
                    // offset only matters when the dialog is rebuilt after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog triggers onPrepareDialog for DIALOG_TRACK_INFO, which copies the
                    // fields just set into the inflated view. The fields must therefore be
                    // assigned before this call.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private int trackFlags = -536870913;
    private int trackFlagsBackup = -536870913;

    /**
     * Vertical scroll offset of the track-info text. It is captured in onSaveInstanceState and
     * reapplied in onPrepareDialog, so a rotated dialog reopens at the same place.
     */
    int trackInfoScrollY;

    /**
     * The text shown in the track-info dialog. It is kept in fields, not in the view, so it can be
     * saved in the instance state and restored into a rebuilt dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * The track whose info is being fetched. It is saved as a parcelable so that a recreated
     * activity knows a fetch was under way, and it is cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The background task behind the progress dialog. It is kept so that cancelling the dialog or
     * destroying the activity can stop it.
     */
    TrackInfoTask infoTask;
    volatile String lastBadHtml;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart checks both so that a bind still in flight is not repeated.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    boolean showingTrackInfo;
    /**
     * Switches for the context-menu entries. Each switch is checked twice: when the menu is built
     * and again when an entry is selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareOptionVisible = false;

    private boolean playlistExpandable;

    private boolean blinkVisible = false;
    /**
     * Each run flips the current-time label between visible and hidden, starting from hidden
     * because blinkVisible starts false. The flag changes only when the label exists.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed either by refreshAdapter or by the service connection, whichever has both a
     * playlist and a service first, and is then reset to -1.
     */
    private int autoPlayIndex = -1;
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared in
     * every onPause. While it is true, onDestroy and onUserLeaveHint leave playback running for
     * the recreated activity.
     */
    private boolean configRetained;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private LocalBroadcastManager localBroadcastManager;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;

    private AudioCacheService cacheService;

    /**
     * Display rotation recorded in onCreate. It stays -1 if no display was available, and onPause
     * compares the current rotation against it.
     */
    private int lastRotation = -1;

    /**
     * For the info dialog, copies the track fields into the inflated view. Each of the artist,
     * album, year, metadata and description sections shows its heading, divider and text only when
     * its value is non-empty, and otherwise collapses to GONE. For the progress dialog, it starts
     * the background fetch suited to the pending item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // trackInfoView is set only when onCreateDialog inflates the info layout, and
            // showingTrackInfo is cleared by the OK button and by cancel. A closed or never-built
            // dialog is therefore left untouched.
            if (showingTrackInfo && trackInfoView != null) {
                android.widget.TextView tv;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (tv != null) {
                    tv.setText((trackTitle != null && trackTitle.length() > 0)
                            ? trackTitle
                            : getString(R.string.track_has_no_title)
                    );
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);

                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // The same visible-or-gone pattern repeats for each section, so a missing value
                // leaves no empty heading or divider behind.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);

                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);

                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted, not applied directly, because the ScrollView has
                        // no laid-out content yet. A scrollTo before layout would be clamped to 0.
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Reached every time the progress dialog is prepared, so each showDialog for it starts
            // a new fetch. The result returns through the callback objects, which lead to
            // showTrackInfo or to a posted reset or failure task.
            AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml skips the network fetch and goes
                    // straight to showTrackInfo with the empty result. A null uri also takes this
                    // path, because isNewBadHtml returns false for it.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;

                        DownloadCallback callback = new DownloadCallback(this, item);

                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingItem = item;

                    InfoCallback callback;
                    String uri;

                    callback = new InfoCallback(this, item);

                    // Bundled assets are opened through the AssetManager. A playlist folder, when
                    // set, is prefixed: folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                    if (item.isAsset()) {
                        uri = item.uri;

                        String folder = (playlist != null) ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            uri = folder + '/' + uri;
                        }

                        infoTask = new AssetTrackInfoTask(callback);

                        try {
                            ((AssetTrackInfoTask) infoTask).execute(getAssets().openFd(uri));
                        } catch (IOException exception) {
                            // openFd throws when the path is missing or compressed. The task and
                            // item are then dropped, and a ResetTask is posted to the UI thread
                            // instead of leaving the progress dialog stuck.
                            exception.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new ResetTask(this, item));
                            }
                        }
                    } else {
                        uri = item.uri;
                        StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(callback);
                        infoTask = streamTrackInfoTask;
                        streamTrackInfoTask.execute(uri);
                    }
                }
            } else {
                // With no pending item, for example after a recreation that lost it, a FailureTask
                // is posted so the progress dialog does not wait forever.
                if (handler != null) {
                    handler.post(new FailureTask(this));
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to write the current playlist to
     * "Audio269626_playlist.json". Completion is reported later as a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269626.PlaylistManager.action.SAVE", null,
                this,
                Audio269626_PlaylistManager.class);

        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
                "Audio269626_playlist.json");

        // The playlist is handed over through a static setter, not through the intent, so it must
        // be set before startService for the service to find it.
        Audio269626_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the track resource arrays in the manager service. An empty
     * expander carries the playlist id, source, modes and owning class. The service fills in the
     * tracks named by the array ids and answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269626.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio269626_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio269626/playlist_59";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();

        // Only the empty shell with identity and modes is built here. The tracks are added by the
        // service from the resource ids passed below.
        Playlist newPlaylist = expander.build();
        Audio269626_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio269626_track_files);

        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio269626_track_titles);

        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio269626_track_descriptions);

        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio269626_track_types);

        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
                "Audio269626_playlist.json");

        // Tells the service to save after expanding. The PLAYLIST_EXPANDED handler therefore does
        // not call savePlaylist itself, unlike the PLAYLIST_LOADED handler.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Shows the refresh progress until hideRefreshAction runs on PLAYLIST_EXPANDED or on an
        // ERROR_EXPANDING status.
        showRefreshAction();
    }

    /**
     * Pushes the current playlist into the list, then handles a pending auto-play once both a
     * playlist and a bound service exist. Without the service, the auto-play request stays pending
     * for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        // The adapter is created on the first call only. Later calls swap its playlist so the
        // adapter and its listeners stay the same.
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio269626);

            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();

            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        // Runs after the adapter has its data so that the saved index can be scrolled to.
        restoreListPosition();

        // Auto-play starts the requested track only when the service is stopped, or is paused on a
        // different playlist. Example: the service is paused on this same playlist, so nothing
        // restarts and the user's paused track is kept; the request is still consumed.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }

                autoPlayIndex = -1;
            } else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request pending, the method returns here and leaves
                // pendingAutoPlay as it is.
                return;
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Collapses the refresh action view, ending its progress display, and cancels any deferred
     * start so a later menu build does not reopen it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * If the menu item is not built yet, the request is remembered in startProgressWhenReady, and
     * onCreateOptionsMenu calls back in here once the item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Ringtone files go to external storage, so setRingtone refuses early when the storage state
     * is anything other than mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE. A missing
     * manager also counts as a phone, so the check fails open.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    /**
     * Validates a ringtone request before handing it to SetRingtoneService. It requires mounted
     * storage, a playlist, a valid index and an item that is not a live stream, and for the
     * ringtone type it also requires telephony. Each failure shows its own toast. The item,
     * playlist folder and type travel as extras, and the service reports back through
     * SetRingtoneReceiver.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                        getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(ringtoneType)
                                ),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Only the phone ringtone needs telephony. Notification and alarm sounds
                        // are still allowed on devices without a phone.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                              .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)
                    ),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display labels. Any other value throws
     * IllegalArgumentException, so callers pass only the three types used in this class.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId;

        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
        }

        String label = getString(resId);
        return label;
    }

    /**
     * True only when a service is bound and its playlist is the same playlist as this screen's.
     * Receivers and the next and previous buttons use this to tell whether the service is playing
     * this list.
     */
    private boolean isPlayingOwnPlaylist() {
        boolean isOwner = (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));

        return isOwner;
    }

    /**
     * Runs when the user leaves by their own action, such as pressing Home. Playback is stopped,
     * unless a configuration change is retaining state.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            if (!configRetained && audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        }
    }

    /**
     * Before Android M there is no runtime WRITE_SETTINGS grant, so writing is assumed possible.
     * From M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean can = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }

        return can;
    }

    /**
     * Records the request, then asks the user to open the system write-settings screen for this
     * package. The answer arrives in onActivityResult under request code 50. The negative button,
     * any other button and cancel all clear the pending request.
     */
    private void requestWriteSettings(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                                // Request code 50 must match the check in onActivityResult, which
                                // resumes the saved request.
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Second stage of a ringtone request, after write-settings access is confirmed. Without the
     * storage permission, it asks for it, first showing a rationale dialog if Android suggests
     * one. The result goes to onRequestPermissionsResult. With the permission, it sets the sound
     * at once and clears the pending request.
     */
    private void saveWithPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        int permissionCheck =
                android.support.v4.content.ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request type doubles as the permission request code,
                                        // so onRequestPermissionsResult can switch on it. This
                                        // relies on the CONTEXT_OPTION_SET_* values 1, 2 and 3
                                        // being distinct.
                                        ActivityCompat.requestPermissions(Audio269626.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    default: {
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Maps the context option to the RingtoneManager type. A request type outside the
            // three ringtone options does nothing here but is still cleared below.
            switch (requestType) {
                case CONTEXT_OPTION_SET_RINGTONE: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case CONTEXT_OPTION_SET_NOTIFICATION_SOUND: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case CONTEXT_OPTION_SET_ALARM_SOUND: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    private String statusText;
    /**
     * Keeps the text in statusText so that onSaveInstanceState can restore it. The title view is
     * looked up lazily because onStop and playTrack drop the cached reference.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Binds the soundboard service and registers the three local receivers. Each step is guarded,
     * so repeated starts do not bind or register twice. onStop reverses every step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // A bind still in flight counts as bound, so a quick stop and start does not issue a
        // second bindService before the first connects.
        boolean bound = (serviceBound || serviceBinding);

        if (!bound) {
            serviceBinding = true;

            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START",
                    null,
                    this,
                    SoundboardService.class);

            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");

            filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                // Registration uses localBroadcastManager, which onCreate sets. onCreate always
                // runs before onStart, so it is non-null here.
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dranenix.voicesofmlbb.Audio269626.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.dranenix.voicesofmlbb.Audio269626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269626.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269626.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the cache sync, unbinds the service and unregisters the receivers, setting each to null so
     * that onStart registers fresh ones.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio269626_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Only an established binding is released. serviceBinding is also cleared so that the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so that receivers and setStatusText look them up again after
        // restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * On connection, it reconciles the two playlists. A service with no playlist or an empty one
     * receives this screen's playlist. A service already holding the same playlist has its
     * instance adopted here, so the current index and playback state match what is playing. Any
     * pending auto-play then starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }

                // Here auto-play starts without the stopped-or-paused check that refreshAdapter
                // applies, because the playlist was just matched with the service.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it is pointed at "audio_cache.dat" and the screen-specific
     * "Audio269626_cache.dat" is merged into it. On disconnect, the binding flag and
     * playlistLoader are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio269626_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Handles the player buttons. Play, pause and stop are sent to the service as intents.
     * Previous and next go to the service when it is playing this playlist; otherwise they only
     * move the local current index and redraw the list. The repeat indicator cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    // Play resumes from the playlist's current index, or from 0 when there is no
                    // playlist.
                    int trackIndex = (playlist != null)
                                    ? playlist.getCurrentIndex()
                                    : 0;

                    intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX",
                            trackIndex);

                    intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE",
                            1);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();

                    Analytics.logEvent("Soundboard", "Play", "Audio269626");
                }
            } else if (viewId == R.id.pause) {
               if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingOwnPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    // No service command is sent here. Only the highlighted row changes, and the
                    // next play starts from the new index.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingOwnPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                String message;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                String message;

                // Each tap advances one step and persists it through setRepeatMode with a toast.
                // Example: ONE_TRACK becomes ALL_TRACKS and shows the "repeating all songs"
                // message.
                switch (mode) {
                    case OFF: {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, message);
                        break;
                    }

                    case ONE_TRACK: {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, message);
                        break;
                    }

                    case ALL_TRACKS: {
                        mode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, message);
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    private View trackInfoView;

    /**
     * Refreshes the seek bar and time label from the service's position. It reposts itself every
     * 1000 ms through the seek bar while the service is playing, so the loop stops on its own once
     * playback stops. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);

                       if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            String timeText = TimeFormatter.format(progress);
                            currentTimeView.setText(timeText);
                        }
                    } else {
                        seekBar.setProgress(progress);

                       if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            String timeText = "0:00";
                            currentTimeView.setText(timeText);
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Marks the track as current, then asks the service to play it by index. This happens only
     * when the adapter has an item at that index and a service is connected. The service is given
     * this playlist first, so the index refers to this list.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        // The item comes from the adapter, not the playlist. An index the adapter cannot resolve
        // yields no item, and nothing is sent.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
            item = ((PlaylistAdapter) adapter).getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent playTrackIntent =
                    new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

            playTrackIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
            startService(playTrackIntent);
            trackTitleView = null;

            // If the service connection was lost, the same play intent is used to bind again, so
            // later state broadcasts and controls work.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playTrackIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Group ids for the play-control entries. They start at 14 so they cannot collide with the
     * CONTEXT_OPTION_* values 1 to 13 in the switch in onContextItemSelected.
     */
    private static final int
            CONTEXT_PLAY                    = 14,
            CONTEXT_PLAY_TRACK              = 15,
            CONTEXT_PAUSE                   = 16,
            CONTEXT_STOP                    = 17,
            CONTEXT_RESTART                 = 18,
            CONTEXT_DELETE_CACHED_FILE      = 19;

    /**
     * Negative indices, which mean no row, are ignored. Any other tap plays that row and logs a
     * Play event.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();

        Analytics.logEvent("Soundboard", "Play", "Audio269626");
    }

    /**
     * Builds the long-press menu for one row. Each entry uses its option constant as the group id
     * and the track index as the item id, which is how onContextItemSelected recovers both.
     * Invalid indices or a missing playlist give an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled) {
                    if (hasTelephony()) {
                        // The ringtone entry also requires telephony, so devices without a phone
                        // never offer it.
                        menu.add(CONTEXT_OPTION_SET_RINGTONE,
                                trackIndex,
                                0,
                                R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationMenuEnabled) {
                    menu.add(CONTEXT_OPTION_SET_NOTIFICATION_SOUND,
                            trackIndex,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(CONTEXT_OPTION_SET_ALARM_SOUND,
                            trackIndex,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(CONTEXT_OPTION_SHARE,
                            trackIndex,
                            0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Reads the track index back from the item id and the action from the group id set in
     * onCreateItemContextMenu. An item id of -1, or an unknown group, is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int trackIndex = menuItem.getItemId();

        if (trackIndex != -1) {
            switch (menuItem.getGroupId()) {
                // Storing pendingItem before showDialog matters, because onPrepareDialog for the
                // progress dialog reads it to start the fetch.
                case CONTEXT_OPTION_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null) {
                            pendingItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;
                }

                // Downloads a cacheable, non-live track and plays it when done. A play intent for
                // AudioService, carrying the index, playlist id, manager prefix and title, is
                // wrapped in a PendingIntent and handed to the cache service. A second
                // PendingIntent carries a playlist reload.
                case CONTEXT_OPTION_DOWNLOAD_ASYNC: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent separate from earlier
                            // ones. With flag 0, an equal intent under a repeated code would
                            // return the existing PendingIntent.
                            final int REQ_ID = IdGenerator.nextId();
                            final Playlist idPlaylist = playlist;

                            String filename = item.title;
                            final Intent downloadIntent =
                                    new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY",
                                            null,
                                            Audio269626.this,
                                            AudioService.class);

                            downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);

                            downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE",
                                         1);

                            if (idPlaylist != null) {
                                downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID",
                                        idPlaylist.id);
                            }

                            downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio269626_PlaylistManager.getActionPrefix());

                            if (filename != null) {
                                if (!filename.isEmpty()) {
                                    downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", filename);
                                }
                            }

                            Intent loadIntent =
                                    Audio269626_PlaylistManager.loadIntent(this,
                                            "Audio269626_playlist.json");

                            PendingIntent loadPending = PendingIntent.getService(this,
                                    IdGenerator.nextId(), loadIntent, 0);

                            downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                                    loadPending);

                            PendingIntent downloadPending = PendingIntent.getService(this,
                                    REQ_ID,
                                    downloadIntent,
                                    0);

                            if (downloadPending != null) {
                                PendingIntent pending = downloadPending;

                                // A bound cache service is called directly. Otherwise the same
                                // request travels as a DOWNLOAD intent with auto-play set and the
                                // pending play intent attached.
                                if (cacheService != null) {
                                    cacheService.startDownload(item.uri, false, true, pending);
                                } else {
                                    Intent downloadAction = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    downloadAction.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI",
                                            item.uri);

                                    downloadAction.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY",
                                            true);

                                    downloadAction.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT",
                                            pending);

                                    startService(downloadAction);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();

                                Analytics.logEvent("Soundboard", "Play", "Audio269626");
                            } else {
                                Toast.makeText(Audio269626.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }

                    break;
                }

                // Plain download without auto-play. It is sent directly to the bound cache
                // service, or as a DOWNLOAD intent when none is bound.
                case CONTEXT_OPTION_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent downloadAction = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                downloadAction.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI",
                                        item.uri);

                                downloadAction.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY",
                                        false);

                                startService(downloadAction);
                            } else {
                                cacheService.download(item.uri);
                            }
                        }
                    }

                    break;
                }

                // Cancelling needs a bound cache service. Without one, the selection does nothing.
                case CONTEXT_OPTION_CANCEL_DOWNLOAD: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem item = playlist.getItem(trackIndex);

                            if (item != null) {
                                cacheService.cancelDownload(item.uri);
                            }
                        }
                    }

                    break;
                }

                // All three sound types follow the same two-stage path. Write-settings access is
                // checked first, and storage permission is checked inside saveWithPermission.
                case CONTEXT_OPTION_SET_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(CONTEXT_OPTION_SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettings(CONTEXT_OPTION_SET_RINGTONE, trackIndex);
                        }
                    }

                    break;
                }

                case CONTEXT_OPTION_SET_NOTIFICATION_SOUND: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(CONTEXT_OPTION_SET_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettings(CONTEXT_OPTION_SET_NOTIFICATION_SOUND, trackIndex);
                        }
                    }

                    break;
                }

                case CONTEXT_OPTION_SET_ALARM_SOUND: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(CONTEXT_OPTION_SET_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettings(CONTEXT_OPTION_SET_ALARM_SOUND, trackIndex);
                        }
                    }

                    break;
                }

                // Shares a description of the track as plain text through ACTION_SEND. If the
                // playlist or item is missing, a toast is shown and no intent is started.
                case CONTEXT_OPTION_SHARE: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            String text = "";
                            AudioItem item = playlist.getItem(trackIndex);

                            if (item != null) {
                                text = describeItem(item);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ThemeHelper.getThemeName(this, themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG)
                                     .show();
                            }
                        } else {
                            Toast.makeText(this,
                                            R.string.error_no_playlist,
                                            Toast.LENGTH_LONG)
                                 .show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                }

                case CONTEXT_PLAY:
                case CONTEXT_PLAY_TRACK: {
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();

                    Analytics.logEvent("Soundboard", "Play", "Audio269626");
                    break;
                }

                // Pause, stop and restart act only when the service is playing this playlist and
                // the index is playable. This keeps a long-press on one screen from controlling
                // another screen's playback.
                case CONTEXT_PAUSE: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isPlayable(trackIndex)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent =
                                    new Intent(audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass());

                            startService(pauseIntent);
                        }
                    }

                    break;
                }

                case CONTEXT_STOP: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isPlayable(trackIndex)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);

                            Intent stopIntent =
                                    new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());

                            startService(stopIntent);
                        }
                    }

                    break;
                }

                // For the playing playlist, it rewinds to 0 and resets cached progress. For any
                // other playlist, it only resets cached progress, which needs a bound cache
                // service. The list is redrawn only when something changed.
                case CONTEXT_RESTART: {
                    boolean restart = false;

                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isPlayable(trackIndex)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setCacheProgress(playlist.getUri(trackIndex), 0);
                            }

                            restart = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setCacheProgress(playlist.getUri(trackIndex), 0);
                                restart = true;
                            }
                        }

                        if (restart) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Deletes the cached copy of the track, directly through a bound cache service or
                // otherwise through a DELETE intent.
                case CONTEXT_DELETE_CACHED_FILE: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null) {
                            if (cacheService == null) {
                                Intent deleteAction = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                deleteAction.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI",
                                        item.uri);

                                startService(deleteAction);
                            } else {
                                cacheService.deleteCache(item.uri);
                            }
                        }
                    }

                    break;
                }

                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service, keeping the service's current
     * track. If the service holds a playlist that does not match, and its identity differs, the
     * service is left untouched. Otherwise the current item's position is looked up in the new
     * list. Callers assign the playlist field before calling, so the matches check compares
     * against the new list.
     */
    private void checkForChanges(AudioService audioService, Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist existing = audioService.getPlaylist();

            if (existing != null) {
                Playlist.prepare();

                if (!existing.matches(playlist)) {
                    if (!existing.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentIndex = existing.getCurrentIndex();

                    // The service's own index is kept only while it still points at the item being
                    // played. Otherwise the item is searched for in the new list by identity, then
                    // by uri. Example: the current item moved from index 4 to 2 after a refresh,
                    // so indexOf returns 2.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(existing.getItem(currentIndex),
                                    audioService.getCurrentItem()
                            )
                    ) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // A lookup that fails gives -1, which isValidIndex rejects, so the new list
                    // keeps its own index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied so the new list shows the same playing or paused
                // status.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies service broadcasts to the screen, but only while the service is playing this
     * playlist. A state change redraws the list, a position change updates the seek bar and time
     * label, and an error is shown as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingOwnPlaylist()) {
                return;
            }

            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                final int playerType = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up lazily because onStop drops it. Its maximum is reset
                // to the service's duration on every update, so a track change also rescales the
                // bar.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(progress);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        String timeText = TimeFormatter.format(progress);
                        currentTimeView.setText(timeText);
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both install the new playlist
     * with the current repeat and shuffle modes, sync it with the service and refresh the list.
     * LOADED also saves. NOT_LOADED falls back to expanding. EXPANDED and ERROR_EXPANDING end the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dranenix.voicesofmlbb.Audio269626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoStart is computed before the playlist field is replaced. It compares the
                // service's playlist with the previous list, so a service already on this screen's
                // list, or on none, gets the new one.
                boolean autoStart = (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the result through a static field, not the broadcast, so it
                // is read from there.
                Playlist loadedPlaylist = Audio269626_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    checkForChanges(audioService, playlist);
                    refreshAdapter();
                    // Saving right after a load rewrites the file with the modes just applied.
                    savePlaylist();

                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

            } else if ("com.dranenix.voicesofmlbb.Audio269626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored playlist can be loaded, it is rebuilt from the resource arrays,
                // and the answer arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.dranenix.voicesofmlbb.Audio269626.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean autoStart = (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    Playlist loadedPlaylist = Audio269626_PlaylistManager.getCurrentPlaylist();

                    if (loadedPlaylist != null) {
                        playlist = loadedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        checkForChanges(audioService, playlist);
                        refreshAdapter();

                        if (autoStart) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 1;
                        }
                    }

                    hideRefreshAction();
            } else if ("com.dranenix.voicesofmlbb.Audio269626.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dranenix.voicesofmlbb.Audio269626.PlaylistManager.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");

                if (name != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for an unknown name.
                    // Only ERROR_EXPANDING is acted on; other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with what the
     * service is playing. It returns whether anything changed, and onPostExecute then redraws the
     * list. host must be assigned before execute, since every step goes through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio269626 host;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();

            if (!isCancelled() && changed && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Does nothing, returning false, without both a playlist and a bound cache service.
            if (host.playlist != null && host.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (host.audioService != null) {
                    boolean playingThis = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    // When the service plays another playlist, cur is the empty item, so no row
                    // here counts as current.
                    AudioItem cur = (playingThis) ? host.audioService.getCurrentItem() : AudioItem.empty();

                    changed = false;
                    final int N = host.playlist.size();

                    // isCancelled is checked on each pass, so cancel(true) in onStop stops the
                    // scan between items.
                    for (int index = 0; index < N && !isCancelled(); index++) {
                        AudioItem item = host.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCur = (item.isSameAs(cur));

                            // Check for cached files
                            if (host.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = host.cacheService.getCacheItem(uri);

                                // If we have any cached files and they are missing,
                                // undo the "cached" status.
                                if (cacheItem.downloaded) {
                                    // A downloaded flag stands only if caching is enabled and the
                                    // named file exists. Example: with caching turned off, found
                                    // is false, and the flag is cleared even though the file is
                                    // still on disk.
                                    boolean found = (cacheEnabled &&
                                                     host.cacheService != null &&
                                                     cacheItem.fileName != null &&
                                                     cacheItem.fileName.length() > 0 &&
                                                     new File(host.cacheService.getLocalPath(
                                                                         cacheItem.fileName)).exists()
                                    );

                                    if (!found) {
                                        host.cacheService.markDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = (cacheEnabled &&
                                                     host.cacheService != null &&
                                                     cacheItem.fileName != null &&
                                                     cacheItem.fileName.length() > 0 &&
                                                     new File(host.cacheService.getLocalPath(
                                                                         cacheItem.fileName)).exists()
                                    );

                                    // A record in the DOWNLOADED state is confirmed by setting its
                                    // flag when the file exists, and reset to NONE otherwise.
                                    // Either way the row is redrawn.
                                    if (found) {
                                        host.cacheService.markDownloaded(uri, true);
                                    } else {
                                        host.cacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // With auto-download on, queued cacheable, non-live items start
                                // downloading. A row still marked playing or streaming that is not
                                // the service's current item is marked STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        host.cacheService.download(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    if (!playingThis || !isCur) {
                                        host.cacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's state follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and unchanged otherwise.
                            if (playingThis && isCur) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setCacheStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.cacheService.setCacheStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (host.audioService.isPaused()) {
                                    host.cacheService.setCacheStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; no playback states are touched.
                    changed = false;
                    final int N = host.playlist.size();

                    for (int index = 0; index < N && !isCancelled(); index++) {
                        AudioItem item = host.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;

                            // Check for cached files
                            if (host.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = host.cacheService.getCacheItem(uri);

                                // If we have any cached files and they are missing,
                                // undo the "cached" status.
                                if (cacheItem.downloaded) {
                                    boolean found = (cacheEnabled &&
                                                     host.cacheService != null &&
                                                     cacheItem.fileName != null &&
                                                     cacheItem.fileName.length() > 0 &&
                                                     new File(host.cacheService.getLocalPath(
                                                                         cacheItem.fileName)).exists()
                                    );

                                    if (!found) {
                                        host.cacheService.markDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = (cacheEnabled &&
                                                     host.cacheService != null &&
                                                     cacheItem.fileName != null &&
                                                     cacheItem.fileName.length() > 0 &&
                                                     new File(host.cacheService.getLocalPath(
                                                                         cacheItem.fileName)).exists()
                                    );

                                    if (found) {
                                        host.cacheService.markDownloaded(uri, true);
                                    } else {
                                        host.cacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }
    }

    /**
     * Group ids for the long-press entries. SET_RINGTONE, SET_NOTIFICATION_SOUND and
     * SET_ALARM_SOUND also serve as runtime permission request codes, so they must stay distinct
     * from other request codes this activity passes to requestPermissions.
     */
    private static final int CONTEXT_OPTION_TRACK_INFO = 6,
            CONTEXT_OPTION_SET_RINGTONE = 1,
            CONTEXT_OPTION_SET_NOTIFICATION_SOUND = 2,
            CONTEXT_OPTION_SET_ALARM_SOUND = 3,
            CONTEXT_OPTION_SHARE = 4,
            CONTEXT_OPTION_DOWNLOAD_ASYNC = 11,
            CONTEXT_OPTION_DOWNLOAD = 12,
            CONTEXT_OPTION_CANCEL_DOWNLOAD = 13;

    /**
     * Handles the toolbar menu. Entries this switch does not mark handled go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }

                handled = true;
                break;
            }

            // Always shows the "no current track" toast.
            case R.id.goto_current_track: {
                Toast.makeText(this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG)
                        .show();

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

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

            // Builds share text from the active service's now-playing text, ignoring the "no
            // track" placeholder, and appends the uri for remote items. Without an active service,
            // it describes the playlist's current item. Empty text falls back to the theme name.
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }

                            text += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        text = describeItem(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                handled = true;
                break;
            }

            // The list position is saved first, so the expanded playlist reopens at the same row
            // when refreshAdapter restores it.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                Analytics.logEvent("Soundboard", "Refresh", "Audio269626");
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Checks the radio entry in the repeat submenu that matches the current repeat mode. Any
     * unlisted mode falls through to the OFF entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu menu2 = item.getSubMenu();

            if (menu2 != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int resId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK: {
                        resId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        resId = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                    case OFF: {
                        resId = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem radioItem = menu2.findItem(resId);

                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the managed dialogs once. Their contents are filled in onPrepareDialog each time they
     * are shown. OK and cancel on the info dialog clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept for onPrepareDialog to fill and for
                // onSaveInstanceState to read the scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and drops the dialog, so the next
                // request builds a fresh one. With no task running, cancel leaves the dialog to
                // the default handling.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * When returning to a stopped activity with an expandable playlist, it refreshes ads and picks
     * up the manager's last result. An expanded list is rebuilt, and a saved list is reloaded if
     * it is no older than 86400000 ms, which is 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio269626_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback on a pause that is not a rotation: if the display rotation still equals the
     * one recorded in onCreate, playing audio is stopped. A changed rotation leaves playback for
     * the recreated activity. The list position is saved, and configRetained is reset for the next
     * cycle.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display d = ((WindowManager) getSystemService(
                        Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (d != null) {
                    int rotation = d.getRotation();

                    if (lastRotation == rotation) {
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                }
            }
        }

        saveListPosition();
        configRetained = false;
    }

    /**
     * Asks the manager service to load the stored playlist file, passing the maximum age in
     * milliseconds. The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269626.PlaylistManager.action.LOAD",
                null, this, Audio269626_PlaylistManager.class);

        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
                "Audio269626_playlist.json");

        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);

        startService(intent);
    }

    /**
     * Sets up the list, restores dialog and refresh state from a saved bundle, and reads the
     * auto-play request. It then obtains a playlist: built directly from the resource arrays when
     * it cannot be expanded, or loaded through the manager service when it can. If the manager is
     * already busy, it waits for its broadcast instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio269626_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A track-info dialog that was showing, or a fetch that was under way, counts as track
            // info in progress, which changes the load expiration below.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the launcher asked for no specific track.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Starting a new load while the manager is loading or expanding would race the one in
        // progress, so in that case only the flags are restored.
        if (!Audio269626_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable
                = Playlist.isExpandable(this,
                                        R.array.Audio269626_track_types,
                                        R.array.Audio269626_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A fresh start accepts a stored playlist up to 86400000 ms old. When track info
                // was in progress, 0 is passed instead.
                long expiration = (!showingTrackInfo && !gettingTrackInfo)
                                ? 86400000L
                                : 0;

                loadPlaylist(expiration);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio269626/playlist_59";

                expander = expander.addTracks(this,
                                       R.array.Audio269626_track_files,
                                       R.array.Audio269626_track_titles,
                                       R.array.Audio269626_track_descriptions,
                                       R.array.Audio269626_track_types);

                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();

                expander.className = this.getClass().getName();

                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // After recreation these flags come from the saved bundle. On a fresh start they are
            // worked out again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                        R.array.Audio269626_track_types,
                                        R.array.Audio269626_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio269626_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // Recorded for onPause, which compares it with the current rotation to decide whether to
        // stop playback.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (d != null) {
            lastRotation = d.getRotation();
        }
    }

    /**
     * Inflates the toolbar menu. Share is kept only when shareOptionVisible is set. The refresh
     * item is kept only when needRefreshAction is set, and its reference is stored so that a
     * deferred progress request can now expand it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareOptionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Request code 50 is the return from the write-settings screen. If writing is now allowed and
     * a request is pending, it continues to the storage permission stage. Otherwise the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes a ringtone request once storage permission is answered. The request code names the
     * sound type, and the track comes from pendingTrackIndex. An empty grant array, which Android
     * can deliver on cancellation, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_OPTION_SET_RINGTONE: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case CONTEXT_OPTION_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case CONTEXT_OPTION_SET_ALARM_SOUND: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared for every request code, including ones passed to the superclass, so a stale
        // track index is never reused.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
     * Stops playback unless the activity is being recreated for a configuration change. Any info
     * fetch is cancelled, and the service reference is dropped before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (audioService != null) {
            if (!configRetained && audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Called during a configuration change after onPause and before onDestroy. Setting the flag
     * here keeps onDestroy from stopping playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info and refresh state under the same keys that onCreate reads back. The
     * pending item is stored only when a fetch is running, which onCreate uses to tell whether a
     * fetch was under way.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view, so the rebuilt dialog reopens at
        // the same spot.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Shows an OK and Cancel prompt. The same listener receives both buttons and tells them apart
     * by the which argument. Dismissal without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True when the url is non-null and differs from lastBadHtml. A null url is never new, so live
     * streams without a uri skip the network fetch.
     */
    private boolean isNewBadHtml(String url) {
        boolean isNew = ((url != null) && !url.equals(lastBadHtml));
        return isNew;
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void finishTrackInfoLoad() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void refreshTrackInfoViews() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

}
