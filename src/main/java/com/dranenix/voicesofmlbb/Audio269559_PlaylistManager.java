/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, recording each
 * step as a PlaylistStatus both in a field and in private shared preferences, so other components
 * can poll it through readStatus and its helpers. Callers start it with load, expand, save or
 * cancel intents, and onHandleIntent dispatches each one; results go out as local broadcasts
 * carrying status, filename and playlist id extras. The loaded or expanded playlist is kept in a
 * static field that the rest of the package shares. Cancel intents are acted on in onStartCommand
 * on the main thread, because queued intents are handled one at a time and a cancel would
 * otherwise wait behind the job it is meant to stop.
 */
package com.dranenix.voicesofmlbb;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio269559_PlaylistManager
        extends IntentService
{
    /**
     * Shared by actions, broadcasts and the preferences file name, while extras use a separate
     * prefix; getActionPrefix returns this plus "PlaylistManager.", which begins every action and
     * broadcast constant below.
     */
    private static final String ACTION_PREFIX = "com.dranenix.voicesofmlbb.Audio269559.";

    private static final String EXTRA_PREFIX = "com.dranenix.voicesofmlbb.PlaylistManager.";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";

    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * readStatus opens this same file from any ContextWrapper, so the name must stay in step with
     * storeStatus.
     */
    private static final String PREFS_NAME = ACTION_PREFIX + "PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so the playlist outlives a single service instance; set after a load and after an
     * expansion, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because these are assigned on the worker thread in onHandleIntent but read on the
     * main thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistLoader loader = null;

    /**
     * Mirrors the persisted value; broadcastError copies it into EXTRA_STATUS, so setStatus has to
     * run before any broadcast that should report the new state.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never cleared in this class, so once set it makes the remaining
     * load and expand requests for this instance report cancellation.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;

    public Audio269559_PlaylistManager()
    {
        super("Audio269559_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX + "PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing; the stored string is always an
     * enum name written by storeStatus, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains(PREF_STATUS)) {
            status =
                    PlaylistStatus.valueOf(
                            sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())
                    );
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING counts here as well, because an expand request may end by calling savePlaylist.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so the flags change while a job is
     * still running; the cancel intent itself still reaches onHandleIntent afterwards, where it
     * does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A maximum age of 0 switches off the staleness check in loadPlaylist, so any readable file
     * counts as fresh; without this extra the load action defaults to one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio269559_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);

        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader field holds the save job, so it is not marked cancelled; an
        // unfinished load or expansion is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked so a rejected request still leaves a
                // persisted state that replaces the previous one.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist p = loadPlaylist(filename, maxAgeMs);
                // Checked after loading because a cancel can arrive at any point during
                // loader.load.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result leaves the status from loadPlaylist: STALE, NOT_FOUND,
                // ERROR_LOADING, or still LOADING when the loader reported failure without
                // throwing, and the not-loaded broadcast carries that name.
                if (p != null) {
                    if (p != null) {
                        Intent localIntent = new Intent();

                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);

                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Assigned before the broadcast so receivers calling getCurrentPlaylist
                        // already see the new playlist.
                        currentPlaylist = p;

                        localIntent.putExtra(EXTRA_FILENAME, filename);

                        localIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(localIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the current playlist, so a load or setCurrentPlaylist must
                // come first; with none, the request ends as ERROR_EXPANDING with neither filename
                // nor id.
                Playlist p = currentPlaylist;
                if (p != null) {
                    String playlistId = p.id;
                    // All four array ids are required: getStringArray throws
                    // Resources.NotFoundException for the default id of 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);

                    // True only when the flag is set and the filename is not empty; a null
                    // filename passes this test and is turned into ERROR_SAVING by savePlaylist.
                    boolean savePlaylist = (!"".equals(expandedPlaylistFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    final Playlist expandedPlaylist;
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                    } else if (p != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expand runs so a cancel intent arriving
                            // meanwhile can reach it.
                            expander = new Playlist.PlaylistExpander(p.id, p.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = p.description;
                                expander.category = p.category;
                                expander.author = p.author;
                                expander.artwork = p.artwork;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Tested after expand returns, since a cancel during expansion ends the
                    // request here without replacing the current playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service receives the playlist as it was before expansion,
                        // because currentPlaylist is replaced only below.
                        AudioService.onPlaylistExpanded(p);
                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();

                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast and before the optional save, so
                            // receivers and the save both see the expanded list.
                            currentPlaylist = expandedPlaylist;

                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(localIntent);
                        }
                        if (savePlaylist) {

                            // The save overwrites EXPANDED with SAVED or ERROR_SAVING in the
                            // persisted status.
                            savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever is current; a null playlist or a null or empty filename yields
                // ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when loading succeeds and the file is fresh. For example, with
     * maxAgeMs of one day (86,400,000) and a file timestamp two hours before now, ageMs is
     * 7,200,000, which is in range, so the status is FRESH; a timestamp in the future gives a
     * negative age and counts as STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs)
    {
        Playlist p = null;
        // Kept in the field before load starts so onStartCommand and onDestroy can mark it
        // cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the time spent reading does not count towards the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null without changing the status here.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long ageMs = now - loader.timestamp;
                    // a non-positive maximum age disables the staleness check
                    if ((maxAgeMs <= 0) || ((ageMs >= 0) && (ageMs <= maxAgeMs))) {
                        p = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    private void savePlaylist(Playlist p, String outputFilename)
    {
        if ((p == null) || (outputFilename == null) || "".equals(outputFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one that wraps the playlist, so a later cancel or
        // onDestroy acts on this save job.
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, outputFilename);
            // SAVED is recorded only after save returns without throwing.
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(outputFilename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFilename, null);
        }
    }

    /**
     * The field feeds broadcasts from this instance, while the preference makes the state visible
     * to readStatus in other components.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {

                editor.putString(key, status.name());

                // commit writes synchronously, so a readStatus call made right after a broadcast
                // already sees this value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent localIntent = new Intent();

        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);

        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers use the filename to tell which save finished.
        localIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Each error broadcast carries the current status name; the filename and playlist id extras
     * are added only when known, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent localIntent = new Intent();

        localIntent.setAction(BROADCAST_ERROR);

        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(localIntent);
    }
}
