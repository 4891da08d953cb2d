/*
 * Runs one audio playlist screen: it shows the tracks in a list, drives a bound playback service
 * and a bound cache service, and turns taps, menu picks and context-menu picks into service
 * intents. The playlist is either built at once from resource arrays or loaded and expanded by the
 * playlist manager service, whose result arrives as a broadcast to PlaylistManagerReceiver and is
 * handed to the adapter and the playback service. Playback state comes back as broadcasts to
 * AudioServiceReceiver, which updates the seek bar, buttons and title. Shuffle and repeat modes
 * live in shared preferences and are pushed to both the local and the service playlist. Bindings
 * and receivers are set up in onStart and released in onStop, and ringtone requests carry
 * pendingRequestCode and pendingSoundType across the asynchronous permission prompts.
 */
package com.telbevik.jordansandhusongs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.graphics.Color;
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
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
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio307701 extends AndromoActivity implements View .OnClickListener, PlaylistAdapter .ItemClickListener
, PlaylistAdapter .ContextMenuListener {
	private static boolean flagEnabled = true;
	/**
	 * Shared by every instance of this screen; only isParentReachable consults it, to test whether
	 * the current theme is the material one.
	 */
	static private AndromoActivity .ThemeHelper themeHelper = new AndromoActivity .ThemeHelper();

	/**
	 * One file name is passed to the playlist manager for saving, loading and expanding, so all
	 * three act on the same stored list.
	 */
	private final static String PLAYLIST_FILE = "Audio307701_playlist.json";

	/**
	 * -1 means not resolved yet; onCreate fills it from ThemeColors. It is only read as the
	 * fallback label when share text comes out empty.
	 */
	int themeColor = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private PlayerType playerType = PlayerType .STREAM;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private CacheConnection cacheBinding;
	/**
	 * Set when the cache connection completes and cleared on disconnect or in onStop; onStart
	 * checks it before binding and onStop checks it before unbinding.
	 */
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver cacheReceiver;

	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True when Playlist.isExpandable reports that the track arrays need expansion. It decides
	 * whether the list comes through the playlist manager, whether onStop saves it and whether
	 * onRestart reloads it, and it is kept in the saved instance state.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;

	/**
	 * showingTrackInfo is true while the info dialog is up; pendingTrackItem is the track whose
	 * info is being fetched. The trackInfo fields below hold the text the dialog shows and are
	 * saved with the instance, so a recreated screen can rebuild the dialog with the same contents
	 * and scroll offset.
	 */
	boolean showingTrackInfo;
	AudioItem pendingTrackItem;
	private View trackInfoView;
	InfoTask trackInfoTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Holds the last stream address whose remote lookup returned no info; isHtmlChanged compares
	 * against it so that address is not queried again. It is volatile because the lookup callback
	 * that writes it may run off the main thread.
	 */
	volatile String lastBadHtml;
	private Playlist playlist;

	/**
	 * refreshSpinning records a spin request made before the refresh menu item existed;
	 * needRefresh decides whether the refresh item stays in the options menu at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	private boolean needRefresh;
	/**
	 * serviceBinding is set before bindService and serviceBound when the connection arrives;
	 * onStart only binds when both are false, so a pending connection is not requested twice.
	 * onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * These flags gate which context-menu entries are added and which selected entries are acted
	 * on; onContextItemSelected checks them again so a disabled entry does nothing even if it is
	 * selected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean contextShareEnabled = true;
	private boolean toolbarShareEnabled = true;

	/**
	 * Last text handed to setTitleText. It is saved with the instance and compared with the
	 * no_track string when playback stops, to decide whether the title is blanked.
	 */
	private String statusText;
	private boolean blinkOn = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted to it run on the UI
	 * thread; the track-info callbacks use it to touch dialogs from there.
	 */
	final private Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Connection to the playback service. On connect it reconciles the service's playlist with
	 * this screen's and refreshes the controls.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
			// The binder is a LocalBinder holding a reference to the service, so the service
			// object is used directly and later calls run in this process.
			audioService = (AudioService) ((LocalBinder)serviceBinder) .serviceRef .get();
			serviceBound = true;
			// The seek bar needs the service for position and duration, so it is set up again now
			// that the service is known.
			setupSeekBar();
			// A service that is already paused gets the blinking time display at once, since no
			// STATE_CHANGED broadcast will arrive for a state it is already in.
			if (audioService .getState() == AudioService .PlaybackState.Paused) {
				if (cursorBlinker != null) cursorBlinker .start();
			}

			// The service is given this list only when it has none or an empty one. When its list
			// matches this one by isSameAs, the service's instance is adopted and set on the
			// adapter so current index and state are shared. A different list leaves the service
			// playing its own.
			if (playlist != null && audioService != null) {
				Playlist p = audioService .getPlaylist();
				if (p == null || p .size() == 0) {
					audioService .setPlaylist(playlist);
					audioService .errorCount = 0;
					audioService .setResumePending(false);
				}
				else if (playlist .isSameAs(p)) {
					playlist = p;
					audioService .errorCount = 0;
					audioService .setResumePending(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView .getAdapter();
					if (adapter != null) adapter .setPlaylist(p);
				}

				if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Icons follow the stored preferences, not the service, so they match the menu checks
			// made in onPrepareOptionsMenu.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service; it hands the service the file name this screen's cache data
	 * uses.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
			cacheService = (AudioCacheService) ((LocalBinder)serviceBinder) .serviceRef .get();
			cacheBound = true;
			cacheService .setCurrentFile("Audio307701_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	// Toggles the current time text to make it blink while paused
	private BlinkTimer cursorBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) currentTimeView .setVisibility(View .VISIBLE);
				else currentTimeView .setVisibility(View .INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Adapter callback for a tapped row. Negative positions are ignored, e.g. when
	 * AudioCacheServiceReceiver finds no row for a URI, indexOfUri gives -1 and nothing plays.
	 */
	@Override
	public void onTrackSelected(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each added item carries the row position as its item id and the action as its group id, so
	 * onContextItemSelected can recover both. The ringtone entry also needs telephony. When the
	 * row has no item, the header falls back to a fixed title and the track-info entry is left
	 * out, but the sound and share entries are still added.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist .isValidIndex(position)) {
			AudioItem item = playlist .getItem(position);
			if (item != null) {
				menu .setHeaderTitle(item .title);
				menu .add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu .setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony())
				menu .add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu .add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu .add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			if (contextShareEnabled)
				menu .add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Builds share text for one track from its title and whichever of artist, album and year are
	 * non-empty. For example title "Song", artist empty, album "LP", year "1999" gives "Song (LP,
	 * 1999)"; with only a year it gives "Song (1999)". URL tracks append a space and the URI. An
	 * empty title uses the URI alone. The result is wrapped in the listening_to format string.
	 */
	private String describeNowPlaying(AudioItem item) {
		String title = "";
		String artist = "";
		String album = "";
		String year = "";
		String streamUrl = "";

		if (item != null) {
			title = item .title;
			if (title != null && title .length() > 0) {
				artist = item .artist;
				album = item .album;
				year = item .year;
				boolean hasArtist = (artist != null && artist .length() > 0);
				boolean hasAlbum = (album != null && album .length() > 0);
				boolean hasYear = (year != null && year .length() > 0);
				if (hasArtist != false || hasAlbum != false || hasYear != false) {
					String text = title + " (";
					if (hasArtist != false) {
						text += artist;
						if (hasAlbum != false) text += ", " + album;
						if (hasYear != false) text += ", " + year;
					}
					else if (hasAlbum != false) {
						text += album;
						if (hasYear != false) text += ", " + year;
					}
					else if (hasYear != false) {
						text += year;
					}
					title = text + ")";
				}
				if (item .isUrlTrack()) {
					if (title .length() > 0) title += " ";
					title += item .uri;
				}
			}
			else {
				streamUrl = item .uri;
				if (streamUrl != null && streamUrl .length() > 0)
					title = item .uri;
				else
					title = "";
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Yields the fixed event name "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its localized label for toasts; any other value throws
	 * IllegalArgumentException, and callers here pass only the three RingtoneManager constants.
	 */
	private String getSoundTypeName(int soundType) {
		String name = null;
		switch (soundType) {
			case RingtoneManager .TYPE_RINGTONE:
				name = getString(R.string .ringtone);
				break;
			case RingtoneManager .TYPE_NOTIFICATION:
				name = getString(R.string .notification_sound);
				break;
			case RingtoneManager .TYPE_ALARM:
				name = getString(R.string .alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Returns from the system write-settings screen. If the permission is now granted and a sound
	 * request was pending, the flow continues with the storage permission step; if it was refused,
	 * the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_CHANGE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingSoundType != -1)
					requestSoundPermission(pendingRequestCode, pendingSoundType);
			}
			else {
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		}
		super .onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the playback control buttons by view id.
	 */
	@Override
	public void onClick(View v) {

		if (v == null) return;

		int id = v .getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// This screen's playlist is handed to the service before play, so the play button
				// starts this list even if the service held another; the start index is the list's
				// current index, or 0 without a list.
				audioService .setPlaylist(playlist);
				audioService .errorCount = 0;
				Intent intent = new Intent(audioService .getPlayAction(), null, this, audioService.getClass());
				int index = 0;
				if (playlist != null) {
					index = playlist .getCurrentIndex();
				}
				intent.putExtra("com.telbevik.jordansandhusongs.extra.TRACK_INDEX", index);
				intent.putExtra("com.telbevik.jordansandhusongs.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService .getPauseAction(), null, this, audioService.getClass());
				this.startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService .getStopAction(), null, this, audioService.getClass());
				this.startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// When the service is playing this list the service moves to the previous track;
			// otherwise only the local cursor moves and the rows are redrawn so the highlighted
			// track changes.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService .getPreviousAction(), null, this, audioService.getClass());
				this.startService(intent);
			}
			else if (playlist != null) {
				playlist .previous();
				RecyclerView .Adapter adapter = recyclerView .getAdapter();
				if (adapter != null) adapter .notifyDataSetChanged();
			}
			else {
				Toast .makeText(this, R.string.error_no_playlist, Toast .LENGTH_LONG) .show();
			}
		}
		else if (id == R.id.next) {
			// Same split as previous: the service advances when it holds this list, otherwise the
			// local cursor moves with a MANUAL change reason.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService .getNextAction(), null, this, audioService.getClass());
				this.startService(intent);
			}
			else if (playlist != null) {
				playlist .next(Playlist .ChangeReason.MANUAL);
				RecyclerView .Adapter adapter = recyclerView .getAdapter();
				if (adapter != null) adapter .notifyDataSetChanged();
			}
			else {
				Toast .makeText(this, R.string.error_no_playlist, Toast .LENGTH_LONG) .show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between the two modes, each with a toast naming the new state.
			if (getShuffleMode() == Playlist .ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist .ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist .ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			Playlist .RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist .RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist .RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist .RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * The item id is the row position set in populateContextMenu and the group id picks the
	 * action. An id of -1, or an unknown group, goes to the base class; every handled group
	 * returns true even when its action is skipped.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		int position = item .getItemId();
		if (position == -1) {
			result = super.onContextItemSelected(item);
		}
		else {
			switch (item .getGroupId()) {
				case GROUP_RINGTONE:
					// Without write-settings permission the user is first sent to grant it, and
					// onActivityResult resumes the flow. The second argument here is the row
					// position: it travels through pendingSoundType and reaches setAsSound as the
					// track index.
					if (ringtoneMenuEnabled == false) break;
					if (canWriteSettings())
						requestSoundPermission(REQUEST_RINGTONE, position);
					else
						requestWriteSettingsPermission(REQUEST_RINGTONE, position);
					break;

				case GROUP_NOTIFICATION:
					if (notificationMenuEnabled == false) break;
					if (canWriteSettings())
						requestSoundPermission(REQUEST_NOTIFICATION, position);
					else
						requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
					break;

				case GROUP_ALARM:
					if (alarmMenuEnabled == false) break;
					if (canWriteSettings())
						requestSoundPermission(REQUEST_ALARM, position);
					else
						requestWriteSettingsPermission(REQUEST_ALARM, position);
					break;

				case GROUP_SHARE: {
					if (contextShareEnabled == false) break;

					// intent stays null on any failure, so a toast is shown instead of the
					// chooser.
					Intent intent = null;
					// Launch share intent for selected item
					if (playlist != null) {
						AudioItem track = playlist .getItem(position);
						if (track != null) {
							String shareText = describeNowPlaying(track);
							if (shareText .length() == 0) {
								shareText = getString(R.string.listening_to,
										ThemeColors.getLabel(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast .makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) startActivity(intent);
					break;
				}

				case GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem track = playlist .getItem(position);
						if (track != null) {
							track .trackType .isLive();
							// The progress dialog's onPrepareDialog starts the lookup for
							// pendingTrackItem, so the field must be set before showDialog.
							pendingTrackItem = track;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;

				case GROUP_CACHE_AND_PLAY:
					if (playlist != null) {
						AudioItem track = playlist .getItem(position);
						// Only cacheable, non-live tracks are downloaded. With the cache service
						// bound the download is requested directly; otherwise the service is
						// started with the URI and the AUTOPLAY flag. A later cache broadcast
						// carrying AUTOPLAY makes AudioCacheServiceReceiver play the row.
						if (track != null && track .isCacheable() && !track .trackType .isLive()) {
							if (cacheService != null)
								cacheService .download(track .uri, false, true);
							else {
								Intent cacheIntent = new Intent("com.telbevik.jordansandhusongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService .class);
								cacheIntent .putExtra("com.telbevik.jordansandhusongs.extra.FROM_URI", track .uri);
								cacheIntent .putExtra("com.telbevik.jordansandhusongs.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case GROUP_CACHE_ONLY:
					if (playlist != null) {
						AudioItem track = playlist .getItem(position);
						if (track != null && track .isCacheable() && !track .trackType .isLive()) {
							if (cacheService != null)
								cacheService .download(track .uri, false, false);
							else {
								Intent cacheIntent = new Intent("com.telbevik.jordansandhusongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService .class);
								cacheIntent .putExtra("com.telbevik.jordansandhusongs.extra.FROM_URI", track .uri);
								cacheIntent .putExtra("com.telbevik.jordansandhusongs.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;

				case GROUP_CACHE_CANCEL:
					// Cancelling needs the bound cache service; there is no start-service fallback
					// as there is for download and delete.
					if (playlist != null && cacheService != null) {
						AudioItem track = playlist .getItem(position);
						if (track != null)
							cacheService .cancelDownload(track .uri);
					}
					break;

				case GROUP_PLAY:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case GROUP_PLAY_CACHED:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case GROUP_PAUSE:
					// Pause and stop act only when the service holds this list and the row is its
					// current track; the error count and resume flag are cleared first.
					if (audioService != null && playlist != null) {
						if (playlist .isSameAs(audioService .getPlaylist()) && playlist .isCurrent(position)) {
							audioService .errorCount = 0;
							audioService .setResumePending(false);
							Intent intent = new Intent(audioService .getPauseAction(), null, this, audioService .getClass());
							startService(intent);
						}
					}
					break;

				case GROUP_STOP:
					if (audioService != null && playlist != null) {
						if (playlist .isSameAs(audioService .getPlaylist()) && playlist .isCurrent(position)) {
							audioService .errorCount = 0;
							audioService .setResumePending(false);
							Intent intent = new Intent(audioService .getStopAction(), null, this, audioService .getClass());
							startService(intent);
						}
					}
					break;

				case GROUP_RESET:
					if (audioService != null && playlist != null) {
						boolean updatePending = false;
						// For the current track of the shared list, the service seeks to 0 and the
						// cached position is zeroed; for any other row only the cached position is
						// zeroed, which needs the bound cache service. Rows are redrawn only when
						// something was reset.
						if (playlist .isSameAs(audioService .getPlaylist()) && playlist .isCurrent(position)) {
							audioService .errorCount = 0;
							audioService .setResumePending(false);
							audioService .seekTo(0);
							if (cacheService != null) {
								cacheService .setPosition(playlist .getUriAt(position), 0);
							}
							updatePending = true;
						}
						else if (cacheService != null) {
							cacheService .setPosition(playlist .getUriAt(position), 0);
							updatePending = true;
						}
						if (updatePending) {
							RecyclerView .Adapter adapter = recyclerView .getAdapter();
							if (adapter != null) adapter .notifyDataSetChanged();
						}
					}
					break;

				case GROUP_CACHE_DELETE:
					if (playlist != null) {
						AudioItem track = playlist .getItem(position);
						if (track != null) {
							if (cacheService != null) {
								cacheService .deleteCachedFile(track .uri);
							}
							else {
								Intent deleteIntent = new Intent("com.telbevik.jordansandhusongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService .class);
								deleteIntent .putExtra("com.telbevik.jordansandhusongs.extra.FROM_URI", track .uri);
								startService(deleteIntent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			result = true;
		}
		return result;
	}

	/**
	 * Inflates the controls, wires them to this listener, restores saved state and obtains the
	 * playlist in one of three ways: built from arrays, loaded by the manager, or taken from a
	 * manager that is still busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio307701_activity_title);

		ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls .setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			musicControls .setInflatedId(View .NO_ID);
			View result = musicControls .inflate();
			if (result == null) {
				musicControls .setVisibility(View .GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton .setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton .setOnClickListener(this);
		}

		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button .setOnClickListener(this);
		}

		button = findViewById(R.id.next);
		if (button != null) {
			button .setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button .setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button .setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = ThemeColors.getThemeColor(this);
		}

		boolean gettingTrackInfo = false;
		// Keys here must match those written in onSaveInstanceState exactly, including
		// "LastBad7Html".
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState .getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState .getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState .getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState .getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState .getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState .getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState .getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState .getString("StatusText");
			if (statusText != null) setTitleText(statusText);

			refreshSpinning = savedInstanceState .getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState .getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState .getBoolean("PlaylistIsExpandable");

		}

		autoPlayPending = false;
		// While the playlist manager is busy, no list is built here: the list it holds is shown,
		// the result arrives later through PlaylistManagerReceiver, and the spinner runs if the
		// manager is expanding.
		if (Audio307701_PlaylistManager .isLoadingOrExpanding(this) == false) {
			// Expandable lists are loaded through the manager with a maximum age: 0 while a
			// track-info dialog is being restored, otherwise one day, 1000 × 60 × 60 × 24 =
			// 86,400,000 ms. The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
			// broadcast.
			playlistExpandable = Playlist .isExpandable(this, R.array.Audio307701_track_types, R.array.Audio307701_track_files);
			if (playlistExpandable) {
				this .needRefresh = true;
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 1000L * 60 * 60 * 24);
			}
			else {
				// A plain list is built at once from the resource arrays with the stored shuffle
				// and repeat modes, and shown straight away.
				Playlist .PlaylistExpander playlistBuilder = new Playlist .PlaylistExpander(this);
				playlistBuilder .assetPath = "Audio307701/playlist_790707_702461_307701";
				playlistBuilder = playlistBuilder .addTracks(
						this,
						R.array.Audio307701_track_files,
						R.array.Audio307701_track_titles,
						R.array.Audio307701_track_descriptions,
						R.array.Audio307701_track_types);
				playlistBuilder .advanceMode = Playlist.AdvanceMode.AUTOMATIC;
				playlistBuilder .shuffleMode = getShuffleMode();
				playlistBuilder .repeatMode = getRepeatMode();
				playlistBuilder .ownerClassName = getClass() .getName();
				playlist = playlistBuilder .build();
				refreshTrackList();
			}
		}
		else {
			// On a fresh start the refresh state is computed here; on recreation the values
			// restored from the bundle are kept.
			if (savedInstanceState == null)
				needRefresh = playlistExpandable = Playlist .isExpandable(this, R.array.Audio307701_track_types, R.array.Audio307701_track_files);
			playlist = Audio307701_PlaylistManager .getCurrentPlaylist();
			if (playlist != null) refreshTrackList();
			if (Audio307701_PlaylistManager .isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager .STREAM_MUSIC);

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdManager.setupAds(this, layout);

		WindowManager manager = (WindowManager )getSystemService(Context .WINDOW_SERVICE);
		Display display = manager .getDefaultDisplay();
		if (display != null) displayRotation = display .getRotation();

		// WHITE is treated by applyColors as a request to use the theme's toolbar text color.
		applyColors(Color .WHITE);
	}

	/**
	 * Builds the two managed dialogs. Because removeDialog is used elsewhere, the progress dialog
	 * is rebuilt here on each showDialog after it was removed.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The info view is kept in trackInfoView so updateTrackInfoLayout and
				// onSaveInstanceState can reach its child views; both buttons and cancel clear
				// showingTrackInfo so it is not restored again.
				LayoutInflater inflater = LayoutInflater.from(this);
				@SuppressLint("InflateParams") View textView = inflater.inflate(R.layout.audio_track_info, null);
				trackInfoView = textView;
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(textView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;

			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running lookup and removes
						// the dialog so a later request starts fresh; with no task running it does
						// nothing.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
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
	 * Share is forced onto the toolbar when enabled, otherwise removed. The refresh item exists
	 * only when needRefresh is set, and a spin requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (toolbarShareEnabled) {
			MenuItem item = menu .findItem(R.id.share);
			if (item != null) {
				item .setShowAsAction(MenuItem .SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item .setShowAsAction(MenuItem .SHOW_AS_ACTION_ALWAYS);
					item .setIcon(R .drawable .ic_share_black_24dp);
				}
			}
		}
		else
			menu .removeItem(R.id.share);

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any running info lookup and stops the blinker so no work keeps running for a
	 * destroyed screen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask .cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (cursorBlinker != null) cursorBlinker .stop();
	}

	/**
	 * Handles toolbar and overflow items; unhandled ones, and the shuffle items which leave result
	 * false, also go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item .getItemId();
		boolean result = false;
		switch (itemId) {
			case R.id.share:
				String shareText = "";
				boolean isUrlTrack = false;
				// Share text prefers the service's now-playing text when a track is prepared,
				// skipping the no_track placeholder; URL tracks append their URI. Without a
				// prepared service it describes the local current item, and empty text falls back
				// to the app label.
				if (audioService != null && audioService .isPrepared()) {
					String title = audioService .getNowPlayingText();
					if (title != null && title .length() > 0 &&
							title .equals(getString(R.string.no_track)) == false) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem track = audioService.getCurrentItem();
					isUrlTrack = track != null && track.isUrlTrack();
					if (isUrlTrack) {
						if (shareText .length() > 0) shareText += " ";
						shareText += track.uri;
					}
				}
				else if (playlist != null && playlist .getCurrentIndex() != -1) {
					shareText = describeNowPlaying(playlist .getCurrentItem());
				}
				if (shareText .length() == 0) {
					shareText = getString(R.string.listening_to, ThemeColors.getLabel(this, themeColor));
				}
				Intent shareIntent = new Intent(Intent .ACTION_SEND);
				shareIntent .setType("text/plain");
				shareIntent .putExtra(Intent .EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				result = true;
				break;

			case R.id.goto_current_track:
				Toast .makeText(this, R .string .no_current_track, Toast .LENGTH_LONG) .show();
				result = true;
				break;

			// The list position is saved before expanding so it can be restored when the expanded
			// list is shown.
			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist .ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist .ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist .RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist .RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist .RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService .getStopAction(), null, this, audioService .getClass());
					startService(intent);
				}
				result = true;
				break;

			default:
				break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position on every pause so refreshTrackList can scroll back to it.
	 */
	@Override
	protected void onPause() {
		super .onPause();

		savePlaybackPosition();
		retainingInstance = false;
	}

	/**
	 * Runs each time a managed dialog is shown. The info dialog is filled from the trackInfo
	 * fields; the progress dialog starts the lookup for pendingTrackItem, picking a remote lookup
	 * for live streams and a tag read for assets and files.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super .onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				updateTrackInfoLayout();
			}
		}
		else if (id == DIALOG_GET_TRACK_INFO) {
			final AudioItem track = pendingTrackItem;
			if (track != null) {
				// A stream whose address last gave no info, or has none, is shown at once with
				// empty info instead of querying it again.
				boolean isStream = track .trackType .isLive();
				if (isStream) {
					if (isHtmlChanged(track .uri) == false) {
						showTrackInfo(track, ShoutcastInfo .empty());
					}
					else {
						pendingTrackItem = track;
						InfoTask.EventHandler callback = new InfoTask.EventHandler() {
							@Override
							public void onInfoReady(ShoutcastInfo info) {
								// Remember the address that gave no info so it is not asked again
								if (info == null) lastBadHtml = track .uri;
								showTrackInfo(track, info);
							}
						};

						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task .execute(track .uri);
					}
				}
				else {
					pendingTrackItem = track;
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final String title, final String artist, final String album,
								final String year) {
							trackInfoTask = null;
							pendingTrackItem = null;
							// Metadata arrives from the task, so the dialog work is posted to the
							// UI thread. An empty title falls back to the track's own title, and
							// null artist, album and year become empty strings so their sections
							// hide.
							if (handler != null) {
								handler .post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);
										trackInfoTitle = title != null && title .length() > 0 ? title : track .title;
										trackInfoArtist = artist != null ? artist : "";
										trackInfoAlbum = album != null ? album : "";
										trackInfoYear = year != null ? year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = track .description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}

						@Override
						public void onTrackInfoFailed() {
							showTrackInfo(track, ShoutcastInfo .empty());
						}
					};

					// Assets are read through an AssetFileDescriptor; other tracks are read by URI
					// through FileTrackInfoTask.
					if (track .isAsset()) {
						RawTrackInfoTask task = new RawTrackInfoTask(callback);
						trackInfoTask = task;
						try {
							String fileName = track .uri;
							// Asset tracks are opened relative to the playlist folder when one is
							// set. For example, folder "music" and uri "a.mp3" give "music/a.mp3".
							// After recreation the list may not be back yet: its builder's folder.
							String folder = playlist != null ? playlist .folder : "Audio307701/playlist_790707_702461_307701";
							if (folder != null && folder .equals("") == false)
								fileName = folder + "/" + fileName;
							AssetFileDescriptor descriptor = getAssets() .openFd(fileName);
							task .execute(descriptor);
						}
						catch (IOException ioe) {
							// A missing asset still ends in the info dialog, showing only the
							// track's own fields.
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler .post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(track, ShoutcastInfo .empty());
									}
								});
							}
						}
					}
					else {
						FileTrackInfoTask task = new FileTrackInfoTask(callback);
						trackInfoTask = task;
						task .execute(track .uri);
					}
				}
			}
			else {
				// With no pending track the progress dialog is removed by a post, so the removal
				// runs after this prepare call returns.
				if (handler != null) {
					handler .post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu items that match the stored shuffle and repeat modes; an unknown repeat
	 * mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu .findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu shuffleMenu = menuItem .getSubMenu();
			if (shuffleMenu != null) {
				int itemId = getShuffleMode() == Playlist .ShuffleMode .SEQUENTIAL ?
						R .id .shuffle_mode_off : R .id .shuffle_mode_on;
				menuItem = shuffleMenu .findItem(itemId);
				if (menuItem != null) {
					menuItem .setChecked(true);
				}
			}
		}

		menuItem = menu .findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu repeatMenu = menuItem .getSubMenu();
			if (repeatMenu != null) {
				int itemId;
				Playlist .RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						itemId = R .id .repeat_mode_off;
						break;

					case ONE_TRACK:
						itemId = R .id .repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R .id .repeat_mode_all;
						break;

					default:
						itemId = R .id .repeat_mode_off;
						break;
				}
				menuItem = repeatMenu .findItem(itemId);
				if (menuItem != null) {
					menuItem .setChecked(true);
				}
			}
		}

		return super .onPrepareOptionsMenu(menu);
	}

	/**
	 * pendingSoundType holds the row position, and the request code picks the RingtoneManager
	 * type. An empty grant array means the prompt was cancelled. The pending values are cleared
	 * for every request code, including those passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingSoundType, RingtoneManager .TYPE_RINGTONE);
				}
				break;

			case REQUEST_NOTIFICATION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingSoundType, RingtoneManager .TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_ALARM:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingSoundType, RingtoneManager .TYPE_ALARM);
				}
				break;

			default:
				super .onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	/**
	 * Coming back from the background, an expandable list is refreshed from the manager's stored
	 * status: EXPANDED expands again, SAVED reloads with a one-day limit, and any other status
	 * leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager .refresh();
			PlaylistStatus status = Audio307701_PlaylistManager .readStatus(this);
			if (status == PlaylistStatus .EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus .SAVED) {
				loadPlaylist(1000L * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onResume() {
		super .onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity hands over a non-configuration instance for recreation; onPause
		// clears it again.
		retainingInstance = true;
		return super .onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the track-info dialog state, refresh state and title so onCreate can restore them.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the key
		// is not written and onCreate reads its default of 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view .getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState .putString("TrackInfoTitle", trackInfoTitle);
		outState .putString("TrackInfoAlbum", trackInfoAlbum);
		outState .putString("TrackInfoArtist", trackInfoArtist);
		outState .putString("TrackInfoYear", trackInfoYear);
		outState .putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState .putString("TrackInfoDescription", trackInfoDescription);
		outState .putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState .putBoolean("NeedRefreshAction", needRefresh);
		outState .putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState .putString("StatusText", statusText);

	}

	/**
	 * Binds both services and registers the four receivers each time the screen becomes visible;
	 * onStop undoes all of it.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences .getPlayerType(this);
		// BIND_AUTO_CREATE creates the service if needed; the connection callback then sets
		// serviceBound.
		if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;
			Intent intent = new Intent("com.telbevik.jordansandhusongs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.telbevik.jordansandhusongs.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context .BIND_AUTO_CREATE);
		}
		if (cacheBound == false)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context .BIND_AUTO_CREATE);

		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so every start registers exactly one of each.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telbevik.jordansandhusongs.broadcast.STATE_CHANGED");
			filter .addAction("com.telbevik.jordansandhusongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter .addAction("com.telbevik.jordansandhusongs.broadcast.POSITION_CHANGED");
			filter .addAction("com.telbevik.jordansandhusongs.broadcast.TRACK_CHANGED");
			filter .addAction("com.telbevik.jordansandhusongs.broadcast.ERROR");
			filter .addCategory(Intent .CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telbevik.jordansandhusongs.SetRingtoneService.RINGTONE_SET");
			filter .addAction("com.telbevik.jordansandhusongs.SetRingtoneService.ERROR");
			filter .addCategory(Intent .CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telbevik.jordansandhusongs.AudioCache.broadcast.LOADED");
			filter .addAction("com.telbevik.jordansandhusongs.AudioCache.broadcast.DOWNLOADED");
			filter .addAction("com.telbevik.jordansandhusongs.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter .addCategory(Intent .CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telbevik.jordansandhusongs.Audio307701.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.telbevik.jordansandhusongs.Audio307701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.telbevik.jordansandhusongs.Audio307701.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.telbevik.jordansandhusongs.Audio307701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.telbevik.jordansandhusongs.Audio307701.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		// The seek bar is set up here too, because onStop drops its reference.
		setupSeekBar();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache sync and releases bindings and receivers registered in onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && Audio307701_PlaylistManager .isSavingOrExpanding(this) == false) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask .cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also covers a bind still in progress, so a connection requested in onStart is
		// not left open.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// The cached views are dropped so setTitleText and setupSeekBar look them up again after
		// the next start.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * toolbarColor is the swatch applied to the controls bar. Both tints start as ARGB white with
	 * alpha 0xDF, roughly 87% opaque, until applyColors resolves them from the theme.
	 */
	private int toolbarColor;
	private int tintColor = 0xDFFFFFFF;
	private int inactiveTintColor = 0xDFFFFFFF;

	/**
	 * A non-white swatch colours the controls bar background; the toolbar font color is always
	 * passed on to applyColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int opaqueColor, int toolbarFontColor) {
		if (opaqueColor != Color .WHITE) {
			toolbarColor = opaqueColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyColors(toolbarFontColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives cache service broadcasts registered in onStart: LOADED, DOWNLOADED and
	 * ALREADY_IN_CACHE.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The cache file loads asynchronously: its entries are reconciled once it is loaded. A
			// download asked for with "cache and play" plays its row as a tap on it does.
			if ("com.telbevik.jordansandhusongs.AudioCache.broadcast.LOADED" .equals(intent .getAction())) {
				// The task is kept in a field so onStop can cancel it.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask .activity = Audio307701 .this;
				cacheSyncTask .execute();
			}
			else if (intent .getBooleanExtra("com.telbevik.jordansandhusongs.extra.AUTOPLAY", false) && playlist != null) {
				// The URI maps back to a row position; a URI not in the list gives -1, which
				// onTrackSelected ignores.
				onTrackSelected(playlist .indexOfUri(intent .getStringExtra("com.telbevik.jordansandhusongs.extra.FROM_URI")));
			}
		}
	}

	/**
	 * Reconciles cache entries with the playlist and playback state. activity must be set before
	 * execute; doInBackground runs off the UI thread and reports whether any entry changed, and
	 * onPostExecute then redraws the rows on the UI thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio307701 activity;

		@Override
		protected Object doInBackground(Object[] arguments) {
			boolean changed = false;

			if (activity .playlist != null && activity .cacheService != null) {
				// Both preferences are read once per run, so a change during the walk takes effect
				// on the next run.
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean autoQueue = CachePrefs.isAutoDownloadEnabled();

				// With the service known, each row's cache entry is checked for a missing file, an
				// auto-download, a stale play status and the live status of the current track.
				if (activity .audioService != null) {
					boolean samePlaylist = activity .playlist .isSameAs(activity .audioService .getPlaylist());
					// When the service plays another list, rows are compared against
					// AudioItem.empty() instead of the service's item.
					AudioItem current = samePlaylist ?
										activity .audioService .getCurrentItem() :
										AudioItem .empty();
					int count = activity .playlist .size();
					for (int i = 0; i < count && isCancelled() == false; ++i) {
						AudioItem track = activity .playlist .getItem(i);
						if (track != null) {
							String key = track .uri;
							boolean currentTrack = track .matches(current);
							if (activity .cacheService .contains(key)) {
								CacheItem item = activity .cacheService .getItem(key);
								// A downloaded flag is cleared when caching is off or the cached
								// file is gone.
								if (item .downloaded) {
									if (!cacheEnabled || !activity .cachedFileExists(key)) {
										activity .cacheService .setDownloaded(key, false);
										changed = true;
									}
								}
								CacheItem .Status status = item .status;
								// Queued entries are downloaded only when auto-download is on and
								// the track is cacheable and not live.
								if (autoQueue && status == CacheItem .Status .QUEUED) {
									if (track .isCacheable() && track .trackType .isLive() == false) {
										activity .cacheService .download(track .uri, false, false);
									}
								}
								else if (status == CacheItem .Status .PLAYING ||
										status == CacheItem .Status .STREAMING) {
									// A PLAYING or STREAMING status is reset to STOPPED unless the
									// row is the service's current track in the same list.
									if (samePlaylist == false || currentTrack == false) {
										activity .cacheService .setStatus(key, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's status is then set from the live service state,
							// STREAMING or PLAYING while playing and PAUSED while paused; a
							// stopped service leaves it untouched.
							if (samePlaylist && currentTrack) {
								if (activity .audioService .isPlaying()) {
									if (activity.audioService .isStreaming()) {
										activity .cacheService .setStatus(key, CacheItem.Status.STREAMING);
										changed = true;
									}
									else {
										activity .cacheService .setStatus(key, CacheItem.Status.PLAYING);
										changed = true;
									}
								}
								else if (activity .audioService .isPaused()) {
									activity .cacheService .setStatus(key, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without the service only the downloaded flags can be checked.
					int count = activity .playlist .size();
					for (int i = 0; i < count && isCancelled() == false; ++i) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String key = track.uri;
							if (activity.cacheService.contains(key)) {
								CacheItem item = activity.cacheService.getItem(key);
								if (item.downloaded) {
									if (!cacheEnabled || !activity.cachedFileExists(key)) {
										activity.cacheService.setDownloaded(key, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {

		}

		/**
		 * Rows are redrawn only when the run finished uncancelled and changed something.
		 */
		@Override
		protected void onPostExecute(Object result) {
			boolean changed = ((Boolean)result) .booleanValue();
			if (isCancelled() == false && changed) {
				if (activity .recyclerView != null) {
					RecyclerView .Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * True only for a non-null address different from lastBadHtml; for example lastBadHtml "a"
	 * with "a" gives false, with "b" gives true, and a null address gives false.
	 */
	private boolean isHtmlChanged(String htmlString) {
		return htmlString != null && (htmlString .equals(lastBadHtml) == false);
	}

	/**
	 * Ends a lookup: clears the task and pending item, then on the UI thread removes the progress
	 * dialog, fills the trackInfo fields and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler .post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					// Info equal to ShoutcastInfo.empty() is treated like none. With a song title
					// the dialog title becomes the track title, a blank line, then the song title.
					if (info != null && info != ShoutcastInfo .empty()) {
						String separator = System .getProperty("line.separator");
						if (info .getSongTitle() .length() > 0) trackInfoTitle = track .title + separator + separator + info .getSongTitle();
						else trackInfoTitle = track .title;
						// Builds the stream block line by line: online when status is non-zero,
						// then listener counts, peak, maximum and bitrate.
						trackInfoShoutcast =
								(info .status != 0 ? getString(R.string.metadata_status_online) :
										getString(R.string.metadata_status_offline)) + separator +
												getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
												getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
												getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
												getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = track .title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track .description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isHtmlChanged(track .uri);
				}
			});
		}
	}

	// The steps the track info callbacks share: drop the finished lookup, reset the dialog's
	// scroll, and fill the dialog's views from the trackInfo fields.
	void clearTrackInfoState() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Fills the info dialog from the trackInfo fields. Each of the artist, album, year, stream and
	 * description sections shows its heading, divider and text only when its field is non-empty,
	 * and is GONE otherwise.
	 */
	void updateTrackInfoLayout() {
		if (trackInfoView != null) {
			TextView textView;
			View v;
			textView = trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				// An empty title shows the track_has_no_title text instead.
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					textView.setText(trackInfoTitle);
				} else
					textView.setText(getString(R.string.track_has_no_title));
			}
			v = trackInfoView.findViewById(R.id.artist_heading);
			View v2 = trackInfoView.findViewById(R.id.artist_line);
			textView = trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (v != null)
					v.setVisibility(View.VISIBLE);
				if (v2 != null)
					v2.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (v != null)
					v.setVisibility(View.GONE);
				if (v2 != null)
					v2.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			v = trackInfoView .findViewById(R .id .album_heading);
			v2 = trackInfoView .findViewById(R .id .album_line);
			textView = trackInfoView .findViewById(R .id .album_text);
			if (trackInfoAlbum != null && trackInfoAlbum .length() > 0) {
				if (v != null) v .setVisibility(View .VISIBLE);
				if (v2 != null) v2 .setVisibility(View .VISIBLE);
				if (textView != null) {
					textView .setText(trackInfoAlbum);
					textView .setVisibility(View .VISIBLE);
				}
			}
			else {
				if (v != null) v .setVisibility(View .GONE);
				if (v2 != null) v2 .setVisibility(View .GONE);
				if (textView != null) textView .setVisibility(View .GONE);
			}
			v = trackInfoView .findViewById(R .id .year_heading);
			v2 = trackInfoView .findViewById(R .id .year_line);
			textView = trackInfoView .findViewById(R .id .year_text);
			if (trackInfoYear != null && trackInfoYear .length() > 0) {
				if (v != null) v .setVisibility(View .VISIBLE);
				if (v2 != null) v2 .setVisibility(View .VISIBLE);
				if (textView != null) {
					textView .setText(trackInfoYear);
					textView .setVisibility(View .VISIBLE);
				}
			}
			else {
				if (v != null) v .setVisibility(View .GONE);
				if (v2 != null) v2 .setVisibility(View .GONE);
				if (textView != null) textView .setVisibility(View .GONE);
			}
			v = trackInfoView .findViewById(R .id .shoutcast_heading);
			v2 = trackInfoView .findViewById(R .id .shoutcast_line);
			textView = trackInfoView .findViewById(R .id .shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast .length() > 0) {
				if (v != null) v .setVisibility(View .VISIBLE);
				if (v2 != null) v2 .setVisibility(View .VISIBLE);
				if (textView != null) {
					textView .setText(trackInfoShoutcast);
					textView .setVisibility(View .VISIBLE);
				}
			}
			else {
				if (v != null) v .setVisibility(View .GONE);
				if (v2 != null) v2 .setVisibility(View .GONE);
				if (textView != null) textView .setVisibility(View .GONE);
			}
			v = trackInfoView .findViewById(R .id .description_heading);
			v2 = trackInfoView .findViewById(R .id .description_line);
			textView = trackInfoView .findViewById(R .id .description_text);
			if (trackInfoDescription != null && trackInfoDescription .length() > 0) {
				if (v != null) v .setVisibility(View .VISIBLE);
				if (v2 != null) v2 .setVisibility(View .VISIBLE);
				if (textView != null) {
					textView .setText(trackInfoDescription);
					textView .setVisibility(View .VISIBLE);
					// The scroll offset is applied in a post so it runs after the new description
					// text is laid out; it is only restored when there is a description.
					final ScrollView scrollView = trackInfoView .findViewById(R .id .scrollview);
					if (scrollView != null) {
						scrollView .post(new Runnable() {
							@Override
							public void run() {
								scrollView .scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (v != null) v .setVisibility(View .GONE);
				if (v2 != null) v2 .setVisibility(View .GONE);
				if (textView != null) textView .setVisibility(View .GONE);
			}
		}
	}

	/**
	 * Records the pending request, then makes sure storage write permission is held before setting
	 * the sound. The result of an asynchronous prompt arrives in onRequestPermissionsResult, which
	 * reads the pending values.
	 */
	private void requestSoundPermission(final int request, final int soundType) {
		pendingRequestCode = request;
		pendingSoundType = soundType;

		// When the user denied before, an explanation dialog is shown first and the prompt is
		// raised only on OK; declining or cancelling drops the pending request.
		if (ContextCompat
				.checkSelfPermission(this, Manifest .permission .WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			// When permission is not granted by user, show them message why this permission is needed.
			if (ActivityCompat .shouldShowRequestPermissionRationale(this,
					Manifest .permission .WRITE_EXTERNAL_STORAGE)) {
				showChoiceDialog(getString(R.string.file_save_permission_request),
						new DialogInterface .OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface .BUTTON_POSITIVE:
										// Prompt the user once explanation has been shown.
										ActivityCompat .requestPermissions(
												Audio307701 .this,
												new String[]{Manifest .permission .WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface .BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingSoundType = -1;
										break;
								}
							}
						},
						new DialogInterface .OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingSoundType = -1;
							}
						}
				);
			}
			else {
				// Show dialog to prompt user to grant permission
				ActivityCompat .requestPermissions(
						Audio307701 .this,
						new String[]{ Manifest .permission .WRITE_EXTERNAL_STORAGE },
						request);
			}
		}
		else {
			// With permission already held the sound is set at once and the pending request
			// cleared, since no prompt result will arrive.
			switch (request) {
				case REQUEST_RINGTONE:
					setAsSound(soundType, RingtoneManager .TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION:
					setAsSound(soundType, RingtoneManager .TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM:
					setAsSound(soundType, RingtoneManager .TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingSoundType = -1;
		}
	}

	/**
	 * The same listener serves both buttons, which tell them apart by the which argument.
	 */
	private void showChoiceDialog(String message, DialogInterface .OnClickListener listener,
								  DialogInterface .OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * soundType is the playlist row index and type the RingtoneManager type. Each failed check
	 * ends with a toast: storage not mounted, no playlist, no item at that index, a live stream,
	 * or a ringtone on a device without telephony.
	 */
	private void setAsSound(int soundType, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem sound = playlist .isValidIndex(soundType) ? playlist .getItem(soundType) : null;
				if (sound != null) {
					if (sound .trackType .isLive()) {
						String soundName = getSoundTypeName(type);
						Toast .makeText(this, getString(R.string.unable_to_set_live_stream, soundName),
								Toast .LENGTH_LONG) .show();
					}
					else if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
						Toast .makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast .LENGTH_LONG) .show();
					}
					else {
						// SetRingtoneService receives the item, the playlist folder and the type;
						// its outcome comes back as broadcasts to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent .putExtra("com.telbevik.jordansandhusongs.SetRingtoneService.AUDIO_ITEM", sound);
						intent .putExtra("com.telbevik.jordansandhusongs.SetRingtoneService.AUDIO_FOLDER", playlist .folder);
						intent .putExtra("com.telbevik.jordansandhusongs.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String soundName = getSoundTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings permission, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build .VERSION .SDK_INT >= Build .VERSION_CODES .M)
			result = Settings .System .canWrite(this);
		return result;
	}

	/**
	 * Records the pending request and offers the system settings page; the answer returns to
	 * onActivityResult under REQUEST_CHANGE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(final int request, int soundType) {
		pendingRequestCode = request;
		pendingSoundType = soundType;

		showChoiceDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface .OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface .BUTTON_POSITIVE:
								// Prompt the user once explanation has been shown.
								Intent intent = new Intent(Settings .ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the write-settings page for this app only.
								intent .setData(Uri .parse("package:" + "com.telbevik.jordansandhusongs"));
								startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
								break;

							case DialogInterface .BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingSoundType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingSoundType = -1;
					}
				}
		);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent .getAction();
			if ("com.telbevik.jordansandhusongs.SetRingtoneService.RINGTONE_SET" .equals(action)) {
			}
			else if ("com.telbevik.jordansandhusongs.SetRingtoneService.ERROR" .equals(action)) {
			}
		}
	}

	/**
	 * Dialog ids, request codes and group ids are separate namespaces, so equal values such as 2
	 * do not clash; REQUEST_CHANGE_SETTINGS is 50 so onActivityResult can tell it from the
	 * permission codes.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;
	private static final int REQUEST_CHANGE_SETTINGS = 50;

	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;

	/**
	 * -1 in both means no sound request is in flight.
	 */
	private int pendingRequestCode = -1;
	private int pendingSoundType = -1;

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Context-menu group ids; values only need to be distinct. populateContextMenu adds groups 1
	 * to 6, and onContextItemSelected handles all of them.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_CACHE_AND_PLAY = 11;
	private static final int GROUP_CACHE_ONLY = 12;
	private static final int GROUP_CACHE_CANCEL = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PLAY_CACHED = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET = 18;
	private static final int GROUP_CACHE_DELETE = 19;

	/**
	 * Interval in milliseconds between seek-bar refreshes.
	 */
	private static final int ACTIVITY_COUNTDOWN_INTERVAL = 1000;
	/**
	 * Refreshes the seek bar and current time, then reschedules itself every second while the
	 * service is playing; it stops once playback stops or the seek bar reference is gone. A
	 * position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar .setProgress(progress);
						String timeString = TimeFormatter.format(progress);
						setCurrentTimeText(timeString);
					}
					else {
						seekBar .setProgress(progress);
						String timeString = "0:00";
						setCurrentTimeText(timeString);
					}
					if (audioService .isPlaying())
						seekBar .postDelayed(progressUpdater, ACTIVITY_COUNTDOWN_INTERVAL);
				}
			}
		}
	};

	/**
	 * If the refresh item does not exist yet, the request is remembered in refreshSpinning and
	 * onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshSpinning = false;
	}

	/**
	 * Enables the seek bar only when the service holds this list. With a prepared track it sets
	 * the range to the duration, shows position and total time, and starts progressUpdater while
	 * playing.
	 */
	private void setupSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar .setEnabled(true);
				if (audioService .isPrepared()) {
					seekBar .setMax(audioService .getDuration());
					// The title is refreshed only when titleView was dropped, as onStop and
					// playTrackAt do.
					if (titleView == null) {
						setTitleText(audioService .getNowPlayingText());
					}
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar .setProgress(progress);
						String timeString = TimeFormatter.format(progress);
						setCurrentTimeText(timeString);
					}
					else {
						seekBar .setProgress(0);
						String timeString = "0:00";
						setCurrentTimeText(timeString);
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						String timeString = TimeFormatter.format(duration);
						setTotalTimeText(timeString);
					}
					else {
						String timeString = "0:00";
						setTotalTimeText(timeString);
					}
					if (audioService .isPlaying())
						seekBar .postDelayed(progressUpdater, ACTIVITY_COUNTDOWN_INTERVAL);
				}
				else {
					seekBar .setProgress(0);
				}

				// Only user drags seek the service, and only while it holds this list;
				// programmatic progress updates pass fromUser false and are ignored.
				seekBar .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying())
								audioService.seekTo(i);
							String timeString = TimeFormatter.format(i);
							setCurrentTimeText(timeString);
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService .isPlaying());
			}
			else {
				seekBar .setEnabled(false);
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only while playing this screen's list.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) playButton .setVisibility(View .GONE);
			else playButton .setVisibility(View .VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) pauseButton .setVisibility(View .VISIBLE);
			else pauseButton .setVisibility(View .GONE);
		}
	}

	/**
	 * The manager's current playlist is set before the SAVE intent starts, so the service saves
	 * this list under PLAYLIST_FILE.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.telbevik.jordansandhusongs.Audio307701.PlaylistManager.action.SAVE", null, this, Audio307701_PlaylistManager .class);
		intent .putExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Audio307701_PlaylistManager .setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio307701_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The parent screen is reachable only under the material theme.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeHelper .usesTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Saves the list scroll position (first fully visible row, or 0 when none), the playlist state
	 * name and its current index to this activity's private preferences; refreshTrackList reads
	 * "listIndex" back.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;
			SharedPreferences prefs = getPreferences(Context .MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences .Editor editor = prefs .edit();
				if (editor != null) {
					editor .putInt("listIndex", index);
					if (playlist != null) {
						editor .putString("playerState", playlist .state .name());
						editor .putInt("currentTrack", playlist .getCurrentIndex());
					}
					editor .commit();
				}
			}
		}
	}

	/**
	 * Asks the manager to load PLAYLIST_FILE if it is no older than the given age; the answer
	 * arrives as a playlist broadcast.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		Intent intent = new Intent("com.telbevik.jordansandhusongs.Audio307701.PlaylistManager.action.LOAD", null, this, Audio307701_PlaylistManager .class);
		intent .putExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent .putExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF; valueOf throws if the stored text is not a
	 * constant name. The playlist, the service and OFF are consulted, in that order, only if no
	 * preferences were returned.
	 */
	private Playlist .RepeatMode getRepeatMode() {
		Playlist .RepeatMode result = null;
		SharedPreferences prefs = getSharedPreferences("com.telbevik.jordansandhusongs.AudioActivity",
				Context .MODE_PRIVATE);
		if (prefs != null) {
			String repeatModeText = prefs .getString("REPEAT_MODE",
					Playlist .RepeatMode .OFF .name());
			result = Playlist .RepeatMode .valueOf(repeatModeText);
		}

		if (result == null) {
			if (playlist != null)	result = playlist .repeatMode;
			else if (audioService != null) result = audioService .getRepeatMode();
			else result = Playlist .RepeatMode .OFF;
		}

		return result;
	}

	/**
	 * Applies the mode to the service and the local list, updates the icon, stores it for
	 * getRepeatMode and toasts any non-empty message.
	 */
	private void setRepeatMode(Playlist .RepeatMode repeatMode, String userMessage) {
		if (audioService != null) {
			audioService .setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist .repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.telbevik.jordansandhusongs.AudioActivity",
				Context .MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs .edit();
			if (editor != null) {
				editor .putString("REPEAT_MODE", repeatMode .name());
				editor .commit();
			}
		}
		if (userMessage != null && userMessage .length() > 0)
			showToast(userMessage);
	}

	private Playlist .ShuffleMode getShuffleMode() {
		Playlist .ShuffleMode result = null;
		SharedPreferences prefs = getSharedPreferences("com.telbevik.jordansandhusongs.AudioActivity",
				Context .MODE_PRIVATE);
		if (prefs != null) {
			String shuffleModeText = prefs.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(shuffleModeText);
		}

		if (result == null) {
			if (playlist != null) result = playlist.shuffleMode;
			else if (audioService != null) result = audioService.getShuffleMode();
			else result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	/**
	 * Applies the mode to the local list and the service's list and stores it. The local list is
	 * shuffled on SHUFFLE; the service's list is shuffled as well only when there is no local list
	 * or its order differs from it, so one shared instance is not shuffled twice.
	 */
	private void setShuffleMode(Playlist .ShuffleMode shuffleMode, String userMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null ? true : p .isSameOrder(playlist) == false)) {
				p.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getSharedPreferences("com.telbevik.jordansandhusongs.AudioActivity",
				Context .MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs .edit();
			if (editor != null) {
				editor .putString("PLAYLIST_MODE", shuffleMode .name());
				editor .commit();
			}
		}

		if (userMessage != null && userMessage .length() > 0)
			showToast(userMessage);
	}

	/**
	 * True when the service holds a list matching this one by isSameAs, whether or not audio is
	 * actually playing.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null &&
				playlist .isSameAs(audioService .getPlaylist());
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
		// none.
		return manager == null || manager .getPhoneType() != TelephonyManager .PHONE_TYPE_NONE;
	}

	/**
	 * One reused Toast, so a new message replaces the one on screen instead of queueing behind it.
	 */
	private Toast toast = null;

	private void showToast(String message) {
		if (message != null && message .length() > 0) {
			if (toast == null) toast = Toast .makeText(this, "", Toast .LENGTH_SHORT);
			if (toast != null) {
				toast .setText(message);
				toast .show();
			}
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in the inactive tint, ONE_TRACK shows the
	 * repeat-one icon, and ALL_TRACKS shows the plain icon in the active tint.
	 */
	private void updateRepeatIcon(Playlist .RepeatMode mode) {
		ImageView image = findViewById(R.id.indicator_repeat);
		if (image != null) {
			switch (mode) {
				case OFF:
					image .setImageDrawable(
							getResources() .getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					image .setImageDrawable(
							getResources() .getDrawable(R.drawable.ic_repeat_one_black_24dp));
					image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					image .setImageDrawable(
							getResources() .getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeAttributes.resolveColor(this, R .attr .colorPrimary));
					image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					image .setImageDrawable(
							getResources() .getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateShuffleIcon(Playlist .ShuffleMode mode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button .setImageDrawable(
							getResources() .getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;

				// SHUFFLE keeps the current drawable and only switches to the active tint.
				case SHUFFLE:
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button .setImageDrawable(
							getResources() .getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Hands the newly loaded playlist to the service, keeping its current track when the lists match
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service's list differs from the old local list and does not match the new one,
		// the service is left alone.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService .getPlaylist();
			if (current != null) {
				Playlist .checkState();
				if (!current .isEqualTo(playlist)) {
					if (!current .isSameAs(newPlaylist)) {
						return;
					}
					// The service's current track is found in the new list: first by the old
					// current index when it still points at the service's item, else by item, then
					// by URI. For example, a service playing "x" at index 3 whose new list holds
					// "x" at 5 gets current index 5.
					int index = current .getCurrentIndex();
					if (index == -1 || !AudioItem .areSame(current .getItem(index), audioService .getCurrentItem())) {
						AudioItem item = audioService .getCurrentItem();
						if (item != null) {
							index = newPlaylist .indexOf(item);
							if (index == -1) {
								index = newPlaylist .indexOfUri(item .uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist .isValidIndex(index)) {
						newPlaylist .setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state before the service is given
				// it; a service with no list just receives it.
				newPlaylist .state = audioService .getState();
			}
			audioService .setPlaylist(newPlaylist);
			audioService .errorCount = 0;
		}
	}

	/**
	 * A cached file counts only with the cache service bound and a non-empty key whose cache path
	 * exists on disk.
	 */
	private boolean cachedFileExists(String key) {
		return cacheService != null && key != null && key .length() > 0 &&
				new File(cacheService .getPath(key)) .exists();
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED both install the manager's
	 * current list, apply stored modes and sync it with the service; NOT_LOADED falls back to
	 * expanding.
	 */
	public  class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.telbevik.jordansandhusongs.Audio307701.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the local list is replaced: the service gets the new list when it
				// has none or its list matches the old local one.
				boolean attachToService = !(audioService == null || (
														audioService .getPlaylist() != null &&
														audioService .getPlaylist() .isSameAs(playlist) == false));
				Playlist .RepeatMode mode = getRepeatMode();
				Playlist .ShuffleMode shuffleMode = getShuffleMode();
				// Load playlist
				Playlist p = Audio307701_PlaylistManager .getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist .repeatMode = mode;
					playlist .shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// Freshen playlist in view, restoring selection
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded list is saved again here; an expanded one is not, because the
					// expand request already asks the manager to save afterwards.
					savePlaylist();
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService .errorCount = 0;
					}
					setupSeekBar();
					if (audioService != null) {
						if (isPlaylistPlaying()) {
							if (audioService .getState() == AudioService .PlaybackState.Paused) {
								if (cursorBlinker != null) cursorBlinker .start();
							}
						}
					}
				}
			}
			else if ("com.telbevik.jordansandhusongs.Audio307701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.telbevik.jordansandhusongs.Audio307701.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same attach rule as for a loaded list, evaluated before the local list is
				// replaced.
				boolean attachToService = !(audioService == null || (
						audioService .getPlaylist() != null &&
								audioService .getPlaylist() .isSameAs(playlist) == false));
				Playlist .RepeatMode mode = getRepeatMode();
				Playlist .ShuffleMode shuffleMode = getShuffleMode();
				// Load playlist
				Playlist p = Audio307701_PlaylistManager .getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist .repeatMode = mode;
					playlist .shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// Freshen playlist in view, restoring selection
					refreshTrackList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (attachToService) {
						audioService .setPlaylist(playlist);
						audioService .errorCount = 0;
					}
				}
				// The spinner stops even when the manager had no list to hand over.
				stopRefreshSpinner();
			}
			else if ("com.telbevik.jordansandhusongs.Audio307701.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.telbevik.jordansandhusongs.Audio307701.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING has an effect, stopping the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {

						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives playback broadcasts from the service and updates the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this screen's list, so another
			// playlist's playback does not move these controls.
			if (isPlaylistPlaying()) {
				if ("com.telbevik.jordansandhusongs.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.telbevik.jordansandhusongs.extra.STATE");
					intent.getIntExtra("com.telbevik.jordansandhusongs.extra.PLAYER_TYPE", 0);
					// Preparing, Stopped and Playing stop the blink and show the time steadily;
					// Paused starts it. Preparing and Stopped reset progress to 0:00, and every
					// state change redraws the rows so status marks follow.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						case Preparing:
							if (audioService != null)
								setTitleText(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							if (cursorBlinker != null) {
								if (currentTimeView != null) {
									cursorBlinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						case Stopped:
							if (seekBar == null)
								seekBar = findViewById(R.id.seekbar);
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (cursorBlinker != null) {
								if (currentTimeView != null) {
									cursorBlinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							// On stop, a title that is not the no_track text is blanked.
							if (statusText != null && statusText.equals(
									getString(R.string.no_track)) == false) {
								setTitleText("");
							}
							break;

						case Playing:
						{
							setupSeekBar();
							updatePlayPauseButtons(true);
							if (cursorBlinker != null) {
								if (currentTimeView != null) {
									cursorBlinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						}
						case Paused:
							updatePlayPauseButtons(false);
							if (cursorBlinker != null)
								cursorBlinker.start();
							break;

						default:
							break;
					}
					RecyclerView .Adapter adapter = recyclerView .getAdapter();
					if (adapter != null) {
						adapter .notifyDataSetChanged();
					}
				}
				else if ("com.telbevik.jordansandhusongs.broadcast.POSITION_CHANGED".equals(action)) {
					// Seeks reported by the service move the seek bar and time text directly.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.telbevik.jordansandhusongs.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						String timeString = TimeFormatter.format(position);
						setCurrentTimeText(timeString);
					}
				}
				else if ("com.telbevik.jordansandhusongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.telbevik.jordansandhusongs.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track. While stopped, a real title is replaced by an
					// empty one unless the current title is already the no_track text.
					if (text != null && text.length() != 0) {
						if (audioService != null && audioService .getState() ==
								AudioService.PlaybackState.Stopped) {
							if (statusText != null && statusText.equals(
									getString(R.string.no_track)) == false) {
								text = "";
							}
						}
					}
					else {
						text = getString(R.string.no_track);
					}
					setTitleText(text);
				}
				else if ("com.telbevik.jordansandhusongs.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.telbevik.jordansandhusongs.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.telbevik.jordansandhusongs.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTitleText(errorMessage);
					}
				}
			}
		}
	}

		/**
		 * WHITE means "use the theme": the toolbar theme's text color becomes the tint. The
		 * inactive tint is derived from that theme when one is set, otherwise it equals the tint.
		 */
		private void applyColors(int tintColor) {
			if (tintColor == Color.WHITE) {
				int theme = ThemeAttributes .getResourceId(this,
						R.attr.toolbar_theme);
				if (theme != 0) {
					this.tintColor = ThemeAttributes .getTextColor(
							ThemeAttributes .getToolbarTheme(this, theme));
				}
			}
			else this.tintColor = tintColor;

			inactiveTintColor = this.tintColor;
			int theme = ThemeAttributes .getResourceId(this,
					R.attr.toolbar_theme);
			if (theme != 0)
				inactiveTintColor = ThemeAttributes .getInactiveColor(ThemeAttributes .getToolbarTheme(this, theme),
						this.tintColor);

			ImageView imageView = findViewById(R.id.play);
			if (imageView != null) {
				imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
			}
			imageView = findViewById(R.id.pause);
			if (imageView != null) {
				imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
			}
			TextView textView = findViewById(R.id.track_title);
			if (textView != null) {
				textView.setTextColor(this.tintColor);
			}
			textView = findViewById(R.id.time_current);
			if (textView != null) {
				textView.setTextColor(this.tintColor);
			}
			imageView = findViewById(R.id.prev);
			if (imageView != null) {
				imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
			}
			imageView = findViewById(R.id.next);
			if (imageView != null) {
				imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
			}
			// Shuffle and repeat start in the inactive tint; updateShuffleIcon and
			// updateRepeatIcon switch them to the active tint when a mode is on.
			imageView = findViewById(R.id.indicator_shuffle);
			if (imageView != null) {
				imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
			}
			imageView = findViewById(R.id.indicator_repeat);
			if (imageView != null) {
				imageView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
			}
			textView = findViewById(R.id.time_total);
			if (textView != null) {
				textView.setTextColor(this.tintColor);
			}
		}

		/**
		 * Records the text in statusText so it survives recreation, looking the view up only once.
		 */
		private void setTitleText(String text) {
			statusText = text;
			if (titleView == null) {
				titleView = findViewById(R.id.track_title);
			}
			if (titleView != null) {
				titleView.setText(text);
			}
		}

	/**
	 * The view is looked up lazily because onStop can run before it is needed and the stub is
	 * inflated in onCreate.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);

	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);

	}

	private void expandPlaylist() {
		// Expand playlist from folder in activity asset directory
		Intent intent = new Intent("com.telbevik.jordansandhusongs.Audio307701.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio307701_PlaylistManager.class);
		// The manager is given a list with folder, modes and owner but no tracks; it adds the
		// tracks from the resource ids in the intent.
		Playlist .PlaylistExpander playlistBuilder = new Playlist .PlaylistExpander(
				this);
		playlistBuilder .assetPath = "Audio307701/playlist_790707_702461_307701";
		playlistBuilder .advanceMode = Playlist .AdvanceMode.AUTOMATIC;
		playlistBuilder .shuffleMode = getShuffleMode();
		playlistBuilder .repeatMode = getRepeatMode();
		playlistBuilder .ownerClassName = getClass() .getName();
		Audio307701_PlaylistManager .setCurrentPlaylist(playlistBuilder .build());
		intent.putExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307701_track_files);
		intent.putExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307701_track_titles);
		intent.putExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307701_track_descriptions);
		intent.putExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307701_track_types);
		intent.putExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// The manager saves the expanded list itself, which is why the EXPANDED handler does not
		// call savePlaylist.
		intent.putExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until EXPANDED or ERROR_EXPANDING arrives.
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its list, then scrolls to the
	 * saved "listIndex".
	 */
	private void refreshTrackList() {
		if (recyclerView != null) {
			if (recyclerView .getAdapter() == null) {
				recyclerView .setAdapter(new PlaylistAdapter(
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio307701)
				);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView .getAdapter();
				if (adapter != null) {
					adapter .setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs .getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager .scrollToPosition(index);
			}
			// A pending auto-play starts the first track only when the service is stopped, or
			// paused on another list; the flag is cleared either way.
			if (autoPlayPending && playlist != null && audioService != null) {
				boolean samePlaylist =
						playlist .isSameAs(audioService .getPlaylist());
				if (audioService .isStopped() || (audioService .isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Moves the list cursor, then starts the service at that position if the adapter has an item
	 * there and the service is known.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist .setCurrentIndex(position);
		}
		AudioItem item;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView .getAdapter();
		if (adapter != null) {
			item = adapter .getItem(position);
		}
		else	item = null;
		if (item != null && audioService != null) {
			audioService .setPlaylist(playlist);
			audioService .errorCount = 0;
			audioService .setResumePending(false);
			Intent intent = new Intent(audioService .getPlayAction(), null, this, audioService.getClass());
			intent .putExtra("com.telbevik.jordansandhusongs.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping titleView makes setupSeekBar refresh the title for the new track.
			titleView = null;
			// Without a live binding, the same play intent is used to bind, and the seek bar is
			// set up when the connection arrives.
			if (serviceBound == false) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context .BIND_AUTO_CREATE);
			}
			else
				setupSeekBar();
		}
	}
}
