/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the loaded playlist from four string-array resources, SAVE writes the loaded playlist
 * to a file, and CANCEL stops the work. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static status checks can read progress from other components
 * through a ContextWrapper. Results go out as local broadcasts whose actions start with
 * getActionPrefix(). A successful load or expansion is kept in the static loadedPlaylist, which
 * later EXPAND and SAVE requests act on. Cancellation arrives through onStartCommand on the main
 * thread, ahead of the queued requests.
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

public class Audio451031_PlaylistManager extends IntentService {

        /**
         * Volatile because onStartCommand and onDestroy run on the main thread and set this
         * loader's state while onHandleIntent uses it on the worker thread; a new loader replaces
         * it on every load and save.
         */
        private volatile Playlist.PlaylistLoader loader;
        /**
         * Volatile for the same reason as the loader: the main thread may cancel it while the
         * worker thread is expanding.
         */
        private volatile Playlist.PlaylistExpander expander;
        /**
         * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts send it
         * in their STATUS extra, and onDestroy reads it to leave a running save alone.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        /**
         * Set only by a CANCEL request in onStartCommand; LOAD and EXPAND check it around their
         * work and then report a cancelled status.
         */
        private volatile boolean cancelled = false;
        /**
         * Static so the playlist outlives this service instance, which IntentService stops when
         * its queue empties; EXPAND and SAVE act on it, and LOAD or EXPAND replace it on success.
         */
        private static Playlist loadedPlaylist = null;
        /**
         * Obtained in onCreate; every broadcast in this class goes through it, so broadcasts stay
         * inside the app process.
         */
        private LocalBroadcastManager broadcastManager;

        public Audio451031_PlaylistManager() {
                // IntentService uses this name for its worker thread.
                super("Audio451031_PlaylistManager");
        }

        /**
         * Builds a LOAD request; onHandleIntent reads the FILENAME and MAX_AGE extras back from
         * it.
         */
        static Intent buildLoadIntent(final Context context, final String playlistFileName) {
                Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio451031_PlaylistManager.class);
                intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", playlistFileName);

                // A max age of 0 disables the age check, so the file is always loaded.
                intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
                return intent;
        }

        /**
         * Returns the playlist only when the loader neither failed nor was cancelled and the file
         * is young enough. Otherwise it returns null, with status STALE, NOT_FOUND or
         * ERROR_LOADING, or still LOADING after a failure or cancel.
         */
        private Playlist loadPlaylist(String playlistFileName, long maxAgeInMilliseconds) {

                Playlist playlist = null;

                loader = new Playlist.PlaylistLoader();
                if (loader != null)
                        try {
                                // Taken before loading, so the age is measured from the moment the
                                // load began rather than after a slow read.
                                final long now = System.currentTimeMillis();
                                loader.load(this, playlistFileName);

                                if (loader.isCancelled() || loader.hasFailed())
                                        playlist = null;
                                else {
                                        // Example: with the 86400000 ms default, a file stamped
                                        // 7200000 ms (2 h) before now is fresh, one stamped 25 h
                                        // before is stale, and a timestamp later than now gives a
                                        // negative age, which counts as stale unless the check is
                                        // off.
                                        long fileAge = now - loader.timestamp;
                                        if (maxAgeInMilliseconds <= 0 || (fileAge >= 0 && fileAge <= maxAgeInMilliseconds)) {
                                                // The file was not too old, so initialise the playlist with it
                                                playlist = loader.read(this);
                                                setStatus(PlaylistStatus.FRESH);
                                                // AudioService is told here, before the caller
                                                // broadcasts PLAYLIST_LOADED.
                                                AudioService.onPlaylistLoaded(playlist);
                                        } else
                                                setStatus(PlaylistStatus.STALE);
                                }
                        } catch (FileNotFoundException e) {
                                // A missing file is reported as NOT_FOUND rather than as an error;
                                // the caller then sends PLAYLIST_NOT_LOADED carrying that status.
                                setStatus(PlaylistStatus.NOT_FOUND);
                        } catch (IOException e) {
                                e.printStackTrace();
                                setStatus(PlaylistStatus.ERROR_LOADING);
                        }

                return playlist;
        }

        /**
         * Reads the status stored by saveStatus and gives UNKNOWN when none is stored yet; valueOf
         * throws if the stored text is not a PlaylistStatus name.
         */
        static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
                PlaylistStatus status = PlaylistStatus.UNKNOWN;
                SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dranenix.voicesofmlbb.Audio451031.PlaylistManager", MODE_PRIVATE);
                if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
                        status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
                return status;
        }

        /**
         * This prefix is for actions and broadcasts only. Extra keys use
         * "com.dranenix.voicesofmlbb.PlaylistManager.extra." instead.
         */
        public static String getActionPrefix() {
                return "com.dranenix.voicesofmlbb.Audio451031.PlaylistManager.";
        }

        /**
         * Lets other classes set the shared playlist that EXPAND and SAVE act on; an EXPAND with
         * no playlist set ends as ERROR_EXPANDING.
         */
        static void setLoadedPlaylist(Playlist playlist) {
                loadedPlaylist = playlist;
        }

        /**
         * A null playlist or a null or empty file name skips the save; that case and an
         * IOException both end as ERROR_SAVING with an error broadcast, while success returns
         * early after PLAYLIST_SAVED.
         */
        private void savePlaylist(Playlist playlist, String playlistFileName) {

                if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
                        setStatus(PlaylistStatus.SAVING);
                        // Stored in the shared field, and onDestroy does not cancel the loader
                        // while the status is SAVING.
                        loader = new Playlist.PlaylistLoader(playlist);
                        if (loader == null)
                                return;
                        try {
                                loader.save(this, playlistFileName);
                                setStatus(PlaylistStatus.SAVED);
                                broadcastPlaylistSaved(playlistFileName);
                                return;
                        } catch (IOException e) {
                                e.printStackTrace();
                        }
                }

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFileName, null);
        }

        /**
         * Each status change goes to the field and to SharedPreferences, so this instance and the
         * static readers see the same value.
         */
        private void setStatus(final PlaylistStatus status) {
                this.status = status;
                saveStatus("STATUS", status);
        }

        private void broadcastPlaylistSaved(String playlistFileName) {
                final Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", playlistFileName);

                broadcastManager.sendBroadcast(intent);
        }

        /**
         * commit() writes synchronously on the worker thread, so the stored status is in place
         * before any broadcast that follows it.
         */
        private void saveStatus(final String key, final PlaylistStatus status) {
                SharedPreferences sharedPreferences = getSharedPreferences("com.dranenix.voicesofmlbb.Audio451031.PlaylistManager", MODE_PRIVATE);
                if (sharedPreferences != null) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        if (editor != null) {
                                editor.putString(key, status.name());
                                editor.commit();
                        }
                }
        }

        /**
         * Sends ERROR carrying the current status, which tells listeners which step failed; the
         * file name and playlist id are added only when not null.
         */
        private void broadcastError(String playlistFileName, String playlistId) {
                final Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.ERROR");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());

                if (playlistFileName != null)
                        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", playlistFileName);

                if (playlistId != null)
                        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlistId);

                broadcastManager.sendBroadcast(intent);
        }

        static Playlist getLoadedPlaylist() {
                return loadedPlaylist;
        }

        /**
         * These checks read the stored status on every call, so they work from any component that
         * has a ContextWrapper, without a running service instance.
         */
        static boolean isExpanding(ContextWrapper contextWrapper) {
                return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
        }

        static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
                PlaylistStatus status = readStatus(contextWrapper);
                return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        }

        static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
                PlaylistStatus status = readStatus(contextWrapper);
                return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        }

        @Override
        public void onCreate() {
                super.onCreate();
                // Every broadcast method needs this; the service calls onCreate before handing any
                // request to onHandleIntent.
                broadcastManager = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public void onDestroy() {

                // Cancel an unfinished loader unless the playlist is being saved
                if (status != PlaylistStatus.SAVING && loader != null)
                        if (loader.isRunning() || loader.isPending())
                                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                // The expander is cancelled whatever the status, as long as it is still running or
                // pending.
                if (expander != null)
                        if (expander.isRunning() || expander.isPending())
                                expander.cancel();

                super.onDestroy();
        }

        @Override
        protected void onHandleIntent(Intent intent) {
                // Runs on the IntentService worker thread, one request at a time, so LOAD, EXPAND
                // and SAVE never overlap within an instance; the action string picks the branch.
                if (intent != null) {
                        final String action = intent.getAction();
                        if ((getActionPrefix() + "action.LOAD").equals(action)) {
                                // LOADING is stored first, so isLoadingOrExpanding reports true
                                // while the file is read.
                                setStatus(PlaylistStatus.LOADING);
                                String playlistFileName = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                                // An intent without this extra gets 86400000 ms, which is 24 h;
                                // buildLoadIntent always sets 0, which turns the age check off.
                                long maxAgeInMilliseconds = intent.getLongExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                                if (playlistFileName == null || "".equals(playlistFileName)) {
                                        setStatus(PlaylistStatus.ERROR_LOADING);
                                        broadcastError(playlistFileName, null);
                                } else {
                                        Playlist playlist = loadPlaylist(playlistFileName, maxAgeInMilliseconds);
                                        // Cancellation is checked after the load returns, so even
                                        // a playlist that was read is dropped and
                                        // CANCELLED_LOADING is broadcast.
                                        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                                                // Loading cancelled.
                                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                                broadcastError(playlistFileName, null);
                                        } else if (playlist == null) {
                                                // A null result without cancellation covers stale,
                                                // missing, unreadable and failed loads; the STATUS
                                                // extra carries whichever status was set last, so
                                                // listeners can tell them apart.
                                                final Intent o = new Intent();
                                                o.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                                                o.addCategory(Intent.CATEGORY_DEFAULT);
                                                o.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS", status.name());
                                                o.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", playlistFileName);
                                                broadcastManager.sendBroadcast(o);
                                        } else {
                                                // The playlist has been loaded.
                                                if (playlist != null) {
                                                        final Intent i = new Intent();
                                                        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                                        i.addCategory(Intent.CATEGORY_DEFAULT);
                                                        // The static playlist is replaced only on success,
                                                        // so a failed load keeps the previous one.
                                                        loadedPlaylist = playlist;
                                                        i.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", playlistFileName);
                                                        i.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                                        broadcastManager.sendBroadcast(i);
                                                }
                                        }
                                }
                        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

                                setStatus(PlaylistStatus.EXPANDING);

                                // Expand the currently loaded playlist
                                Playlist currentPlaylist = loadedPlaylist;
                                // Captured before expansion, so error broadcasts name the playlist
                                // that was being expanded.
                                String previousPlaylistId = currentPlaylist != null ? currentPlaylist.id : null;
                                Playlist expandedPlaylist = null;

                                // Each resource id is 0 when its extra is missing.
                                final int playlistAudioFilesArrayResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", 0);
                                final int playlistAudioTitlesArrayResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", 0);
                                final int playlistAudioDescriptionsArrayResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                                final int playlistTrackTypesArrayResId = intent.getIntExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                                final String playlistFileName = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                                // An empty file name turns saving off; a missing name still reads
                                // the flag, and savePlaylist then rejects the null name with
                                // ERROR_SAVING.
                                final boolean saveAfterExpanding = ("".equals(playlistFileName) ? false : intent.getBooleanExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                                // Build the expanded playlist from the string array resources.
                                if (currentPlaylist == null) {
                                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                                        broadcastError(null, previousPlaylistId);
                                        // Returns at once, because there is no playlist to expand
                                        // or save.
                                        return;
                                } else if (cancelled) {
                                        // Expanding cancelled.
                                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                        broadcastError(null, previousPlaylistId);
                                } else {
                                        Resources resources = getResources();
                                        if (resources != null) {

                                                final String title = currentPlaylist.name;
                                                final String id = currentPlaylist.id;

                                                String[] mp3FileNames = null;
                                                String[] mp3FileTitles = null;
                                                String[] mp3FileDescriptions = null;
                                                String[] mp3TrackTypes = null;

                                                // The expander takes the current playlist's id and
                                                // name, and the lines below copy its description,
                                                // author, artwork and version.
                                                expander = new Playlist.PlaylistExpander(id, title);
                                                if (expander != null) {
                                                        mp3FileNames = resources.getStringArray(playlistAudioFilesArrayResId);
                                                        mp3FileTitles = resources.getStringArray(playlistAudioTitlesArrayResId);
                                                        mp3FileDescriptions = resources.getStringArray(playlistAudioDescriptionsArrayResId);
                                                        mp3TrackTypes = resources.getStringArray(playlistTrackTypesArrayResId);
                                                        expander.description = currentPlaylist.description;
                                                        expander.author = currentPlaylist.author;
                                                        expander.artwork = currentPlaylist.artwork;
                                                        expander.version = currentPlaylist.version;
                                                        // The arrays go in the order files, titles,
                                                        // descriptions, track types, and build() produces
                                                        // the new playlist.
                                                        expandedPlaylist = expander.expand(mp3FileNames, mp3FileTitles, mp3FileDescriptions, mp3TrackTypes).build();
                                                }
                                        }
                                }

                                // A cancel that arrives from onStartCommand during expansion wins
                                // over a playlist that was already built.
                                if (expander != null && expander.isCancelled()) {
                                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                        broadcastError(null, previousPlaylistId);
                                } else if (expandedPlaylist != null) {
                                        setStatus(PlaylistStatus.EXPANDED);
                                        AudioService.onPlaylistExpanded(currentPlaylist);
                                        if (expandedPlaylist != null) {
                                                // The playlist has been expanded.
                                                final Intent i = new Intent();
                                                i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                                // The expanded playlist replaces the loaded one
                                                // before the broadcast, so receivers that call
                                                // getLoadedPlaylist see it.
                                                loadedPlaylist = expandedPlaylist;
                                                i.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                                broadcastManager.sendBroadcast(i);
                                        }

                                        // Saving starts only after PLAYLIST_EXPANDED is sent, and
                                        // moves the status on to SAVING and then to SAVED or
                                        // ERROR_SAVING.
                                        if (saveAfterExpanding)
                                                savePlaylist(expandedPlaylist, playlistFileName);
                                } else {
                                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                                        broadcastError(null, previousPlaylistId);
                                }

                        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                                // Stores SAVING before savePlaylist runs its checks; the save uses
                                // whatever loadedPlaylist holds at this moment.
                                setStatus(PlaylistStatus.SAVING);
                                final String playlistFileName = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME");
                                savePlaylist(loadedPlaylist, playlistFileName);
                        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                                // Cancelling is handled in onStartCommand
                        }
                }
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
                // reaches a running load or expansion at once instead of waiting behind it.
                if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
                        cancelled = true;

                        if (loader != null)
                                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                        if (expander != null)
                                expander.cancel();

                        // Stopping makes IntentService quit its queue in onDestroy, so requests
                        // still waiting behind the current one are not handled.
                        stopSelf();
                }
                // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing
                // with it.
                return super.onStartCommand(intent, flags, startId);
        }


}
