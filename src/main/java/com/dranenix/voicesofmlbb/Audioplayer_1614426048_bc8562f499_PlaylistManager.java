/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * dispatching on the intent action in onHandleIntent. Each step records its progress through
 * setStatus, which keeps a volatile field and writes the status name into private shared
 * preferences, where readStatus and the isX helpers read it. Results go out as local broadcasts
 * carrying the filename, playlist id or status name. A loaded or expanded playlist is kept in a
 * static field, which EXPAND and SAVE then read, so they act on whatever a prior LOAD, EXPAND or
 * setCurrentPlaylist left there. CANCEL is acted on in onStartCommand, on the calling thread, so
 * it can reach work already running on the worker.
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
 * Background service that loads, expands and saves playlists. Progress is reported through
 * local broadcasts and a status kept in shared preferences.
 */

public class Audioplayer_1614426048_bc8562f499_PlaylistManager extends IntentService {

    /**
     * Shared prefix for the action and broadcast names below; getActionPrefix returns it so other
     * code can build the same strings.
     */
    public static final String ACTION_PREFIX = "com.dranenix.voicesofmlbb.Audioplayer_1614426048_bc8562f499.PlaylistManager.";
    /**
     * Name of the private preferences file; saveStatus and readStatus must use this same name to
     * see each other's value.
     */
    static final String SETTINGS_ID = "com.dranenix.voicesofmlbb.Audioplayer_1614426048_bc8562f499.PlaylistManager";

    static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    // Commands
    static final String EXTRA_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
    /**
     * LOAD's maximum file age; createLoadIntent puts 0, which loadPlaylist treats as any age, and
     * onHandleIntent falls back to 86400000 ms (24 hours) only when the extra is absent.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of the string arrays EXPAND reads; a missing extra comes back as 0.
     */
    static final String EXTRA_FILES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured by EXPAND, and only when the filename is not empty.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast return intents
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +"broadcast.PLAYLIST_LOADED";
    /**
     * Sent with EXTRA_STATUS so a receiver can tell why, for example STALE versus NOT_FOUND.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +"broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +"broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +"broadcast.PLAYLIST_SAVED";

    /**
     * Carries the current status name plus the filename or playlist id when the caller has one.
     */
    static final String BROADCAST_ERROR = ACTION_PREFIX +"broadcast.ERROR";

    // Return values
    static final String EXTRA_FILENAME_LOADED = EXTRA_FILENAME;
    static final String EXTRA_PLAYLIST_ID_EXPANDED = "com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Same key as the expanded id, so receivers read the playlist id the same way for both
     * broadcasts.
     */
    static final String EXTRA_PLAYLIST_ID_LOADED = EXTRA_PLAYLIST_ID_EXPANDED;
    static final String EXTRA_STATUS = "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS";

    // Key of the status kept in shared preferences
    static final String PROVIDER_SETTING_STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Mirrors the last value given to setStatus; broadcasts read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1614426048_bc8562f499_PlaylistManager() {
        super("Audioplayer_1614426048_bc8562f499_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist, accepting the file whatever its age.
     * @param forFilename the filename that contains the playlist to load
     * @return the LOAD intent for this service
     */
    static Intent createLoadIntent(Context context, String forFilename) {

        // Explicit component intent, so it is delivered to this service regardless of other
        // receivers.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1614426048_bc8562f499_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, forFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void savePlaylist(Playlist forPlaylist, String toFilename) {

        // A null playlist, null filename or empty filename skips the save and falls through to
        // ERROR_SAVING and an error broadcast.
        if (forPlaylist != null && toFilename != null && !"".equals(toFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared field, so a CANCEL during the save sets this loader's state;
            // onDestroy leaves the loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(forPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, toFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(toFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or when save threw IOException; the successful path returns
        // earlier.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(toFilename, null);
    }

    /**
     * Loads a playlist from the given file. Returns null if the file is missing, too old,
     * can't be read or loading didn't complete.
     */
    private Playlist loadPlaylist(String fromFilename, long maxAgeInMills) {

        Playlist result = null;

        // Assigned to the field before load runs so onStartCommand and onDestroy can mark it
        // cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                // Time is taken before loading so the age is measured from the request. Example:
                // now 1000000, timestamp 900000 gives age 100000, accepted with a 86400000 limit;
                // a timestamp later than now gives a negative age, rejected unless the limit is 0
                // or less.
                long now = System.currentTimeMillis();
                loader.load(this, fromFilename);
                // A cancelled or failed load returns null with the status still LOADING;
                // onHandleIntent sorts out cancellation afterwards.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Only use the file if it's new enough; a max age of zero or less accepts any age.
                    long age = now - loader.timestamp;
                    if (maxAgeInMills <= 0 || (age >= 0 && age <= maxAgeInMills)) {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fileNotFoundException) {
                // Caught before IOException, its superclass, so a missing file gets NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void broadcastError(String forFilename, String forPlaylistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Uses whatever status the caller set just before, such as ERROR_SAVING or
        // CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (forFilename != null) {
            intent.putExtra(EXTRA_FILENAME, forFilename);
        }
        if (forPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID_EXPANDED, forPlaylistId);
        }
        // Local broadcast, so only receivers registered in this app's process get it.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fromFilename) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME_LOADED, fromFilename);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must exist before any broadcast; IntentService calls onCreate before onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // During a save the loader is left running on destroy; load and expand work is cancelled.
        if (status != PlaylistStatus.SAVING) {
            // Loading ...
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Expanding ...
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();

        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOAD action parameters: filename, maxAgeInMilliseconds
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default applies only when the extra is absent; createLoadIntent always supplies
                // 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Null here means cancelled, stale, missing or failed; the checks below decide
                // which broadcast goes out.
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked first, so a load that was cancelled reports
                // CANCELLED_LOADING even if a playlist came back.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    // cancelled while loading
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver calling getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME_LOADED, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_LOADED, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status left by loadPlaylist, for example STALE or NOT_FOUND.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME_LOADED, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds at this moment; null leads to ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND action parameters: filesResId, titlesResId, descriptionsResId, trackTypesResId,
                // filename, saveAfterExpanding
                Playlist playlist = null;
                // Local snapshot, so a later change to the static field does not affect this
                // request.
                Playlist unexpanded = currentPlaylist;

                if (unexpanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Id kept for the error broadcasts at the end.
                String id = unexpanded.id;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test too; savePlaylist then rejects it with
                // ERROR_SAVING after the EXPANDED broadcast.
                boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpanded.id);
                } else if (unexpanded != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the shared field so CANCEL or onDestroy can cancel the expansion
                        // while it runs.
                        expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
                        if (expander != null) {
                            String[] files;
                            String[] titles;
                            String[] trackTypes;
                            String[] descriptions;

                            // An id left at 0 or not naming a string array makes getStringArray
                            // throw Resources.NotFoundException, which nothing here catches.
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);

                            // These properties are copied so the built playlist keeps the source's
                            // metadata and shuffle mode.
                            expander.category = unexpanded.category;
                            expander.author = unexpanded.author;
                            expander.description = unexpanded.description;
                            expander.shuffleMode = unexpanded.shuffleMode;

                            // expand takes the four arrays together and build produces the new
                            // playlist.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // If no expander was made, playlist stays null and the request ends as
                // ERROR_EXPANDING.
                if (expander == null || !expander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(unexpanded);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the current playlist, so a later SAVE writes the expanded
                            // one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_EXPANDED, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the EXPANDED broadcast and sends its own SAVED or error
                        // broadcast.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Checked here, before super queues the intent, because onHandleIntent would only see
        // CANCEL after the running request finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Ends the service, which leads to onDestroy cancelling any loader or expander still
            // pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void saveStatus(String settingId, PlaylistStatus statusValue) {

        SharedPreferences prefs = getSharedPreferences(SETTINGS_ID, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(settingId, statusValue.name());
                // commit writes synchronously, so readStatus on another thread sees the value once
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {

        // Field and stored value are set together so broadcasts and readStatus agree.
        status = newStatus;
        saveStatus(PROVIDER_SETTING_STATUS, status);
    }

    // -----------------------------------------------------------------------------------------
    // Status and current playlist accessors
    // -----------------------------------------------------------------------------------------

    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(SETTINGS_ID, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PROVIDER_SETTING_STATUS)) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant; saveStatus only stores enum names.
            result = PlaylistStatus.valueOf(prefs.getString(PROVIDER_SETTING_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * This returns true while the saved status is SAVING or EXPANDING.
     * @param viewContext The context to use to read the status
     * @return Whether or not there is a SAVING or EXPANDING status saved.
     */
    static boolean isSavingOrExpanding(ContextWrapper viewContext) {

        PlaylistStatus status = readStatus(viewContext);
        // True for SAVING or EXPANDING only; every other status, including UNKNOWN when nothing is
        // stored, gives false.
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * This returns true while the saved status is LOADING or EXPANDING.
     * @param viewContext The context to use to read the status
     * @return Whether or not there is a LOADING or EXPANDING status saved.
     */
    static boolean isLoadingOrExpanding(ContextWrapper viewContext) {

        PlaylistStatus status = readStatus(viewContext);
        // True for LOADING or EXPANDING only; UNKNOWN and all finished states give false.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * This returns true while the saved status is EXPANDING.
     * @param viewContext The context to use to read the status
     * @return Whether or not there is a EXPANDING status saved.
     */
    static boolean isExpanding(ContextWrapper viewContext) {

        return (readStatus(viewContext) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {

        // Plain static read with no locking; the worker thread may replace it at any time.
        return currentPlaylist;
    }

    public static String getActionPrefix() {

        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {

        // Sets the playlist that later EXPAND and SAVE requests work on.
        currentPlaylist = newPlaylist;
    }
}
