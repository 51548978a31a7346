/*
 * Drives a soundboard screen. A RecyclerView lists the tracks of one Playlist, and taps,
 * context-menu picks and transport buttons become intents for a bound playback service, a cache
 * service, a playlist manager service and a ringtone service. onCreate either builds the playlist
 * straight from resource arrays or asks the playlist manager to load it. onStart binds the player
 * and registers three local broadcast receivers, and onStop saves, unbinds and unregisters them
 * again. The playlist and audioService fields are the state almost every path checks: the service
 * connection and the playlist broadcasts swap playlist instances and reconcile them with the
 * service, while permissionRequestType and permissionRequestTrack carry a pending sound request
 * across dialogs, the system settings screen and the permission callback.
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
 * Acts as the adapter's row-click and context-menu listener and as the click listener for the
 * transport buttons. Every user action on the list or the Now Playing controls therefore arrives
 * in one of this activity's callbacks, where it becomes a service intent or a change to the local
 * playlist.
 */
public class Audio269607 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sCacheEnabled = true;
	
    /**
     * These overrides are the hooks the base activity reads to configure itself: the parent class
     * names come from a string array resource, analytics uses a fixed type and the localised
     * title, and the no-argument setContentView() inflates audio_main, whose recycler view
     * onCreate uses without a null check.
     */
    @Override    public    String[]    getParentClassNamesArray()    { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override    protected boolean     getHandleCustomWindowColor()  { return false;                                                  }
    @Override    protected String      getActivityTypeForAnalytics() { return "Soundboard"; }
    @Override    protected String      getActivityTitleForAnalytics(){ return getString(R.string.Audio269607_activity_title); }
    @Override    protected boolean     isDetailActivity()            { return false;                                                  }
    @Override    protected boolean     isParentReachable()           { return themeHelper.isReachable(this, "material");             }
    @Override    protected boolean     isToolbarEnabled()            { return true;                                                   }
    @Override    protected void setContentView()                     { setContentView(R.layout.audio_main);                           }

    /**
     * A background colour of -1 means no swatch was produced, so toolbarColor keeps whatever it
     * held before.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchBodyTextColor)
    { if (swatchBackgroundColor != -1) toolbarColor = swatchBackgroundColor; }

    /**
     * -1 marks the theme colour as not yet read; onCreate fetches it once, and share text later
     * uses it to pick the theme name.
     */
    int  themeColor                   = -1;
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
        
    /**
     * permissionRequestType and permissionRequestTrack remember which sound kind (1 ringtone, 2
     * notification, 3 alarm) and which row a request is for. The rationale dialog, the system
     * settings screen and the permission callback all return later without that context. -1 in
     * either field means nothing is pending, and each exit path of the flow resets both.
     */
    private int              permissionRequestType         = -1;
    private int              permissionRequestTrack        = -1;
    /**
     * Row index taken from the launching intent's AutoPlayTrack extra, with -1 meaning none.
     * refreshList or the service connection plays it once and then sets it back to -1.
     */
    private     int            autoPlayTrackIndex            = -1;
    /**
     * Screen rotation recorded in onCreate. onPause compares it with the current rotation to tell
     * a rotation apart from the user leaving the screen.
     */
    private     int            displayRotation               = -1;

    /**
     * These flags gate which entries onCreateItemContextMenu adds and which context actions
     * onContextItemSelected carries out; share starts disabled.
     */
    private     boolean      ringtoneAllowed               = true;
    private     boolean      notificationAllowed           = true;
    private     boolean      alarmAllowed                  = true;
    private     boolean      shareAllowed                  = false;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the share action.
     */
    private     boolean      shareMenuShown                = false;

    private     boolean      blinkVisible                  = false;

    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding is raised just before
     * bindService, so onStart does not issue a second bind while the first is still pending.
     * onStop lowers both after unbinding.
     */
    private     boolean      serviceBound                  = false;
    private     boolean      serviceBinding                = false;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private     PlayerType   playerType                    = PlayerType.STREAM;

    /**
     * One Toast reused by setRepeatMode, so quick taps on the repeat indicator replace the message
     * instead of queueing one toast per tap.
     */
    private     Toast        toast                         = null;
	
	private int unsetFlagsA = -536870913;
	private int unsetFlagsB = -536870913;

    /**
     * The View that the track info is in, or null if track info not showing.
     */
    private    View   trackInfoView;

    /**
     * Vertical scroll of the track info dialog's scroll view. It is captured in
     * onSaveInstanceState, restored in onCreate and reapplied by onPrepareDialog, so a dialog
     * rebuilt after rotation opens at the same place.
     */
    int  trackInfoScrollY;

    /**
     * The trackInfo strings are written by showTrackInfo, read by onPrepareDialog when the info
     * dialog is shown, and saved to and restored from the instance state bundle; a null or empty
     * value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress. While it is non-null, preparing progress dialog 3
     * starts a lookup for it, and onSaveInstanceState stores it so a recreated activity starts the
     * lookup again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a stream URI against this value, and a URI equal to it skips the
     * live-stream lookup. It is saved and restored under the key LastBad7Html, which the save and
     * restore code must spell the same way.
     */
    volatile String lastBadHtml;


   /**
     * The Recycler used to hold the list of tracks
     */
    protected    RecyclerView mRecyclerView;
    /**
     * Manager used to layout the Recycler items
     */
    protected    LinearLayoutManager mLayoutManager;
    /**
     * The options menu's refresh item. It is null until onCreateOptionsMenu keeps that action, and
     * null again when the action is removed. Its action view is the spinner shown while the
     * playlist is rebuilt.
     */
    private      MenuItem refreshMenuItem;
    /**
     * Set when showRefreshProgress runs before the menu exists, so that onCreateOptionsMenu can
     * start the spinner once the item is there; it is also saved across recreation.
     */
    private      boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. It is raised when the playlist comes from
     * an expandable source and is saved across recreation.
     */
    private      boolean needRefreshAction;
    /**
     * True while the track info dialog is open. The dialog's OK and cancel handlers clear it, and
     * onCreate passes 0 as the playlist age limit while it is set.
     */
    boolean  showingTrackInfo;
    /**
     * Whether the track arrays describe a playlist the manager service must expand. When false,
     * onCreate builds the list directly from the arrays, and onStop and onRestart do no save or
     * reload.
     */
    private      boolean playlistExpandable;
    /**
     * Asks refreshList or the service connection to start the first track once both a playlist and
     * the service exist; onCreate sets it false.
     */
    private      boolean playFirstOnConnect;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, that is during a
     * configuration change. While it is true, onUserLeaveHint and onDestroy leave playback
     * running.
     */
    private      boolean configChanging;

    /**
     * The list the adapter shows. It is replaced by the service's own instance when the service
     * already holds the same playlist, or by the playlist manager's result after a load or an
     * expand.
     */
    private      Playlist playlist;
    private      PlaylistHolder loadTask;

    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so a non-null field means the receiver is registered.
     */
    private      SetRingtoneReceiver ringtoneReceiver;
    private      PlaylistManagerReceiver playlistReceiver;
    private      AudioServiceReceiver audioServiceReceiver;

    /**
     * All receivers are registered on this in-process broadcast manager, so they only hear
     * broadcasts sent through it inside the app.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The SeekBar for the current track.
     */
    private SeekBar seekBar;

    /**
     * The TextView showing the current track position.
     */
    private TextView currentTimeView;

    /**
     * TextView for the track name in the Now Playing box.
     */
    private TextView trackTitleView;

    private int toolbarColor;
    /**
     * The caching service.
     */
    private     AudioCacheService audioCacheService;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. While it is null, the
     * play, pause and stop buttons and the context-menu playback actions send nothing.
     */
    private             AudioService audioService;
    /**
     * Cancelled and dropped in onStop.
     */
    private        CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    /**
     * Last text put in the track title view. It is saved in the instance state so it can be shown
     * again after recreation.
     */
    private String statusText;

    @Override    public final void onItemClick(int position) // implements PlaylistAdapter.ItemClickListener
    {
           // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
           // bound, are ignored.
           if (position < 0)
           {
               return;
           }

           playTrack(position);
           analyticsEventName();
           getActivityTitleForAnalytics();
           // The Play analytics event is logged for every row tap, whether or not playTrack found
           // a bound service to play on.
           Analytics.logEvent("Soundboard", "Play", "Audio269607");
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen. prev and
     * next use it to choose between sending a service action and moving the local cursor, and
     * AudioServiceReceiver ignores broadcasts while it is false.
     */
    private boolean isPlaylistPlaying()
    {
        return ( ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) ?
                 true : false);
    }

    /**
     * Second step of setting a sound. The request type doubles as the permission request code, so
     * onRequestPermissionsResult can map codes 1, 2 and 3 back to a sound kind. The pair is stored
     * before any dialog because the asynchronous callbacks carry only the code. If the permission
     * is already granted, the sound is set at once and the pair is cleared.
     */
    private void requestStoragePermission(final int requestType, final int whichTrack)
    {
        permissionRequestType  = requestType;
        permissionRequestTrack = whichTrack;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response!  After the user
            // sees the explanation, try again to request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // showConfirmDialog passes the same listener for OK and Cancel, so the switch on
                // whatItem tells them apart: OK asks the system for the permission, and anything
                // else drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whatItem) {
                            switch (whatItem) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio269607.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestType  = -1;
                                    permissionRequestTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestType  = -1;
                            permissionRequestTrack = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio269607.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else
        {
            // Request types 1, 2 and 3 are translated to RingtoneManager constants here, because
            // TYPE_ALARM is 4, not 3; any other type sets nothing.
            switch (requestType)
            {
                case 1:  setAsSound(whichTrack, RingtoneManager.TYPE_RINGTONE);		  break;
                case 2:  setAsSound(whichTrack, RingtoneManager.TYPE_NOTIFICATION);   break;
                case 3:  setAsSound(whichTrack, RingtoneManager.TYPE_ALARM);          break;

                default: break;
            }
            permissionRequestType  = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * Codes 1, 2 and 3 come from requestStoragePermission. The track is read from
     * permissionRequestTrack because the callback carries only the code. An empty grantResults
     * array, which the system delivers when the request is interrupted, counts as a refusal. Other
     * codes go to the base class, and the pending pair is cleared in every case.
     */
    @Override    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestType  = -1;
        permissionRequestTrack = -1;
    }
	
    /**
     * Below Android 6.0 (API 23) there is no separate write-settings permission, so the result is
     * true there; from 6.0 on it follows Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        return (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Settings.System.canWrite(this)) ?
                 false : true);
    }

    /**
     * Applies the mode to the bound service and to the local playlist. It then stores the enum
     * name under REPEAT_MODE in the same preferences file that savedRepeatMode reads, so
     * currentRepeatMode returns it from then on. A null or empty modeText skips the toast; the
     * options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String modeText)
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
                editor.commit();
            }
        }

        if (modeText != null && modeText.length() > 0)
        {
            if (modeText != null && modeText.length() > 0)
            {
                // The toast is created once with empty text and then reused; setText swaps in the
                // message before each show.
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(modeText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Builds an OK/Cancel dialog that reports both buttons to clickHandler, which tells them apart
     * by BUTTON_POSITIVE and BUTTON_NEGATIVE. cancelHandler covers dismissal by the back key or a
     * touch outside the dialog.
     */
    private void showConfirmDialog(String confirmString, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler)
    {
           android.support.v7.app.AlertDialog confirmDialog = new android.support.v7.app.AlertDialog.Builder(this)
           .setMessage(confirmString)
           .setPositiveButton(android.R.string.ok, clickHandler)
           .setNegativeButton(android.R.string.cancel, clickHandler)
           .setOnCancelListener(cancelHandler)
           .create();

           confirmDialog.show();
    }

    /**
     * A null URI never counts as new; any other URI does unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html)
    { return    html != null && !html.equals(lastBadHtml); }

    /**
     * First step of setting a sound on Android 6.0 and later. OK opens the system Modify system
     * settings screen with request code 50, and onActivityResult continues from there using the
     * stored pair. Cancel or dismissal clears the pair.
     */
    private void requestWriteSettings(final int requestType, final int whichTrack)
    {
           permissionRequestType  = requestType;
           permissionRequestTrack = whichTrack;

           showConfirmDialog(getString(R.string.write_settings_permission_request),
           new DialogInterface.OnClickListener()
           {
               public void onClick(DialogInterface dialog, int whatItem)
               {
                   switch (whatItem)
                   {
                       case DialogInterface.BUTTON_POSITIVE:
                       {
                           Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                           // The package: URI makes the settings screen open this app's own entry
                           // rather than the full app list.
                           intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                           startActivityForResult(intent, 50);
                           break;	
                       }

                       case DialogInterface.BUTTON_NEGATIVE:
                       default:
                       {
				           permissionRequestType  = -1;
				           permissionRequestTrack = -1;
                           break;
                       }
                   }
               }
           },
           new DialogInterface.OnCancelListener()
           {
               public void onCancel(DialogInterface dialog)
               {
                   permissionRequestType  = -1;
                   permissionRequestTrack = -1;
               }
           });
    }

    /**
     * Code 50 is the return from the write-settings screen. The permission is checked again
     * instead of relying on resultCode. When it is granted and a request is pending, the flow
     * moves on to the storage permission step; otherwise the pending pair is dropped.
     */
    @Override    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the system "modify system settings" screen.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequestType != -1 && permissionRequestTrack != -1)
                {
                    requestStoragePermission(permissionRequestType, permissionRequestTrack);
                }
            }
            else
            {
                permissionRequestType  = -1;
                permissionRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The banner goes into contentAdLayout, the same container onCreate fills.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Caches the title view after the first lookup; onStop and playTrack drop the cache so the
     * view is looked up again. statusText is updated even when the view is missing, so the text
     * still survives recreation.
     */
    private void setTrackTitle(String title)
    {
           statusText = title;

           if (trackTitleView == null)
           {
               trackTitleView = (TextView) findViewById(R.id.track_title);
           }

           if (trackTitleView != null)
           {
               trackTitleView.setText(title);
           }
    }

    private static String analyticsEventName()
    { return "Soundboard".toLowerCase() + "_event"; }

    /**
     * Moves the local playlist's cursor first, so the adapter and the service see the chosen row.
     * It then hands the playlist to the service and sends a play intent carrying TRACK_INDEX.
     * Nothing is sent when the adapter has no item at that index or no service is set. If the
     * connection is not bound at that moment, it is bound again with the same intent.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter recyclerAdapter = (PlaylistAdapter) mRecyclerView.getAdapter();

        AudioItem clickedTrack = (recyclerAdapter != null ? (AudioItem) recyclerAdapter.getItem(trackIndex) : null);

        if ((clickedTrack != null) && audioService != null)
        {
            audioService.setPlaylist(playlist);

            audioService.playerType = 1;
			
            audioService.setAutoPlay(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            
            // Clearing the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;


            // Bind to service if not already bound.

            if (!serviceBound)
            {
                // serviceBinding is raised first, so onStart does not start a second bind while
                // this one is pending.
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the row is
     * valid, that the item is not a live stream, and for ringtones that the device has a phone
     * radio. Each failure shows a toast. When all checks pass, the item, the playlist folder and
     * the RingtoneManager type go to SetRingtoneService; SetRingtoneReceiver listens for its
     * RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // soundTypeName throws for anything other than the three RingtoneManager
                        // types, so soundType must be one of them here.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {

                        // A ringtone cannot be set without a phone radio, so on devices such as
                        // Wi-Fi-only tablets the ringtone request is refused with a toast.
                        if (!isCellPhone()
                                &&  (soundType == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM",   item);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", soundType);

                            startService(intent);
                        }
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, reported by devices
     * without a cellular radio, gives false.
     */
    private boolean isCellPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return  (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their display strings for toast
     * messages. Any other value throws IllegalArgumentException, so callers must pass the
     * RingtoneManager type, not the 1 to 3 request code.
     */
    private String soundTypeName(int soundType)
    {
        int typeString = 0;

        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:     typeString = R.string.ringtone;                     break;
            case RingtoneManager.TYPE_NOTIFICATION: typeString = R.string.notification_sound;           break;
            case RingtoneManager.TYPE_ALARM:        typeString = R.string.alarm_sound;                  break;
            default:                                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(typeString);
    }

    /**
     * Only MEDIA_MOUNTED, meaning mounted read-write, passes; a read-only or removed card fails
     * the check.
     */
    private static boolean isExternalStorageMounted()
    { return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); }

    private void expandPlaylist()
    {
        // Asks the playlist manager to rebuild the playlist from the four track resource arrays.
        // The skeleton playlist, with its id, manual source, modes and activity class name, is
        // handed over through the static setCurrentPlaylist before the intent is sent. The intent
        // itself carries only resource ids, the file name and the save-after flag.
        Intent expandIntent = new Intent("com.dranenix.voicesofmlbb.Audio269607.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269607_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id              = "Audio269607/playlist_34";
        expander.source          = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode     = currentShuffleMode();
        expander.repeatMode      = currentRepeatMode();
        expander.className       = getClass().getName();

        Audio269607_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",        R.array.Audio269607_track_files);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",       R.array.Audio269607_track_titles);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269607_track_descriptions);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Audio269607_track_types);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",            "Audio269607_playlist.json");
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // The spinner stays up until PlaylistManagerReceiver gets a PLAYLIST_EXPANDED broadcast or
        // an ERROR_EXPANDING status, or until onStop hides it.
        showRefreshProgress();
    }

    /**
     * Installs the adapter on the first call and afterwards only swaps in the current playlist,
     * then restores the saved scroll position. It also finishes any pending auto-play. An index
     * from the intent wins over playFirstOnConnect, and a track starts only when the service is
     * stopped, or paused on a different playlist. For example, with autoPlayTrackIndex 3 and the
     * service paused on this playlist, nothing plays and the index is reset to -1.
     */
    private void refreshList()
    {
        if (mRecyclerView == null)
        {
            return;
        }

        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

        // If adapter has not been set yet, set it.

        if (adapter == null)
        {
            PlaylistAdapter recyclerAdapter = new PlaylistAdapter(this, this, this, playlist,
                                                                  R.layout.audio_list_row_audio269607);
            mRecyclerView.setAdapter(recyclerAdapter);
        }
        else
        {
            // Otherwise just update it with changes to the playlist.

            PlaylistAdapter recyclerAdapter = (PlaylistAdapter) mRecyclerView.getAdapter();

            if (recyclerAdapter != null)
            {
               recyclerAdapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position.

        restoreScrollPosition();

        // Returning early without a playlist or a service keeps autoPlayTrackIndex and
        // playFirstOnConnect intact, so onServiceConnected can act on them once the service
        // arrives.
        if ((playlist == null || audioService == null) || (!playFirstOnConnect && autoPlayTrackIndex < 0))
        {
            return;
        }

        // There is a valid playlist and a valid service
        // and we're supposed to auto-play a track.
        if (autoPlayTrackIndex >= 0)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            final boolean equalToServicePlaylist = playlist.isSamePlaylist(servicePlaylist);

            // Play the track if the service is stopped.
            // If the service is paused and the playlist is different play the track
            // referenced by the intent.

            if (audioService.isStopped() || (audioService.isPaused() && !equalToServicePlaylist))
            {
                playTrack(autoPlayTrackIndex);
            }

            autoPlayTrackIndex = -1;
        }
        else if (playFirstOnConnect)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            final boolean equalToServicePlaylist = playlist.isSamePlaylist(servicePlaylist);

            if (audioService.isStopped() || (audioService.isPaused() && !equalToServicePlaylist))
            {
                playTrack(0);
            }
        }

        // playFirstOnConnect is cleared on every path that reaches this point, whether or not a
        // track was played.
        playFirstOnConnect = false;
    }

    /**
     * Handles the bind started from onStart or playTrack. If the service already holds a non-empty
     * playlist that is the same playlist, the activity adopts the service's instance, with its
     * cursor and state, and gives it to the adapter. If the service holds nothing or an empty
     * list, it receives this playlist. A different non-empty playlist is left alone. Pending
     * auto-play then runs, with the explicit index taking precedence.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Get the service playlist when service is connected.

            if (playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter recyclerAdapter = (PlaylistAdapter) mRecyclerView.getAdapter();

                        if (recyclerAdapter != null)
                        {
                            recyclerAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstOnConnect = false;
                }
                else if (playFirstOnConnect)
                {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        // Only serviceBound is cleared; audioService keeps its reference until onDestroy drops it.
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Once bound, the cache service is pointed at the shared audio_cache.dat file and then given
     * this activity's own Audio269607_cache.dat through mergeAndDelete, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio269607_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name)
        {
            // cacheBound and loadTask are cleared when the connection is lost.
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * Tries the stored preference first, then the local playlist, then the service, then OFF.
     * savedRepeatMode falls back to OFF when nothing is stored, so the later sources are reached
     * only when the preferences object is null. For example, with nothing stored and a playlist in
     * ALL_TRACKS, this still returns OFF.
     */
    private Playlist.RepeatMode currentRepeatMode()
    {
        Playlist.RepeatMode repeatMode = savedRepeatMode();

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Get the stored repeat mode.
     *
     * @return The stored value (OFF if none was stored), or null if the preferences are unavailable.
     */

    private Playlist.RepeatMode savedRepeatMode()
    {
        // Enum.valueOf throws IllegalArgumentException if the stored name no longer matches a
        // RepeatMode constant.
        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
        return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF .name()))
                              : null);
    }

    private void setTimeText(String timeString)
    {
        // The view is looked up once and cached; if the lookup returns null, the text is simply
        // not set.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    //--------------------------------------------------------------------------------
    // Methods for handling track scroll position.
    //--------------------------------------------------------------------------------

    private void restoreScrollPosition()
    {
        // getPreferences opens the activity's own preferences file, separate from the repeat-mode
        // file. A missing listIndex scrolls to the top (0).
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            int scrollPosition = settings.getInt("listIndex", 0);

            if (mLayoutManager != null)
            {
                mLayoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row. findFirstCompletelyVisibleItemPosition returns -1 when
     * no row is fully visible, for example on an empty list or when a row is taller than the
     * screen, and -1 is stored as 0.
     */
    private void saveScrollPosition()
    {
        if (mLayoutManager != null)
        {
            int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }


    /**
     * Expands the refresh item's action view to show progress. If the menu is not built yet,
     * startProgressWhenReady records the request, and onCreateOptionsMenu calls back here once the
     * item exists.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and clears the deferred request, so a menu rebuilt afterwards does not
     * show it again.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * As in expandPlaylist, the playlist itself goes through the static setCurrentPlaylist, and
     * the intent names only the action and the file; the static handoff is made before
     * startService.
     */
    private void savePlaylist()
    {
        Intent savePlaylistIntent = new Intent("com.dranenix.voicesofmlbb.Audio269607.PlaylistManager.action.SAVE", null, this, Audio269607_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269607_playlist.json");
        Audio269607_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Group ids 1 to 4 select the action and are the same numbers onContextItemSelected switches
     * on. The item id carries the row position, so the handler knows which track was pressed. A
     * missing playlist or an invalid position gives an empty menu.
     */
    @Override    public final void onCreateItemContextMenu(ContextMenu menu, int position) // implements PlaylistAdapter.ContextMenuListener
    {
           if (playlist != null && playlist.isValidIndex(position))
           {
               final AudioItem audioItem = playlist.getItem(position);

               if (audioItem != null)
               {
                   menu.setHeaderTitle(audioItem.title);
               }
               else
               {
                   menu.setHeaderTitle(R.string.audio_context_menu_title);   // General context menu for empty row.
               }

               if (ringtoneAllowed)
               {
                   // Only add it for cell phones because we can't set that ringtone
                   // unless cell radio is present!

                   if (isCellPhone())
                   {
                       menu.add( 1, position, 0,  R.string.audio_context_menu_ringtone);
                   }
               }

               if (notificationAllowed)
               {
                   menu.add( 2, position, 0,  R.string.audio_context_menu_notification_sound);
               }

               if (alarmAllowed)
               {
                   menu.add( 3, position, 0,  R.string.audio_context_menu_alarm_sound);
               }

               if (shareAllowed)
               {
                   menu.add( 4, position, 0,  R.string.audio_context_menu_share);
               }
           }
    }

    //--------------------------------------------------------------------------------
    // Implementation of View.OnClickListener
    //--------------------------------------------------------------------------------

    @Override
    public void onClick(View v)
    {
        // A null view is ignored. The controls are told apart by view id. Play, pause and stop
        // need a bound service, while prev and next fall back to moving the local cursor when the
        // service is not playing this playlist.
        if (v == null)
        {
            return;
        }

        final int viewId = v.getId();

        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;

                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, the play request starts at row 0.
                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                startService(playIntent);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio269607");
            }
        }
        else if (viewId == R.id.pause)
        {
            // Pause, like stop below, is forwarded to the service as an action intent and sends
            // nothing until the service is bound.
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // The service is told to skip only when it is playing this playlist. Otherwise only
            // the local cursor moves, and the rows are rebound so the highlight follows it.
            if (isPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();   // Causes currently playing row to have the playing icon.
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();   // Causes currently playing row to have the playing icon.
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            String modeMessage = null;
            shuffleMode = currentShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                modeMessage = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                modeMessage = getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Each tap steps the mode through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
            // OFF, saving it and showing a toast. For example, a stored ONE_TRACK becomes
            // ALL_TRACKS with the repeating-all-songs message.
            Playlist.RepeatMode  repeatMode  = currentRepeatMode();

            switch (repeatMode)
            {
                case OFF:           	 setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));  break;
                case ONE_TRACK:          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));  break;
                case ALL_TRACKS: 	     setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));               break;
                default:                 break;
            }
        }
    }

    /**
     * Final step of a track info lookup. The task and the pending item are cleared at once, so a
     * later save does not restart the lookup. The dialog work is posted to the handler, which was
     * created on the main thread with the activity, so it runs on the UI thread whichever thread
     * delivered the result.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult trackResult)
    {
           trackInfoTask  = null;
           pendingTrackItem = null;

           if (handler != null)
           {
               handler.post(new Runnable()
               {
                   public void run()
                   {
                       // The progress dialog is removed rather than dismissed, so onCreateDialog
                       // builds a fresh one for the next lookup.
                       removeDialog(3); // The track info progress dialog.

                       final String newline = System.getProperty("line.separator");

                       String result;

                       // DownloadResult.empty() is compared by reference, so only the shared empty
                       // instance counts as no result. With a result, the title gets the stream's
                       // song title after a blank line: item title A and song title B give A, two
                       // line separators, then B.
                       if (trackResult != null && trackResult != DownloadResult.empty())
                       {
                           trackInfoTitle   = (trackResult.getSongTitle().length() > 0 ?
                                                      (item.title + newline + newline + trackResult.getSongTitle()) :
                                                      item.title);

                           // The status block lists online or offline state, then listener counts,
                           // peak, maximum and bitrate, one per line; any non-zero status selects
                           // the online text.
                           result = getString(trackResult.status != 0 ? R.string.metadata_status_online
                                                                      : R.string.metadata_status_offline)  + newline +

                                            getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + newline +

                                            getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + newline +

                                            getString(R.string.metadata_max_listeners, trackResult.maxListeners) + newline +

                                            getString(R.string.metadata_bitrate, trackResult.bitrate);
                       }
                       else
                       {
                           // Without a result, the dialog shows only the item title, and the empty
                           // status string hides the stream section.
                           trackInfoTitle = item.title;
                           result          = "";
                       }

                       trackInfoShoutcast	   = result;
                       // Artist, album and year are blanked, so their sections are hidden; only
                       // the description comes from the item.
                       trackInfoArtist = "";
                       trackInfoAlbum  = "";
                       trackInfoYear  = "";
                       trackInfoDescription = item.description;

                       trackInfoScrollY      = 0;
                       // showingTrackInfo must be set before showDialog(2), because
                       // onPrepareDialog fills the views only while it is true.
                       showingTrackInfo      = true;

                       showDialog(2);  // Show the Track Info dialog.
                       isNewHtml(item.uri);
                   }
               });
           }
    }

    /**
     * Item ids are row positions and group ids are actions, as set when the row menus are built.
     * An id of -1 or an unknown group goes to the base class, and each handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
           final int position = item.getItemId();

           if (position != -1)
           {
               switch (item.getGroupId())
               {
                   // Preparing progress dialog 3 reads pendingTrackItem and starts the lookup, so
                   // the item must be set before showDialog.
                   case 6:			// Track info.
                   {
                       if (playlist != null)
                       {
                           AudioItem audioItem = playlist.getItem(position);

                           if (audioItem != null)
                           {
                               pendingTrackItem = audioItem;
                               showDialog(3);                  // Show progress dialog while we get track info.
                           }
                       }

                       break;
                   }

                   // Setting a sound takes up to three steps. For example, on Android 6.0 without
                   // the write-settings permission, requestWriteSettings(1, row) opens the
                   // settings screen, onActivityResult with code 50 calls
                   // requestStoragePermission(1, row), and once storage access is granted,
                   // setAsSound(row, TYPE_RINGTONE) starts the ringtone service. With both
                   // permissions already held, requestStoragePermission sets the sound at once.
                   case 1:     // (RINGTONE_TYPE)
                   {
                       if (ringtoneAllowed)
                       {
                           if (!canWriteSettings())
                           {
                               requestWriteSettings(1, position);
                           }
                           else
                           {
                               requestStoragePermission((1), position);
                           }
                       }
                   }

                   break;

                   // Same flow as the ringtone case, with request type 2.
                   case 2:   // (NOTIFICATION_SOUND_TYPE)
                   {
                       if (notificationAllowed)
                       {
                           if (!canWriteSettings())
                           {
                               requestWriteSettings(2, position);
                           }
                           else
                           {
                               requestStoragePermission((2), position);
                           }
                       }
                   }

                   break;

                   // Same flow with request type 3, which setAsSound receives as TYPE_ALARM.
                   case 3:    // (ALARM_SOUND_TYPE)
                   {
                       if (alarmAllowed)
                       {
                           if (!canWriteSettings())
                           {
                               requestWriteSettings(3, position);
                           }
                           else
                           {
                               requestStoragePermission((3), position);
                           }
                       }
                   }

                   break;

                   // Shares a plain-text description of the row through an ACTION_SEND intent. An
                   // empty description falls back to the listening-to text with the theme name; a
                   // missing playlist or item shows an error toast and starts nothing.
                   case 4:
                   {
                       if (shareAllowed)
                       {
                           Intent shareIntent = null;

                           if (playlist != null)
                           {
                               final AudioItem audioItem = playlist.getItem(position);

                               if (audioItem != null)
                               {
                                   String shareString = describeTrack(audioItem);

                                   String shareText = (shareString.length() == 0 ?
                                                       getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor)) :
                                                       shareString);

                                   shareIntent = new Intent(Intent.ACTION_SEND);
                                   shareIntent.setType("text/plain");
                                   shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                               }
                               else
                               {
                                   int stringId = R.string.error_could_not_get_selected_item;
                                   Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                               }
                           }
                           else
                           {
                               int  stringId = R.string.error_no_playlist;
                               Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                           }

                           if (shareIntent != null)
                           {
                               startActivity(shareIntent);
                           }
                       }
                   }

                   break;

                   // Groups 14 and 15 both play the row and log a Play event.
                   case 14:	// Play
                   case 15:
                   {
                       playTrack(position);
                       analyticsEventName();
                       getActivityTitleForAnalytics();
                       Analytics.logEvent("Soundboard", "Play", "Audio269607");
                       break;
                   }

                   // Pause, like stop below, acts only when the pressed row is the current track
                   // of the playlist the service holds; for any other row nothing is sent.
                   case 16:	// Pause
                   {
                        if (audioService != null && playlist != null)
                        {
                            boolean currentTrackIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                            if (currentTrackIsPlaying)
                            {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                   }

                   case 17:   // Stop
                   {
                        if (audioService != null && playlist != null)
                        {
                            boolean currentTrackIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                            if (currentTrackIsPlaying)
                            {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                   }

                    // Rewinds a row. The current track is sought to 0 and its cache progress
                    // reset; any other row only has its cache progress reset, which needs a bound
                    // cache service. Rows are rebound only when something changed.
                    case 18:
                    {
                        boolean changed = false;

                        if (audioService != null && playlist != null)
                        {
                            boolean currentTrackIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                            if (currentTrackIsPlaying)
                            {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);

                                audioService.seekTo(0);

                                if (audioCacheService != null)
                                {
                                    audioCacheService.setCacheProgress(playlist.getUri(position), 0);
                                }

                                changed = true;
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setCacheProgress(playlist.getUri(position), 0);
                                changed = true;
                            }

                            if (changed)
                            {
                                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }

                   // Precaches remote, non-live items only. A bound cache service downloads
                   // directly; otherwise a DOWNLOAD intent with AUTOPLAY set to false starts the
                   // cache service to download without playing.
                   case 12:// Precache
                   {
                       if (playlist != null)
                       {
                           final AudioItem audioItem = playlist.getItem(position);

                           if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                           {
                               if (audioCacheService != null)
                               {
                                   audioCacheService.download(audioItem.uri);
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

                    case 13:			// Cache cancel
                    {
                        // Cancelling needs the bound cache service; without it the request is
                        // dropped.
                        if (playlist != null && audioCacheService != null)
                        {
                            final AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null)
                            {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    }

                    case 19:			// Cache delete
                    {
                        // Deleting works like precaching: a direct call when the cache service is
                        // bound, otherwise a DELETE intent that starts the cache service.
                        if (playlist != null)
                        {
                            final AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.deleteCache(audioItem.uri);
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

                    // Downloads a remote, non-live track and plays it when ready. The play intent
                    // for AudioService carries the row, player type, playlist id, manager action
                    // prefix and title, plus a nested load PendingIntent so the saved playlist
                    // file can be reloaded. That intent is then wrapped in its own PendingIntent,
                    // which is handed to the cache service together with the download.
                    case 11:			// Download or stream the item, then play it.
                    {
                        if (playlist != null)
                        {
                            final AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                            {
                                // Each PendingIntent gets a fresh request code because
                                // PendingIntents that differ only in their extras count as the
                                // same one. With flags 0, reusing a code would return an earlier
                                // intent still holding its old extras.
                                final int newRequestCode = IdGenerator.nextId();

                                Playlist autoPlayPlaylist = playlist;
                                String autoPlayTrack      = audioItem.title;

                                final Intent startServiceIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
                                startServiceIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX",         position);
                                startServiceIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                                
                                if (autoPlayPlaylist != null)
                                {
                                    startServiceIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID",            autoPlayPlaylist.id);
                                }
                                
                                // The playlist prefix is the prefix used by the Playlist Manager for its LOAD, SAVE and EXPAND actions.
                                
                                 startServiceIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",         Audio269607_PlaylistManager.getActionPrefix());

                                // The title extra is added only when the title is non-empty.
                                if (autoPlayTrack != null && !autoPlayTrack.isEmpty())
                                {
                                    startServiceIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", autoPlayTrack);
                                }

                                // Let the service reload the playlist through the PlaylistManager.

                                final Intent loadIntent = Audio269607_PlaylistManager.createLoadIntent(this, "Audio269607_playlist.json");

                                final PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                                startServiceIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                final PendingIntent tracklistClickedIntent = PendingIntent.getService(this, newRequestCode, startServiceIntent, 0);

                                // If no PendingIntent was obtained, an error toast is shown and no
                                // download starts.
                                if (tracklistClickedIntent != null)
                                {
                                    if (audioCacheService != null)
                                    {
                                        // Let the cache service handle the download and playback.
                                        audioCacheService.startDownload(audioItem.uri, false, true, tracklistClickedIntent);
                                    }
                                    else
                                    {
                                        // Download then play as soon as done.

                                        final Intent autoplayIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        autoplayIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI",            audioItem.uri);
                                        autoplayIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY",            true);
                                        autoplayIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT",     tracklistClickedIntent);
                                        startService(autoplayIntent);
                                    }

                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Soundboard", "Play", "Audio269607");
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        break;
                    }
                    default:
                    {
                        return super.onContextItemSelected(item);
                    }
               }

               return true;
           }

           return super.onContextItemSelected(item);
    }

    /**
     * Builds the listening-to text used for sharing. It is the title, followed by whichever of
     * album, artist and year are present, in brackets and separated by commas, then the URI for
     * remote items. For example, title T, artist X and year Y with no album give T (X, Y), plus a
     * space and the URI if remote. Without a title, the URI alone is used, or an empty string when
     * that is missing too.
     */
    private String describeTrack(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                final String album  = item.album;
                final String artist = item.artist;
                final String year   = item.year;

                final boolean albumPresent  = (album  != null && album.length()  > 0);
                final boolean artistPresent = (artist != null && artist.length() > 0);
                final boolean yearPresent   = (year   != null && year.length()   > 0);

                if (albumPresent || artistPresent || yearPresent)
                {
                    String metadata = title + " (";

                    if (albumPresent)
                    {
                        metadata += album;

                        if (artistPresent)
                        {
                            metadata += ", " + artist;

                            if (yearPresent)
                            {
                                metadata += (", " + year);
                            }
                        }
                        else if (yearPresent)
                        {
                            metadata += (", " + year);
                        }
                    }
                    else if (artistPresent)
                    {
                        metadata += artist;

                        if (yearPresent)
                        {
                            metadata += (", " + year);
                        }
                    }
                    else if (yearPresent)
                    {
                        metadata += year;
                    }

                    metadata += ")";

                    title = metadata;
                }

                description = (item.isRemote() ? (title.length() > 0 ? (title + " " + item.uri) :
                                                                             (            item.uri)) :
                                                                             title);
            }
            else    // Fall back on URL only.
            {
                description = ((item.uri != null && item.uri.length() > 0) ? item.uri : "");
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Managed dialogs: the activity calls this once per id until removeDialog(id), and calls
     * onPrepareDialog before every showing. Id 2 inflates the track info view and keeps it in
     * trackInfoView for onPrepareDialog; its OK and cancel both clear showingTrackInfo. Id 3 is an
     * indeterminate progress dialog whose cancel stops the lookup. Other ids go to the base class.
     */
    @Override    protected Dialog onCreateDialog(int id)
    {
           Dialog dialog = null;

           switch (id)
           {
               case 2:		// Track info dialog.
               {
                   trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                   dialog = new android.support.v7.app.AlertDialog.Builder(this)
                   .setTitle(R.string.track_info_dialog_title)
                   .setView(trackInfoView)
                   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                   {
                       public void onClick(DialogInterface dialog, int whichButton)
                       {
                           showingTrackInfo = false;
                       }
                   })
                   .setOnCancelListener(new DialogInterface.OnCancelListener()
                   {
                       public void onCancel(DialogInterface dialog)
                       {
                           showingTrackInfo = false;
                       }
                   })
                  .create();

                  break;
               }

               case 3: // Progress bar dialog.
               {
                   final ProgressDialog progressDialog = new ProgressDialog(this);
                   dialog = progressDialog;

                   if (progressDialog != null)
                   {
                       progressDialog.setMessage(getString(R.string.getting_track_info));
                       progressDialog.setIndeterminate(true);

                       progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                       {
                           public void onCancel(DialogInterface dialog)
                           {
                              // Cancelling does something only while a lookup task is recorded.
                              if (trackInfoTask != null)
                              {
                                  trackInfoTask.cancel(true);
                                  trackInfoTask = null;

                                  pendingTrackItem = null;

                                  removeDialog(3);  // Dismiss the progress dialog.
                              }
                           }
                       });
                   }

                   break;
               }

               default:
               {
                   dialog = super.onCreateDialog(id);
                   break;
               }
           }

           return dialog;
    }

    /**
     * Runs before each showing. For id 2 it fills the track info view from the trackInfo fields,
     * hiding a section's heading, line view and text together when its value is null or empty. For
     * id 3 it starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
           super.onPrepareDialog(id, dialog);

           switch (id)
           {
               case 2:	// Show the track info.		
               {
                   // The views are filled only while showingTrackInfo is set; otherwise the dialog
                   // keeps whatever it last showed.
                   if (showingTrackInfo && trackInfoView != null)
                   {
                       TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                       if (titleView != null)
                       {
                           // An empty or null title shows the track_has_no_title text instead.
                           titleView.setText( (trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
                                                                   trackInfoTitle :
                                                                   getString(R.string.track_has_no_title)) );
                       }

                       View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                       View artistLineView    = trackInfoView.findViewById(R.id.artist_line);
                       TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                       if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                       {
                           if (artistHeadingView != null)
                           {
                               artistHeadingView.setVisibility(View.VISIBLE);
                           }

                           if (artistLineView != null)
                           {
                               artistLineView.setVisibility(View.VISIBLE);
                           }

                           if (artistTextView != null)
                           {
                               artistTextView.setText(trackInfoArtist);
                               artistTextView.setVisibility(View.VISIBLE);
                           }
                       }
                       else
                       {
                           if (artistHeadingView != null)
                           {
                               artistHeadingView.setVisibility(View.GONE);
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

                       View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                       View albumLineView    = trackInfoView.findViewById(R.id.album_line);
                       TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                       if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                       {
                           if (albumHeadingView != null)
                           {
                               albumHeadingView.setVisibility(View.VISIBLE);
                           }

                           if (albumLineView != null)
                           {
                               albumLineView.setVisibility(View.VISIBLE);
                           }

                           if (albumTextView != null)
                           {
                               albumTextView.setText(trackInfoAlbum);
                               albumTextView.setVisibility(View.VISIBLE);
                           }
                       }
                       else
                       {
                           if (albumHeadingView != null)
                           {
                               albumHeadingView.setVisibility(View.GONE);
                           }

                           if (albumLineView != null)
                           {
                               albumLineView.setVisibility(View.GONE);
                           }

                           if (albumTextView != null)
                           {
                               albumTextView.setVisibility(View.GONE);
                           }
                       }

                       View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                       View yearLineView    = trackInfoView.findViewById(R.id.year_line);
                       TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                       if (trackInfoYear != null && trackInfoYear.length() > 0)
                       {
                           if (yearHeadingView != null)
                           {
                               yearHeadingView.setVisibility(View.VISIBLE);
                           }

                           if (yearLineView != null)
                           {
                               yearLineView.setVisibility(View.VISIBLE);
                           }

                           if (yearTextView != null)
                           {
                               yearTextView.setText(trackInfoYear);
                               yearTextView.setVisibility(View.VISIBLE);
                           }
                       }
                       else
                       {
                           if (yearHeadingView != null)
                           {
                               yearHeadingView.setVisibility(View.GONE);
                           }

                           if (yearLineView != null)
                           {
                               yearLineView.setVisibility(View.GONE);
                           }

                           if (yearTextView != null)
                           {
                               yearTextView.setVisibility(View.GONE);
                           }
                       }

                       View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                       View shoutcastLineView    = trackInfoView.findViewById(R.id.shoutcast_line);
                       TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                       if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                       {
                           if (shoutcastHeadingView != null)
                           {
                               shoutcastHeadingView.setVisibility(View.VISIBLE);
                           }

                           if (shoutcastLineView != null)
                           {
                               shoutcastLineView.setVisibility(View.VISIBLE);
                           }

                           if (shoutcastTextView != null)
                           {
                               shoutcastTextView.setText(trackInfoShoutcast);
                               shoutcastTextView.setVisibility(View.VISIBLE);
                           }
                       }
                       else
                       {
                           if (shoutcastHeadingView != null)
                           {
                               shoutcastHeadingView.setVisibility(View.GONE);
                           }

                           if (shoutcastLineView != null)
                           {
                               shoutcastLineView.setVisibility(View.GONE);
                           }

                           if (shoutcastTextView != null)
                           {
                               shoutcastTextView.setVisibility(View.GONE);
                           }
                       }

                       View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                       View descriptionLineView    = trackInfoView.findViewById(R.id.description_line);
                       TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                       if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                       {
                           if (descriptionHeadingView != null)
                           {
                               descriptionHeadingView.setVisibility(View.VISIBLE);
                           }

                           if (descriptionLineView != null)
                           {
                               descriptionLineView.setVisibility(View.VISIBLE);
                           }

                           if (descriptionTextView != null)
                           {
                               descriptionTextView.setText(trackInfoDescription);
                               descriptionTextView.setVisibility(View.VISIBLE);

                               final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                               if (scrollView != null)
                               {
                                   // The scroll is posted because the text has just been set and
                                   // not yet laid out, and ScrollView.scrollTo clamps to the
                                   // current content height.
                                   scrollView.post(new Runnable()
                                   {
                                       public void run()
                                       {
                                           scrollView.scrollTo(0, trackInfoScrollY);
                                       }
                                   });
                               }
                           }
                       }
                       else
                       {
                           if (descriptionHeadingView != null)
                           {
                                descriptionHeadingView.setVisibility(View.GONE);
                           }

                           if (descriptionLineView != null)
                           {
                                descriptionLineView.setVisibility(View.GONE);
                           }

                           if (descriptionTextView != null)
                           {
                                descriptionTextView.setVisibility(View.GONE);
                           }
                       }
                   }
                   break;
               }

               case 3:	// Fetch the track info while the progress dialog is showing.
               {
                   // The lookup kind follows the item. A live stream uses StreamInfoTask on its
                   // URI unless isNewHtml rejects the URI, an asset is read through
                   // AssetTrackInfoTask, and anything else goes to StreamTrackInfoTask with the
                   // URI. Each task reports to a callback built with this activity and the item.
                   if ((pendingTrackItem != null))
                   {
                        final AudioItem trackItem = pendingTrackItem;

                        if (trackItem.type.isLiveStream())
                        {
                            // A null URI, or one equal to lastBadHtml, skips the lookup and shows
                            // the title-only dialog at once.
                            if (!isNewHtml(trackItem.uri))
                            {
                                showTrackInfo(trackItem, DownloadResult.empty());
                            }
                            else
                            {
                                pendingTrackItem = trackItem;

                                 final Downloader.DownloadListener receiver = new Audio269607TrackDownloadListener(this, trackItem);

                                final StreamInfoTask newTrackInfoTask = new StreamInfoTask(receiver);

                                trackInfoTask = newTrackInfoTask;

                                newTrackInfoTask.execute(new String[] { trackItem.uri });
                           }
                       }
                       else if (trackItem.isAsset())
                       {
                           pendingTrackItem = trackItem;

                           final TrackInfoCallback receiver = new Audio269607TrackInfoLoadedCallback(this, trackItem);

                           final AssetTrackInfoTask newTrackInfoTask = new AssetTrackInfoTask(receiver);
                           trackInfoTask = newTrackInfoTask;
                           
                           try
                           {
                                String trackPathName = trackItem.uri;
                                String trackFolder   = (playlist != null ? playlist.folder : null);
                                
                                // A non-empty playlist folder is prefixed to the asset name; for
                                // example, folder sounds and URI a.mp3 open sounds/a.mp3.
                                if (trackFolder != null && !"".equals(trackFolder))
                                {
                                    trackPathName = (trackFolder + '/' + trackPathName);
                                }
                                
                                // openFd throws an IOException when the asset is missing or is
                                // stored compressed in the APK.
                                newTrackInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(trackPathName) });
                            }
                            catch (IOException ioe)
                            {
                                // On failure, the lookup state is cleared and the title-only
                                // dialog is shown instead.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                         public void run()
                                         {
                                              showTrackInfo(trackItem, DownloadResult.empty());
                                         }
                                      });
                                }
                            }
                       
                        }
                        else
                        {
                            pendingTrackItem = trackItem;

                            final TrackInfoCallback receiver = new Audio269607TrackInfoLoadedCallback(this, trackItem);

                            StreamTrackInfoTask newTrackInfoTask = new StreamTrackInfoTask(receiver);

                            trackInfoTask = newTrackInfoTask;

                            newTrackInfoTask.execute(new String[] { trackItem.uri });
                        }
                    }
                    else
                    {
                        // With nothing pending, for example a progress dialog restored after its
                        // lookup finished, the dialog is removed. The removal is posted because
                        // this code runs while the dialog is being prepared.
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                public void run()
                                {
                                     removeDialog(3); // The track info progress dialog.
                                }
                            });
                        }
                    }

                    break;
               }
           }
    }

    //--------------------------------------------------------------------------------
    // Methods for LifeCycle (e.g., onCreate(), onPause(), etc.)
    //--------------------------------------------------------------------------------

    @Override    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio269607_activity_title);

        // The recycler is used without a null check, so the layout must contain it.
        // setHasFixedSize tells it that adapter changes do not alter its own size, so it can skip
        // re-measuring itself.
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (themeColor == -1)
        {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        boolean trackInfoPending;

        // On recreation, the track info state comes back from the bundle. A saved pendingTrackItem
        // marks the lookup as still pending even if the info dialog was not open yet.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml      = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Only a saved non-null status text is shown again.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction      = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable     = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // Launching with an AutoPlayTrack extra asks for that row to play once the service is
            // connected.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // If the playlist manager is already loading, for example after recreation during a load,
        // no second load is started. The result still arrives as a broadcast, and the spinner is
        // shown again if the manager is expanding.
        if (!Audio269607_PlaylistManager.isLoading(this))
        {
            // An expandable playlist is loaded from its saved JSON file through the manager.
            // Otherwise the playlist is built right here from the four resource arrays and shown
            // at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269607_track_types, R.array.Audio269607_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);  // 24 hours, or no age limit while restoring track info.
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio269607/playlist_34";

                Playlist.PlaylistExpander filledExpander = expander.addTracks(this, R.array.Audio269607_track_files,
                                                                              R.array.Audio269607_track_titles,
                                                                              R.array.Audio269607_track_descriptions,
                                                                              R.array.Audio269607_track_types);
                filledExpander.source         = Playlist.PlaylistSource.MANUAL;
                filledExpander.shuffleMode    = currentShuffleMode();
                filledExpander.repeatMode     = currentRepeatMode();
                filledExpander.className      = getClass().getName();

                playlist = filledExpander.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start, the expandable and refresh flags are computed here; on recreation
            // they have already come from the bundle.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio269607_track_types, R.array.Audio269607_track_files);
            }

            if (Audio269607_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null)
        {
            // The starting rotation is the value onPause compares against.
            displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * The share action stays only when shareMenuShown is set. The refresh action stays only when
     * needRefreshAction is set, and in that case a spinner requested before the menu existed is
     * started now. The base class overload that takes the inflater finishes the menu.
     */
    @Override    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareMenuShown)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
             menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                 showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * didSomething stays false for items not handled here, which are then passed to the base
     * class.
     */
    @Override		public boolean onOptionsItemSelected(MenuItem item)
    {
           boolean didSomething = false;

           switch (item.getItemId())
           {
               case R.id.goto_current_track:
               {
                   // Going to the current track only shows a no-current-track toast.
                   Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                   didSomething = true;

                   break;
               }

               case R.id.refresh:
               {
                    // The scroll position is saved before the rebuild, so refreshList can restore
                    // it afterwards.
                    saveScrollPosition();
                    expandPlaylist();
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Refresh", "Audio269607");
                    didSomething = true;
                    break;
               }

               case R.id.shuffle_mode_on:
               case R.id.shuffle_mode_off:
               {
			
                   if (item.getItemId() == R.id.shuffle_mode_on)
                   {
                       Playlist.ShuffleMode toSet = Playlist.ShuffleMode.SHUFFLE;
                   }
                   else
                   {
                       Playlist.ShuffleMode toSet = Playlist.ShuffleMode.SEQUENTIAL;
                   }

                    break;
               }

               case R.id.repeat_mode_single:
               case R.id.repeat_mode_off:
               case R.id.repeat_mode_all:
               {
                   // Each repeat entry takes effect only when a playlist exists, and setRepeatMode
                   // receives null text, so no toast appears.
                   Playlist.RepeatMode toSet = null;

                   if (item.getItemId() == R.id.repeat_mode_single)
                   {
                      if (playlist != null)
					  {
                             toSet = Playlist.RepeatMode.ONE_TRACK;
					  }
                   }
                   else if (item.getItemId() == R.id.repeat_mode_off)
                   {
                       if (playlist != null)
                       {
                           toSet = Playlist.RepeatMode.OFF;
                       }
                   }
                   else
                   {
                       if (playlist != null)
                       {
                           toSet = Playlist.RepeatMode.ALL_TRACKS;
                       }
                   }
				   
                   if (toSet != null)
                   {
                       didSomething = true;

                       setRepeatMode(toSet, null);
                   }

                   break;
               }

               case R.id.share:
               {
                    // Prefers the service's now-playing text, skipping the no_track placeholder,
                    // plus the URI of a remote current item. Without an active service, the
                    // current playlist row is described. An empty result falls back to the
                    // theme-name text.
                    String contextText = "";

                    if (audioService != null && audioService.isActive())
                    {
                        final String title = audioService.getNowPlayingText();

                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        {
                            contextText = getString(R.string.listening_to, title);
                        }

                        final AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null && audioItem.isRemote())
                        {
                            String urlText = (contextText.length() > 0 ?
                                                      (contextText + ' ' + audioItem.uri) :
                                                       audioItem.uri);
                            contextText = urlText;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        final AudioItem playlistItem = playlist.getCurrentItem();

                        contextText = describeTrack(playlistItem);
                    }

                    String shareText = (contextText.length() == 0 ?
                                               getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor)) :
                                               contextText);

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(shareIntent);
                    didSomething = true;
                    break;
               }


		   case R.id.stop:
           {
               // The stop item counts as handled even when no service is bound.
               didSomething = true;
               if (audioService != null)
               {
                   Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                   startService(intent);
               }

               break;
           }

           default:
           {
               break;
           }
        }

        return (didSomething || super.onOptionsItemSelected(item));
    }

    /**
     * Playback is stopped when the screen pauses with the same rotation it was created with. A
     * changed rotation means the activity is being recreated for the turn, so playback continues.
     */
    @Override		public void onPause()
    {
        super.onPause();

        if (audioService != null && audioService.isPlaying())
        {
            Display rotationSource = null;
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            if (wm != null)
            {
                rotationSource = wm.getDefaultDisplay();

                if (rotationSource != null)
                {
                    int rotation = rotationSource.getRotation();

                    // Stop playback unless the pause is caused by a rotation.
                    if (displayRotation == rotation)
                    {
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);        
                    }
                }
            }
        }

        // configChanging is cleared here because onRetainCustomNonConfigurationInstance, which
        // sets it, runs after onPause during a configuration change, so the flag is still true
        // when onDestroy checks it.
        saveScrollPosition();
        configChanging = false;
    }

    @Override		protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
           super.onRestoreInstanceState(savedInstanceState);
    }

    @Override    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override    public void onResume()
    {
        super.onResume();
    }

    /**
     * Called only when the activity is being recreated for a configuration change, so raising
     * configChanging here tells onDestroy and onUserLeaveHint not to stop playback.
     */
    @Override    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handles playback broadcasts only while the service is playing this playlist. STATE_CHANGED
     * rebinds all rows so the playing icon moves, POSITION_CHANGED moves the seek bar and the time
     * text, and ERROR shows the message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /** Called when the AudioService sends a broadcast */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            final boolean audioManagerServiceActive = isPlaylistPlaying();

            if (!audioManagerServiceActive)
            {
                return;     // Ignore broadcasts if our tracks are not being played!
            }

            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action))
            {
                final String  state      = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                final int playerType = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                if (adapter != null)
                {
                   adapter.notifyDataSetChanged();
                   
                }
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar == null) {
                    // The seek bar is looked up once and cached until onStop drops it.
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null)
                {
                    final int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);

                    if (audioService != null) {
                        // The maximum is refreshed from the service's duration on each position
                        // update, so a new track's length applies at once.
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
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
                final String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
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

    //--------------------------------------------------------------------------------
    // Brings the cache states of the playlist's tracks in line with the files and
    // with the player state.
    //--------------------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Everything is read through activity, which must be set before execute. The background
         * pass compares each row's cache record with the file on disk and with the player state.
         * It returns whether any record changed, so onPostExecute can rebind the rows.
         */
        Audio269607 activity;

        @Override
        protected Boolean doInBackground(Void... nothing)
        {
            boolean cacheChanged    = false;

            // Without both a playlist and a bound cache service there is nothing to sync, and
            // false is returned.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                final boolean storageAvailable = CachePreferences.isStorageAvailable();
                final boolean downloadAllowed  = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    final boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When another playlist is playing, the empty item is used, so no row counts
                    // as playing.
                    AudioItem serviceAudioItem = (playlistPlaying ?   activity.audioService.getCurrentItem() : AudioItem.empty());

                    int rowCount = activity.playlist.size();

                    // The loop checks isCancelled on each row, so the cancel from onStop ends it
                    // early.
                    for (int i = 0; i < rowCount && !isCancelled(); ++i)
                    {
                        final AudioItem rowItem = activity.playlist.getItem(i);

                        if (rowItem != null)
                        {
                            final String url = rowItem.uri;
                            final boolean rowItemPlaying = rowItem.isSameAs(serviceAudioItem);

                            final boolean hasCache =  activity.audioCacheService.isInCache(url);

                            // Make the cache state the same as the local state!

                            if (hasCache)
                            {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // A record flagged as downloaded loses the flag when its file is
                                // missing or storage is unavailable.
                                if (cacheItem.downloaded)
                                {
                                    boolean isValidFile = (storageAvailable && activity.audioCacheService != null &&
                                                           cacheItem.fileName != null && cacheItem.fileName.length() > 0) ?
                                                           new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists() : false;

                                    if (!isValidFile)
                                    {
                                        activity.audioCacheService.markDownloaded(url, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A record in state DOWNLOADED without the flag gets the flag
                                    // when its file exists, or drops to NONE when it does not.
                                    boolean isValidFile = (storageAvailable && activity.audioCacheService != null &&
                                                           cacheItem.fileName != null && cacheItem.fileName.length() > 0) ?
                                                           new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists() : false;

                                    if (isValidFile)
                                    {
                                        activity.audioCacheService.markDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }

                                // The state then decides the next step. Queued rows are started
                                // only when auto-download is enabled and the item is remote and
                                // not a live stream. A row marked playing or streaming that is not
                                // the service's current track of this playlist is set to STOPPED.
                                CacheItem.CacheState cacheItemState = cacheItem.state;

                                if (downloadAllowed && cacheItemState == CacheItem.CacheState.QUEUED)
                                {
                                    // Start queued URLs.

                                    if (rowItem.isRemote() && !rowItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(rowItem.uri);
                                    }
                                }
                                else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) &&

                                         (!playlistPlaying || !rowItemPlaying))
                                {
                                    // The URL is marked as playing or streaming although it is not
                                    // the track being played from this playlist.

                                    activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The row the service is playing gets STREAMING or PLAYING while it
                            // plays, or PAUSED while paused; a stopped player leaves it unchanged.
                            if (playlistPlaying && rowItemPlaying)
                            {
                                // If player is currently active...

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    cacheChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the player, only file checks are made, and continue skips records
                    // that already agree with the disk. For example, a downloaded record whose
                    // file is present changes nothing.
                    int rowCount = activity.playlist.size();

                    for (int i = 0; i < rowCount && !isCancelled(); ++i)
                    {
                        final AudioItem rowItem = activity.playlist.getItem(i);

                        if (rowItem != null)
                        {
                            final String url = rowItem.uri;

                            if (activity.audioCacheService.isInCache(url))
                            {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                boolean isValidFile = (storageAvailable && activity.audioCacheService != null &&
                                                       cacheItem.fileName != null && cacheItem.fileName.length() > 0) ?
                                                       new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists() : false;

                                if (cacheItem.downloaded)
                                {
                                    if (isValidFile)
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.markDownloaded(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (isValidFile)
                                    {
                                        activity.audioCacheService.markDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return cacheChanged;
        }

        @Override
        protected void onPostExecute(Boolean cacheChanged)
        {
            // Rows are rebound only when the pass finished without being cancelled and changed at
            // least one record.
            if (!isCancelled() && cacheChanged)
            {
                if (activity.mRecyclerView != null)
                {
                    // onPostExecute runs on the UI thread so call this directly.

                    RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override   protected void onCancelled()    { }
    }

    /**
     * Ticks the repeat submenu entry for the current mode; the OFF entry is the default when the
     * mode matches no case.
     */
    @Override
    public  boolean onPrepareOptionsMenu (Menu menu)
    {
           MenuItem item = menu.findItem(R.id.repeat_mode);

           if (item != null)
           {
               SubMenu  subMenu = item.getSubMenu();

               if (subMenu != null)
               {
                   Playlist.RepeatMode  repeatMode  = currentRepeatMode();
                  
                   int     repeatId = R.id.repeat_mode_off;
                   switch (repeatMode)
                   {
                       case OFF:           	 repeatId = R.id.repeat_mode_off;     break;
                       case ONE_TRACK:           repeatId = R.id.repeat_mode_single;  break;
                       case ALL_TRACKS:              	 repeatId = R.id.repeat_mode_all;     break;
                       default:                  break;
                   }

                   MenuItem repeatItem = subMenu.findItem(repeatId);
                   if (repeatItem != null)
                   {
                       repeatItem.setChecked(true);
                   }
               }
           }

           return super.onPrepareOptionsMenu(menu);
    }


   @Override
   protected void onUserLeaveHint()
   {
   	   // Leaving by Home or a similar user action stops playback, unless the activity is only
   	   // being recreated for a configuration change.
   	   if (audioService != null && !configChanging && audioService.isPlaying())
   	   {
   	       Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
           startService(intent);
   	   }
   }
  
    /**
     * For an expandable playlist, returning to the screen refreshes the ad and resumes from the
     * manager's last status. An expanded playlist is expanded again, and a saved one is loaded
     * from file with a one-day limit (1000 × 60 × 60 × 24 = 86400000 ms); other statuses do
     * nothing.
     */
    @Override    protected void onRestart()
    {    
           super.onRestart();
           
           if (playlistExpandable)
           {
        	    AdManager.refresh();

               PlaylistStatus status = Audio269607_PlaylistManager.readStatus(this);
               
               if (status == PlaylistStatus.EXPANDED)
               {
                   expandPlaylist();
               }
               else if (status == PlaylistStatus.SAVED)
               {
                   loadPlaylist((1000 * 60 * 60 * 24));// 24 hours in milliseconds
               }
           }
    }

    //--------------------------------------------------------------------------------
    //
    //  Playlist Manager Methods
    //
    //--------------------------------------------------------------------------------

    /**
     * Hands a newly loaded playlist to the service, keeping the service's current track
     * when the service is playing an equal playlist.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // When the service's playlist does not match the current one but is the same playlist as
        // the new list, the service's position is carried over. Its index is kept if it still
        // points at the service's current item; otherwise that item is looked up in the new list,
        // first as an item and then by URI. For example, with index -1 and the current item's URI
        // at row 5 of the new list, row 5 becomes current. A service holding a different playlist
        // is left untouched.
        if (audioService != null && newPlaylist != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);

                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The service's playback state is copied to the new list before that list replaces
                // the service's playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's playlist with
     * the current repeat and shuffle modes, hand it to the service and refresh the list; LOADED
     * also saves it, and EXPANDED also hides the spinner. NOT_LOADED falls back to expanding from
     * the resource arrays, and an ERROR carrying ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (("com.dranenix.voicesofmlbb.Audio269607.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)))
            {
                // Move the service to the new playlist.

                final boolean audioManagerServiceActive = (audioService != null && (audioService.getPlaylist() == null ||
                                                           audioService.getPlaylist().isSamePlaylist(playlist)));

                final Playlist.RepeatMode  repeatMode  = currentRepeatMode();
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // audioManagerServiceActive was computed from the previous playlist, before the
                // assignment below replaces it. It is true when the service holds no playlist or
                // the same playlist.
                final Playlist incomingList = Audio269607_PlaylistManager.getCurrentPlaylist();

                if (incomingList != null)
                {
                    playlist = incomingList;
                    playlist.repeatMode  = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (audioManagerServiceActive)
                    {
                        // Update the service playlist only if the active list
                        // is the one currently in the service.
                        
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if (("com.dranenix.voicesofmlbb.Audio269607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)))
            {
                // The playlist could not be loaded, so build it again.

                expandPlaylist();
            }
            else if (("com.dranenix.voicesofmlbb.Audio269607.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)))
            {
                final boolean audioManagerServiceActive = (audioService != null && (audioService.getPlaylist() == null ||
                                                           audioService.getPlaylist().isSamePlaylist(playlist)));

                final Playlist.RepeatMode  repeatMode  = currentRepeatMode();
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                final Playlist incomingList = Audio269607_PlaylistManager.getCurrentPlaylist();

                if (incomingList != null)
                {
                    playlist = incomingList;
                    playlist.repeatMode  = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();

                    if (audioManagerServiceActive)
                    {
                        // Update the service playlist only if the active list
                        // is the one currently in the service.

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                hideRefreshProgress();
            }
            else if (("com.dranenix.voicesofmlbb.Audio269607.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)))
            {
            }
            else if ("com.dranenix.voicesofmlbb.Audio269607.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String status = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // Enum.valueOf throws IllegalArgumentException if the status string names no
                    // PlaylistStatus constant.
                    final PlaylistStatus playlistStatus = Enum.valueOf(PlaylistStatus.class, status);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING: hideRefreshProgress();  break;
                        default:              break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast for
     * PlaylistManagerReceiver; the age limit in milliseconds is passed on as given.
     */
    private void loadPlaylist(final long maxPlaylistAgeMillis)
    {
        // Start the PlaylistManager service to load the playlist.

        Intent loadIntent = new Intent("com.dranenix.voicesofmlbb.Audio269607.PlaylistManager.action.LOAD", null, this, Audio269607_PlaylistManager.class);

        loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
        
        loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",          "Audio269607_playlist.json");
        startService(loadIntent);
    }

    @Override    public void onStart()
    {
           super.onStart();

           playerType = PodcastPreferences.getPlayerType(this);

           // Binds only when the service is neither bound nor being bound, so returning to the
           // screen does not stack binds. The connection callback then reconciles the playlists
           // and runs any pending auto-play.
           if (!serviceBound && !serviceBinding)
           {
               serviceBinding = true;

               final Intent playIntent  = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
       
               bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
           }

           // Each receiver is registered once, on the local broadcast manager, and onStop undoes
           // the registration.
           if (audioServiceReceiver == null)
           {
               IntentFilter statusIntentFilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
                            statusIntentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
                            statusIntentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
                            statusIntentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
                            statusIntentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
                            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

               audioServiceReceiver = new AudioServiceReceiver();

               if (audioServiceReceiver != null)
               {
                   localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
               }
           }

           if (ringtoneReceiver == null)
           {
               IntentFilter ringtoneIntentFilter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
                            ringtoneIntentFilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
                            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

               ringtoneReceiver = new SetRingtoneReceiver();

               if (ringtoneReceiver != null)
               {
                   localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
               }
           }

           if (playlistReceiver == null)
           {
                IntentFilter playlistFilter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269607.PlaylistManager.broadcast.PLAYLIST_LOADED");
                             playlistFilter.addAction("com.dranenix.voicesofmlbb.Audio269607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                             playlistFilter.addAction("com.dranenix.voicesofmlbb.Audio269607.PlaylistManager.broadcast.PLAYLIST_SAVED");
                             playlistFilter.addAction("com.dranenix.voicesofmlbb.Audio269607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                             playlistFilter.addAction("com.dranenix.voicesofmlbb.Audio269607.PlaylistManager.broadcast.ERROR");
                             playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

                playlistReceiver = new PlaylistManagerReceiver();

                if (playlistReceiver != null)
                {
                     localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
                }
           }

    }

    @Override    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on leaving, unless the manager is already saving it.
        if (playlistExpandable && !(Audio269607_PlaylistManager.isSaving(this)))
        {
             savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            // The sync task is cancelled first; its loop checks isCancelled on each row.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            // Unbinding is paired with resetting both flags, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound   = false;
            serviceBinding = false;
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

        // Cached views are dropped so they are looked up again after the screen restarts.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override    public void onDestroy()
    {
        // Playback stops when the activity is finished for good, but not when it is recreated for
        // a configuration change.
        if (audioService != null && !configChanging && audioService.isPlaying())
        {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }

        // A running lookup is cancelled so it does not report to a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Created while the activity is constructed on the main thread, so work posted to it runs on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    @Override    public void onSaveInstanceState(Bundle savedInstanceState)
    {
           super.onSaveInstanceState(savedInstanceState);

           // The keys written here must match those read in onCreate, including LastBad7Html.
           if (pendingTrackItem != null)
           {
               savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
           }

           savedInstanceState.putString("LastBad7Html", lastBadHtml);
           savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
           // The scroll position is read from the live dialog view only while the dialog is
           // showing; otherwise none is saved and onCreate falls back to 0.
           if (showingTrackInfo && trackInfoView != null)
           {
               final View scrollView = trackInfoView.findViewById(R.id.scrollview);
               if (scrollView != null)
               {
                   trackInfoScrollY = scrollView.getScrollY();
                   savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
               }
           }

           savedInstanceState.putString("TrackInfoTitle",       trackInfoTitle);
           savedInstanceState.putString("TrackInfoAlbum",       trackInfoAlbum);
           savedInstanceState.putString("TrackInfoArtist",      trackInfoArtist);
           savedInstanceState.putString("TrackInfoYear",        trackInfoYear);
           savedInstanceState.putString("TrackInfoShoutcast",    trackInfoShoutcast);
           savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

           savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
           savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
           savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

           savedInstanceState.putString("StatusText", statusText);
    }

    //--------------------------------------------------------------------------------
    // Animation that switches textView visibility between View.INVISIBLE and View.VISIBLE
    //--------------------------------------------------------------------------------

    private BlinkTimer blinkTask = new BlinkTimer(
        new Runnable()
        {
           // Each run flips the time text between visible and invisible, so repeated runs make it
           // blink; nothing happens before the view has been looked up.
           public void run()
           {
               if (currentTimeView != null)
               {
                   currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
                                                              : View.INVISIBLE);
                   blinkVisible = !blinkVisible;
               }
           }
        });

    // Updates the seek bar and the time text once a second while playing.

    private Runnable progressUpdater = new Runnable()
    {
       public void run()
       {
           // Needs the service and the cached seek bar. A position of -1 means the service has
           // none, so the bar is set to -1 and the time reads 0:00. The runnable reposts itself
           // after 1000 ms only while playing, so it stops on pause or stop and must be posted
           // again to restart.
           if (audioService != null)
           {
               if (seekBar != null)
               {
                   final int progressPosition = audioService.getCurrentPosition();

                   if (progressPosition != -1)
                   {
                       seekBar.setProgress(progressPosition);
                       setTimeText(TimeFormatter.format(progressPosition));
                   }
                   else
                   {
                       seekBar.setProgress(progressPosition);
                       setTimeText("0:00");
                   }

                   final boolean playing = audioService.isPlaying();

                   if (playing)
                   {
                       seekBar.postDelayed(progressUpdater, 1000);
                   }
               }
           }
       }
    };

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void resetTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void prepareTrackInfoDialog()
    {
        // removeDialog discards the cached dialog, so onCreateDialog inflates a new trackInfoView
        // the next time dialog 2 is shown.
        removeDialog(2);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void refreshTrackInfoView()
    {
        // onPrepareDialog scrolls the description to this value when the dialog is shown.
        trackInfoScrollY = 0;
    }
}
