/*
 * Shows a list of audio tracks taken from resource arrays and plays them through a bound audio
 * service, sending play, pause, stop, next and previous commands as service intents. When the
 * arrays can be expanded, a separate playlist manager service loads or expands the playlist and
 * reports back through local broadcasts to PlaylistManagerReceiver; the activity saves it again in
 * onStop. Each row's context menu can set the track as a ringtone, notification or alarm sound,
 * and pendingRequest and pendingType carry that choice through the write-settings and
 * storage-permission prompts. Track-info lookups start from progress dialog 3 and end in info
 * dialog 2, whose fields survive recreation through the saved instance state. onStart binds the
 * service and registers three receivers, and onStop unbinds and unregisters them, so live service
 * updates arrive only between those two calls.
 */
package com.dranenix.voicesofmlbb;

import android.Manifest;
import android.app.Activity;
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

public class Audio269628 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    private static boolean debugEnabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached, using the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Kept in a field so saveScroll and restoreScroll can read and set the first visible row
     * without going back through the recycler.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set from the binder in audioConnection and nulled in onDestroy. The bind completes some time
     * after onStart, so nearly every playback action checks this for null before it sends an
     * intent.
     */
    private AudioService audioService;
    /**
     * Set only when cacheConnection connects. While it is null, the download and delete actions
     * fall back to starting AudioCacheService with an explicit intent instead of calling it
     * directly.
     */
    private AudioCacheService cacheService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The list shown in the recycler. It is replaced when the playlist manager broadcasts a loaded
     * or expanded playlist, and it can be swapped for the service's own instance when both
     * describe the same playlist.
     */
    private Playlist playlist;
    /**
     * True when the track arrays describe a playlist the manager must expand. It decides whether
     * onStop saves, whether onRestart reloads and whether the refresh menu item is kept, and it
     * survives recreation in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Last text put in the title view, saved so onCreate can show it again after recreation.
     */
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    /**
     * When true, track 0 starts as soon as both the playlist and the service exist; it is cleared
     * once that attempt has been made.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which the framework calls when the activity
     * is recreated for a configuration change. onDestroy and onUserLeaveHint leave playback
     * running while it is true, and onPause resets it to false.
     */
    private boolean configRetained;
    /**
     * Looked up lazily from the layout the first time a position broadcast arrives, and nulled in
     * onStop so a recreated layout is searched again.
     */
    private SeekBar seekBar;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; a null field means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Starts at -1 and is filled from ThemeHelper.getThemeColor in onCreate. Share text falls back
     * to ThemeHelper.getThemeName with this value when no track text can be built.
     */
    int fallbackId = -1;
    /**
     * Whether the options menu keeps its refresh item; only expandable playlists need it.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show the refresh spinner made before the menu item existed;
     * onCreateOptionsMenu shows the spinner once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    private PlaylistHolder pendingPlaylistTask;
    private int toolbarColor;
    /**
     * Ringtone request code (1, 2 or 3) and the playlist row index, carried across the settings
     * screen and the permission prompt. -1 in both means nothing is pending.
     */
    private int pendingRequest = -1;
    private int pendingType = -1;
    private boolean cacheBound;
    /**
     * Refresh menu item whose action view is expanded as a busy indicator while the manager
     * expands the list; null when the menu has no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused so repeated repeat-mode changes replace the text of one toast instead of queuing a
     * new toast each time.
     */
    private Toast toast = null;
    private int customColor = -536870913;
    private int customTextColor = -536870913;
    /**
     * Content view of dialog 2. onPrepareDialog fills it from the info fields, and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View infoView;
    /**
     * Contents of the track-info dialog. They are written to and read from the instance state so
     * the dialog shows the same text after rotation.
     */
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoTitle;
    String infoDescription;
    String infoShoutcast;
    /**
     * Vertical scroll offset of the description, applied when dialog 2 is prepared; 0 opens at the
     * top.
     */
    int infoScrollY;
    /**
     * True while dialog 2 is meant to be on screen; the dialog's OK and cancel handlers clear it,
     * and onCreate uses it to load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * serviceBound follows the connection callbacks, while bindRequested keeps onStart from
     * issuing a second bindService before the first one connects.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Compared with a stream URI in hasNewHtml; a stream lookup only starts when its URI differs
     * from this value. Being volatile, a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * The running track-info lookup, kept so the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose info is being fetched. onPrepareDialog reads it for dialog 3, and it is saved
     * with the instance state so onCreate knows a lookup was interrupted.
     */
    AudioItem pendingItem;
    /**
     * Feature switches for the row context menu; each is checked when the menu is built and again
     * when an entry is chosen.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = false;
    private boolean showShareAction = false;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. Whichever of the service connection
     * or refreshList first sees both playlist and service uses it and resets it to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * Links the bound service to this screen's playlist as soon as the bind completes, and runs a
     * pending auto-play if the playlist was already there.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // The service is read through the binder's serviceReference, so the cast only works
            // for binders of type ServiceBinder.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Nothing is synced until both playlist and service exist; a playlist that arrives
            // later is handed over by setPlaylistFromService instead.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, simply takes this screen's
                // playlist.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When the service already holds the same playlist, its instance is adopted so
                    // the rows show the service's current index and state. A different playlist in
                    // the service is left untouched.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        // The adapter gets the service instance too, so it draws from the same
                        // object the service advances.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto-play runs here when the service binds after the playlist was ready;
                // refreshList covers the opposite order. autoPlayIndex wins over pendingAutoPlay,
                // and both are cleared so the track starts only once.
                if (autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }

    };
    /**
     * Flipped by blinker on every tick to decide whether the time view shows or hides next.
     */
    private boolean blinkVisible = false;
    /**
     * When the cache service connects, it is pointed at the shared cache file and told to merge
     * and delete this activity's own cache file, so later lookups use a single file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio269628_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // A queued playlist task is dropped together with the connection.
            pendingPlaylistTask = null;
        }
    };
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created with the activity on the UI thread, so the runnables posted from showTrackInfo and
     * onPrepareDialog run on that thread and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time view between visible and invisible, making it blink;
     * nothing happens until that view has been found.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Display rotation read in onCreate, -1 until then. onPause compares it with the current
     * rotation to tell a rotation apart from leaving the screen.
     */
    private int initialRotation = -1;
    /**
     * Copies the service position into the seek bar and time text, then reposts itself after 1000
     * ms only while the service is playing, so the loop stops by itself after a pause or stop.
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
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position to report; the time text then shows
                    // 0:00 instead of a formatted value.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        if (currentTimeView == null)
                        {
                            // The time view is found lazily because onCreate does not look it up.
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item and passes it as the argument of the listening_to string. A
     * title gets album, artist and year in parentheses when any is set, joined with commas; a
     * remote item also gets a space and its URI. For title "Song", no album, artist "Band" and
     * year "1999", the argument is "Song (Band, 1999)". A null item or one with neither title nor
     * URI gives an empty argument.
     */
    private String describeItem(AudioItem item)
    {
        String fmtText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only the fields that are set are joined, so one field gives "Title (Band)" and
                // none leaves the title bare.
                if (hasAlbum || hasArtist || hasYear)
                {
                    StringBuilder fmtTextBuilder = new StringBuilder().append(title).append(" (");
                    if (hasAlbum)
                    {
                        fmtTextBuilder.append(album);
                        if (hasArtist)
                        {
                            fmtTextBuilder.append(", ").append(artist);
                        }
                        if (hasYear)
                        {
                            fmtTextBuilder.append(", ").append(year);
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            fmtTextBuilder.append(artist);
                            if (hasYear)
                            {
                                fmtTextBuilder.append(", ").append(year);
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                fmtTextBuilder.append(year);
                            }
                        }
                    }
                    title = fmtTextBuilder.append(")").toString();
                }
                // Remote items carry their URI so the shared text points at the source; local
                // items are described by title alone.
                if (item.isRemote())
                {
                    fmtText = title;
                    if (fmtText.length() > 0)
                    {
                        fmtText += " ";
                    }
                    fmtText += item.uri;
                }
                else
                {
                    fmtText = title;
                }
            }
            else
            {
                // Without a title the URI alone is used, if it is set.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    fmtText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, fmtText);
    }

    /**
     * Second step of setting a sound. It stores the request, then runs setRingtone straight away
     * when storage write permission is held, or asks for the permission. Request codes 1, 2 and 3
     * map to ringtone types 1, 2 and 4, the same mapping onRequestPermissionsResult uses, so both
     * paths end in the same call.
     */
    private void checkPermissionThenSet(int requestCode, int type)
    {
        pendingRequest = requestCode;
        pendingType = type;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system suggests a rationale, a confirm dialog explains first. Only OK goes
            // on to the system request, using pendingRequest as its code; cancel, back or any
            // other button clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i)
                            {
                                switch (i)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequest = -1;
                                        pendingType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio269628.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                        break;
                                    default:
                                        pendingRequest = -1;
                                        pendingType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                pendingRequest = -1;
                                pendingType = -1;
                            }
                        });
            }
            else
            {
                // The answer arrives in onRequestPermissionsResult under this same request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                {
                    setRingtone(type, 1);
                    break;
                }
                case 2:
                {
                    setRingtone(type, 2);
                    break;
                }
                case 3:
                {
                    setRingtone(type, 4);
                    break;
                }
            }
            // Cleared after a direct set so no later callback can repeat it.
            pendingRequest = -1;
            pendingType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing j as the maximum
     * age in milliseconds. onCreate passes 0 while track info is shown or pending and one day
     * otherwise. The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long j)
    {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269628.PlaylistManager.action.LOAD", null, this, Audio269628_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269628_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
        startService(intent);
    }

    /**
     * Called when a track-info lookup ends. It clears the lookup state at once, then on the UI
     * thread removes progress dialog 3, fills the info fields and shows dialog 2. With a null or
     * empty result, the dialog shows only the item's own title and description.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult info)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog drops the progress dialog entirely, so the next showDialog(3)
                    // builds it anew and starts a new lookup in onPrepareDialog.
                    removeDialog(3);
                    String status;
                    // A non-empty result is turned into status lines, one per separator; a status
                    // other than 0 picks the online string.
                    if (info != null && info != DownloadResult.empty())
                    {
                        String separator = System.getProperty("line.separator");
                        // A stream's current song title is added below the item title after a
                        // blank line; an empty song title leaves the item title alone.
                        infoTitle = info.getSongTitle().length() > 0 ? audioItem.title + separator + separator + info.getSongTitle() : audioItem.title;
                        status = new StringBuilder()
                                .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
                                .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
                    }
                    else
                    {
                        status = "";
                        infoTitle = audioItem.title;
                    }
                    // Artist, album and year are cleared so values left from an earlier track do
                    // not appear in this dialog.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = audioItem.description;
                    // Each newly filled dialog opens at the top of its description.
                    infoScrollY = 0;
                    infoShoutcast = status;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores its enum name under
     * REPEAT_MODE so loadRepeatMode finds it on the next start, and shows toastText when it is not
     * empty. Options-menu callers pass null for no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        // The same preferences file and key are read back by loadRepeatMode.
        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Activity.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread, so the value is on disk
                // before the method returns.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            if (toastText != null && toastText.length() > 0)
            {
                if (toast == null)
                {
                    // The toast is built once with empty text and then only has its text replaced.
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant it
     * receives; back or a touch outside goes to onCancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * True when s is set and differs from lastBadHtml; a null s never counts as new.
     */
    private boolean hasNewHtml(String s)
    {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void finishTrackInfoLoad()
    {
        infoTask = null;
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
        infoScrollY = 0;
    }

    /**
     * First step on systems that need the write-settings grant. The choice is stored, and OK opens
     * the system settings screen for this package with request code 50, handled in
     * onActivityResult; any other answer or a cancel clears the pending pair.
     */
    private void requestWriteSettings(int requestCode, int index)
    {
        pendingRequest = requestCode;
        pendingType = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequest = -1;
                                pendingType = -1;
                            default:
                                pendingRequest = -1;
                                pendingType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequest = -1;
                        pendingType = -1;
                    }
                }
        );
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. If the service holds
     * the same playlist under another instance, the playing item's position is found and copied
     * onto the new list with the playback state. A service playlist that is different makes the
     * method return without touching the service; with no service playlist the new list is set
     * directly.
     */
    private void setPlaylistFromService(Playlist playlist1)
    {
        if (audioService != null && playlist1 != null)
        {
            Playlist playlist3 = playlist1;
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();
                if (!serviceList.matches(playlist))
                {
                    if (!serviceList.isSamePlaylist(playlist3))
                    {
                        return;
                    }
                    // The service's own index is used only when the item at that index is the one
                    // actually playing; otherwise the playing item is searched for in the new
                    // list, first as an item and then by URI.
                    int current = serviceList.getCurrentIndex();
                    if (current == -1 || !AudioItem.areSame(serviceList.getItem(current), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        current = currentItem != null ? playlist3.indexOf(currentItem) : -1;
                        if (current == -1 && currentItem != null)
                        {
                            current = playlist3.indexOfUri(currentItem.uri);
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (playlist3.isValidIndex(current))
                    {
                        playlist3.setCurrentIndex(current);
                    }
                }
                playlist3.playbackState = audioService.getPlaybackState();
            }
            // The service gets the new instance in every case that reaches this line, together
            // with player type 1.
            audioService.setPlaylist(playlist3);
            audioService.playerType = 1;
        }
    }

    /**
     * Shows text in the title view and keeps it in statusText. The view is looked up lazily
     * because onStop and playTrack set titleView to null.
     */
    private void loadTrackInfoTitle(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Selects index in the playlist, gives the playlist to the service and sends a play intent
     * carrying TRACK_INDEX. Nothing is sent when the adapter has no item at index or the service
     * is null.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            // The action and target class come from the service object, so the intent reaches
            // whichever service class is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces the next title update to look the view up again.
            titleView = null;
            // If the service is not bound, the same intent is used to bind it; bindRequested keeps
            // onStart from binding a second time.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Final step of setting a sound. It checks external storage, the playlist, the item at index
     * and whether the item is a live stream, then starts SetRingtoneService with the item, the
     * playlist folder and ringtoneType. Every failed check shows a long toast instead. Type 1, the
     * ringtone, is refused on devices without telephony.
     */
    private void setRingtone(int index, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    // Live streams have no file to copy, so they are refused with a message naming
                    // the sound type.
                    if (item.type.isLiveStream())
                    {
                        int strRes = R.string.unable_to_set_live_stream;
                        Toast.makeText(this, getString(strRes, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasTelephony() && ringtoneType == 1)
                        {
                            int strRes = R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(this, strRes, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    int strRes = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, strRes, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                int strRes = R.string.error_no_playlist;
                Toast.makeText(this, strRes, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            int strRes = R.string.unable_to_set_no_external_storage;
            Toast.makeText(this, getString(strRes, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps types 1, 2 and 4 to display names; any other value throws IllegalArgumentException, so
     * callers must pass one of those three.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Builds the lowercase event name "soundboard_event".
     */
    private static String analyticsEventName()
    {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. A playlist carrying this activity's id, source, repeat and shuffle modes and
     * class name is built and handed to the manager first through its static setter. The refresh
     * spinner is shown until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist()
    {
        // The application context is used, so the started service does not depend on this
        // activity's context.
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269628.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269628_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio269628/playlist_60";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio269628_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269628_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269628_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269628_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269628_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269628_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Binds the playlist to the recycler, creating the adapter on first use, and scrolls to the
     * saved row. With both playlist and service present, a pending auto-play starts only when the
     * service is stopped, or paused on another playlist, so a track already playing from this list
     * is not restarted. autoPlayIndex is tried before pendingAutoPlay; with neither set the method
     * returns early.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269628));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreScroll();
            if (playlist != null && audioService != null)
            {
                if (autoPlayIndex >= 0)
                {
                    // Computed before the play decision: a paused service on this same playlist is
                    // left paused.
                    boolean playlistHasPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistHasPlayer))
                    {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                }
                else if (pendingAutoPlay)
                {
                    boolean playlistHasPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistHasPlayer))
                    {
                        playTrack(0);
                    }
                }
                else
                {
                    return;
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Takes the stored preference first. Only when the preferences object is null does it fall
     * back to the playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    repeatMode = audioService.getRepeatMode();
                }
                else
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the name written by setRepeatMode, defaulting to OFF when none is stored. valueOf
     * throws IllegalArgumentException if the stored text is not a RepeatMode constant name.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getSharedPreferences(
                "com.dranenix.voicesofmlbb.SoundBoardActivity", Activity.MODE_PRIVATE);
        if (prefs != null)
        {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        else
        {
            repeatMode = null;
        }
        return repeatMode;
    }

    /**
     * Scrolls to the row saved under listIndex in this activity's own preferences, or to row 0
     * when nothing is stored.
     */
    private void restoreScroll()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int restoredScroll = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(restoredScroll);
            }
        }
    }

    /**
     * Stores the first fully visible row. NO_POSITION, returned when no row is fully visible, is
     * stored as 0.
     */
    private void saveScroll()
    {
        if (layoutManager != null)
        {
            int currentScroll = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentScroll == RecyclerView.NO_POSITION)
            {
                currentScroll = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", currentScroll);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the bound service holds the same playlist as this screen, whether or not it is
     * playing right now.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings grant comes with installation, so true is returned; from 23
     * on the user must allow it on the system settings screen.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts as no
     * phone. That result hides the ringtone menu entry and blocks type 1 in setRingtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu already exists; otherwise records the
     * request so onCreateOptionsMenu can show it later.
     */
    private void showRefreshAction()
    {
        boolean showIndeterminateProgress = true;
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            showIndeterminateProgress = false;
        }
        startProgressWhenReady = showIndeterminateProgress;
    }

    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist reaches the manager through a static setter before the SAVE intent starts it,
     * so the intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269628.PlaylistManager.action.SAVE", null, this, Audio269628_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269628_playlist.json");
        Audio269628_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indexes are ignored; any other index starts that row and logs a Play event.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio269628");
    }

    /**
     * Group ids carry the action (1 ringtone, 2 notification, 3 alarm, 4 share) and item ids carry
     * the row index, both read back in onContextItemSelected. An invalid index adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                contextMenu.setHeaderTitle(audioItem.title);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check setRingtone makes for
            // type 1.
            if (allowRingtone && hasTelephony())
            {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound)
            {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound)
            {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare)
            {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the return from the write-settings screen (code 50). If the grant is now present, a
     * stored request resumes at the storage-permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequest != -1 && pendingType != -1)
                {
                    checkPermissionThenSet(pendingRequest, pendingType);
                }
            }
            else
            {
                pendingRequest = -1;
                pendingType = -1;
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
     * Routes the player controls. Play, pause and stop need a bound service; previous and next
     * fall back to moving the list selection when the service is on another playlist.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Sends the playlist's current index, or 0 with no playlist, together with
                        // player type 1.
                        intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                        startService(intent);

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Soundboard", "Play", "Audio269628");
                    }
                    break;
                }
                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case R.id.prev:
                {
                    // When the service holds this playlist, the service moves the track; otherwise
                    // only the list selection moves and the rows redraw, without starting
                    // playback.
                    if (isCurrentPlaylistPlaying())
                    {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();

                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            int strRes = R.string.error_no_playlist;
                            Toast.makeText(this, strRes, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next:
                {
                    if (isCurrentPlaylistPlaying())
                    {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.next(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            int strRes = R.string.error_no_playlist;
                            Toast.makeText(this, strRes, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle:
                {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        getString(R.string.audio_shuffle_is_on);
                    }
                    else
                    {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                }
                // Each tap steps OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF, with a toast naming the new mode.
                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * The item id is the row index set in onCreateItemContextMenu, and the group id picks the
     * action. An id of -1 or an unknown group goes to the superclass; every handled group returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int index = menuItem.getItemId();
        if (index != -1)
        {
            switch (menuItem.getGroupId())
            {
                case 1:
                {
                    // The allow flag is checked again here; the settings step comes first when the
                    // grant is missing, then the storage-permission step.
                    if (allowRingtone)
                    {
                        if (canWriteSettings())
                        {
                            checkPermissionThenSet(1, index);
                        }
                        else
                        {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                }
                case 2:
                {
                    if (allowNotificationSound)
                    {
                        if (canWriteSettings())
                        {
                            checkPermissionThenSet(2, index);
                        }
                        else
                        {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                }
                case 3:
                {
                    if (allowAlarmSound)
                    {
                        if (canWriteSettings())
                        {
                            checkPermissionThenSet(3, index);
                        }
                        else
                        {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                }
                case 4:
                {
                    if (allowShare)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String playerText = describeItem(audioItem);
                                if (playerText.length() == 0)
                                {
                                    // An empty description is replaced by the listening_to string
                                    // filled with the theme name from fallbackId.
                                    playerText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, fallbackId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, playerText);
                            }
                            else
                            {
                                int strRes = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, strRes, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            int strRes = R.string.error_no_playlist;
                            Toast.makeText(this, strRes, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // The item is stored so onPrepareDialog for dialog 3 can start its
                            // lookup.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // For the service's current track of this playlist, playback seeks to 0
                        // and the cache progress is reset; for any other row only the cache
                        // progress is reset, which needs the cache service. The rows redraw
                        // whenever one of these paths ran.
                        boolean isNewTrack = isOurPlaylist && playlist.isCurrentIndex(index);
                        if (isOurPlaylist && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setCacheProgress(playlist.getUri(index), 0);
                            }
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setCacheProgress(playlist.getUri(index), 0);
                                isNewTrack = true;
                            }
                        }
                        if (isNewTrack)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the row and log a Play event.
                case 14:
                case 15:
                {
                    playTrack(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269628");
                    break;
                }
                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause acts only on the row that is the service's current track of this
                        // playlist; other rows are ignored.
                        if (isOurPlaylist && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Stop follows the same rule as pause: only the current track of this
                        // playlist is stopped.
                        if (isOurPlaylist && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        // Cacheable, non-live items are downloaded with a PendingIntent that plays
                        // the track when the download finishes. The play intent carries the index,
                        // playlist id, manager action prefix, title if any, and a nested
                        // PendingIntent that reloads the playlist file.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            int r = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio269628_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio269628_PlaylistManager.createLoadIntent(this, "Audio269628_playlist.json");
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent appIntent = PendingIntent.getService(this, r, playIntent, 0);
                            if (appIntent != null)
                            {
                                // With the cache service bound the download starts directly;
                                // otherwise an explicit DOWNLOAD intent with AUTOPLAY true asks
                                // the service to start it.
                                if (cacheService != null)
                                {
                                    cacheService.startDownload(audioItem.uri, false, true, appIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", appIntent);
                                    startService(intent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Soundboard", "Play", "Audio269628");
                            }
                            else
                            {
                                int strRes = R.string.error_unable_to_start_audio_service;
                                Toast.makeText(this, strRes, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        // Download only, with AUTOPLAY false; with no bound cache service the
                        // request goes out as a DOWNLOAD intent.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = (AudioItem) playlist.getItem(index);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Deleting works with or without a bound cache service, falling back
                            // to a DELETE intent.
                            if (cacheService != null)
                            {
                                cacheService.deleteCache(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    return super.onContextItemSelected(menuItem);
                }
            }
        }
        else
        {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the list, restores the dialog and menu state, then gets the playlist in one of three
     * ways: while the manager is busy it waits for the manager's broadcast; for expandable arrays
     * it asks the manager to load the saved copy; otherwise it builds the playlist from the arrays
     * at once and shows it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio269628_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the recycler's own size, which lets it skip a full layout pass on
        // item changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackId == -1)
        {
            fallbackId = ThemeHelper.getThemeColor(this);
        }

        boolean authoredDuringConfigChange = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running when the old activity went away is noted, so the load
            // below passes a maximum age of 0.
            authoredDuringConfigChange = pendingItem != null;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                loadTrackInfoTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // A launch intent can ask for a track to start; -1 means none.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If the manager is already loading or expanding, starting another request here is skipped
        // and its broadcast fills the list.
        if (!Audio269628_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269628_track_types, R.array.Audio269628_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || authoredDuringConfigChange)
                {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio269628/playlist_60";
                // Non-expandable arrays are turned into tracks here, so no manager round trip is
                // needed.
                expander = expander.addTracks(this, R.array.Audio269628_track_files, R.array.Audio269628_track_titles, R.array.Audio269628_track_descriptions, R.array.Audio269628_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // While the manager is busy, the expandable flags are worked out only on a fresh
            // start; after recreation they come from the saved state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio269628_track_types, R.array.Audio269628_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio269628_PlaylistManager.isExpanding(this))
            {
                // A running expansion gets its spinner back after recreation.
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Recorded for onPause's rotation check.
            initialRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 shows track info in infoView, and its OK and cancel both clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the running lookup and
     * removes the dialog so it is built fresh next time. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
            {
                // Inflated once per dialog build and kept in infoView, so onPrepareDialog and
                // onSaveInstanceState reach the same views.
                infoView = (LayoutInflater.from(this)).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Canceling only has effect while a lookup is running; the removed dialog
                        // is rebuilt on the next showDialog(3).
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio269628_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    /**
     * Removes the share item unless showShareAction is set, and the refresh item unless
     * needRefreshAction is set. refreshItem is kept only when the item stays, and a spinner
     * requested earlier is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass receives the inflater and menu along with true.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback unless the destroy is part of a configuration change, then cancels any info
     * lookup. audioService is nulled here; the unbind itself happens in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (audioService != null && !configRetained)
        {
            if (audioService.isPlaying())
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }

        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the scroll row and starts a new expansion. Repeat entries apply without a
     * toast and count as handled only with a playlist. Share builds text from the service's
     * now-playing text plus a remote item's URI, or, without an active service, from the list's
     * current item, and falls back to the theme name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;
        switch (menuItem.getItemId())
        {
            case R.id.refresh:
            {
                handled = true;
                saveScroll();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio269628");
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    handled = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    handled = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    handled = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
            {
                handled = true;
                String playerText = "";
                // The no_track placeholder is not shared as a title.
                if (audioService != null && audioService.isActive())
                {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track)))
                    {
                        playerText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (playerText.length() > 0)
                        {
                            playerText += " ";
                        }
                        playerText += audioItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        playerText = describeItem(playlist.getCurrentItem());
                    }
                }
                // Example: no active service and no current index leave the text empty, so the
                // theme name is used.
                if (playerText.length() == 0)
                {
                    playerText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, fallbackId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playerText);
                startActivity(intent);
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
            }
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Stops playback unless the display rotation differs from the one read in onCreate, saves the
     * scroll row and resets configRetained. Example: created at ROTATION_0 and turned to
     * ROTATION_90, the pause sees 90 against 0 and keeps playing, and the recreated activity then
     * records 90.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if (audioService != null)
        {
            if (audioService.isPlaying())
            {
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null)
                {
                    int rotation = display.getRotation();
                    // Only stop when the pause is not caused by a rotation
                    if (initialRotation == rotation)
                    {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
            }
        }
        saveScroll();
        configRetained = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, status lines, description) shows its
     * heading, line and text only when its field is non-empty, and hides all three otherwise. For
     * dialog 3, it starts the lookup for pendingItem: live streams use StreamInfoTask, assets are
     * opened from the playlist folder, and other items use StreamTrackInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        View heading;
        TextView titleText;
        View separator;
        TextView text;
        if (id == 2)
        {
            // Nothing is filled when the dialog is not meant to be showing or the view is missing.
            if (showingTrackInfo && infoView != null)
            {
                titleText = (TextView) infoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title shows the track_has_no_title string instead.
                    titleText.setText((infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
                }
                heading = infoView.findViewById(R.id.artist_heading);
                View artistLineView = infoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(infoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.album_heading);
                separator = infoView.findViewById(R.id.album_line);
                text = (TextView) infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(infoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.year_heading);
                separator = infoView.findViewById(R.id.year_line);
                text = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(infoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.shoutcast_heading);
                separator = infoView.findViewById(R.id.shoutcast_line);
                text = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(infoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.description_heading);
                separator = infoView.findViewById(R.id.description_line);
                text = (TextView) infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(infoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting waits until the text has been laid out, when scrollTo can
                            // reach infoScrollY.
                            scrollView.post(new Runnable()
                            {
                                public final void run()
                                {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else
        {
            if (id == 3)
            {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // A live stream whose URI equals lastBadHtml skips the network lookup and
                        // shows only the item's own fields.
                        if (hasNewHtml(audioItem.uri))
                        {
                            pendingItem = audioItem;
                            // The listener is built with the activity and the item so the finished
                            // result can come back here for this item.
                            Audio269628TrackDownloadListener infoFinished = new Audio269628TrackDownloadListener(this, audioItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(infoFinished);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    }
                    else
                    {
                        pendingItem = audioItem;
                        Audio269628TrackInfoLoadedCallback infoFinished = new Audio269628TrackInfoLoadedCallback(this, audioItem);
                        if (audioItem.isAsset())
                        {
                            AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(infoFinished);
                            infoTask = assetTrackInfoTask;
                            try
                            {
                                // The asset path is folder/uri when the playlist has a folder; for
                                // folder "sounds" and uri "a.mp3" it opens "sounds/a.mp3".
                                String fileName = audioItem.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder))
                                {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                assetTrackInfoTask.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the lookup state is cleared and a
                                // runnable built with the item is posted instead of a task.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio269628ShowTrackInfoRunnable(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(infoFinished);
                            infoTask = streamTrackInfoTask;
                            streamTrackInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else
                {
                    // With no item to look up, an error runnable is posted to the handler.
                    if (handler != null)
                    {
                        handler.post(new Audio269628TrackInfoErrorRunnable(this));
                    }
                }
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches getRepeatMode, with the OFF entry as the
     * default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null)
        {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null)
            {
                int resId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatModeItem = subMenu.findItem(resId);
                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs setRingtone with the stored row when the first grant result is granted. The pending
     * pair is cleared in every case, including a denial or an empty result from an interrupted
     * request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingType, 1);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingType, 2);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingType, 4);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequest = -1;
        pendingType = -1;
    }

    /**
     * For expandable playlists the manager's stored status decides: EXPANDED expands again and
     * SAVED reloads with a one-day maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio269628_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            {
                if (status == PlaylistStatus.SAVED)
                {
                    long maxAge = 24 * 60 * 60 * 1000;
                    loadPlaylist(maxAge);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks a configuration change so onDestroy and onUserLeaveHint keep playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and menu state read back in onCreate; each key here must match the one
     * onCreate reads. The scroll offset is refreshed from the live view only while dialog 2 is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only a running lookup is saved, so onCreate's null check tells whether one was
        // interrupted.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null)
        {
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                infoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds to SoundboardService once per start-stop cycle and registers
     * the three local receivers. Each receiver is created only when its field is null, so a second
     * onStart without onStop does not register it twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound)
        {
            if (!bindRequested)
            {
                bindRequested = true;
                // The bind intent names SoundboardService and player type 1; audioConnection
                // receives its binder.
                Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
                intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269628.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269628.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269628.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds and unregisters. Clearing bindRequested lets the next onStart bind
     * again, and view references are dropped so later lookups find fresh views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio269628_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        // The spinner is collapsed and startProgressWhenReady cleared, so a restarted menu does
        // not show it.
        hideRefreshAction();
    }

    /**
     * A primary colour of -1 is ignored and the previous toolbar colour kept.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int text)
    {
        if (primary != -1)
        {
            toolbarColor = primary;
        }
    }

    /**
     * Stops playback when the user leaves by Home or a similar action, unless a configuration
     * change is in progress.
     */
    @Override
    protected void onUserLeaveHint()
    {
        if (audioService != null)
        {
            if (!configRetained)
            {
                if (audioService.isPlaying())
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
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

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Background pass that brings cache entries in line with the files and the player. An entry in
     * DOWNLOADED state without the downloaded flag is flagged if its local file exists while
     * caching is on, or reset to NONE; a flagged entry whose file is gone is unflagged. With a
     * service bound, queued entries download when auto-download is on, stale PLAYING or STREAMING
     * marks become STOPPED, and the current track gets PLAYING, STREAMING or PAUSED. It returns
     * whether anything changed.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the activity's fields from the worker
         * thread.
         */
        Audio269628 activity;

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            Boolean localPlaylist = false;
            if (activity.playlist == null || activity.cacheService == null)
            {
                localPlaylist = false;
            }
            else
            {
                boolean copyToCache = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() takes the place
                    // of a current item.
                    AudioItem audioItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    boolean tracksChanged = false;
                    for (int index = 0; index < trackCount; ++index)
                    {
                        // Checked once per track, so a cancel from onStop ends the loop before the
                        // next track.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null)
                        {
                            String trackPath = track.uri;
                            boolean isCurrent = track.isSameAs(audioItem);
                            if (activity.cacheService.isInCache(trackPath))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackPath);
                                if (!cacheItem.downloaded)
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // A file counts as present only when caching is on, the
                                        // entry names a file and that file exists at the service's
                                        // local path.
                                        boolean onSdCard = copyToCache && activity.cacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(activity.cacheService.getLocalPath(cacheItem.fileName)).exists();
                                        if (onSdCard)
                                        {
                                            activity.cacheService.markDownloaded(trackPath, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setCacheStatus(trackPath, CacheItem.CacheState.NONE);
                                        }
                                        tracksChanged = true;
                                    }
                                }
                                else
                                {
                                    boolean onSdCard = copyToCache && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getLocalPath(cacheItem.fileName)).exists();
                                    if (!onSdCard)
                                    {
                                        activity.cacheService.markDownloaded(trackPath, false);
                                        tracksChanged = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries are downloaded only when auto-download is on and
                                // the track is cacheable and not live.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isCacheable() && !track.type.isLiveStream())
                                    {
                                        activity.cacheService.download(track.uri);
                                    }
                                }
                                else
                                {
                                    // A PLAYING or STREAMING mark on a track that is not the
                                    // current one of this playlist is stale and becomes STOPPED.
                                    if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    {
                                        if (!playlistPlaying || !isCurrent)
                                        {
                                            activity.cacheService.setCacheStatus(trackPath, CacheItem.CacheState.STOPPED);
                                            tracksChanged = true;
                                        }
                                    }
                                }
                            }
                            // The current track's mark follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (playlistPlaying && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setCacheStatus(trackPath, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setCacheStatus(trackPath, CacheItem.CacheState.PLAYING);
                                    }
                                    tracksChanged = true;
                                }
                                else
                                {
                                    if (activity.audioService.isPaused())
                                    {
                                        activity.cacheService.setCacheStatus(trackPath, CacheItem.CacheState.PAUSED);
                                        tracksChanged = true;
                                    }
                                }
                            }
                        }
                    }
                    localPlaylist = tracksChanged;
                }
                else
                {
                    // Without a service only the file flags are checked; play states are left as
                    // they are.
                    int trackCount = activity.playlist.size();
                    boolean tracksChanged = false;
                    for (int index = 0; index < trackCount; ++index)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null)
                        {
                            String trackPath = track.uri;
                            if (activity.cacheService.isInCache(trackPath))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackPath);
                                if (!cacheItem.downloaded)
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean onSdCard = copyToCache && activity.cacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(activity.cacheService.getLocalPath(cacheItem.fileName)).exists();
                                        if (onSdCard)
                                        {
                                            activity.cacheService.markDownloaded(trackPath, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setCacheStatus(trackPath, CacheItem.CacheState.NONE);
                                        }
                                        tracksChanged = true;
                                    }
                                }
                                else
                                {
                                    boolean onSdCard = copyToCache && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getLocalPath(cacheItem.fileName)).exists();
                                    if (!onSdCard)
                                    {
                                        activity.cacheService.markDownloaded(trackPath, false);
                                        tracksChanged = true;
                                    }
                                }
                            }
                        }
                    }
                    localPlaylist = tracksChanged;
                }
            }

            return localPlaylist;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object localPlaylist)
        {
            Boolean updatePlaylist = (Boolean) localPlaylist;
            // The rows redraw only when the task was not cancelled, something changed and the list
            // still exists.
            if (!isCancelled() && updatePlaylist && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * LOADED and EXPANDED take the playlist from the manager's static holder, keep the current
     * repeat and shuffle modes, sync it with the service and redraw; NOT_LOADED starts an
     * expansion; ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.Audio269628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: the service counts as ours when it has
                // no playlist or holds the same one as the old list.
                boolean isOurPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist localPlaylist = Audio269628_PlaylistManager.getLoadedPlaylist();
                if (localPlaylist != null)
                {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromService(playlist);
                    refreshList();
                    // A loaded list is saved again at once; an expanded list is saved by the
                    // manager, since expandPlaylist asks for SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (isOurPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else
            {
                if ("com.dranenix.voicesofmlbb.Audio269628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                    // No saved copy could be used, so the list is rebuilt from the resource
                    // arrays.
                    expandPlaylist();
                }
                else
                {
                    if ("com.dranenix.voicesofmlbb.Audio269628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                    {
                        boolean isOurPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist localPlaylist = Audio269628_PlaylistManager.getLoadedPlaylist();
                        if (localPlaylist != null)
                        {
                            playlist = localPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            setPlaylistFromService(playlist);
                            refreshList();
                            if (isOurPlaylist)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 1;
                            }
                        }
                        // The spinner is hidden even when the manager had no playlist to hand
                        // over.
                        hideRefreshAction();
                    }
                    else
                    {
                        if (!"com.dranenix.voicesofmlbb.Audio269628.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                        {
                            if ("com.dranenix.voicesofmlbb.Audio269628.PlaylistManager.broadcast.ERROR".equals(action))
                            {
                                String statusText = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                                if (statusText != null)
                                {
                                    // PlaylistStatus.valueOf throws IllegalArgumentException if
                                    // the status text is not a constant name.
                                    switch (PlaylistStatus.valueOf(statusText))
                                    {
                                        case ERROR_EXPANDING:
                                            hideRefreshAction();
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this screen's playlist. STATE_CHANGED
     * redraws the rows, POSITION_CHANGED moves the seek bar and time text with the service
     * duration as maximum, and ERROR shows the message in the title view.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying())
            {
                if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action))
                {
                    intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                    intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action))
                    {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                            if (audioService != null) {
                                // The maximum is reset on each position update, so a track change
                                // that alters the duration is picked up with its first position.
                                seekBar.setMax(audioService.getDuration());
                            }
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
                    }
                    else
                    {
                        if (!"com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                        {
                            if (!"com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)
                                    && "com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action))
                            {
                                String error = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                                if (error != null)
                                {
                                    loadTrackInfoTitle(error);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
