/*
 * A queued background worker that handles load, expand and save requests for a Playlist one intent
 * at a time on the IntentService worker thread, and reports each outcome as a
 * LocalBroadcastManager broadcast. Progress is kept as a PlaylistStatus both in a field and in a
 * SharedPreferences file, so the static helpers can read it through any ContextWrapper without a
 * service instance. The static currentPlaylist links the steps: a load sets it, an expand reads it
 * and replaces it with the expanded result, and a save writes it out. Expand and save therefore
 * need an earlier load or setCurrentPlaylist call. Cancel requests are acted on in onStartCommand,
 * flagging the running loader or expander at once.
 */
package com.dranenix.voicesofmlbb;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists and reports the outcome
 * through local broadcasts.
 */
public class Audio269556_PlaylistManager extends IntentService
{

    /**
     * Namespace for extra keys, separate from the action and broadcast namespace returned by
     * getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.dranenix.voicesofmlbb.PlaylistManager.";

    /**
     * The action and extra names are blank finals assigned in the static block at the end of the
     * class.
     */
    private static final String ACTION_LOAD;

    private static final String ACTION_EXPAND;

    private static final String ACTION_SAVE;

    private static final String ACTION_CANCEL;

    /**
     * Resource ids of string arrays used by an expand; missing extras read as 0.
     */
    private static final String EXTRA_FILES_RES_ID;

    private static final String EXTRA_TITLES_RES_ID;

    private static final String EXTRA_DESCRIPTIONS_RES_ID;

    private static final String EXTRA_TRACK_TYPES_RES_ID;

    private static final String EXTRA_FILENAME;

    /**
     * Maximum playlist age in milliseconds; 0 or less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS;

    /**
     * Carries the status name in error and not-loaded broadcasts so receivers learn the cause.
     */
    private static final String EXTRA_STATUS;

    private static final String EXTRA_PLAYLIST_ID;

    private static final String EXTRA_SAVE_AFTER_EXPANDING;

    /**
     * Broadcast actions, each sent locally with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_ERROR;

    private static final String BROADCAST_PLAYLIST_LOADED;

    private static final String BROADCAST_PLAYLIST_NOT_LOADED;

    private static final String BROADCAST_PLAYLIST_EXPANDED;

    private static final String BROADCAST_PLAYLIST_SAVED;

    /**
     * Preference file and key under which saveStatus persists the status name and readStatus reads
     * it back.
     */
    private static final String PREFERENCES_FILE;

    private static final String PREFERENCES_KEY_STATUS;

    /** The playlist most recently loaded, expanded or set. */
    private static Playlist currentPlaylist = null;

    /**
     * Assigned in onCreate; every broadcast method relies on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status;

    /**
     * Only ever set to true, so later queued load or expand requests in the same service instance
     * also report cancellation.
     */
    private volatile boolean cancelled;


    public Audio269556_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Audio269556_PlaylistManager");
        // Held only in memory until the first setStatus persists a value.
        status = PlaylistStatus.UNKNOWN;
    }


    /**
     * Creates the load intent.
     *
     * @param context  the context
     * @param filename the filename
     * @return the intent
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio269556_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 turns off the staleness check, overriding the nonzero default onHandleIntent
        // uses when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load playlist.
     *
     * @param filename        the filename
     * @param max_age_seconds the maximum age in milliseconds; 0 or less accepts any age
     * @return the playlist
     */
    private Playlist loadPlaylist(String filename, long max_age_seconds)
    {
        // Every failure path returns null; the status set along the way records why.
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return result;
        try
        {
            // The clock is read before the load so the age is measured from when the request
            // began.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled or failed read returns null. A cancel leaves the status to the caller; a
            // failed read sets ERROR_LOADING.
            if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed())
                return result;
            // A negative age, with the timestamp later than now, also counts as stale. Example:
            // limit 1000, now 5000, timestamp 3500 gives age 1500, so STALE.
            long age = now - loader.timestamp;
            if (max_age_seconds > 0L && (age < 0L || age > max_age_seconds))
            {
                setStatus(PlaylistStatus.STALE);
                return result;
            }
            // The playlist is only read after the cancel, failure and age checks pass.
            result = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
            return result;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Read status.
     *
     * @param ctx the ctx
     * @return the playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        // UNKNOWN is returned when no status has been persisted yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences settings = ctx.getSharedPreferences(PREFERENCES_FILE, 0);
        if (settings != null && settings.contains(PREFERENCES_KEY_STATUS))
        {
            String s_status = settings.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // The stored string is an enum name written by saveStatus, so valueOf maps it back.
            result = PlaylistStatus.valueOf(s_status);
        }
        return result;
    }

    /**
     * Gets the action prefix.
     *
     * @return the action prefix
     */
    public static String getActionPrefix()
    {
        return "com.dranenix.voicesofmlbb.Audio269556.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist the new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Lets other code seed the playlist that a later expand or save works on.
        currentPlaylist = playlist;
    }

    /**
     * Save playlist.
     *
     * @param playlist the playlist
     * @param filename the filename
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, goes straight to the error path.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Storing the loader in the field lets onDestroy see it, though onDestroy leaves it
            // running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or after an IOException; broadcastError tolerates a null
        // filename.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status and saves it to shared preferences.
     *
     * @param status the status
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field and the preferences are updated together, so in-process code and the static
        // readers agree.
        this.status = status;
        saveStatus(PREFERENCES_KEY_STATUS, status);
    }

    /**
     * Broadcasts that a playlist was saved.
     *
     * @param filename the filename
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save status.
     *
     * @param key    the key
     * @param status the status
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE, 0);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is readable
                // as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * broadcast error message.
     *
     * @param filename    the filename
     * @param playlist_id the playlist_id
     */
    private void broadcastError(String filename, String playlist_id)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the current status field, so every caller sets the status before broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the current playlist.
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Checks if is expanding.
     *
     * @param ctx the ctx
     * @return true, if is expanding
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        // Reads the persisted status rather than the field, so it works without a reference to the
        // running service.
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if is loading or expanding.
     *
     * @param ctx the ctx
     * @return true, if is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus currentStatus = readStatus(ctx);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if is saving or expanding.
     *
     * @param ctx the ctx
     * @return true, if is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus currentStatus = readStatus(ctx);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled, which the broadcast methods need.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; pending or running loads are marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            Resources res;
            label0:
        {
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted first so isLoadingOrExpanding sees it during the load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This default applies only when the extra is missing; createLoadIntent always
                // supplies 0.
                long max_age_in_seconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0x5265c00L);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    break label0;
                }
                Playlist playlist = loadPlaylist(filename, max_age_in_seconds);
                // Cancellation is checked after the load and wins over any result, whether from
                // the flag, the loader or an expander.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    break label0;
                }
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                break label0;
            }
            if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    break label0;
                }
                String playlist_id;
                boolean save;
                Playlist new_playlist;
                int files_res_id;
                int titles_res_id;
                int descriptions_res_id;
                int track_types_res_id;
                String filename;
                playlist_id = playlist.id;
                // Each id is passed to getStringArray, which throws Resources.NotFoundException
                // for 0, so callers must supply all four.
                files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                new_playlist = null;
                if (cancelled)
                {
                    // no expansion takes place; the result checks below still run
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                }
                else
                {
                    res = getResources();
                    if (res != null)
                    {
                        // The expander gets the id and name here and the remaining metadata below
                        // before expand runs.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null)
                        {
                            String files[] = res.getStringArray(files_res_id);
                            String titles[] = res.getStringArray(titles_res_id);
                            String descriptions[] = res.getStringArray(descriptions_res_id);
                            String track_types[] = res.getStringArray(track_types_res_id);
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;
                            expander.playlistServer = PodcastPreferences.getPlaylistServer(this);
                            new_playlist = expander.expand(files, titles, descriptions, track_types).build();
                        }
                    }
                }
                // A cancel arriving during expansion discards any result built.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                    break label0;
                }
                if (new_playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (new_playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before its broadcast goes
                        // out.
                        currentPlaylist = new_playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, new_playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the expanded broadcast on the same thread, so the saved
                    // broadcast follows it.
                    if (save)
                        savePlaylist(new_playlist, filename);
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
                break label0;
            }
            if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist also sets SAVING itself when its input is valid.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                break label0;
            }
            // cancelling is handled in onStartCommand
            if (ACTION_CANCEL.equals(action));
        }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel reaches the running
        // load or expand without waiting behind queued work.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The cancel intent is still handed to the superclass and queued, and onHandleIntent then
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }





    static
    {
        // Each name is a prefix plus a suffix, so ACTION_LOAD is the getActionPrefix string
        // followed by action.LOAD.
        ACTION_LOAD = (new StringBuilder(String.valueOf(getActionPrefix()))).append("action.LOAD").toString();
        ACTION_EXPAND = (new StringBuilder(String.valueOf(getActionPrefix()))).append("action.EXPAND").toString();
        ACTION_SAVE = (new StringBuilder(String.valueOf(getActionPrefix()))).append("action.SAVE").toString();
        ACTION_CANCEL = (new StringBuilder(String.valueOf(getActionPrefix()))).append("action.CANCEL").toString();
        EXTRA_FILES_RES_ID = (new StringBuilder(String.valueOf(EXTRA_PREFIX))).append("extra.FILES_RES_ID").toString();
        EXTRA_TITLES_RES_ID = (new StringBuilder(String.valueOf(EXTRA_PREFIX))).append("extra.TITLES_RES_ID").toString();
        EXTRA_DESCRIPTIONS_RES_ID = (new StringBuilder(String.valueOf(EXTRA_PREFIX))).append("extra.DESCRIPTIONS_RES_ID").toString();
        EXTRA_TRACK_TYPES_RES_ID = (new StringBuilder(String.valueOf(EXTRA_PREFIX))).append("extra.TRACK_TYPES_RES_ID").toString();
        EXTRA_FILENAME = (new StringBuilder(String.valueOf(EXTRA_PREFIX))).append("extra.FILENAME").toString();
        EXTRA_MAX_AGE_MILLISECS = (new StringBuilder(String.valueOf(EXTRA_PREFIX))).append("extra.MAX_AGE_MILLISECS").toString();
        EXTRA_STATUS = (new StringBuilder(String.valueOf(EXTRA_PREFIX))).append("extra.STATUS").toString();
        EXTRA_PLAYLIST_ID = (new StringBuilder(String.valueOf(EXTRA_PREFIX))).append("extra.PLAYLIST_ID").toString();
        EXTRA_SAVE_AFTER_EXPANDING = (new StringBuilder(String.valueOf(EXTRA_PREFIX))).append("extra.SAVE_AFTER_EXPANDING").toString();
        BROADCAST_ERROR = (new StringBuilder(String.valueOf(getActionPrefix()))).append("broadcast.ERROR").toString();
        BROADCAST_PLAYLIST_LOADED = (new StringBuilder(String.valueOf(getActionPrefix()))).append("broadcast.PLAYLIST_LOADED").toString();
        BROADCAST_PLAYLIST_NOT_LOADED = (new StringBuilder(String.valueOf(getActionPrefix()))).append("broadcast.PLAYLIST_NOT_LOADED").toString();
        BROADCAST_PLAYLIST_EXPANDED = (new StringBuilder(String.valueOf(getActionPrefix()))).append("broadcast.PLAYLIST_EXPANDED").toString();
        BROADCAST_PLAYLIST_SAVED = (new StringBuilder(String.valueOf(getActionPrefix()))).append("broadcast.PLAYLIST_SAVED").toString();
        // The preference file name equals the action prefix without its trailing dot.
        PREFERENCES_FILE = "com.dranenix.voicesofmlbb.Audio269556.PlaylistManager";
        PREFERENCES_KEY_STATUS = "STATUS";
    }
}
