/*
 * Runs a soundboard screen in which a RecyclerView lists a playlist, and taps and context-menu
 * picks become intents for an audio service, a cache service, a playlist manager service and a
 * ringtone-setting service. Local broadcasts from those services flow back to redraw rows, the
 * seek bar and the status text. The playlist is either built at once from resource arrays or, when
 * those arrays need expanding, loaded or expanded by the playlist manager and delivered through
 * its PLAYLIST_* broadcasts, after which it is handed to the audio service. onStart binds the
 * audio service and registers the receivers and onStop undoes both, so audioService, the playlist
 * and the receivers are shared state whose lifetime follows that pair. Setting a sound is a chain
 * carried by permissionRequestCode and pendingTrackIndex: write-settings consent, then the storage
 * permission, then setAsSound.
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

import com.dranenix.voicesofmlbb.Playlist.RepeatMode;
import com.dranenix.voicesofmlbb.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that is also the adapter's row-click and context-menu listener, so row positions arrive
 * here as plain indices into the playlist.
 */
public class Audio451223 extends AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	/**
	 * Dialog ids for showDialog; onCreateDialog switches on the literals 2 and 3, so these values
	 * and those cases must stay in step.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_LOADING_TRACK_INFO = 3;

	/**
	 * Set to the theme colour from ThemeHelper.getThemeColor in onCreate; -1 means not yet set. It
	 * is passed to ThemeHelper.getThemeName to build the fallback share text.
	 */
	int stationId = -1;
    
    /**
     * In-process broadcast manager; every receiver here is registered with it in onStart, so only
     * broadcasts sent through the same manager reach them.
     */
    private LocalBroadcastManager broadcastManager;
    
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
    
    /**
     * Last toolbar swatch colour reported by the base class; a reported -1 keeps the previous
     * value.
     */
    private int toolbarSwatchColor;
    private int swatchUnset = 0xdfffffff;
    private int swatchUnsetAlt = 0xdfffffff;
    
    private Playlist playlist;
    /**
     * True when Playlist.isExpandable reports that the track resource arrays must be expanded by
     * the playlist manager. In that case the playlist arrives by broadcast, is saved in onStop and
     * is reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the audio service exist; cleared by
	 * updateAdapter or onServiceConnected, whichever can act on it.
	 */
	private boolean autoPlayPending;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is requested before the refresh menu item exists, so
     * onCreateOptionsMenu can start it later. It is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh menu item is kept in the toolbar; set from playlistExpandable.
     */
    private boolean needsRefresh;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private static boolean firstLaunch = true;
	
	private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
	/**
	 * Compared with a live stream's URI by isNewErrorHtml to decide whether its info is fetched;
	 * saved and restored under the key LastBad7Html.
	 */
	volatile String lastErrorHtml;
	/**
	 * serviceBound follows the audio connection callbacks, and cacheBound follows the cache
	 * connection callbacks.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound = false;
    /**
     * Set when bindService is called, so a second onStart before the connection arrives does not
     * bind again; reset in onStop after unbinding.
     */
    private boolean bindRequested = false;
	/**
	 * Display rotation captured in onCreate; onPause compares the current rotation with it to tell
	 * a rotation apart from the user leaving.
	 */
	private int initialRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; used up by
	 * updateAdapter or onServiceConnected.
	 */
	private int autoPlayTrack = -1;
	private PlaylistHolder cacheListener;
	
	private static AndromoActivity.ParentChecker parentChecker = 
		new AndromoActivity.ParentChecker();
	
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause; while it is true,
     * onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean configChanging;
    
    /**
     * Last status or error text, kept so onSaveInstanceState can store it and onCreate can show it
     * again.
     */
    private String         statusText;
    private SeekBar        seekBar;
    private TextView       currentTimeView;
    private TextView       trackTitleView;
    /**
     * Visibility that the blink timer applies on its next run.
     */
    private boolean        currentTimeVisible = false;
    
    /**
     * True while the track info dialog is open. It is saved, and a recreated activity seeing it
     * loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * View inflated for the info dialog in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Texts shown by the info dialog. showTrackInfo writes them, and onSaveInstanceState and
     * onCreate carry them across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched, or null. It is saved as a Parcelable so a recreated
     * activity knows a lookup was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task; cancelled by the loading dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll of the info dialog's scroll view, restored after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Feature switches read both when building the context menu and again when handling its items.
     */
    private boolean alarmEnabled = true;
	private boolean notificationEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean shareEnabled = false;
	/**
	 * When true the share menu entry is shown as a toolbar action; otherwise it is removed from
	 * the menu.
	 */
	private boolean showShareAction = false;
	
	/**
	 * Replaced by the value from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Single toast reused by setRepeatMode, so quick taps replace the message instead of queuing
	 * new toasts.
	 */
	private Toast toast = null;
	
	/**
	 * Pending sound-setting request: the event code (1 ringtone, 2 notification, 3 alarm, matching
	 * the context-menu group ids) and the track index. -1 in both means nothing is pending, and
	 * each end of the permission flow resets both.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	
	@Override
	public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource and are given to the base class.
        return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the key material.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * @return False, meaning this activity does not do custom work to handle window color.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
    /**
     * @return True, meaning the toolbar is enabled for this activity.
     */
	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio451223_activity_title);
	}

    private static String getAnalyticsEventName() {
        // The activity type lowercased plus a suffix, which gives soundboard_event.
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Informs the AndromoActivity base class that this activity is not a detail activity.
     * 
     * @return False, meaning this activity is not a detail activity.  
     */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// The saved fields are read back in onCreate, so nothing else is restored here.
		super.onRestoreInstanceState(savedInstanceState);
	}

	  /**
	   * Builds the share text for an item. A title with details gives title (artist, album, year)
	   * and leaves out missing parts: title Intro with album Live and no artist or year gives
	   * Intro (Live). A remote item gets a space and its URI appended. With no title the URI alone
	   * is used, and with no item or URI the inner text is empty. The result always goes through
	   * the listening_to format string.
	   */
	  private String buildListeningText(AudioItem item) {
	    	String listeningTo = "";
	    	if (item != null) {
		    	String trackTitle = item.title;
		    	if (trackTitle != null && trackTitle.length() > 0) {
		        	String trackArtist = item.artist;
		        	String trackAlbum = item.album;
		        	String trackYear = item.year;
		        	boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
		        	boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
		        	boolean hasYear = trackYear != null && trackYear.length() > 0;
		        	// The parentheses are opened only when at least one detail exists, so no empty
		        	// () is produced.
		        	if (hasArtist || hasAlbum || hasYear) {
		        		listeningTo = trackTitle + " (";
		        		if (hasArtist) {
		        			listeningTo += trackArtist;
		        			if (hasAlbum) {
		        				listeningTo += ", " + trackAlbum;
		        			}
		        			if (hasYear) {
		        				listeningTo += ", " + trackYear;
		        			}
		        		} else if (hasAlbum) {
		        			listeningTo += trackAlbum;
		        			if (hasYear) {
		        				listeningTo += ", " + trackYear;
		        			}
		        		} else if (hasYear) {
		        			listeningTo += trackYear;
		        		}
		        		listeningTo += ")";
		        	} else {
		        	    listeningTo = trackTitle;
		        	}
		    		// Remote items also carry their URI, so the shared text points at the stream.
		    		if (item.isRemote()) {
		    			if (listeningTo.length() > 0) {
		    				listeningTo += " ";
		    			}
		    			listeningTo += item.uri;
		    		}
		    	} else {
		    		String urlText = item.uri;
		    		if (urlText != null && urlText.length() > 0) {
		    			listeningTo = item.uri;
		    		}
		    	}
	    	}
	    	return getString(R.string.listening_to, listeningTo);
	    }
        
		/**
		 * Reached once write-settings access exists. The request is stored first so the
		 * asynchronous permission callback can finish it. If storage write access is already
		 * granted, the sound is set at once. Otherwise the system request uses eventCode as its
		 * request code, which is how onRequestPermissionsResult knows which sound type to set.
		 */
		private void requestStoragePermission(int eventCode, int trackIndex) {
			permissionRequestCode = eventCode;
			pendingTrackIndex = trackIndex;
		    int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, 
		        Manifest.permission.WRITE_EXTERNAL_STORAGE);
	
		    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
		    	// When the user has declined before, the reason is shown first. Only the OK button
		    	// goes on to the system request; any other button, or cancelling, drops the
		    	// pending request.
		    	if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		    		showConfirmDialog(getString(R.string.file_save_permission_request), 
		    				new DialogInterface.OnClickListener() {
		    					@Override
		    					public final void onClick(DialogInterface dialog, int which) {
		    				        switch (which) {
		    				        case DialogInterface.BUTTON_POSITIVE:
		    							// Passes the stored code, which onRequestPermissionsResult
		    							// receives back as its request code.
		    							ActivityCompat.requestPermissions(Audio451223.this, 
		    		    					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
		    		    	                permissionRequestCode);
		    				            break;
		    				        case DialogInterface.BUTTON_NEGATIVE:
		    				        default:
		    							permissionRequestCode = -1;
		    							pendingTrackIndex = -1;
		    							break;     
		    				        }
		    					}
		    				},
					    		new DialogInterface.OnCancelListener() {
		    					@Override
		    					public final void onCancel(DialogInterface dialog) {
	    							permissionRequestCode = -1;
	    							pendingTrackIndex = -1;
		    					}
		    				});
		    	} else {
		    		ActivityCompat.requestPermissions(this, 
	    					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
	    	                eventCode);
		    	}
		    } else {
		    	int ringtoneType;
		    	// Event codes outside 1 to 3 set nothing, but the pending request is still
		    	// cleared.
		    	switch (eventCode) {
		    	case 1:
		    		ringtoneType = RingtoneManager.TYPE_RINGTONE;
		    		setAsSound(trackIndex, ringtoneType);
		    		break;
		    	case 2:
		    		ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
		    		setAsSound(trackIndex, ringtoneType);
		    		break;
		    	case 3:
		    		ringtoneType = RingtoneManager.TYPE_ALARM;
		    		setAsSound(trackIndex, ringtoneType);
		    		break;
		    	}
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
		    }
		}

		// Asks the user to allow changing system settings before a sound can be set.
		private void requestWriteSettings(int eventCode, int trackIndex) {
			// OK opens the system write-settings screen for this package with request code 50, and
			// onActivityResult then checks access again. Any other outcome clears the pending
			// request.
			permissionRequestCode = eventCode;
			pendingTrackIndex = trackIndex;
			showConfirmDialog(getString(R.string.write_settings_permission_request), 
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
		}

		private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, 
				DialogInterface.OnCancelListener cancelListener) {
			// The same click listener is attached to both buttons, so callers switch on which to
			// tell OK from Cancel. Dismissing by back or by touching outside goes to
			// cancelListener instead.
			new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
					.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
		}

		@Override  
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        // Request code 50 comes from the write-settings screen, which returns no usable
	        // result, so access is checked again. If it is now granted and a request is pending,
	        // the flow moves on to the storage permission step; otherwise the pending request is
	        // dropped. Every request code also reaches the superclass.
	        switch (requestCode) {
	        case 50:
	        	if (canWriteSettings()) {
	        		if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
	        			requestStoragePermission(permissionRequestCode, pendingTrackIndex);
	        		}
	        	} else {
		    		permissionRequestCode = -1;
		    		pendingTrackIndex = -1;	        		
	        	}
        		break;
        	}
	    	super.onActivityResult(requestCode, resultCode, data);
		}
		
		@Override
		public void onBackPressed() {
			super.onBackPressed();
		}
		
	    @Override
		public void onClick(View view) {
			// Play, pause and stop are sent to the service as start-service intents and do nothing
			// until the service is bound. Previous and next act on the service only when it holds
			// this playlist; otherwise they just move the local current index and redraw the rows.
			if (view != null) {
				int id = view.getId();
				if (id == R.id.play) {
					if (audioService != null) {
						// The service is given this playlist before the play intent, so the track
						// index refers to it; index 0 is sent when there is no playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
			            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			            startIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", 
			            		playlist != null ? playlist.getCurrentIndex() : 0);
			            startIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
			            startService(startIntent);
						getAnalyticsEventName();
			    	    getActivityTitleForAnalytics();
			            Analytics.logEvent(getActivityTypeForAnalytics(), "Play", "Audio451223");
					}
				} else if (id == R.id.pause) {
					if (audioService != null) {						
			            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			            startService(pauseIntent);
					}
				} else if (id == R.id.stop) {
					if (audioService != null) {						
			            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			            startService(stopIntent);
					}
				} else if (id == R.id.prev) {
					// Skipping in the service would move a different playlist, so in that case
					// only the local playlist is moved.
					if (isPlayingThisPlaylist()) {
						Intent skipIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
			            startService(skipIntent);
			        } else {
			            if (playlist != null) {
			            	playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
			            } else {
			                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			            }
			        }
				} else if (id == R.id.next) {
					if (isPlayingThisPlaylist()) {
						Intent skipIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
			            startService(skipIntent);
			        } else {
			            if (playlist != null) {
			            	playlist.next(Playlist.AdvanceReason.MANUAL);
	    					RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    					if (adapter != null) {
	    						adapter.notifyDataSetChanged();
	    					}
			            } else {
			                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			            }
			        }
				} else if (id == R.id.indicator_shuffle) {
		            ShuffleMode currentShuffleMode = getShuffleMode();
					if (currentShuffleMode == ShuffleMode.SEQUENTIAL) {
						currentShuffleMode = Playlist.ShuffleMode.SHUFFLE;
						String shuffleOnText = getString(R.string.audio_shuffle_is_on);
					} else {
						currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						String shuffleOffText = getString(R.string.audio_shuffle_is_off);
					}
				} else if (id == R.id.indicator_repeat) {
		            // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS
		            // back to OFF; setRepeatMode applies, stores and announces the new mode.
		            RepeatMode currentRepeatMode = getRepeatMode();
					switch (currentRepeatMode) { 
						case OFF: 
							currentRepeatMode = Playlist.RepeatMode.ONE_TRACK;
							setRepeatMode(currentRepeatMode, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK: 
							currentRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
							setRepeatMode(currentRepeatMode, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS: 
							currentRepeatMode = Playlist.RepeatMode.OFF;
							setRepeatMode(currentRepeatMode, getString(R.string.repeat_is_off));
							break;
						default: 
							break;
					}
				}
			}
		}
		
		@Override
		protected void onToolbarSwatchReady(int swatchColor, int swatchIndex) {
			// A reported colour of -1 is ignored.
			if (swatchColor != -1) {
				toolbarSwatchColor = swatchColor;
			}
		}

		/**
		 * Informs the andromo base class that the activity's content should be 
		 * set to audio_main.xml.  
		 */
		@Override
		protected void setContentView() {
			setContentView(R.layout.audio_main);
		}

		@Override
		public boolean onContextItemSelected(MenuItem item) {
			// Context menu items carry the action in the group id and the track position in the
			// item id, as added in onCreateItemContextMenu. An item id of -1 carries no position
			// and goes to the superclass, as does any unknown group. Each known group returns
			// true, even when its feature switch is off and nothing happens.
			int menuItemId = item.getItemId();
			if (menuItemId == -1) {
				return super.onContextItemSelected(item);
			} else {
				int eventId = item.getGroupId();
				int eventCode = -1;
				switch (eventId) {
				case 1:
					eventCode = eventId;
					// Setting a sound needs two grants in order: write-settings access first
					// (requestWriteSettings, resumed in onActivityResult), then storage
					// (requestStoragePermission).
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(eventCode, menuItemId);
						} else {
							requestWriteSettings(eventCode, menuItemId);
						}
					}
					break;
				case 2:
					eventCode = eventId;
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(eventCode, menuItemId);
						} else {
							requestWriteSettings(eventCode, menuItemId);
						}
					}
					break;
				case 3:
					eventCode = eventId;
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(eventCode, menuItemId);
						} else {
							requestWriteSettings(eventCode, menuItemId);
						}
					}
					break;
				case 4:
					// Builds a plain-text send intent from the item's listening text; the theme
					// name is used only if that text comes out empty.
					if (shareEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(menuItemId);				
							if (audioItem != null) {
								String listeningTo = buildListeningText(audioItem);
								String stationName = listeningTo.length() == 0 ? 
										getString(R.string.listening_to, ThemeHelper.getThemeName(this, stationId)) :
											listeningTo;							
								sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, stationName);
							} else {
				                Toast.makeText(this, 
				                	R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
			                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
			            if (sendIntent != null) {
					        startActivity(sendIntent);
			            }
					}
	 		        break;
				case 6:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(menuItemId);
						if (trackItem != null) {
							// The lookup starts in onPrepareDialog for the loading dialog, which
							// reads pendingTrackItem, so the field must be set before showDialog.
							pendingTrackItem = trackItem;
							showDialog(DIALOG_LOADING_TRACK_INFO);
						}
					}
					break;
				case 11:
					// Download-then-play, only for cacheable non-live tracks. A PendingIntent that
					// plays this index of this playlist, and that carries a second PendingIntent
					// for reloading the saved playlist file, is attached to the download request.
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(menuItemId);
						if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
							// Fresh request codes from IdGenerator stop these PendingIntents from
							// matching earlier ones. PendingIntents with equal intents and request
							// codes count as the same one, and extras alone do not tell them
							// apart.
							int requestCode = IdGenerator.nextId();
							Playlist currentPlaylist = playlist;
							String title = trackItem.title;
							Intent playCachedTrackIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", 
									null, this, AudioService.class);
							playCachedTrackIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", menuItemId);
							playCachedTrackIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
							if (currentPlaylist != null) {
								playCachedTrackIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", 
										currentPlaylist.id);
							}
							playCachedTrackIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", 
									Audio451223_PlaylistManager.getPrefsName());
							if (title != null && !title.isEmpty()) {
								playCachedTrackIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
							}
							Intent loadPlaylistIntent = Audio451223_PlaylistManager.createLoadIntent(this, 
									"Audio451223_playlist.json");
							playCachedTrackIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", 
									PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));
							PendingIntent playCachedTrackPendingIntent = PendingIntent.getService(this, 
									requestCode, playCachedTrackIntent, 0);
	
					        if (playCachedTrackPendingIntent != null) {
	                            // When the cache service is bound it is called directly; otherwise
	                            // the same request is sent as a DOWNLOAD intent with autoplay on.
	                            if (audioCacheService != null) {                                
	                                audioCacheService.startDownload(trackItem.uri, false, true, playCachedTrackPendingIntent);
	                            } else {
	                                Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", 
	                                        null, getApplicationContext(), AudioCacheService.class);
	                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", trackItem.uri);
	                                intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
	                                intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", 
	                                        playCachedTrackPendingIntent);
	                                startService(intent);
	                            }
								getAnalyticsEventName();
				        	    getActivityTitleForAnalytics();
								Analytics.logEvent(getActivityTypeForAnalytics(), "Play", "Audio451223");
	                        } else {
		                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
		                        	Toast.LENGTH_LONG).show();
					        }
				        }
					}
					break;
				case 12:
					// Download only: the same two paths as above, but with autoplay false and no
					// play intent.
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(menuItemId);
						if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
	                        if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri);
	                        } else {
                                Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", 
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                                startService(intent);
	                        }
						}
					}
					break;
				case 13:
					if (playlist != null) {
						// Cancelling needs the bound cache service; when it is not bound the item
						// is left alone.
						if (audioCacheService != null) {
							AudioItem trackItem = playlist.getItem(menuItemId);
							if (trackItem != null) {
								audioCacheService.cancelDownload(trackItem.uri);
							}
						}
					}
					break;
				case 14:
				case 15:
					// Groups 14 and 15 both start playback of the chosen row.
					playTrack(menuItemId);
					getAnalyticsEventName();
	        	    getActivityTitleForAnalytics();
					Analytics.logEvent(getActivityTypeForAnalytics(), "Play", "Audio451223");
			        break;
				case 16:
					// Pause applies only when the service holds this playlist and the chosen row
					// is its current track, so a menu opened on another row cannot pause what is
					// playing.
					if (audioService != null && playlist != null &&
					    playlist.isSamePlaylist(audioService.getPlaylist()) && 
					    playlist.isCurrentIndex(menuItemId)) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
			            Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			            startService(startIntent);
					}
			        break;				
				case 17:
					// Same conditions as pause, sending the stop action instead.
					if (audioService != null && playlist != null &&
					    playlist.isSamePlaylist(audioService.getPlaylist()) && 
					    playlist.isCurrentIndex(menuItemId)) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
			            Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			            startService(startIntent);
					}
			        break;				
				case 18:
					// For the current track of this playlist the service seeks to 0 and the cached
					// progress is reset. For any other row only the cached progress is reset,
					// which needs the cache service. Rows are redrawn only when one of these
					// happened.
					if (audioService != null && playlist != null) {
						boolean playlistChanged = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && 
						    playlist.isCurrentIndex(menuItemId)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setCacheProgress(playlist.getUri(menuItemId), 0);								
							}
							playlistChanged = true;
						} else if (audioCacheService != null) {
							audioCacheService.setCacheProgress(playlist.getUri(menuItemId), 0);								
							playlistChanged = true;
						}
						if (playlistChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
			        break;				
				case 19:
					// Deletes the cached copy directly when the cache service is bound, otherwise
					// through a DELETE intent to it.
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(menuItemId);
						if (trackItem != null) {
	                        if (audioCacheService != null) {
								audioCacheService.deleteCache(trackItem.uri);
	                        } else {
	                            Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", 
	                            	null, getApplicationContext(), AudioCacheService.class);
	                            intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", trackItem.uri);
	                            startService(intent);
	                        }
						}
					}
			        break;				
				default:
					return super.onContextItemSelected(item);				
				}
				return true;
			}
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Builds the toolbar menu from the options resource and removes entries that do not
			// apply: share unless showShareAction is set, refresh unless needsRefresh is set.
			MenuInflater inflater = getMenuInflater();		
			inflater.inflate(R.menu.soundboard_list_options_menu, menu);
	        if (showShareAction) {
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
	        if (needsRefresh) {
		        // The refresh item is kept in a field so the animation can be started and stopped
		        // on it; a start requested before the menu existed is replayed here.
		        refreshMenuItem = menu.findItem(R.id.refresh);
				if (refreshAnimating) {
					startRefreshAnimation();
				}
	        } else {
	        	refreshMenuItem = null;
	            menu.removeItem(R.id.refresh);
	        }
		    return super.onCreateOptionsMenu(inflater, menu, true);
		}
		
	    @Override
		protected Dialog onCreateDialog(int id) {
	    	// The info dialog (id 2) keeps its inflated view in trackInfoView so onPrepareDialog
	    	// can fill it each time it is shown, and closing it either way clears
	    	// showingTrackInfo. The loading dialog (id 3) is an indeterminate progress dialog.
	    	Dialog dialog = null;
			switch (id) {
			    case 2:
			    	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			    	dialog = new android.support.v7.app.AlertDialog.Builder(this)
			    		.setTitle(R.string.track_info_dialog_title)
			    		.setView(trackInfoView)			    		
			    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    			@Override
			    			public final void onClick(DialogInterface dialog, int which) {
			    				showingTrackInfo = false;
			    			}           
			    		})
			    		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    			@Override
			    			public final void onCancel(DialogInterface dialog) {
			    				showingTrackInfo = false;
			    			}
			    		})
			    		.create();
			    	break;
			    case 3:
					ProgressDialog progress = new ProgressDialog(this);
				    dialog = progress;
					progress.setMessage(getString(R.string.getting_track_info));
					progress.setIndeterminate(true);
					// Cancelling the progress dialog stops the lookup and removes the dialog, so
					// the next request builds and prepares it again. With no task running, the
					// cancel only dismisses it.
					progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_LOADING_TRACK_INFO);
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
	    
	    @Override
	    public void onDelayedAdLoad() {
	    	super.onDelayedAdLoad();
	        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	    }
	    
	    @Override
	    public void onDestroy() {
			// Playback is stopped when the activity is destroyed while audio plays, unless a
			// configuration change is under way. A running info lookup is cancelled and the
			// pending item dropped.
			if (audioService != null && !configChanging && audioService.isPlaying()) {
	            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            startService(intent);
			}
	    	if (trackInfoTask != null) {
	    		trackInfoTask.cancel(true);
	    		trackInfoTask = null;
	    	}
	    	pendingTrackItem = null;
	    	audioService = null;
	    	super.onDestroy();
		}
	    
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// handledHere stays true for items handled here. The superclass is asked only when it
			// is false, which includes repeat-mode items tapped while there is no playlist.
			boolean handledHere = true;
			switch (item.getItemId()) {
				case R.id.refresh:
					// The scroll position is saved first because the expanded playlist is bound
					// through updateAdapter, which restores it.
					saveScrollPosition();
					expandPlaylist();
					getAnalyticsEventName();
		    	    getActivityTitleForAnalytics();
					Analytics.logEvent(getActivityTypeForAnalytics(), "Refresh", "Audio451223");
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				        startService(intent);
					}
					break;
				case R.id.goto_current_track:
	                // This screen has no current-track view, so the item only shows a message.
	                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					break;
				case R.id.share:
					// Share text prefers the service's now-playing text, skipping empty text and
					// the no_track placeholder, and appends the URI of a remote current item.
					// Without an active service the playlist's current item is used. If both give
					// nothing, the theme name is shared.
					String listeningTo = "";
				    if (audioService != null && audioService.isActive()) {
				    	String trackName = audioService.getNowPlayingText();
						if (trackName != null && trackName.length() > 0 && 
								!trackName.equals(getString(R.string.no_track))) {
					   		listeningTo = getString(R.string.listening_to, trackName);
				    	}
						AudioItem audioItem = audioService.getCurrentItem();
				    	if (audioItem != null && audioItem.isRemote()) {
				    		if (listeningTo.length() > 0) {
				    			listeningTo += " ";
				    		}
				    		listeningTo += audioItem.uri;
				    	}
				    } else {
				    	if (playlist != null) {
				    		if (playlist.getCurrentIndex() != -1) {
				    			listeningTo = buildListeningText(playlist.getCurrentItem());
				    		}
				    	}
				    }
				    if (listeningTo.length() == 0) {
				   		listeningTo = getString(R.string.listening_to, ThemeHelper.getThemeName(this, stationId));
				    }
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			        startActivity(intent);
					break;
				case R.id.repeat_mode_all:
					if (playlist != null) {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					} else {
						handledHere = false;
					}
					break;
				case R.id.repeat_mode_off:
					if (playlist != null) {
						setRepeatMode(Playlist.RepeatMode.OFF, null);
					} else {
						handledHere = false;
					}
					break;
				case R.id.repeat_mode_single:
					if (playlist != null) {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					} else {
						handledHere = false;
					}
					break;
				default:
					handledHere = false;
					break;
			}
			return handledHere || super.onOptionsItemSelected(item);
		}

	    @Override
		public void onPause() {
	        super.onPause();
			// Leaving while audio plays stops it, but only if the rotation equals the one seen in
			// onCreate. Created at ROTATION_0 and paused at ROTATION_90, playback continues
			// because the pause is taken as a rotation. The scroll position is saved and
			// configChanging cleared in every case.
			if (audioService != null && audioService.isPlaying()) {
	            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	            if (display != null) {
		            int rotation = display.getRotation();
					if (initialRotation == rotation) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			            startService(intent);
					}
	            }
	        }
			saveScrollPosition();
	        configChanging = false;
		}
		
		// Prepares extended track info dialog.
		@Override
		protected void onPrepareDialog(int id, Dialog dialog) {
			super.onPrepareDialog(id, dialog);
			// Each of the five sections (artist, album, year, stream status, description) shows
			// its heading, divider line and text only when its value is non-empty and hides all
			// three otherwise. The title always shows, with a placeholder when it is empty.
			if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
				TextView trackInfoTitleView =  
						(TextView) trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTitleView != null) {
					trackInfoTitleView.setText(trackTitle != null && trackTitle.length() > 0 ? 
							trackTitle : getString(R.string.track_has_no_title));
				}
				View headingView =  
						trackInfoView.findViewById(R.id.artist_heading);
				View lineView = 
						trackInfoView.findViewById(R.id.artist_line);
				TextView trackInfoArtistView =  
						(TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoArtistView != null) {
						trackInfoArtistView.setText(trackArtist);
						trackInfoArtistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (trackInfoArtistView != null) {
						trackInfoArtistView.setVisibility(View.GONE);
					}
				}
				headingView =  
						trackInfoView.findViewById(R.id.album_heading);
				lineView = 
						trackInfoView.findViewById(R.id.album_line);
				TextView trackInfoAlbumView =  
						(TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoAlbumView != null) {
						trackInfoAlbumView.setText(trackAlbum);
						trackInfoAlbumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (trackInfoAlbumView != null) {
						trackInfoAlbumView.setVisibility(View.GONE);
					}
				}
				headingView =  
						trackInfoView.findViewById(R.id.year_heading);
				lineView = 
						trackInfoView.findViewById(R.id.year_line);
				TextView trackInfoYearView =  
						(TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoYearView != null) {
						trackInfoYearView.setText(trackYear);
						trackInfoYearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (trackInfoYearView != null) {
						trackInfoYearView.setVisibility(View.GONE);
					}
				}

				headingView =  
						trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = 
						trackInfoView.findViewById(R.id.shoutcast_line);
				TextView trackInfoShoutcastView =  
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoShoutcastView != null) {
						trackInfoShoutcastView.setText(trackShoutcast);
						trackInfoShoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (trackInfoShoutcastView != null) {
						trackInfoShoutcastView.setVisibility(View.GONE);
					}
				}

				headingView =  
						trackInfoView.findViewById(R.id.description_heading);
				lineView = 
						trackInfoView.findViewById(R.id.description_line);
				TextView trackInfoDescriptionView =  
						(TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (trackInfoDescriptionView != null) {
						trackInfoDescriptionView.setText(trackDescription);
						trackInfoDescriptionView.setVisibility(View.VISIBLE);
						// Scroll to the remembered position
						final ScrollView scrollView = 
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog's views are laid
							// out; before layout the scroll view has no content height to scroll
							// into.
							scrollView.post(new Runnable() {  
							    @Override
							    public void run() {  
							    	scrollView.scrollTo(0, trackInfoScrollY);  
							    }  
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (trackInfoDescriptionView != null) {
						trackInfoDescriptionView.setVisibility(View.GONE);
					}
				}
			} else if (id == DIALOG_LOADING_TRACK_INFO) {
				// The lookup depends on the item's kind. Live streams get a stream status fetch,
				// bundled assets are read through an asset file descriptor, and other URIs are
				// read from their stream. Each task gets a listener built from this activity and
				// the item.
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// lastErrorHtml holds the last stream URI whose info fetch failed
						// (unreachable or not a status page). A repeat request for that same URI skips the network and opens
						// the dialog with empty info. Any other URI is fetched.
						if (isNewErrorHtml(item.uri)) {
							pendingTrackItem = item;
							StreamInfoTask streamInfoTask = new StreamInfoTask(
									new Audio451223TrackDownloadListener(this, item));
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, DownloadResult.empty());
						}
					} else {
						pendingTrackItem = item;
						TrackInfoCallback listener = new TrackInfoLoadedHandler(this, item);
						if (item.isAsset()) {
							AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(listener);
							trackInfoTask = assetInfoTask;
							try {
								String uri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Assets may sit in the playlist's folder: folder sounds with uri
								// a.mp3 gives sounds/a.mp3, while a null or empty folder leaves
								// the uri as it is.
								String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, DownloadResult.empty());
										}
									});
								}
							}
						} else {
							StreamTrackInfoTask uriInfoTask = new StreamTrackInfoTask(listener);
							trackInfoTask = uriInfoTask;
							uriInfoTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// Handler is always non-null here; the check only guards against future changes.
					if (handler != null) {
						// With no item to look up, the loading dialog is removed once showDialog
						// has returned.
						handler.post(new Runnable() {
					        @Override
					        public void run() {
								removeDialog(DIALOG_LOADING_TRACK_INFO);
					        }
					    });
					}
				}
			}
		}
		
	    @Override
	    public boolean onPrepareOptionsMenu(Menu menu) {
	        // Ticks the repeat-mode submenu entry that matches the stored mode; any mode other
	        // than ONE_TRACK or ALL_TRACKS ticks the off entry.
	        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
	        if (repeatModeItem != null) {
	        	SubMenu submenu = repeatModeItem.getSubMenu();
	        	if (submenu != null) {
	                RepeatMode repeatMode = getRepeatMode();
	                int id = R.id.repeat_mode_off;
	    			switch (repeatMode) { 
	    				case ONE_TRACK: 
	    					id = R.id.repeat_mode_single;
	    					break;
	    				case ALL_TRACKS: 
	    					id = R.id.repeat_mode_all;
	    					break;
	    				default: 
	    					break;
	    			}
	        		MenuItem item = submenu.findItem(id);
	        		if (item != null) {
	        			item.setChecked(true);
	        		}
	        	}
	        }
	        return super.onPrepareOptionsMenu(menu);
	    }
	    
	    @Override
	    public void onRequestPermissionsResult(int eventCode, 
	            String permissions[], 
	            int[] grantResults) {
	        // The request code is the event code given to requestPermissions and maps to the
	        // matching sound type. The sound is set only when the first result is a grant, and
	        // pendingTrackIndex supplies the track. The pending request is then cleared for every
	        // code, whatever the answer.
	        switch (eventCode) {
	        case 1: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    		int ringtoneType = RingtoneManager.TYPE_RINGTONE;
		    		setAsSound(pendingTrackIndex, ringtoneType);
	            }
	            break;
	            }
	        case 2: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    		int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
		    		setAsSound(pendingTrackIndex, ringtoneType);
	            }
	            break;
	            }
	        case 3: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    		int ringtoneType = RingtoneManager.TYPE_ALARM;
		    		setAsSound(pendingTrackIndex, ringtoneType);
	            }
	            break;
	            }
	        default: {
	        	super.onRequestPermissionsResult(eventCode, permissions, grantResults);
	            }
	        }
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
	    }
	    
	    @Override
	    protected void onRestart() {
	    	super.onRestart();
	        // On return to a stopped expandable screen, the manager's stored status decides what
	        // happens. EXPANDED re-expands from the resources, SAVED reloads the saved file with a
	        // one-day age limit, and any other status leaves the playlist as it is.
	        if (playlistExpandable) {
	            AdManager.refresh();
	            PlaylistStatus status = Audio451223_PlaylistManager.readStatus(this);
	            if (status == PlaylistStatus.EXPANDED) {
	                expandPlaylist();
	            } else if (status == PlaylistStatus.SAVED) {
	            	// 86400000 ms is 24 × 60 × 60 × 1000, one day.
	            	final long oneDayInMillisecs = 86400000;
	            	loadPlaylist(oneDayInMillisecs);
	            }
	        }
	    }

	    @Override
	    public void onResume() {
	    	super.onResume();
	    }
		
	    @Override
	    public Object onRetainCustomNonConfigurationInstance() {
	        // The framework calls this when the activity is recreated for a configuration change,
	        // so this marks one for onDestroy and onUserLeaveHint.
	        configChanging = true;
	        return super.onRetainCustomNonConfigurationInstance();
	    }
	    
	    // Saves activity state.
	    @Override
		public void onSaveInstanceState(Bundle instanceState) {
	    	// Everything the info dialogs need is stored so onCreate can reopen or restart them.
	    	// The scroll position is read from the live view only while the info dialog is
	    	// showing; otherwise it is not stored, and onCreate falls back to 0.
	    	super.onSaveInstanceState(instanceState);
			if (pendingTrackItem != null) {
				instanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
			}
			instanceState.putString("LastBad7Html", lastErrorHtml);

			instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
			if (showingTrackInfo && trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
			instanceState.putString("TrackInfoTitle", trackTitle);
			instanceState.putString("TrackInfoAlbum", trackAlbum);
			instanceState.putString("TrackInfoArtist", trackArtist);
			instanceState.putString("TrackInfoYear", trackYear);
			instanceState.putString("TrackInfoShoutcast", trackShoutcast);
			instanceState.putString("TrackInfoDescription", trackDescription);
			instanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
			instanceState.putBoolean("NeedRefreshAction", needsRefresh);
			instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
			instanceState.putString("StatusText", statusText);
		}
		
		/**
		 * Stops playback when the user leaves the activity, unless the configuration is changing.
		 */
	    @Override
	    protected void onUserLeaveHint() {
			if (audioService != null && !configChanging && audioService.isPlaying()) {
	            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            startService(intent);
			}
	    }
	    
		@Override
		public void onStart() {
			super.onStart();
			playerType = PodcastPreferences.getPlayerType(this);
	        // Binds once per start. It binds SoundboardService with the START action and player
	        // type 1, and the connection callback then sets audioService.
	        if (!serviceBound && !bindRequested) {
	            bindRequested = true;
	            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
	            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
	        	bindService(intent, audioConnection, BIND_AUTO_CREATE);
	        }
	        
	        // Receivers are created only when null, and onStop unregisters and nulls them, so each
	        // start registers one of each.
	        if (audioReceiver == null) {
	            IntentFilter audioFilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
	            audioFilter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
	            audioFilter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
	            audioFilter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
	            audioFilter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
	            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
	            audioReceiver = new AudioServiceReceiver();
	            broadcastManager.registerReceiver(audioReceiver, audioFilter);	        
	        }     
	        
	        if (ringtoneReceiver == null) {
	            IntentFilter ringtoneFilter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
	            ringtoneFilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
	            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
	            ringtoneReceiver = new SetRingtoneReceiver();
	            broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);	        
	        }     

	        if (playlistReceiver == null) {
	            IntentFilter playlistFilter = new IntentFilter("com.dranenix.voicesofmlbb.Audio451223.PlaylistManager.broadcast.PLAYLIST_LOADED");
	            playlistFilter.addAction("com.dranenix.voicesofmlbb.Audio451223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            playlistFilter.addAction("com.dranenix.voicesofmlbb.Audio451223.PlaylistManager.broadcast.PLAYLIST_SAVED");
	            playlistFilter.addAction("com.dranenix.voicesofmlbb.Audio451223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	            playlistFilter.addAction("com.dranenix.voicesofmlbb.Audio451223.PlaylistManager.broadcast.ERROR");
	            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
	            playlistReceiver = new PlaylistManagerReceiver();
	            broadcastManager.registerReceiver(playlistReceiver, playlistFilter);	        
	        }     
		}

		@Override
		public void onStop() {
			super.onStop();
			// An expandable playlist is saved only while the manager is not working, so a save
			// does not overlap a load or an expansion.
			if (playlistExpandable && !Audio451223_PlaylistManager.isWorking(this)) {
				savePlaylist();
			}
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
				cacheSyncTask = null;
			}
	        if (serviceBound) {
	        	unbindService(audioConnection);
	        	serviceBound = false;
	        	bindRequested = false;
	        }
	        if (audioReceiver != null) {
	            broadcastManager.unregisterReceiver(audioReceiver);
	        	audioReceiver = null;
	        }
	        if (ringtoneReceiver != null) {
	            broadcastManager.unregisterReceiver(ringtoneReceiver);
	        	ringtoneReceiver = null;
	        }
	        if (playlistReceiver != null) {
	            broadcastManager.unregisterReceiver(playlistReceiver);
	        	playlistReceiver = null;
	        }
	        // The cached title and seek bar views are dropped so they are looked up again after a
	        // restart.
	        trackTitleView = null;
	        seekBar = null;
	        stopRefreshAnimation();
		}
		
		private boolean canWriteSettings() {
		    // Below API level M there is no write-settings grant and access is assumed; from M on
		    // Settings.System.canWrite decides.
		    boolean canWriteSettings = true;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
    		    canWriteSettings = Settings.System.canWrite(this);
            }
            return canWriteSettings;
		}
		
		private boolean hasTelephony() {
	    	TelephonyManager telephonyManager = 
	    			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		    // True when there is no telephony manager or the phone type is not NONE. Only a phone
		    // type of NONE gives false, which hides the ringtone entry and blocks setting a
		    // ringtone.
		    return telephonyManager == null || 
		    	telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		
		private static boolean isExternalStorageMounted() {
        	// True only when external storage is mounted for reading and writing.
        	return android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Sets up the list and restores saved state, then obtains the playlist. It is built at
			// once from the resource arrays when they need no expanding, or requested from the
			// playlist manager when they do. When the manager is busy nothing is requested here,
			// and an expansion in progress restarts the refresh animation.
			super.onCreate(savedInstanceState);		
		    this.broadcastManager = LocalBroadcastManager.getInstance(this);
			
		    setToolbarTitle(R.string.Audio451223_activity_title);
			
			recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
			recyclerView.setHasFixedSize(true);
			layoutManager = new LinearLayoutManager(this);
			recyclerView.setLayoutManager(layoutManager);
			
			if (stationId == -1) {
				stationId = ThemeHelper.getThemeColor(this);
			}

	        // True when a lookup was under way before recreation; then, as with an open info
	        // dialog, the playlist is loaded with max age 0 instead of one day.
	        boolean fetchingTrackInfo = false;
			if (savedInstanceState != null) {
		        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
				lastErrorHtml = savedInstanceState.getString("LastBad7Html");
	            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	            if (pendingTrackItem != null) {
		            fetchingTrackInfo = true;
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
			    refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			    needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
	            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}
			        
        	Intent intent = getIntent();
        	if (intent != null) {
        		autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        		intent.getBooleanExtra("fromNotification", false);
        	}

        	autoPlayPending = false;
        	if (!Audio451223_PlaylistManager.isBusy(this)) {
	        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio451223_track_types, R.array.Audio451223_track_files);
		        if (playlistExpandable) {
		        	needsRefresh = true;
					final long oneDayInMillisecs = 86400000;
					loadPlaylist(showingTrackInfo || fetchingTrackInfo ? 0 : oneDayInMillisecs);
		        } else {
		        	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		        	// Uses the same fixed id as expandPlaylist, with repeat and shuffle modes from
		        	// getRepeatMode and getShuffleMode.
		        	expander.id = "Audio451223/playlist_32";
		        	expander = expander.addTracks(this, 
		        		R.array.Audio451223_track_files,
		        		R.array.Audio451223_track_titles,
		        		R.array.Audio451223_track_descriptions,
		        		R.array.Audio451223_track_types);
		        	expander.source = Playlist.PlaylistSource.MANUAL;
		        	expander.shuffleMode = getShuffleMode();
		        	expander.repeatMode = getRepeatMode();	
					expander.className = this.getClass().getName();		        	
		            playlist = expander.build();
					updateAdapter();
				}
	    	} else {
	    		if (savedInstanceState == null) {
		        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio451223_track_types, R.array.Audio451223_track_files);
			        needsRefresh = playlistExpandable;
	    		}
	    		if (Audio451223_PlaylistManager.isExpanding(this)) {
	        		startRefreshAnimation();
	    		}
	        }

			// Volume keys adjust the music stream while this screen is in front.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
			
	        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	        if (display != null) {
		        initialRotation = display.getRotation();
	        }
		}
		
	    /**
	     * Expands the refresh item's action view to show progress. If the item does not exist yet,
	     * the request is remembered in refreshAnimating for onCreateOptionsMenu.
	     */
	    private void startRefreshAnimation() {
			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
				refreshAnimating = false;
			} else {
				refreshAnimating = true;
			}
		}
	    
	    private void stopRefreshAnimation() {
			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			refreshAnimating = false;
	    }
		
		private void loadPlaylist(long maxAgeMillis) {
			// Asks the manager service to load the saved playlist file, passing maxAgeMillis as
			// the allowed age; the answer comes back as a broadcast handled by
			// PlaylistManagerReceiver.
			Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio451223.PlaylistManager.action.LOAD", 
					null, this, Audio451223_PlaylistManager.class);
			intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", 
					"Audio451223_playlist.json");
			intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					maxAgeMillis);
			this.startService(intent);
		}
		
		private void savePlaylist() {
			Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio451223.PlaylistManager.action.SAVE", 
				null, this, Audio451223_PlaylistManager.class);
			intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", 
				"Audio451223_playlist.json");
			// The playlist object reaches the manager through the static setCurrentPlaylist, not
			// through the intent, which only names the file.
			Playlist savingPlaylist = playlist;
			Audio451223_PlaylistManager.setCurrentPlaylist(savingPlaylist);
			startService(intent);
		}
		
		private void expandPlaylist() {
			Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio451223.PlaylistManager.action.EXPAND", 
				null, getApplicationContext(), Audio451223_PlaylistManager.class);
			// Starts a fresh expansion. An empty playlist with the same id and the current modes
			// is placed in the manager, and the intent names the four resource arrays and the file
			// and asks for a save when done. The refresh animation runs until PLAYLIST_EXPANDED or
			// an ERROR_EXPANDING status arrives.
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			expander.id = "Audio451223/playlist_32";
			expander.source = Playlist.PlaylistSource.MANUAL;
			expander.shuffleMode = getShuffleMode();
			expander.repeatMode = getRepeatMode();	
			expander.className = getClass().getName();		        	
			Playlist expandingPlaylist = expander.build();	
			Audio451223_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
	    	intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", 
	    			R.array.Audio451223_track_files);
	    	intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", 
	    			R.array.Audio451223_track_titles);
			intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
					R.array.Audio451223_track_descriptions);
	    	intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
	    			R.array.Audio451223_track_types);
	        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", 
	        		"Audio451223_playlist.json");
	        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
	        		true);
			startService(intent);
			startRefreshAnimation();
		}
	    
		private void updateAdapter() {
			// Binds the current playlist to the list, creating the adapter on first use with this
			// activity as row-click and context-menu listener, then restores the scroll position.
			// With a bound service it then acts on an auto-play request, but only if the service
			// is stopped or paused on another playlist, so current playback is not cut off.
			if (recyclerView == null) {
				return;
			}
			if (recyclerView.getAdapter() == null) {
				RecyclerView.Adapter adapter = new PlaylistAdapter(
						this, this, this, playlist, R.layout.audio_list_row_audio451223);
				recyclerView.setAdapter(adapter);
			} else {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					PlaylistAdapter listAdapter = (PlaylistAdapter) adapter;
					listAdapter.setPlaylist(playlist);
				}
			}
	        restoreScrollPosition();		
			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
					if (audioService.isStopped() || 
	                	(audioService.isPaused() && !playingThisPlaylist)) {						
			    		playTrack(autoPlayTrack);
					}
					// The AutoPlayTrack index is used up even when playback was not started.
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
					if (audioService.isStopped() || 
		                (audioService.isPaused() && !playingThisPlaylist)) {						
			    		playTrack(0);
					}
				} else {
					// No auto-play request, so nothing more to do.
					return;
				}
				autoPlayPending = false;
			}
		}

		private void restoreScrollPosition() {
	        // Scrolls to the row saved by saveScrollPosition, or to row 0 when none was saved.
	        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
	        if (prefs != null) {
		        int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
	        }
		}

		private void saveScrollPosition() {
	    	if (layoutManager != null) {
	    		// When no row is fully visible, NO_POSITION is stored as 0. The value goes into
	    		// this activity's own preferences, and commit writes it synchronously.
	    		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
	    		if (index == RecyclerView.NO_POSITION) {
	    			index = 0;
	    		}
	    		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
	    		if (prefs != null) {
	    			SharedPreferences.Editor prefsEditor = prefs.edit();
	    			if (prefsEditor != null) {
	    				prefsEditor.putInt("listIndex", index);
	    				prefsEditor.commit();
	    			}
	    		}
	    	}
		}

		private RepeatMode getRepeatMode() {
			// The stored preference comes first; loadRepeatModePref falls back to OFF when nothing
			// is stored.
			RepeatMode repeatMode = loadRepeatModePref();
		    if (repeatMode == null) {
			    repeatMode = playlist != null ? playlist.repeatMode :
			                 audioService != null ? audioService.getRepeatMode() : 
			                 Playlist.RepeatMode.OFF; 
		    }
		    return repeatMode;
		}

		private ShuffleMode getShuffleMode() {
			ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		    if (shuffleMode == null) {
			    shuffleMode = playlist != null ? playlist.shuffleMode :
                    audioService != null ? audioService.getShuffleMode() : 
                    Playlist.ShuffleMode.SEQUENTIAL; 
		    }
		    return shuffleMode;
		}
		
	    /**
	     * Key under which setRepeatMode stores the mode's enum name and loadRepeatModePref reads
	     * it.
	     */
	    private final static String REPEAT_MODE_SETTING = "REPEAT_MODE";
	    
		private RepeatMode loadRepeatModePref() {
			RepeatMode repeatMode = null;
			// Uses the same preferences file that setRepeatMode writes. RepeatMode.valueOf throws
			// IllegalArgumentException if the stored text is not a constant's name.
			SharedPreferences prefs = this.getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
	        if (prefs != null) {
		        String repeatModeText = prefs.getString(REPEAT_MODE_SETTING, RepeatMode.OFF.name());
	        	repeatMode = RepeatMode.valueOf(repeatModeText);
	        }
	        return repeatMode;
		}

	    private void setStatusText(String statusText) {
	    	// Kept for onSaveInstanceState; the title view is looked up again after onStop or
	    	// playTrack has cleared it.
	    	this.statusText = statusText;
	    	if (trackTitleView == null) {
	    		trackTitleView = (TextView) findViewById(R.id.track_title);
	    	}
    		if (trackTitleView != null) {
       			trackTitleView.setText(statusText);
    		}
		}
	    
		private boolean isPlayingThisPlaylist() {
			// True when the service holds this same playlist, whether or not it is playing.
			boolean isPlayingThisPlaylist = false;
	        if (audioService != null && playlist != null) {
	            Playlist serviceCurrentPlaylist = audioService.getPlaylist();
	            if (playlist.isSamePlaylist(serviceCurrentPlaylist)) {
	            	isPlayingThisPlaylist = true;
	            }
	        }
	        return isPlayingThisPlaylist;
		}

		// Hands the loaded playlist to the audio service, keeping the current track where possible.
		private void syncServicePlaylist(Playlist newPlaylist) {
			if (audioService != null && newPlaylist != null) {
				// When the service's playlist differs from the screen's but is the same list, the
				// track to keep is chosen. That is the service playlist's current index if its
				// item is what the service is playing, otherwise the playing item's position in
				// the new list, found by item and then by URI. A different list makes the method
				// return without handing anything over.
				Playlist existingPlaylist = audioService.getPlaylist();
				if (existingPlaylist != null) {
					Playlist.prepare();
					if (!existingPlaylist.matches(playlist)) {
						if (!existingPlaylist.isSamePlaylist(newPlaylist)) {
							return;
						}
						int trackIndex = existingPlaylist.getCurrentIndex();
						if (trackIndex == -1 || !AudioItem.areSame(
								existingPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
							AudioItem nowPlayingItem = audioService.getCurrentItem();
							if (nowPlayingItem != null) {
								trackIndex = newPlaylist.indexOf(nowPlayingItem);
								if (trackIndex == -1) {
									trackIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
								}
							} else {
								trackIndex = -1;
							}
						}
						if (newPlaylist.isValidIndex(trackIndex)) {
							newPlaylist.setCurrentIndex(trackIndex);
						}
					}
					// The playback state is copied whenever the service had a playlist, so a
					// reload does not reset the state stored with the playlist.
					newPlaylist.playbackState = audioService.getPlaybackState();
				}
				// Also reached when the service had no playlist, which then simply gets the new
				// one.
				audioService.setPlaylist(newPlaylist);
				audioService.playerType = 1;
			}
		}

		private boolean isCachedFilePresent(String fileName) {
			// True only with a bound cache service, a non-empty file name and an existing file at
			// the service's local path for it.
			return audioCacheService != null && fileName != null && fileName.length() > 0
					&& new File(audioCacheService.getLocalPath(fileName)).exists();
		}
		
		/**
		 * Adds one entry per enabled action, with the action in the group id and the row position
		 * in the item id; onContextItemSelected decodes both. An invalid position adds nothing,
		 * and the ringtone entry also requires telephony.
		 */
		@Override
		public void onCreateItemContextMenu(ContextMenu menu, int position) {
			if (playlist != null && playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(1, position, 
							0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, position, 
							0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, position, 
							0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, position, 
							0, R.string.audio_context_menu_share);
				}
	    	}
		}
		
		@Override
		public void onItemClick(int position) {
			// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
			if (position < 0) {
				return;
			}
			playTrack(position);
			getAnalyticsEventName();
    	    getActivityTitleForAnalytics();
            Analytics.logEvent(getActivityTypeForAnalytics(), "Play", "Audio451223");
		}

		private void playTrack(int position) {
			// Moves the playlist's current index and takes the row's item from the adapter. When
			// the service exists, it gets the playlist and a PLAY intent for the index with
			// auto-play off. If the service object exists but the connection was lost, it binds
			// again with the same intent.
			if (playlist != null) {
				playlist.setCurrentIndex(position);
			}			
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			AudioItem item = adapter != null ? 
				(AudioItem) ((PlaylistAdapter) adapter).getItem(position) : null;
			if (item != null) {
			    if (audioService != null) {
				    audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
		            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
				    startService(intent);
			        trackTitleView = null;
		            if (!serviceBound) {
			            bindRequested = true;
		                bindService(intent, audioConnection, BIND_AUTO_CREATE);
		            }
		    	}
			} 		
		}

	    void showTrackInfo(final AudioItem item, final DownloadResult info) {
	    	// References are cleared at once and the rest is posted to the main thread. The
	    	// loading dialog is removed first, then the info fields are set and the info dialog is
	    	// shown. A non-empty stream result adds its song title under the item title plus a
	    	// status block; anything else shows the item title only.
	    	trackInfoTask = null;
	    	pendingTrackItem = null;
	    	// Handler is always non-null here; the check only guards against future changes.
			if (handler != null) {
				handler.post(new Runnable() {
			        @Override
			        public void run() {
					    removeDialog(DIALOG_LOADING_TRACK_INFO);
					    if (info != null && info != DownloadResult.empty()) {
					    	String separator = System.getProperty("line.separator");
					    	// Item title Radio with song Tune gives Radio, a blank line, then
					    	// Tune; an empty song title leaves just Radio.
					    	trackTitle = info.getSongTitle().length() > 0 ?
						    		item.title +
						    		separator + separator +
						    		info.getSongTitle() :
						        	item.title;
						    // Any non-zero status counts as online.
						    String trackStatus = getString(info.status != 0 ? 
									R.string.metadata_status_online :
									R.string.metadata_status_offline);
						    // One line each for status, current and unique listeners, peak
						    // listeners, maximum listeners and bitrate, joined by the platform
						    // line separator.
						    trackShoutcast = trackStatus +
						    		separator + getString(R.string.metadata_current_listeners,
						    				info.currentListeners, info.uniqueListeners) +
						    		separator + getString(R.string.metadata_peak_listeners,
						    				info.peakListeners) +
						    		separator + getString(R.string.metadata_max_listeners,
						    				info.maxListeners) +
						    		separator + getString(R.string.metadata_bitrate,
						    				info.bitrate);
						} else {
					    	trackTitle = item.title;
						    trackShoutcast = ""; 
						}				
					    // Artist, album and year are cleared so values from an earlier dialog do
					    // not remain.
					    trackArtist = "";
					    trackAlbum = "";
					    trackYear = "";
					    trackDescription = item.description;
					    trackInfoScrollY = 0;
			            showingTrackInfo = true;
					    showDialog(DIALOG_TRACK_INFO);
			            isNewErrorHtml(item.uri);
					}
				});
			}
	    }
	    
	    private boolean isNewErrorHtml(String url) {
	    	// True for a non-null URL that differs from lastErrorHtml; a null URL gives false.
	    	return url != null && !url.equals(lastErrorHtml);
	    }

	    /**
	     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
	     */
	    void finishTrackInfoLoad() {
	    	trackInfoTask = null;
	    	pendingTrackItem = null;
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
	    
	    private void setRepeatMode(RepeatMode repeatMode, String text) {
	        // Applies the mode to the service and the playlist when present, and stores it so
	        // getRepeatMode returns it later. Text is shown in the reused toast; null text, as
	        // sent from the options menu, shows nothing.
	        if (audioService != null) {
				audioService.setRepeatMode(repeatMode);
	        }
	        if (playlist != null) {
	        	playlist.repeatMode = repeatMode;
	        }
			SharedPreferences prefs = this.getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
	        if (prefs != null) {
		        SharedPreferences.Editor prefsEditor = prefs.edit();
		        if (prefsEditor != null) {
					prefsEditor.putString(REPEAT_MODE_SETTING, repeatMode.name());
					prefsEditor.commit();
		        }
	        }
	        if (text != null && text.length() > 0) {
				if (text != null && text.length() > 0) {
					if (toast == null) {
						toast = Toast.makeText(Audio451223.this, "", Toast.LENGTH_SHORT);
					}
					if (toast != null) {
						toast.setText(text);
						toast.show();
					}
				} 				
	        }
		}
		
		private void setAsSound(int trackIndex, int ringtoneType) {
			// Checks, in order, for mounted external storage, a playlist, a valid index and its
			// item, a non-live item and, for ringtones, a telephony-capable device, and the first
			// failure produces a toast. When all checks pass, the item, its folder and the type
			// are handed to SetRingtoneService.
			if (isExternalStorageMounted()) {
				if (playlist != null) {
					AudioItem audioItem = null;
					if (playlist.isValidIndex(trackIndex)) {
						audioItem = playlist.getItem(trackIndex);
					}
					if (audioItem != null) {
						if (audioItem.type.isLiveStream()) {
							Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), 
								Toast.LENGTH_LONG).show();
						} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
									Toast.LENGTH_LONG).show();
						} else {							
			                Intent intent = new Intent(this, SetRingtoneService.class);		    	
			                intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", audioItem);
						    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);        
							intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);				
			    			startService(intent);
						}
					} else {
		                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), 
					Toast.LENGTH_LONG).show();
			}
		}
		
		private String getSoundTypeName(int ringtoneType) {
			int nameResId;
			// Maps a RingtoneManager type to its display name; any type other than ringtone,
			// notification or alarm throws IllegalArgumentException. Callers here pass only these
			// three.
			switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
			return getString(nameResId);
		}
		
		/**
		 * BroadcastReceiver for the SetRingtoneService events registered in onStart(). 
		 */
		public class SetRingtoneReceiver extends BroadcastReceiver {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();            
				if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
				} else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action)) {
				}
			}
		}

		/**
		 * BroadcastReceiver for the PlaylistManager events registered in onStart(). 
		 */
		public class PlaylistManagerReceiver extends BroadcastReceiver {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Handles the playlist manager's answers. A loaded playlist replaces the screen's,
				// gets the stored repeat and shuffle modes, is synced to the service, bound to the
				// list and saved back. A missing one triggers expansion from the resources.
				String action = intent.getAction();            
				if ("com.dranenix.voicesofmlbb.Audio451223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
					// Checked before the playlist is replaced, so it compares against the old one;
					// a service with no playlist also counts.
					boolean isPlayingThisPlaylist = audioService != null && 
							(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
					RepeatMode repeatMode = getRepeatMode();
		            ShuffleMode shuffleMode = getShuffleMode();
		            Playlist newPlaylist = Audio451223_PlaylistManager.getCurrentPlaylist();
		            if (newPlaylist != null) {
			            playlist = newPlaylist;
			            playlist.repeatMode = repeatMode;
			            playlist.shuffleMode = shuffleMode;
			            syncServicePlaylist(playlist);
		            	updateAdapter();
		            	savePlaylist();
		            	if (isPlayingThisPlaylist) {
		            		audioService.setPlaylist(playlist);
		        	    	audioService.playerType = 1;
		            	}
		            }
		            
				} else if ("com.dranenix.voicesofmlbb.Audio451223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					expandPlaylist();
				} else if ("com.dranenix.voicesofmlbb.Audio451223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					// Handled like a loaded playlist but without the save, since the expand intent
					// already asked for one, and the refresh animation ends.
					boolean isPlayingThisPlaylist = audioService != null && 
							(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
					RepeatMode repeatMode = getRepeatMode();
		            ShuffleMode shuffleMode = getShuffleMode();
		            Playlist newPlaylist = Audio451223_PlaylistManager.getCurrentPlaylist();
		            if (newPlaylist != null) {
			            playlist = newPlaylist;
			            playlist.repeatMode = repeatMode;
			            playlist.shuffleMode = shuffleMode;
			            syncServicePlaylist(playlist);
		            	updateAdapter();
		            	if (isPlayingThisPlaylist) {
		            		audioService.setPlaylist(playlist);
		        	    	audioService.playerType = 1;
		            	}
		            }
		            stopRefreshAnimation();
				} else if ("com.dranenix.voicesofmlbb.Audio451223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				} else if ("com.dranenix.voicesofmlbb.Audio451223.PlaylistManager.broadcast.ERROR".equals(action)) {
					String statusType = intent.getStringExtra(
							"com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");				
				    if (statusType != null) {
						// valueOf throws IllegalArgumentException if the status text is not a
						// PlaylistStatus name.
						PlaylistStatus status = PlaylistStatus.valueOf(statusType);
				    	switch (status) {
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
		

		///////////////////////////////////////////////////////////////////////////////////////
		// Audio Service & Cache Binding
		///////////////////////////////////////////////////////////////////////////////////////

	    /**
	     * Class for interacting with the main interface of the service.
	     */
	    private ServiceConnection audioConnection = new ServiceConnection() {
	    	
			@Override
			public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
				// Gets the service instance through the binder's reference. If the service already
				// has a non-empty playlist that is this same list, the screen adopts the service's
				// instance so the rows show its state. If it has none or an empty one, it receives
				// this playlist, and a different non-empty list is left alone. Pending auto-play
				// requests are then acted on here without checking the service's state.
				audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
		        serviceBound = true;
	            if (playlist != null && audioService != null) {
	            	Playlist serviceCurrentPlaylist = audioService.getPlaylist();
	            	if (serviceCurrentPlaylist != null && serviceCurrentPlaylist.size() != 0) {
	            		if (playlist.isSamePlaylist(serviceCurrentPlaylist)) {
		            		playlist = serviceCurrentPlaylist;
		                    audioService.playerType = 1;
		                	audioService.setAutoPlay(false);
		                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
		                    if (adapter != null) {
								PlaylistAdapter listAdapter = (PlaylistAdapter) adapter;
								listAdapter.setPlaylist(serviceCurrentPlaylist);
		                    }        		
	            		}
	            	} else {
		            	audioService.setPlaylist(playlist);
	                    audioService.playerType = 1;
	                	audioService.setAutoPlay(false);
	            	}
	            	if (autoPlayTrack >= 0) {
			    		playTrack(autoPlayTrack);
	    				autoPlayTrack = -1;
	    				autoPlayPending = false;
	    			} else if (autoPlayPending) {
			    		playTrack(0);
	    				autoPlayPending = false;
	    			}
	            }
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				// Only the flag is cleared; audioService keeps its last value.
				serviceBound = false;
			}
		};

	    //////////////////////////////////////////////////////////////////////////////////////////////////////
		
		/**
	     * Class for interacting with the main interface of the cache service.
	     */
	    private ServiceConnection cacheConnection = new ServiceConnection() {
	    	
			@Override
			public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
				// Points the cache service at its shared data file and calls mergeAndDelete with
				// this screen's own cache file name.
				audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
				cacheBound = true;
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeAndDelete("Audio451223_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				cacheListener = null;
			}
		};
		
		///////////////////////////////////////////////////////////////////////////////////////
		// Cache Synchronization Task
		///////////////////////////////////////////////////////////////////////////////////////

		final class CacheSyncTask extends AsyncTask {
			
			/**
			 * Must be set before execute, because doInBackground reads its playlist and services
			 * straight away.
			 */
			Audio451223 owner;
			
			@Override
			protected final Object doInBackground(Object... params) {
	            // Reconciles each playlist entry's cache record with the files on disk and with
	            // playback, stopping early once cancelled (onStop cancels it). With caching turned
	            // off every file counts as missing, so every downloaded record is cleared. The
	            // returned flag tells onPostExecute whether any record changed.
	            boolean cacheUpdated = false;
				if (owner.playlist != null && owner.audioCacheService != null) {
					boolean keepFiles = CachePreferences.isCacheEnabled();
					boolean downloadQueuedAndInterruptedDownloads = CachePreferences.isAutoDownloadEnabled();
					if (owner.audioService != null) {
						boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
		            	AudioItem currentItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
						final int n = owner.playlist.size();
						for (int i = 0; i < n && !isCancelled(); ++i) {
							AudioItem item = owner.playlist.getItem(i);
							if (item != null) {
								String url = item.uri;
								boolean isCurrentItem = item.isSameAs(currentItem);
								if (owner.audioCacheService.isInCache(url)) {
									CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
									// A record flagged downloaded whose file is gone is unflagged.
									// A record in state DOWNLOADED but not flagged is flagged if
									// its file exists, or reset to NONE otherwise.
									if (cacheItem.downloaded) {
										boolean fileFound = keepFiles && owner.isCachedFilePresent(cacheItem.fileName);
										if (!fileFound) { 
											owner.audioCacheService.markDownloaded(url, false);
											cacheUpdated = true;
										}
									} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileFound = keepFiles && owner.isCachedFilePresent(cacheItem.fileName);
										if (fileFound) {											
											owner.audioCacheService.markDownloaded(url, true);
										} else {
											owner.audioCacheService.setCacheStatus(url, CacheItem.CacheState.NONE);		    									
										}
										cacheUpdated = true;
									}
									CacheItem.CacheState cacheState = cacheItem.state;
									// With auto-download on, queued cacheable non-live items are
									// downloaded again. PLAYING or STREAMING records that are not
									// the service's current item on this playlist become STOPPED.
									if (downloadQueuedAndInterruptedDownloads && cacheState == CacheItem.CacheState.QUEUED) {
										if (item.isCacheable()) {
											if (!item.type.isLiveStream()) {
												owner.audioCacheService.download(item.uri);		    									
											}
										}
									} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
										if (!playingThisPlaylist || !isCurrentItem) {
											owner.audioCacheService.setCacheStatus(url, CacheItem.CacheState.STOPPED);
											cacheUpdated = true;
										}
									}
								}
								// The current item gets STREAMING or PLAYING while playing and
								// PAUSED when paused; in any other state its record is left as it
								// is.
								if (playingThisPlaylist && isCurrentItem) {
									CacheItem.CacheState playingState;
									if (owner.audioService.isPlaying()) {
										playingState = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
											CacheItem.CacheState.PLAYING; 
									} else if (owner.audioService.isPaused()) {
										playingState = CacheItem.CacheState.PAUSED;
									} else {
										continue;
									}
		    						owner.audioCacheService.setCacheStatus(url, playingState);		    							
									cacheUpdated = true;
								}
							}
						}
					} else {
						// Without a bound audio service only the file checks are made.
						final int n = owner.playlist.size();
						for (int i = 0; i < n && !isCancelled(); ++i) {
							AudioItem item = owner.playlist.getItem(i);
							if (item != null) {
								String url = item.uri;
								if (owner.audioCacheService.isInCache(url)) {
									CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
									if (cacheItem.downloaded) {
										boolean fileFound = keepFiles && owner.isCachedFilePresent(cacheItem.fileName);
										if (!fileFound) { 
											owner.audioCacheService.markDownloaded(url, false);
											cacheUpdated = true;
										}
									} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileFound = keepFiles && owner.isCachedFilePresent(cacheItem.fileName);
										if (fileFound) {											
											owner.audioCacheService.markDownloaded(url, true);
										} else {
											owner.audioCacheService.setCacheStatus(url, CacheItem.CacheState.NONE);		    									
										}
										cacheUpdated = true;
									}
								}
							}
						}
					}
				} else {					
					if (owner.playlist != null) {
						AudioCacheService cacheService = owner.audioCacheService;						
					}
				}					
				return (Boolean) cacheUpdated;
			}

			@Override 
			protected final void onPostExecute(Object result) {				
				// Rows are redrawn only when a record changed and the task was not cancelled.
				boolean cacheUpdated = (Boolean) result;
				if (!isCancelled() && cacheUpdated && owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			@Override
			protected final void onCancelled() {
			}
		}

		///////////////////////////////////////////////////////////////////////////////////////
		// Audio Cache Service BroadcastReceiver
		///////////////////////////////////////////////////////////////////////////////////////

		public class AudioCacheServiceReceiver extends BroadcastReceiver {
			
			@Override
			public void onReceive(Context context, Intent intent) {
			}
		}

		///////////////////////////////////////////////////////////////////////////////////////
		// Audio Service BroadcastReceiver
		///////////////////////////////////////////////////////////////////////////////////////

		public class AudioServiceReceiver extends BroadcastReceiver
		{
			/**
			 * Every broadcast is ignored unless the service holds this playlist. State changes
			 * redraw the rows, and errors become the status text.
			 */
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (!isPlayingThisPlaylist()) {
					return;
				}
				if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
					intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
		        	// The seek bar is looked up lazily because onStop clears the cached one. Its
		        	// range comes from the service's duration and its progress from the broadcast
		        	// position, which is also shown as time text.
		        	if (seekBar == null) {
		        		seekBar = (SeekBar) findViewById(R.id.seekbar);
		        	}
		        	if (seekBar != null) {
				    	int seekPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
		        		if (audioService != null) {
		        			seekBar.setMax(audioService.getDuration());
		        		}
		        		seekBar.setProgress(seekPosition);
				    	String trackTime = TimeFormatter.format(seekPosition);
				        if (currentTimeView == null) {
				        	currentTimeView = (TextView) findViewById(R.id.time_current);
				        }    	
				        if (currentTimeView != null) {
			        		currentTimeView.setText(trackTime);
				        }
		        	}
				} else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		        } else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
			    	String message = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
			    	if (message != null) {
			    		setStatusText(message);
			    	}
		        }
			}
		}
	    
		///////////////////////////////////////////////////////////////////////////////////////
		// Timer and animation runnable objects.
		///////////////////////////////////////////////////////////////////////////////////////
	        
	    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
	    	// Each run applies currentTimeVisible and then flips it: false hides the time and sets
	    	// the flag true, so the next run shows it again.
	    	@Override
	    	public final void run() {
	            if (currentTimeView != null) {
	                currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);                
	                currentTimeVisible = !currentTimeVisible;
	            }
    		}
	    });

	    /**
	     * Created while the activity is constructed on the main thread, so it posts to the main
	     * looper.
	     */
	    private final Handler handler = new Handler();
	    /**
	     * Updates the seek bar and time once, then reschedules itself every 1000 ms through the
	     * seek bar while the service is playing; once playback stops the chain ends. A position of
	     * -1 means none is known: the bar gets -1, which ProgressBar clamps to 0, and the time
	     * shows 0:00.
	     */
	    private Runnable progressUpdater = new Runnable() {
	        @Override
	        public final void run() {
	    		if (audioService != null) {
		        	if (seekBar != null) {
					    int seekPosition = audioService.getCurrentPosition();
					    if (seekPosition != -1) {
					    	seekBar.setProgress(seekPosition);
					    	String trackTime = TimeFormatter.format(seekPosition);
					        if (currentTimeView == null) {
					        	currentTimeView = (TextView) findViewById(R.id.time_current);
					        }    	
					        if (currentTimeView != null) {
				        		currentTimeView.setText(trackTime);
					        }
					    } else {
				    	    seekBar.setProgress(seekPosition);
					        if (currentTimeView == null) {
					        	currentTimeView = (TextView) findViewById(R.id.time_current);
					        }    	
					        if (currentTimeView != null) {
				        		currentTimeView.setText("0:00");
					        }
					    }
		    	        if (audioService.isPlaying()) {
		    				seekBar.postDelayed(progressUpdater, 1000L);
		    	        }
	        		}
	    		}
	        }
	    };
}
