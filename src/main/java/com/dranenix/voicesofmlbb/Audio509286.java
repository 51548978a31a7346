/*
 * Runs a soundboard screen: a RecyclerView of tracks, built either straight from resource arrays
 * or by a playlist-manager service that answers with local broadcasts, whose taps and context-menu
 * choices become intents for the playback, cache and ringtone services. onStart binds to the
 * playback service and registers three local receivers, and onStop unbinds and unregisters them.
 * On connect the activity's playlist and the service's are reconciled. The playlist field is the
 * shared state that the click handlers, receivers and the cache sync task all read, and it is
 * replaced whenever the manager reports a loaded or expanded list. Ringtone actions pass through a
 * write-settings step and a storage-permission step, keeping the pending type and track index
 * across those callbacks.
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
 * Implements PlaylistAdapter's click and context-menu callbacks itself, so refreshList passes this
 * activity to the adapter as context, item-click listener and context-menu listener.
 */
public class Audio509286 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle. Showing
     * DIALOG_PROGRESS does more than show a spinner: its onPrepareDialog branch is what starts the
     * track-info lookup task.
     */
    private static final int DIALOG_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Request code given to startActivityForResult for the system write-settings screen and
     * matched again in onActivityResult.
     */
    private static final int REQUEST_APP_SETTINGS = 50;

    private static boolean sFirstStart = true;

    /**
     * Static, so every instance shares it; isParentReachable asks it with the label "material".
     */
    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();

    /**
     * The last text given to setTrackTitle. It is saved under StatusText and put back in onCreate,
     * so the title line survives recreation even if the view was missing when it was set.
     */
    private String statusText;

    /**
     * Set when the playback service connects and set to null in onDestroy. Nearly every handler
     * checks it for null first, because the action strings and target class of its intents come
     * from this object.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheServiceConnection. While it is null, download and delete requests are sent to
     * AudioCacheService as intents instead of direct calls, and cancel and cache-progress resets
     * are skipped.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;

    /**
     * Contents of the track-info dialog. showTrackInfo fills them, onPrepareDialog copies them
     * into the views, and onSaveInstanceState and onCreate carry them across recreation so the
     * dialog can be rebuilt with the same text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the context-menu choice until the
     * lookup finishes or is cancelled, and it is saved as GettingTrackInfo so that onCreate knows
     * a lookup was under way.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Restored from and saved under the LastBad7Html key. Only isNewBadHtml compares against it.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays must be expanded through the playlist manager. It
     * decides whether onCreate asks the manager for a list, and whether onRestart and onStop talk
     * to the manager at all.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service exist. onCreate clears it;
     * the service connection and refreshList consume it and reset it to false.
     */
    private boolean pendingPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. While it is true,
     * onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem is the toolbar refresh action, or null when the menu has none.
     * refreshInProgress records that a spinner was wanted before the item existed.
     * needRefreshAction decides whether the item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean needRefreshAction;

    /**
     * True while the info dialog is showing. Its OK and cancel handlers clear it. It is saved so
     * that onCreate passes a zero max age instead of one day when reloading the playlist.
     */
    boolean showingTrackInfo;

    /**
     * The list shown in the RecyclerView. It is replaced by the service's own object when both
     * hold the same playlist on connect, and by the manager's list on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED.
     */
    private Playlist playlist;
    private PlaylistHolder cacheHelper;

    /**
     * Looked up lazily with findViewById on first use. onStop, and playTrackAt for the title view,
     * set some of them to null so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private int toolbarColor;

    /**
     * -1 means not read yet. onCreate fills it from ThemeHelper.getThemeColor, and the share
     * fallbacks pass it to ThemeHelper.getThemeName.
     */
    int themeId = -1;

    /**
     * Keeps a ringtone request alive across the explanation dialog, the settings screen and the
     * permission callback. The type is 1, 2 or 3 (ringtone, notification, alarm) and the index is
     * a playlist position. Both return to -1 whenever the flow ends, is refused or is cancelled.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by setRepeatMode. Repeated taps on the repeat indicator replace the text of
     * the toast already showing instead of queueing new ones.
     */
    private Toast toast = null;

    private int pendingProgressMarker = -536870913;

    private int lastProgressMarker = -536870913;

    /**
     * serviceBindRequested keeps onStart and playTrackAt from binding a second time while a bind
     * is pending. onStop resets both flags after unbinding, so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags choose which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on. As initialised, ringtone, notification and alarm are on and
     * share is off.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareActionShown = false;

    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so anything posted to it runs
     * on the UI thread; showTrackInfo and the lookup error path rely on this.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate, or -1 if there was no display. onPause compares it
     * with the current rotation.
     */
    private int rotationAtCreate = -1;

    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is played once, either when the
     * service connects or when refreshList runs with a service present, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect the two playlists are reconciled. If the service holds the same playlist, the
     * service's object replaces the local one, so the list shows the service's live index. If the
     * service holds none or an empty one, the local list is pushed to it. A different non-empty
     * playlist in the service is left alone on both sides.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            // The binder carries a reference to the service, and get() may yield null, so the
            // check below also covers the service being absent.
            audioService = (AudioService)((ServiceBinder)ibinder).serviceReference.get();
            serviceBound = true;
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if(playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(playlistadapter != null)
                            playlistadapter.setPlaylist(servicePlaylist);
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // A pending autoplay index wins over pendingPlayFirst and clears both, so at most
                // one track is started per connection.
                if(autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlayFirst = false;
                    return;
                }
                if(pendingPlayFirst)
                {
                    playTrackAt(0);
                    pendingPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at audio_cache.dat and then calls mergeAndDelete with
     * the per-activity file Audio509286_cache.dat. On disconnect, cacheBound is cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio509286_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    // Toggles the current time label on and off.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                // Visibility 0 is View.VISIBLE and 4 is View.INVISIBLE. INVISIBLE keeps the
                // label's space, so the row does not shift as the label blinks.
                if(blinkVisible)
                    currentTimeView.setVisibility(0);
                else
                    currentTimeView.setVisibility(4);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and time label once a second while playing.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null && seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                // -1 from getCurrentPosition means there is no position. The bar is still given
                // -1, which ProgressBar clamps to its minimum, and the label reads 0:00.
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Reschedules itself only while playing, so the loop stops on its own after a
                // pause or stop.
                if(audioService.isPlaying())
                    seekBar.postDelayed(Audio509286.this.progressUpdater, 1000L);
            }
        }
    };

    public Audio509286()
    {
    }

    /**
     * Formats "title (artist, album, year)" from the non-empty parts only, appends the URI for
     * remote items, and falls back to the URI when the title is empty; the result is wrapped in
     * the listening_to string. Example: title "Intro", artist "Band", album and year empty gives
     * "Intro (Band)". Example: empty title and URI "a.mp3" gives just "a.mp3" inside the template.
     * A null item gives the template with an empty argument.
     */
    private String buildNowPlayingText(AudioItem audioitem)
    {
        String s = "";
        if(audioitem != null)
        {
            s = audioitem.title;
            if(s != null && s.length() > 0) {
                String songArtist = audioitem.artist;
                String songAlbum = audioitem.album;
                String songYear = audioitem.year;
                boolean notBlankArtist = false;
                if(songArtist != null && songArtist.length() > 0)
                    notBlankArtist = true;

                boolean notBlankAlbum = false;
                if(songAlbum != null && songAlbum.length() > 0)
                    notBlankAlbum = true;
                boolean notBlankYear = false;
                if(songYear != null && songYear.length() > 0)
                    notBlankYear = true;
                // The parentheses are added only if at least one of artist, album or year is
                // non-empty, so a bare title stays bare.
                if(notBlankArtist || notBlankAlbum || notBlankYear) {
                    StringBuilder stringbuilder = (new StringBuilder()).append(s).append(" (");
                    if(notBlankArtist)
                    {
                        stringbuilder.append(songArtist);
                        if(notBlankAlbum)
                            stringbuilder.append(", ").append(songAlbum);
                        if(notBlankYear)
                            stringbuilder.append(", ").append(songYear);
                    } else if(notBlankAlbum) {
                        stringbuilder.append(songAlbum);

                        if(notBlankYear)
                            stringbuilder.append(", ").append(songYear);
                    } else
                    if(notBlankYear)
                        stringbuilder.append(songYear);
                    stringbuilder.append(")");
                    s = stringbuilder.toString();
                }
                // The title branch always leaves s non-empty, so remote items always get a space
                // and then their URI.
                if(audioitem.isRemote())
                    s = ((new StringBuilder()).append(s).append(s.length() <= 0 ? "" : " ").append(audioitem.uri).toString());
            } else {
                s = "";
                String uri = audioitem.uri;
                if(uri != null && uri.length() > 0) {
                    s = audioitem.uri;
                }
            }
        }

        return getString(R.string.listening_to, new Object[] {
            s
        });
    }

    /**
     * statusText is stored even when the view cannot be found, so onSaveInstanceState still has
     * the latest text.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(s);
    }

    private void setCurrentTime(String s)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's local path for it. CacheSyncTask uses this to check cache entries against the
     * disk.
     */
    private boolean isCachedFileAvailable(String s)
    {
        return audioCacheService != null && s != null && s.length() > 0
                && new File(audioCacheService.getLocalPath(s)).exists();
    }

    /**
     * Moves the playlist's current index first, then looks the item up through the adapter. The
     * play intent with TRACK_INDEX is sent only if both the item and the service exist. With no
     * service, or an index the adapter cannot resolve, the index still moves but nothing plays.
     */
    private void playTrackAt(int i)
    {
        if(playlist != null)
            playlist.setCurrentIndex(i);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioitem = null;
        if(adapter != null)
            audioitem = (AudioItem)adapter.getItem(i);
        if(audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            // The play action string and the target class both come from the bound service, so the
            // intent reaches that same service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", i);
            startService(intent);
            // Cleared so that the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // Flag 1 is BIND_AUTO_CREATE. This rebinds only if the connection was lost, and sets
            // serviceBindRequested so onStart does not bind a second time.
            if(!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, 1);
            }
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream, and for kind 1 that the device has a phone radio. The
     * first failure shows a toast and returns. j is the kind 1, 2 or 4, which getRingtoneTypeName
     * turns into a label for the error toasts and rejects with IllegalArgumentException otherwise.
     */
    private void setRingtoneFromItem(int i, int j)
    {
        if(!isExternalStorageMounted())
        {
            String s = getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getRingtoneTypeName(j)
            });
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(i) ? playlist.getItem(i) : null;
        if(item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if(item.type.isLiveStream())
        {
            String s1 = getString(R.string.unable_to_set_live_stream, new Object[] {
                getRingtoneTypeName(j)
            });
            Toast.makeText(this, s1, Toast.LENGTH_LONG).show();
            return;
        }
        // Kind 1 (ringtone) needs telephony. Notification and alarm sounds are allowed on devices
        // without a phone radio.
        if(!hasTelephony() && j == 1)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        } else
        {
            // The item, its playlist folder and the kind go to SetRingtoneService as extras; the
            // outcome comes back as the RINGTONE_SET or ERROR broadcasts registered in onStart.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", j);
            startService(intent);
            return;
        }
    }

    /**
     * Stores the request first so any later callback can finish it. If WRITE_EXTERNAL_STORAGE is
     * not granted, it either shows an explanation dialog or asks straight away, and in both cases
     * the type is used as the permission request code. With the permission held, it maps type 1, 2
     * and 3 to kinds 1, 2 and 4 and clears the pending fields.
     */
    private void setAsRingtoneOrSound(int i, int j)
    {
        pendingPermissionType = i;
        pendingPermissionTrackIndex = j;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held; any
        // other value starts the request flow.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                String s = getString(R.string.file_save_permission_request);
                // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. Only OK moves
                // on to the system prompt, reusing the stored type as the request code; any other
                // button drops the pending request.
                DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int i)
                    {
                        switch(i)
                        {
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrackIndex = -1;
                            return;

                        case -1:

                            ActivityCompat.requestPermissions(Audio509286.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingPermissionType);
                            return;

                        case -2:
                            pendingPermissionType = -1;
                            pendingPermissionTrackIndex = -1;
                            return; }
                    }

                };
                DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialogInterface) {
                                    pendingPermissionType = -1;
                                    pendingPermissionTrackIndex = -1;
                                }
                            };
                showPermissionDialog(s, onclicklistener, oncancellistener);
                return;
            } else
            {
                // The type (1 to 3) doubles as the request code, and onRequestPermissionsResult
                // switches on those same values.
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, i);
                return;
            }
        }
        // Maps the menu group (1 ringtone, 2 notification, 3 alarm) to the kind (1, 2, 4) that
        // setRingtoneFromItem and getRingtoneTypeName use.
        switch(i)
        {
        case 1:
            setRingtoneFromItem(j, 1);
            break;

        case 2:
            setRingtoneFromItem(j, 2);
            break;

        case 3:
            setRingtoneFromItem(j, 4);
            break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrackIndex = -1;
    }

    /**
     * Used when Settings.System.canWrite is false. It keeps the request and asks the user; on OK
     * it opens the system's manage-write-settings page with startActivityForResult. The request
     * resumes in onActivityResult only if writing is allowed after the user returns.
     */
    private void requestWriteSettingsThenSet(int i, int j)
    {
        pendingPermissionType = i;
        pendingPermissionTrackIndex = j;
        String s = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialoginterface, int i)
            {
                switch(i)
                {
                default:
                    pendingPermissionType = -1;
                    pendingPermissionTrackIndex = -1;
                    return;

                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package: URI opens the settings page for this app alone instead of the
                    // list of all apps.
                    intent.setData(Uri.parse((new StringBuilder()).append("package:").append("com.dranenix.voicesofmlbb").toString()));
                    startActivityForResult(intent, REQUEST_APP_SETTINGS);

                    return;

                case -2:
                    pendingPermissionType = -1;
                    pendingPermissionTrackIndex = -1;
                    return;
                }
            }

        };
        DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingPermissionTrackIndex = -1;
                            }
                        };
        showPermissionDialog(s, onclicklistener, oncancellistener);
    }

    /**
     * Both buttons share one listener, which tells them apart by button code. The cancel listener
     * covers back presses and touches outside, so the pending request is dropped on every way out.
     */
    private void showPermissionDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener)
                .setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener)
                .create().show();
    }

    /**
     * Only the write-settings request is handled here. The result code j is ignored and
     * canWriteSettings is asked again; if it is now true and a request is still pending, the
     * storage-permission step continues through setAsRingtoneOrSound.
     */
    @Override
    public void onActivityResult(int i, int j, Intent intent)
    {
        if(i == REQUEST_APP_SETTINGS)
        {
            if(canWriteSettings())
            {
                if(pendingPermissionType != -1 && pendingPermissionTrackIndex != -1)
                    setAsRingtoneOrSound(pendingPermissionType, pendingPermissionTrackIndex);
            } else
            {
                pendingPermissionType = -1;
                pendingPermissionTrackIndex = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the player controls by view id. Play, pause and stop need the bound service. Prev
     * and next drive the service only when it holds this playlist; otherwise they just move the
     * local index and redraw. The repeat indicator steps from OFF to ONE_TRACK to ALL_TRACKS and
     * back to OFF, with a toast naming the new mode.
     */
    @Override
    public void onClick(View view)
    {
        RecyclerView.Adapter adapter;
        Intent intent;
        if(view == null)
            return;
        int i = view.getId();
        if(i == R.id.play)
        {
            if(audioService != null)
            {
                // The service is given this playlist before play, so pressing play switches the
                // service over to this list at its current index.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                String s = audioService.getPlayAction();
                intent = new Intent(s, null, this, audioService.getClass());
                // With no playlist the index sent is 0.
                int j = playlist == null ? 0 : playlist.getCurrentIndex();
                intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", j);
                intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio509286");
            }
        } else
        if(i == R.id.pause)
        {
            if(audioService != null)
            {
                String s4 = audioService.getPauseAction();
                intent = new Intent(s4, null, this, audioService.getClass());
                startService(intent);
            }
        } else
        if(i == R.id.stop)
        {
            if(audioService != null)
            {
                String s7 = audioService.getStopAction();
                intent = new Intent(s7, null, this, audioService.getClass());
                startService(intent);
            }
        } else
        if(i == R.id.prev)
        {
            // When the service is on another list, or there is none, no audio starts; only this
            // playlist's selection moves and the rows are redrawn.
            if(isPlayingThisPlaylist())
            {
                String s5 = audioService.getPreviousAction();
                intent = new Intent(s5, null, this, audioService.getClass());
                startService(intent);
            } else
            if(playlist != null)
            {
                playlist.previous();
                adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(i == R.id.next)
        {
            if(isPlayingThisPlaylist())
            {
                String s6 = audioService.getNextAction();
                intent = new Intent(s6, null, this, audioService.getClass());
                startService(intent);
            } else
            if(playlist != null)
            {

                playlist.next(Playlist.AdvanceReason.MANUAL);
                adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(i == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shufflemode = getShuffleMode();
            if(shufflemode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                Playlist.ShuffleMode shufflemode2 = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else
            {
                Playlist.ShuffleMode shufflemode1 = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else
        if(i == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatmode = getRepeatMode();
            switch(repeatmode)
            {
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

    /**
     * The menu item id carries the track index and the group id picks the action; groups 1 to 4
     * are the ones onCreateItemContextMenu adds. Every group handled here returns true, even when
     * its checks fail and nothing happens, so the superclass never sees those items.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int i = menuitem.getItemId();
        // -1 means no track index was attached, so the superclass handles the item.
        if(i == -1)
            return super.onContextItemSelected(menuitem);
        switch(menuitem.getGroupId())
        {
        default:
            return super.onContextItemSelected(menuitem);
        case 1:
            // Each ringtone kind goes straight to the storage-permission step when system settings
            // are writable, and through the write-settings prompt first when they are not.
            if(ringtoneAllowed)
                if(canWriteSettings())
                    setAsRingtoneOrSound(1, i);
                else
                    requestWriteSettingsThenSet(1, i);
            break;
        case 2:
            if(notificationAllowed)
                if(canWriteSettings())
                    setAsRingtoneOrSound(2, i);
                else
                    requestWriteSettingsThenSet(2, i);
            break;
        case 3:
            if(alarmAllowed)
                if(canWriteSettings())
                    setAsRingtoneOrSound(3, i);
                else
                    requestWriteSettingsThenSet(3, i);
            break;
        case 4:
            Intent shareIntent = null;
            if(shareAllowed)
            {
                if(playlist != null)
                {
                    AudioItem item = playlist.getItem(i);
                    if(item != null)
                    {
                        String nowplayingtext = buildNowPlayingText(item);
                        String shareText;
                        if(nowplayingtext.length() == 0)
                            shareText = getString(R.string.listening_to, new Object[] {
                                ThemeHelper.getThemeName(this, themeId)
                            });
                        else
                            shareText = nowplayingtext;
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if(shareIntent != null)
                    startActivity(shareIntent);
            }
            break;
        case 6:
            if(playlist != null)
            {
                AudioItem item = playlist.getItem(i);
                if(item != null)
                {
                    pendingTrackInfoItem = item;
                    // Showing DIALOG_PROGRESS starts the lookup: onPrepareDialog reads
                    // pendingTrackInfoItem and launches the matching task.
                    showDialog(DIALOG_PROGRESS);
                }
            }
            break;
        // Download, then play, for remote non-live items. It builds a PLAY intent for AudioService
        // carrying the index, player type, playlist id, manager prefix and title, plus a
        // PendingIntent that reloads Audio509286_playlist.json, and hands the play PendingIntent
        // to the cache service as the autoplay action.
        case 11:
            if(playlist != null)
            {
                AudioItem item = playlist.getItem(i);
                if(item != null && item.isRemote() && !item.type.isLiveStream())
                {
                    int requestCode = IdGenerator.nextId();
                    Playlist currentPlaylist = playlist;
                    String title = item.title;
                    Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", i);
                    playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    if(currentPlaylist != null)
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", currentPlaylist.id);
                    playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio509286_PlaylistManager.getActionPrefix());
                    if(title != null && !title.isEmpty())
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                    Intent loadIntent = Audio509286_PlaylistManager.createLoadIntent(this, "Audio509286_playlist.json");
                    playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                    // PendingIntents are matched on the intent's action, class and data, not on
                    // extras, so the fresh request code from IdGenerator keeps this one from
                    // reusing an earlier one with different extras.
                    PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if(pendingintent != null)
                    {
                        // A bound cache service gets a direct call. Otherwise the same request
                        // goes as a DOWNLOAD intent with the autoplay PendingIntent in its extras.
                        if(audioCacheService != null)
                        {
                            audioCacheService.startDownload(item.uri, false, true, pendingintent);
                        } else
                        {
                            Intent downloadIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", pendingintent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Soundboard", "Play", "Audio509286");
                    } else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Download without autoplay, with the same remote, non-live restriction. Without a bound
        // cache service the request goes out as an intent with AUTOPLAY false.
        case 12:
            if(playlist != null)
            {
                AudioItem item = playlist.getItem(i);
                if(item != null && item.isRemote() && !item.type.isLiveStream())
                {
                    if(audioCacheService == null)
                    {
                        Intent downloadIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else
                    {
                        audioCacheService.download(item.uri);
                    }
                }
            }
            break;
        // Cancelling needs the bound cache service; there is no intent path for it here.
        case 13:
            if(playlist != null && audioCacheService != null)
            {
                AudioItem item = playlist.getItem(i);
                if(item != null)
                    audioCacheService.cancelDownload(item.uri);
            }
            break;
        // Both groups play the chosen track exactly as a tap on its row does, including the
        // analytics event.
        case 14:
        case 15:
            playTrackAt(i);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio509286");
            break;
        // Pause and stop act only when the service is on this playlist and the chosen index is its
        // current one; choosing them on any other row does nothing.
        case 16:
            if(audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
            {
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case 17:
            if(audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
            {
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        // Restart from the beginning. For the track the service is on, it seeks to 0 and resets
        // the cached progress. For any other track only the cached progress is reset, which needs
        // the cache service. The list redraws only when one of these happened.
        case 18:
            if(audioService != null && playlist != null)
            {
                boolean changed = false;
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if(audioCacheService != null)
                        audioCacheService.setCacheProgress(playlist.getUri(i), 0);
                    changed = true;
                } else
                if(audioCacheService != null)
                {
                    audioCacheService.setCacheProgress(playlist.getUri(i), 0);
                    changed = true;
                }
                if(changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        // Deletes the item's cached copy, by direct call when the cache service is bound and by a
        // DELETE intent otherwise.
        case 19:
            if(playlist != null)
            {
                AudioItem item = playlist.getItem(i);
                if(item != null)
                {
                    if(audioCacheService == null)
                    {
                        Intent deleteIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                    } else
                    {
                        audioCacheService.deleteCache(item.uri);
                    }
                }
            }
            break;
        }
        return true;
    }

    /**
     * Called when a lookup ends. The task and item are dropped at once, and the dialog work is
     * posted to handler so it runs on the UI thread. With no result the dialog shows just the item
     * title. With a result it adds the song title after a blank line and fills the stream section
     * with status, listener counts and bitrate. Artist, album and year are always cleared, so
     * onPrepareDialog hides those rows.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_PROGRESS);
                    String s1;
                    // Compared with ==, so only an object identical to what DownloadResult.empty()
                    // returns counts as empty; any other result goes through the full formatting.
                    if(downloadResult == null || downloadResult == DownloadResult.empty())
                    {
                        trackInfoTitle = audioItem.title;
                        s1 = "";
                    } else
                    {
                        String s = System.getProperty("line.separator");
                        if(downloadResult.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + s + s + downloadResult.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;
                        s1 = new StringBuilder()
                                .append(getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(s)
                                .append(getString(R.string.metadata_current_listeners, new Object[] {
                                        Integer.valueOf(downloadResult.currentListeners), Integer.valueOf(downloadResult.uniqueListeners)
                                }))
                                .append(s)
                                .append(getString(R.string.metadata_peak_listeners, new Object[] {
                                        Integer.valueOf(downloadResult.peakListeners)
                                }))
                                .append(s)
                                .append(getString(R.string.metadata_max_listeners, new Object[] {
                                        Integer.valueOf(downloadResult.maxListeners)
                                }))
                                .append(s)
                                .append(getString(R.string.metadata_bitrate, new Object[] {
                                        Integer.valueOf(downloadResult.bitrate)
                                }))
                                .toString();
                    }
                    trackInfoShoutcast = s1;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Gives a freshly loaded list to the service without losing its place. If the service holds
     * the same playlist but in a form that does not match the current one, the new list's index is
     * set to the item the service is on. If the service holds a different playlist, the method
     * returns and neither side changes. In every other case the new list is installed in the
     * service.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.prepare();
                if(!servicePlaylist.matches(playlist))
                {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if it still points at the item
                    // being played; otherwise that item is looked for in the new list, first as an
                    // item and then by URI. Example: stored index -1 and the playing item at
                    // position 5 of the new list gives index 5. If it is found neither way, the
                    // index is -1.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // isValidIndex rejects -1, so an item that was not found leaves the new list's
                    // index as it was.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied from the service even when the playlists match, so
                // the new list knows whether the service is playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Lower-cases the activity type and adds a suffix, giving "soundboard_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Builds the list view, restores saved state, then picks the playlist source. If the manager
     * is idle, an expandable list is requested from it, while a fixed list is built from the
     * resource arrays and shown at once. If the manager is already loading or expanding, only the
     * expandable flag and refresh spinner are restored, and the list arrives later by broadcast.
     * Finally it loads the banner and records the display rotation.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio509286_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(themeId == -1)
            themeId = ThemeHelper.getThemeColor(this);
        boolean flag;
        if(bundle != null)
        {
            // flag ends up true if the info dialog was showing or a lookup was pending when the
            // activity was saved; it chooses the max age passed to the manager below.
            flag = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = flag;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(pendingTrackInfoItem != null)
                flag = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            flag = false;
        }

        Intent intent = getIntent();
        if(intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingPlayFirst = false;
        if(!Audio509286_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio509286_track_types, R.array.Audio509286_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is one day, sent as the MAX_AGE_MILLISECS extra. 0 is sent instead
                // when a track-info dialog or lookup is being restored.
                savePlaylistWithMaxAge(!showingTrackInfo && !flag ? 86400000L : 0L);
            } else
            {
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                // The same id string is used in expandPlaylist, so fixed and expanded builds of
                // this screen's list carry one id.
                playlistexpander.id = "Audio509286/playlist_84";
                Playlist.PlaylistExpander playlistexpander2 = playlistexpander.addTracks(this, R.array.Audio509286_track_files,
                        R.array.Audio509286_track_titles, R.array.Audio509286_track_descriptions, R.array.Audio509286_track_types);
                playlistexpander2.source = Playlist.PlaylistSource.MANUAL;
                playlistexpander2.shuffleMode = getShuffleMode();
                playlistexpander2.repeatMode = getRepeatMode();
                playlistexpander2.className = getClass().getName();
                playlist = playlistexpander2.build();
                refreshList();
            }
        } else
        {
            // On a fresh start while the manager is busy, the expandable flag still has to be
            // computed; after recreation it came from the bundle instead.
            if(bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio509286_track_types, R.array.Audio509286_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio509286_PlaylistManager.isExpanding(this))
                showRefreshOption();
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            rotationAtCreate = display.getRotation();
    }

    /**
     * Builds the two managed dialogs once. Their contents are filled in onPrepareDialog, which
     * runs before every show, so the info dialog keeps its inflated layout in trackInfoView for
     * that step.
     */
    @Override
    protected Dialog onCreateDialog(int i)
    {
        Dialog dialog;
        switch(i)
        {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialoginterface, int i1)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
            break;

        case DIALOG_PROGRESS:
            final ProgressDialog progressdialog = new ProgressDialog(this);
            dialog = progressdialog;
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    // Cancelling the spinner cancels the running lookup with interruption and
                    // forgets the item, so onSaveInstanceState no longer records a lookup in
                    // progress.
                    if(trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_PROGRESS);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(i);
            break;
        }
        return dialog;
    }

    /**
     * Share is removed unless shareActionShown is set, and refresh is removed unless
     * needRefreshAction is set. If a refresh started before the menu existed, refreshInProgress
     * makes showRefreshOption expand the item now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if(shareActionShown)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar instead of
                // in the overflow.
                item.setShowAsAction(2);
                if(item != null)
                {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem must be reset to null when the item is removed, or showRefreshOption and
        // hideRefreshOption would expand and collapse a detached item.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshInProgress)
                showRefreshOption();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuinflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback unless the activity is only being recreated with retained state, then cancels
     * any running lookup and drops the service reference.
     */
    @Override
    public void onDestroy()
    {
        if(audioService != null && !retainingInstance && audioService.isPlaying())
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true so the superclass is skipped. The repeat-mode items need a
     * playlist and pass null text, so no toast is shown for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean flag;
        Playlist.RepeatMode repeatmode;
        String s;
        Intent intent;
        switch(menuitem.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            flag = true;
            break;

        // The scroll position is saved first, because refreshList restores it once the expanded
        // list arrives.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Refresh", "Audio509286");
            flag = true;
            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                repeatmode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatmode, null);
                flag = true;
                break;
            }
            flag = false;
            break;
        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                repeatmode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatmode, null);
                flag = true;
                break;
            }
            flag = false;
            break;
        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                repeatmode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatmode, null);
                flag = true;
                break;
            }
            flag = false;
            break;
        // Prefers the service's now-playing text when the service is active, skipping the no_track
        // placeholder, and appends the URI of a remote current item. Otherwise it formats the
        // playlist's current item. If both give nothing, it names the theme in the listening_to
        // string.
        case R.id.share:
            s = "";
            if(audioService != null && audioService.isActive())
            {
                String nowplayingtext = audioService.getNowPlayingText();
                if(nowplayingtext != null && nowplayingtext.length() > 0
                        && !nowplayingtext.equals(getString(R.string.no_track)))
                {
                    s = getString(R.string.listening_to, new Object[] {
                        nowplayingtext
                    });
                }
                AudioItem audioitem = audioService.getCurrentItem();
                if(audioitem != null && audioitem.isRemote())
                {
                    if(s.length() > 0)
                        s = (new StringBuilder()).append(s).append(" ").toString();
                    s = (new StringBuilder()).append(s).append(audioitem.uri).toString();
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                s = buildNowPlayingText(playlist.getCurrentItem());
            }
            if(s.length() == 0)
                s = getString(R.string.listening_to, new Object[] {
                    ThemeHelper.getThemeName(this, themeId)
                });
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", s);
            startActivity(intent);
            flag = true;
            break;
        case R.id.shuffle_mode_off:
            Playlist.ShuffleMode shufflemode1 = Playlist.ShuffleMode.SEQUENTIAL;
            flag = false;
            break;
        case R.id.shuffle_mode_on:
            Playlist.ShuffleMode shufflemode = Playlist.ShuffleMode.SHUFFLE;
            flag = false;
            break;
        case R.id.stop:
            if(audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            flag = true;
            break;
        default:
            flag = false;
            break;
        }
        return flag || super.onOptionsItemSelected(menuitem);
    }

    /**
     * Stops playback when leaving the screen and saves the list position. Playback is stopped
     * whenever the current rotation still equals the one read in onCreate; a changed rotation lets
     * it continue.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if(audioService != null && audioService.isPlaying())
        {
            Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
            if(display != null)
            {
                int rotation = display.getRotation();
                // Stop playback unless the pause is caused by a rotation.
                if(rotationAtCreate == rotation)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        saveListPosition();
        // Cleared here because onRetainCustomNonConfigurationInstance runs after onPause, between
        // onStop and onDestroy, and sets it again only when the activity is being recreated.
        retainingInstance = false;
    }

    /**
     * Runs before each show of a managed dialog. For the info dialog it copies the fields into the
     * views: the title always, with a placeholder when empty, then artist, album, year, stream
     * info and description, each a heading, divider and text shown only when the value is
     * non-empty. For the progress dialog it starts the lookup that fits the item.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        switch(i)
        {
        case DIALOG_TRACK_INFO:
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView textview = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textview != null)
                {
                    String s = trackInfoTitle;
                    boolean flag1 = false;
                    if(s != null)
                    {
                        String s13 = trackInfoTitle;
                        int i2 = s13.length();
                        if(i2 > 0)
                            flag1 = true;
                    }
                    String s14;
                    if(flag1)
                        s14 = trackInfoTitle;
                    else
                        s14 = getString(R.string.track_has_no_title);
                    textview.setText(s14);
                }
                // Visibility 0 is VISIBLE and 8 is GONE. GONE takes the heading, divider and text
                // out of the layout, so an empty section leaves no gap.
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view1 = trackInfoView.findViewById(R.id.artist_line);
                TextView textview1 = (TextView)trackInfoView.findViewById(R.id.artist_text);
                String s15 = trackInfoArtist;
                boolean flag2 = false;
                if(s15 != null)
                {
                    String s16 = trackInfoArtist;
                    int j2 = s16.length();
                    if(j2 > 0)
                        flag2 = true;
                }
                if(flag2)
                {
                    if(view != null)
                        view.setVisibility(0);
                    if(view1 != null)
                        view1.setVisibility(0);
                    if(textview1 != null)
                    {
                        String s17 = trackInfoArtist;
                        textview1.setText(s17);
                        textview1.setVisibility(0);
                    }
                } else
                {
                    if(view != null)
                        view.setVisibility(8);
                    if(view1 != null)
                        view1.setVisibility(8);
                    if(textview1 != null)
                        textview1.setVisibility(8);
                }
                View view2 = trackInfoView.findViewById(R.id.album_heading);
                View view3 = trackInfoView.findViewById(R.id.album_line);
                TextView textview2 = (TextView)trackInfoView.findViewById(R.id.album_text);
                String s18 = trackInfoAlbum;
                boolean flag3 = false;
                if(s18 != null)
                {
                    String s19 = trackInfoAlbum;
                    int k2 = s19.length();
                    if(k2 > 0)
                        flag3 = true;
                }
                if(flag3)
                {
                    if(view2 != null)
                        view2.setVisibility(0);
                    if(view3 != null)
                        view3.setVisibility(0);
                    if(textview2 != null)
                    {
                        String s20 = trackInfoAlbum;
                        textview2.setText(s20);
                        textview2.setVisibility(0);
                    }
                } else
                {
                    if(view2 != null)
                        view2.setVisibility(8);
                    if(view3 != null)
                        view3.setVisibility(8);
                    if(textview2 != null)
                        textview2.setVisibility(8);
                }
                View view4 = trackInfoView.findViewById(R.id.year_heading);
                View view5 = trackInfoView.findViewById(R.id.year_line);
                TextView textview3 = (TextView)trackInfoView.findViewById(R.id.year_text);
                String s21 = trackInfoYear;
                boolean flag4 = false;
                if(s21 != null)
                {
                    String s22 = trackInfoYear;
                    int l2 = s22.length();
                    if(l2 > 0)
                        flag4 = true;
                }
                if(flag4)
                {
                    if(view4 != null)
                        view4.setVisibility(0);
                    if(view5 != null)
                        view5.setVisibility(0);
                    if(textview3 != null)
                    {
                        String s23 = trackInfoYear;
                        textview3.setText(s23);
                        textview3.setVisibility(0);
                    }
                } else
                {
                    if(view4 != null)
                        view4.setVisibility(8);
                    if(view5 != null)
                        view5.setVisibility(8);
                    if(textview3 != null)
                        textview3.setVisibility(8);
                }
                // This block shows the status, listener and bitrate lines built in showTrackInfo;
                // they are empty when the lookup gave no result.
                View view6 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View view7 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textview4 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                String s24 = trackInfoShoutcast;
                boolean flag5 = false;
                if(s24 != null)
                {
                    String s25 = trackInfoShoutcast;
                    int i3 = s25.length();
                    if(i3 > 0)
                        flag5 = true;
                }
                if(flag5)
                {
                    if(view6 != null)
                        view6.setVisibility(0);
                    if(view7 != null)
                        view7.setVisibility(0);
                    if(textview4 != null)
                    {
                        String s26 = trackInfoShoutcast;
                        textview4.setText(s26);
                        textview4.setVisibility(0);
                    }
                } else
                {
                    if(view6 != null)
                        view6.setVisibility(8);
                    if(view7 != null)
                        view7.setVisibility(8);
                    if(textview4 != null)
                        textview4.setVisibility(8);
                }
                View view8 = trackInfoView.findViewById(R.id.description_heading);
                View view9 = trackInfoView.findViewById(R.id.description_line);
                TextView textview5 = (TextView)trackInfoView.findViewById(R.id.description_text);
                String s27 = trackInfoDescription;
                boolean flag6 = false;
                if(s27 != null)
                {
                    String s28 = trackInfoDescription;
                    int j3 = s28.length();
                    if(j3 > 0)
                        flag6 = true;
                }
                if(flag6)
                {
                    if(view8 != null)
                        view8.setVisibility(0);
                    if(view9 != null)
                        view9.setVisibility(0);
                    if(textview5 != null)
                    {
                        String s29 = trackInfoDescription;
                        textview5.setText(s29);
                        textview5.setVisibility(0);
                        // The scroll is posted so it runs after the dialog has laid out the text;
                        // called earlier, there would be no content height to scroll within and
                        // trackInfoScrollY would be lost.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    if(view8 != null)
                        view8.setVisibility(8);
                    if(view9 != null)
                        view9.setVisibility(8);
                    if(textview5 != null)
                        textview5.setVisibility(8);
                }
            }
            break;
        case DIALOG_PROGRESS:
            final AudioItem item = pendingTrackInfoItem;
            if(item != null)
            {
                // Live streams are fetched only when isNewBadHtml says the URI differs from
                // lastBadHtml. Otherwise the dialog opens at once with DownloadResult.empty(),
                // which shows just the item title.
                if(item.type.isLiveStream())
                {
                    if(isNewBadHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        Downloader.DownloadListener receiver = new Audio509286TrackDownloadListener(this, item);
                        StreamInfoTask streaminfotask = new StreamInfoTask(receiver);
                        trackInfoTask = streaminfotask;
                        streaminfotask.execute(new String[] {
                            item.uri
                        });
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                // Items that are not streams use a TrackInfoCallback. Assets are read through a
                // file descriptor; everything else is fetched by URI.
                pendingTrackInfoItem = item;
                TrackInfoCallback trackinforeceiver = new Audio509286TrackInfoLoadedCallback(this, item);
                if(item.isAsset())
                {
                    AssetTrackInfoTask assettrackinfotask = new AssetTrackInfoTask(trackinforeceiver);
                    trackInfoTask = assettrackinfotask;
                    try
                    {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // Assets sit under the playlist folder when one is set. Example: folder
                        // "sounds" and uri "a.mp3" give "sounds/a.mp3"; with a null or empty
                        // folder the uri is used as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assettrackinfotask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch(IOException ioexception)
                    {
                        // If the asset cannot be opened, the lookup ends and the spinner is
                        // removed without showing any info.
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if(handler != null)
                        {
                            handler.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamTrackInfoTask streamtrackinfotask = new StreamTrackInfoTask(trackinforeceiver);
                trackInfoTask = streamtrackinfotask;
                streamtrackinfotask.execute(new String[] {
                    item.uri
                });
                return;
            }
            // With no pending item there is nothing to fetch, so the spinner is removed at once.
            if(handler != null)
            {
                handler.post(new Runnable() {
                    @Override
                    public final void run()
                    {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
            break;
        }
    }

    /**
     * Checks the repeat submenu entry for the current mode. OFF, and any mode not listed, fall
     * back to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null)
            {
                Playlist.RepeatMode repeatmode1 = getRepeatMode();
                int l = R.id.repeat_mode_off;
                switch(repeatmode1)
                {
                case ALL_TRACKS:
                    l = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    l = R.id.repeat_mode_single;
                    break;

                default:
                    break;
                }
                MenuItem item1 = submenu.findItem(l);
                if(item1 != null)
                    item1.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the types from setAsRingtoneOrSound. When the first result is 0
     * (PERMISSION_GRANTED), the stored index is set as kind 1, 2 or 4. The pending fields are
     * cleared for every code, granted or refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] strArr, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0)
                    setRingtoneFromItem(pendingPermissionTrackIndex, 1);
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0)
                    setRingtoneFromItem(pendingPermissionTrackIndex, 2);
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0)
                    setRingtoneFromItem(pendingPermissionTrackIndex, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, strArr, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrackIndex = -1;
    }

    /**
     * For an expandable list it refreshes ads and reads the manager's last status: an EXPANDED
     * list is expanded again, and a SAVED list is reloaded with a one-day max age. Any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playliststatus = Audio509286_PlaylistManager.readStatus(this);
            if(playliststatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(playliststatus == PlaylistStatus.SAVED)
                savePlaylistWithMaxAge(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with retained state, so the coming onDestroy
     * leaves playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back, so the info dialog, a pending lookup, the status line
     * and the refresh state survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if(pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise
        // TrackInfoScrollY is not written and onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds to SoundboardService with flag 1 (BIND_AUTO_CREATE) unless
     * already bound or asked, and registers the three local receivers. Each receiver is registered
     * only if onStop cleared it, so a repeated onStart does not register twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(intent, serviceConnection, 1);
        }
        if(audioServiceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
        }

        if(setRingtoneReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentfilter);
        }
        if(playlistManagerReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.dranenix.voicesofmlbb.Audio509286.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("com.dranenix.voicesofmlbb.Audio509286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("com.dranenix.voicesofmlbb.Audio509286.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("com.dranenix.voicesofmlbb.Audio509286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("com.dranenix.voicesofmlbb.Audio509286.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentfilter);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds and resets both bind flags, unregisters the three receivers and drops
     * cached views. Resetting serviceBindRequested is what lets the next onStart bind again.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Audio509286_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are looked up again lazily after the activity restarts.
        trackTitleView = null;
        seekBar = null;
        hideRefreshOption();
    }

    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        if(i != -1)
            toolbarColor = i;
    }

    /**
     * Called when the user leaves the screen on their own, for example with Home. Playback stops
     * unless state is being retained.
     */
    @Override
    protected void onUserLeaveHint()
    {
        if(audioService != null && !retainingInstance && audioService.isPlaying()) {
            String s = audioService.getStopAction();
            Intent intent = new Intent(s, null, this, audioService.getClass());
            startService(intent);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the mode to the service and the local playlist, then stores its enum name under
     * REPEAT_MODE in the SoundBoardActivity preferences, which getRepeatMode reads first. commit
     * writes synchronously, so a read right after sees the new value. A non-empty message is shown
     * on the shared toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s)
    {
        if(audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        if(playlist != null)
            playlist.repeatMode = repeatmode;

        SharedPreferences sharedpreferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }

        if(s != null && s.length() > 0 && s != null && s.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Returns the stored mode, or OFF when nothing is stored; valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatModePref()
    {
        SharedPreferences sharedpreferences1 = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
        if(sharedpreferences1 != null)
            return Playlist.RepeatMode.valueOf(sharedpreferences1.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return null;
    }

    private void restoreListPosition()
    {
        SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            int i = sharedpreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
    }

    /**
     * Stores the first fully visible row under listIndex in this activity's own preferences. -1,
     * meaning no row is fully visible, is saved as 0.
     */
    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(i == -1)
                i = 0;
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if(sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", i);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sends the manager the LOAD action for Audio509286_playlist.json with the given
     * MAX_AGE_MILLISECS. PlaylistManagerReceiver handles the loaded or not-loaded reply.
     */
    private void savePlaylistWithMaxAge(long l)
    {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio509286.PlaylistManager.action.LOAD", null, this,
                Audio509286_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio509286_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the playlist, restores the scroll,
     * then handles a pending autoplay. A track starts only if the service is stopped, or paused on
     * another playlist. Example: service paused on this same list with autoPlayTrack 2 means
     * nothing plays, but autoPlayTrack is still reset to -1.
     */
    private void refreshList()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio509286));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                // With neither request pending, it returns before touching pendingPlayFirst.
                if(!pendingPlayFirst)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
            }
            pendingPlayFirst = false;
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean flag = false;
        if(audioService != null && playlist != null)
        {
            Playlist audioplaylist = audioService.getPlaylist();
            boolean flag1 = playlist.isSamePlaylist(audioplaylist);
            if(flag1)
                flag = true;
        }
        return flag;
    }

    /**
     * Below API 23 there is no runtime write-settings permission, so writing counts as allowed.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE (0) means there
     * is no phone radio.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        boolean flag;
        if(telephonymanager == null || telephonymanager.getPhoneType() != 0)
            flag = true;
        else
            flag = false;
        return flag;
    }

    /**
     * Kinds 1, 2 and 4 map to the ringtone, notification and alarm labels; any other value throws
     * IllegalArgumentException naming it.
     */
    private String getRingtoneTypeName(int i)
    {
        int j;
        switch(i)
        {
        case 1:
            j = R.string.ringtone;
            break;

        case 2:
            j = R.string.notification_sound;
            break;

        case 4:
            j = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(i)));
        }
        return getString(j);
    }

    private static boolean isExternalStorageMounted()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when it exists. If the menu is not built yet,
     * refreshInProgress stays true, so onCreateOptionsMenu expands it later. Example: a call from
     * onCreate before the menu exists leaves refreshInProgress true.
     */
    private void showRefreshOption()
    {
        boolean flag = true;
        if(refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            flag = false;
        }
        refreshInProgress = flag;
    }

    private void hideRefreshOption()
    {
        if(refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;
    }

    /**
     * Gives the manager, through setCurrentPlaylist, a playlist built without tracks that carries
     * this screen's id and modes, together with the resource ids of the track arrays, and asks it
     * to expand and then save. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio509286.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio509286_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander1 = new Playlist.PlaylistExpander(this);
        playlistexpander1.id = "Audio509286/playlist_84";
        playlistexpander1.source = Playlist.PlaylistSource.MANUAL;
        playlistexpander1.shuffleMode = getShuffleMode();
        playlistexpander1.repeatMode = getRepeatMode();
        playlistexpander1.className = getClass().getName();
        Audio509286_PlaylistManager.setCurrentPlaylist(playlistexpander1.build());
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio509286_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio509286_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio509286_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio509286_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio509286_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshOption();
    }

    /**
     * The stored preference comes first. loadRepeatModePref returns OFF when nothing is stored, so
     * the playlist, service and OFF fallbacks apply only when it returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatmode = loadRepeatModePref();
        if(repeatmode == null)
            if(playlist != null)
                repeatmode = playlist.repeatMode;
            else
            if(audioService != null)
                repeatmode = audioService.getRepeatMode();
            else
                repeatmode = Playlist.RepeatMode.OFF;
        return repeatmode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        if(shuffle == null)
            if(playlist != null)
                shuffle = playlist.shuffleMode;
            else
            if(audioService != null)
                shuffle = audioService.getShuffleMode();
            else
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffle;
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist, not in the intent, so
     * it must be set before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio509286.PlaylistManager.action.SAVE", null, this,
                Audio509286_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio509286_playlist.json");
        Audio509286_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI is never new.
     */
    private boolean isNewBadHtml(String s)
    {
        return s != null && !s.equals(lastBadHtml);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio509286_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Adds each enabled action with the track index as item id and the action as group id, which
     * onContextItemSelected decodes. Ringtone is offered only when the device has telephony,
     * matching the check in setRingtoneFromItem. Invalid indexes get no menu entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int i)
    {
        if(playlist == null || !playlist.isValidIndex(i))
            return;
        AudioItem audioitem = playlist.getItem(i);
        if(audioitem != null)
            contextmenu.setHeaderTitle(audioitem.title);
        else
            contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
        if(ringtoneAllowed && hasTelephony())
            contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
        if(notificationAllowed)
            contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
        if(alarmAllowed)
            contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
        if(shareAllowed)
            contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int i)
    {
        if(i >= 0)
        {
            playTrackAt(i);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio509286");
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Reacts to the playlist manager. A loaded list replaces the shown one, keeps the current
     * repeat and shuffle modes, is synced with the service and saved back. A missing file starts
     * an expansion. An expanded list is installed the same way without saving and ends the
     * spinner. An ERROR broadcast with ERROR_EXPANDING status also ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean updateService = false;
            if("com.dranenix.voicesofmlbb.Audio509286.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced: the service is updated only if it had no
                // playlist or held the one being replaced.
                if(audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    updateService = true;
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio509286_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                return;
            }
            // Nothing could be loaded, so the list is rebuilt from the resource arrays through the
            // manager.
            if("com.dranenix.voicesofmlbb.Audio509286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if("com.dranenix.voicesofmlbb.Audio509286.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if(audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    updateService = true;
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist expandedPlaylist = Audio509286_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist(playlist);
                    refreshList();
                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshOption();
                return;
            }
            // PLAYLIST_SAVED needs no action, so this branch is entered only for ERROR.
            if(!"com.dranenix.voicesofmlbb.Audio509286.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dranenix.voicesofmlbb.Audio509286.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
                    switch(playliststatus)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshOption();
                        break;
                    default:
                        break;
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
     * Handles the playback service's broadcasts only while it is on this playlist. A state change
     * redraws the rows; a position change moves the seek bar, taking its maximum from the
     * service's duration, and updates the time label; an error message replaces the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            // Broadcasts about another playlist are dropped, so this screen's rows and seek bar
            // never show someone else's playback.
            if(!isPlayingThisPlaylist())
                return;
            if("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(s))
            {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(s))
            {
                // The seek bar is looked up lazily, since onStop sets it to null.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if(seekBar != null)
                {
                    int posx = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(posx);
                    setCurrentTime(TimeFormatter.format(posx));
                }
                return;
            }
            if("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
                return;
            if(!"com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(s)
                    && "com.dranenix.voicesofmlbb.broadcast.ERROR".equals(s))
            {
                String s5 = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if(s5 != null)
                    setTrackTitle(s5);
            }
        }
    }

    // Brings the cache state of every track in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        Audio509286 activity;

        /**
         * Walks every track until done or cancelled. Entries marked downloaded are unmarked when
         * caching is off or the file is gone. DOWNLOADED-state entries are marked or reset to NONE
         * by the same check. Queued remote items start downloading when auto-download is on, and
         * stale PLAYING or STREAMING states become STOPPED. The current track then gets STREAMING,
         * PLAYING or PAUSED. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] aobj)
        {
            Playlist p = activity.playlist;
            boolean changed = false;
            if(p != null && activity.audioCacheService != null)
            {
                boolean previewEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if(activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list the current item is AudioItem.empty(),
                    // and isCurrentTrack is computed against that.
                    AudioItem audioitem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackcount = activity.playlist.size();
                    for(int k1 = 0; k1 < trackcount && !isCancelled(); k1++)
                    {
                        AudioItem track = activity.playlist.getItem(k1);
                        if(track != null)
                        {
                            String s = track.uri;
                            boolean isCurrentTrack = track.isSameAs(audioitem);
                            // Only URIs the cache service already knows are checked against the
                            // disk and the preferences.
                            if(activity.audioCacheService.isInCache(s))
                            {
                                CacheItem cacheitem = activity.audioCacheService.getCacheItem(s);
                                if(cacheitem.downloaded)
                                {
                                    if(!(previewEnabled && activity.isCachedFileAvailable(cacheitem.fileName)))
                                    {
                                        activity.audioCacheService.markDownloaded(s, false);
                                        changed = true;
                                    }
                                } else
                                if(cacheitem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(previewEnabled && activity.isCachedFileAvailable(cacheitem.fileName))
                                        activity.audioCacheService.markDownloaded(s, true);
                                    else
                                        activity.audioCacheService.setCacheStatus(s, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState cachestate = cacheitem.state;
                                // Auto-download applies only to queued entries of remote, non-live
                                // tracks. Otherwise, a track showing PLAYING or STREAMING that is
                                // not the service's current track is set to STOPPED.
                                if(autoDownloadEnabled && cachestate == CacheItem.CacheState.QUEUED)
                                {
                                    if(track.isRemote() && !track.type.isLiveStream())
                                        activity.audioCacheService.download(track.uri);
                                } else
                                if((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack))
                                {
                                    activity.audioCacheService.setCacheStatus(s, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if(isCurrentPlaylist && isCurrentTrack)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState state;
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        service = activity.audioCacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else
                                    {
                                        service = activity.audioCacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else
                                {
                                    // Neither playing nor paused: the current track keeps its
                                    // state and changed is not set.
                                    if(!activity.audioService.isPaused())
                                        continue;
                                    service = activity.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                service.setCacheStatus(s, state);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without a playback service only the downloaded flags are checked against the
                    // disk; play states are left as they are.
                    int trackcount = activity.playlist.size();
                    for(int j = 0; j < trackcount && !isCancelled(); j++)
                    {
                        AudioItem audioitem1 = activity.playlist.getItem(j);
                        if(audioitem1 != null)
                        {
                            String s = audioitem1.uri;
                            if(activity.audioCacheService.isInCache(s))
                            {
                                CacheItem cacheitem2 = activity.audioCacheService.getCacheItem(s);
                                if(cacheitem2.downloaded)
                                {
                                    if(previewEnabled && activity.isCachedFileAvailable(cacheitem2.fileName))
                                        continue;
                                    activity.audioCacheService.markDownloaded(s, false);
                                } else
                                {
                                    if(cacheitem2.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if(previewEnabled && activity.isCachedFileAvailable(cacheitem2.fileName))
                                        activity.audioCacheService.markDownloaded(s, true);
                                    else
                                        activity.audioCacheService.setCacheStatus(s, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else
            if(activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only if the background pass changed something and the task was not
         * cancelled in the meantime.
         */
        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean boolean1 = (Boolean)obj;
            if(!isCancelled() && boolean1 && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void finishTrackInfoLoad() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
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
