package com.telbevik.jordansandhusongs;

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
import android.text.format.DateUtils;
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

public class Audio307704 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static and shared by every instance. Its only use here is isParentReachable, which asks
     * whether the activity runs under the "material" theme.
     */
    private static AndromoActivity.ThemeHelper navigationHelper = new AndromoActivity.ThemeHelper();
    /**
     * Set only by onToolbarSwatchReady, and only when the swatch is not WHITE. It then becomes the
     * background of the music control bar.
     */
    private int toolbarColor;
    /**
     * Holds the text most recently given to setTitleText. It is saved under "StatusText" and
     * compared with the no_track string to decide whether a stop or a text change should blank the
     * title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Almost every playback
     * path checks it for null before building an intent from its action names.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service connection until onStop unbinds it. onStart binds the cache
     * service again only while this is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Each of the four receivers is registered in onStart only when its field is null, and
     * unregistered and nulled in onStop. This pairing keeps each receiver registered at most once
     * between a start and a stop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A fresh task is made for each cache LOADED broadcast. onStop cancels it so the loop in
     * doInBackground ends early.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Root of the track info dialog's layout, inflated in onCreateDialog(2). updateTrackInfoLayout
     * fills it, and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description ScrollView. It is captured on save, restored by a posted
     * scrollTo in updateTrackInfoLayout, and reset to 0 for each newly shown track.
     */
    int trackInfoScrollY;
    /**
     * The five text fields that dialog 2 shows, each in its own section that is hidden when the
     * field is null or empty. All are written to the saved state so the dialog survives
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info lookup dialog 3 is running. It is saved under "GettingTrackInfo", and
     * when it is present on restore, onCreate loads the playlist with no age limit.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup. Cancelling the progress dialog or destroying the activity cancels
     * it and drops it.
     */
    InfoTask pendingTask;
    /**
     * Restored and saved under "LastBad7Html". isNewErrorHtml compares track URIs against it to
     * decide whether a live track gets a remote lookup.
     */
    volatile String lastErrorHtml;
    /**
     * True when the playlist is loaded and saved through the playlist manager rather than built
     * from resources. onRestart checks it before reloading and onStop checks it before saving.
     */
    private boolean playlistExpandable;
    /**
     * Read by onServiceConnected and refreshList. When true, each plays track 0 and then clears
     * it, so the autoplay happens at most once.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Decides whether the options menu keeps its refresh item. It is true only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen. Its OK and cancel handlers clear it, and
     * onPrepareDialog(2) refills the views only while it is set.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item captured when the menu is built. While the list expands, the spinner is
     * shown as this item's action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner is requested before the options menu exists. onCreateOptionsMenu sees
     * it and shows the spinner then.
     */
    private boolean progressStartPending;
    /**
     * The activity's own playlist. It can be a different object from the service's list. isSameAs
     * against the service's list decides whether controls act on the service or only on this list.
     */
    private Playlist playlist;
    private CacheConnection cacheBinding;
    /**
     * The cached views below are looked up lazily on first use. onStop clears seekBar and
     * titleView so the next start finds them again, and playTrack clears titleView so
     * updateSeekBar rewrites the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate fills it from the theme colour.
     */
    int themeColor = -1;
    /**
     * A value of -1 means no request is pending. The code is 1, 2 or 3 for ringtone, notification
     * or alarm, and the action is the list position of the chosen track.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestAction = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default colour for active controls and text, a partly transparent white. applyTheme replaces
     * it with the toolbar swatch or the theme's text colour.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for the inactive shuffle and repeat states. applyTheme derives it from the primary
     * colour through the toolbar theme.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound is true once connected. serviceBinding is true from the bindService call
     * onward. onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These feature switches start as true and no shown code changes them. The first four decide
     * which context menu entries are added and acted on, and shareMenuEnabled keeps or removes the
     * share menu item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blink tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, normally the main thread. Info lookup
     * callbacks post their dialog and toast work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Read from the default display in onCreate. -1 means it has not been read yet.
     */
    private int displayRotation = -1;
    /**
     * Connection callbacks run on the main thread, so they may touch views directly.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service's binder type is LocalBinder, and its serviceRef supplies the service
            // instance.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The seek bar cannot reflect playback until the service is known, so it is refreshed
            // on every connect.
            updateSeekBar();
            // On connect, a paused service starts the blinking time label, just as a Paused
            // broadcast does.
            if (audioService.getState() == AudioService.PlaybackState.Paused && Audio307704.this.blinkTimer != null) {
                blinkTimer.start();
            }
            Playlist currentPlaylist;
            // Three cases. If the service has no tracks, it takes this playlist. If it holds the
            // same playlist, this activity adopts the service's instance so both share one current
            // index and state. If it holds a different list, that list is left playing.
            if (Audio307704.this.playlist != null && audioService != null) {
                currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(Audio307704.this.playlist);
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                } else if (Audio307704.this.playlist.isSameAs(currentPlaylist)) {
                    // From here on, this.playlist and the service's playlist are one object, so
                    // index changes made by either side show up in both.
                    Audio307704.this.playlist = currentPlaylist;
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                    // The adapter is pointed at the same shared instance, so rows draw the
                    // service's current track.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(currentPlaylist);
                }
                // Runs only when a service playlist was handled above, because the block needs a
                // non-null playlist.
                if (autoPlayPending) {
                    Audio307704.this.playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators show the stored preference modes, not the modes held by either
            // playlist object.
            updateShuffleIndicator(Audio307704.this.getShuffleMode());
            updateRepeatIndicator(Audio307704.this.getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService still refers to the old instance, and
            // serviceBinding stays as it was.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Points the cache service at the cache data file used by this screen.
            audioCacheService.setCurrentFile("Audio307704_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };
    /**
     * While playback is paused, each tick toggles the current-time label, so it blinks. State
     * handlers stop the timer and force the label visible when playback stops, prepares or plays.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (Audio307704.this.currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service position once a second and reschedules itself only while the service
     * reports playing, so polling stops by itself on pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null && Audio307704.this.seekBar != null) {
                int currentTime = audioService.getPosition();
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                } else {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for a track. Example: title "Song", album "A", no artist, year "1999"
     * gives "Song (A, 1999)". For a URL track, a space and the URI are appended. Without a title
     * the URI alone is used, and with neither an empty label. The result is always the
     * listening_to string with that label as its argument.
     */
    private String buildTrackLabel(AudioItem track) {
        String trackLabel;
        if (track != null && track.title != null && track.title.length() > 0) {
            trackLabel = track.title;
            String album = track.album;
            String artist = track.artist;
            String year = track.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Parts are joined with ", " only between those present. For example, artist "B" with
            // year "2001" and no album gives " (B, 2001)".
            if (hasAlbum || hasArtist || hasYear) {
                trackLabel = trackLabel + " (";
                if (hasAlbum) {
                    trackLabel = trackLabel + album;
                    if (hasArtist) {
                        trackLabel = trackLabel + ", " + artist;
                    }
                    if (hasYear) {
                        trackLabel = trackLabel + ", " + year;
                    }
                } else if (hasArtist) {
                    trackLabel = trackLabel + artist;
                    if (hasYear) {
                        trackLabel = trackLabel + ", " + year;
                    }
                } else if (hasYear) {
                    trackLabel = trackLabel + year;
                }
                trackLabel = trackLabel + ")";
            }
            if (track.isUrlTrack()) {
                if (trackLabel.length() > 0) {
                    trackLabel = trackLabel + " ";
                }
                trackLabel = trackLabel + track.uri;
            }
        } else if (track != null && track.uri != null && track.uri.length() > 0) {
            trackLabel = track.uri;
        } else {
            trackLabel = "";
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * The code and action are saved first so the dialog and the permission callback can resume the
     * request. If the storage permission is already granted, the matching ringtone type is set at
     * once. Otherwise the system dialog appears, either directly or after an explanation, and its
     * answer arrives in onRequestPermissionsResult under the same request code.
     */
    private void requestStoragePermission(final int requestCode, final int action) {
        pendingRequestCode = requestCode;
        pendingRequestAction = action;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The confirm dialog's two buttons share this listener, so the
                            // listener tells them apart by which. Only OK continues, and anything
                            // else drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestAction = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // This uses the saved field, not the parameter. Both hold the same
                                // value unless another request replaces it while the dialog is
                                // open.
                                ActivityCompat.requestPermissions(Audio307704.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestAction = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestAction = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to the three RingtoneManager types, and the action is the list
            // position. Any other code does nothing, and the pending pair is still cleared.
            switch (requestCode) {
                case 1:
                    startSetRingtone(action, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(action, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(action, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestAction = -1;
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAgeMillisecs as the age limit;
     * onCreate passes 0 while track info is restored. The result comes back by broadcast.
     * PLAYLIST_LOADED adopts the list, and PLAYLIST_NOT_LOADED starts a fresh expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.telbevik.jordansandhusongs.Audio307704.PlaylistManager.action.LOAD", null, this, Audio307704_PlaylistManager.class);
        intent.putExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.FILENAME", "Audio307704_playlist.json");
        intent.putExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Can be called from a lookup task's callback. The pending lookup is cleared at once, and all
     * view and dialog work is posted to the handler. That work closes progress dialog 3, fills the
     * info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    // removeDialog, unlike dismiss, discards dialog 3, so the next lookup builds
                    // and prepares a fresh one.
                    removeDialog(3);
                    // ShoutcastInfo.empty() is compared by identity, so that shared instance counts
                    // as "no info". Example title: item title, two line breaks, then the stream
                    // title.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // The platform line separator, used between the title and stream title and
                        // between the stream statistics lines.
                        String lf = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lf + lf + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status shows as online. Listener counts and bitrate
                        // follow, one per line.
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lf +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lf +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lf +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lf +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // This path carries no tag data, so the artist, album and year sections are
                    // emptied and dialog 2 hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new track's info starts at the top, not at the previous description
                    // scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * The steps the track info callbacks share: drop the finished lookup, reset the dialog's
     * scroll, and fill the dialog's views from the trackInfo fields.
     */
    void clearTrackInfoState() {
        // Only drops the finished lookup and its track. The scroll reset is in
        // refreshTrackInfoViews, and the view filling is in updateTrackInfoLayout.
        pendingTask = null;
        pendingTrackItem = null;
    }

    /**
     * Only sets the saved description scroll offset back to the top.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills dialog 2 from the trackInfo fields. The title is always shown and falls back to
     * track_has_no_title. Artist, album, year, stream info and description each show a heading, a
     * divider line and a text view, and all three are hidden when the field is null or empty.
     * Every view is null-checked, so a layout without some section still works.
     */
    void updateTrackInfoLayout() {
        if (trackInfoView != null) {
            TextView textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            // These three locals are reused for each section after this one, each time looked up
            // under that section's own ids.
            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new text has been laid out. A
                    // scrollTo before layout would have no content height to scroll into. The
                    // offset comes from trackInfoScrollY, so a rotated dialog keeps its place.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public final void run() {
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
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it in the active colour. SEQUENTIAL and any other
     * value reset the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, when either
     * exists. The service's list is shuffled only when the activity has no list or isSameOrder
     * reports that the two orders differ. The mode is stored under "PLAYLIST_MODE" with a
     * synchronous commit, so the next getShuffleMode call reads it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist == null || !servicePlaylist.isSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.telbevik.jordansandhusongs.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The options menu passes null and gets no toast. The toolbar indicator passes a message
        // and gets one.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the plain icon with the inactive tint. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both tinted in the active colour. Any other value is treated as
     * OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeAttributes.resolveColor(Audio307704.this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, redraws the indicator
     * and stores the mode under "REPEAT_MODE" in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.telbevik.jordansandhusongs.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons get the same click listener, so callers switch on which. Back or an outside
     * touch goes only to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while the service plays and this
     * screen's playlist is the service's, so playback of another list leaves the play button
     * visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = false;
        if (isPlaying && isCurrentPlaylistPlaying()) {
            showPauseButton = true;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null string that differs from lastErrorHtml, and false for null. In
     * onPrepareDialog a false result for a live track skips the remote lookup and shows empty
     * stream info.
     */
    private boolean isNewErrorHtml(String html) {
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * Needed before setting sounds on API 23 and later. OK opens the system screen that lets this
     * package write settings, with request code 50. onActivityResult then checks the permission
     * again and, if it was granted, goes on to the storage permission with the saved code and
     * action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int action) {
        pendingRequestCode = requestCode;
        pendingRequestAction = action;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestAction = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.telbevik.jordansandhusongs"));
                        Audio307704.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestAction = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestAction = -1;
            }
        });
    }

    /**
     * One Toast object is reused, so quick repeated mode changes replace the text shown.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * WHITE means no toolbar swatch, so the primary colour comes from the toolbar theme's text
     * colour. If the theme attribute is missing, both colours keep their previous values.
     */
    private void applyTheme(int swatch) {
        if (swatch == Color.WHITE) {
            int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeAttributes.getTextColor(ThemeAttributes.getToolbarTheme(this, theme));
            }
        } else {
            primaryColor = swatch;
        }

        // The inactive colour falls back to the active one when the toolbar theme attribute is
        // missing, so the indicators then look active in every mode.
        secondaryColor = primaryColor;
        int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeAttributes.getInactiveColor(ThemeAttributes.getToolbarTheme(this, theme), primaryColor);
        }

        // Play, pause, title, times, previous and next get the active colour. The shuffle and
        // repeat indicators start with the inactive tint until their update methods run.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicatorView = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicatorView = findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * The checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for ringtones a phone radio. Only then is SetRingtoneService started with the
     * item, the playlist folder and the type. Each failed check shows its own long toast naming
     * the type.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        String sdcardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.trackType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A device whose phone type is PHONE_TYPE_NONE cannot have a ringtone set,
                        // but notification and alarm sounds are still allowed.
                        if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.telbevik.jordansandhusongs.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.telbevik.jordansandhusongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.telbevik.jordansandhusongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Marks the track as current in the activity's playlist, then reads it through the adapter, so
     * no adapter means no playback. The service gets the whole playlist with its error count and
     * resume flag reset, and a play intent carries the index. If the service is not yet bound, the
     * same intent is used to bind, and the connect callback refreshes the seek bar.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumePending(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.telbevik.jordansandhusongs.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);

            // Dropping the cached title view makes the next updateSeekBar call set the title from
            // the service's now-playing text.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types have names, and any other value throws
     * IllegalArgumentException. The shown callers pass only those three.
     */
    private String getTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * The text is also kept in statusText so it can be saved, and so the receivers can compare it
     * with the no_track placeholder.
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
     * Builds an empty playlist that carries only the asset path, the automatic advance mode, the
     * stored modes and the owner class. It is placed in the manager before the service starts so
     * the manager finds it. The manager then fills it from the four resource arrays and saves it
     * to the JSON file. The spinner stays until a PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.telbevik.jordansandhusongs.Audio307704.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio307704_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Audio307704/playlist_790707_702461_307704";
        expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio307704_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307704_track_files);
        expandIntent.putExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307704_track_titles);
        expandIntent.putExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307704_track_descriptions);
        expandIntent.putExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307704_track_types);
        expandIntent.putExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.FILENAME", "Audio307704_playlist.json");
        expandIntent.putExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshSpinner();
    }

    /**
     * The first call creates the adapter with this activity as its click and context menu
     * listener, and later calls only swap the playlist. The scroll position is restored from the
     * "listIndex" key that saveListPosition wrote in the activity's own preferences. Autoplay
     * starts track 0 only when the service is stopped, or paused on a different playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio307704));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (autoPlayPending && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The preferences lookup supplies "OFF" when the key is missing, so a null mode reaches the
     * fallbacks only when preferences are unavailable. valueOf throws IllegalArgumentException if
     * the stored name matches no constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.telbevik.jordansandhusongs.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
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
     * Same pattern as getRepeatMode, with "PLAYLIST_MODE" and SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.telbevik.jordansandhusongs.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), along with
     * the playlist's state name and current index. onPause calls it, and so does refresh before
     * expanding, so refreshList can scroll back afterwards.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's playlist isSameAs this one, even when paused or stopped. It
     * gates the seek bar, previous and next routing, the pause button and every broadcast from the
     * audio service.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                playing = true;
            }
        }
        return playing;
    }

    /**
     * Before API 23 (M) there is no separate write-settings permission, so the answer is always
     * true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing telephony service counts as a phone. Only a reported PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before the options menu exists there is no item to hold the spinner, so the request is
     * remembered and onCreateOptionsMenu shows it.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * A null action view restores the item's normal icon. The pending flag is cleared even without
     * a menu, so a later menu build does not show a stale spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressStartPending = false;
    }

    /**
     * Finds the seek bar again on each call. It is enabled only when the service exists and holds
     * this playlist. When the player is prepared, the maximum is the duration, in the same units
     * as the positions given to TimeFormatter. The title is refreshed only when titleView was
     * dropped, and polling starts when playing. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int trackDuration = audioService.getDuration();
                    if (trackDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(trackDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only when this playlist is the one playing. The
                // time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            Audio307704.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is placed in the manager before the service starts so the manager saves this
     * exact object to the JSON file. The PLAYLIST_SAVED broadcast that follows needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.telbevik.jordansandhusongs.Audio307704.PlaylistManager.action.SAVE", null, this, Audio307704_PlaylistManager.class);
        intent.putExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.FILENAME", "Audio307704_playlist.json");
        Audio307704_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track where it still matches
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's list equals the old playlist, its index and items need no
                // remapping, and only the playback state is copied. When it matches neither the
                // old nor the new list, the method returns and the service keeps its list
                // untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if its item still matches the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // as an item and then by URI. Example: service current item with URI X, new
                    // list holding X at index 6, gives index 6.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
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
                    // A -1 or out-of-range result leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The state is copied only when the service already had a playlist. A service with
                // none receives the new list with its state as loaded.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored, which covers the -1 that indexOfUri gives for a URI not
        // in the list. The adapter calls this on a tap, and so does the cache receiver for
        // autoplay downloads.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id is the list position.
        // onContextItemSelected decodes both: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share. No menu is built for a missing playlist or an out-of-range position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in startSetRingtone.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio307704_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent screen counts as reachable only under the "material" theme.
     */
    protected boolean isParentReachable() {
        return navigationHelper.usesTheme(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If the permission is now granted, the saved request goes on to the storage permission
        // step. If it is still denied, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestAction != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestAction);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestAction = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View view) {
        if (view != null) {
            int buttonId = view.getId();
            // Play hands the whole playlist to the service and plays its current index, or 0 with
            // no playlist, with player type 0.
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.telbevik.jordansandhusongs.extra.TRACK_INDEX", currentTrackIndex);
                    playIntent.putExtra("com.telbevik.jordansandhusongs.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.prev) {
                // isCurrentPlaylistPlaying returning true implies audioService is non-null, so the
                // service call here is safe from a null reference. When this list is not the
                // service's, previous and next only move the activity's own current index and
                // redraw rows, with no playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if (buttonId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.ChangeReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // Anything other than SEQUENTIAL, including SHUFFLE, toggles to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // The indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * For context items, the group id picks the action and the item id carries the list position,
     * as set in populateContextMenu. A -1 item id is passed to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = true;

        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Cases 1 to 3 use the group id as the request code and the position as the
                // action. Without write-settings access the settings screen comes first, and
                // onActivityResult continues to the storage step.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            // Share sends the buildTrackLabel text as plain text through
                            // ACTION_SEND. When it is empty, the text falls back to the label
                            // ThemeColors gives for themeColor.
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String songInfo = buildTrackLabel(track);
                                if (songInfo.length() == 0) {
                                    songInfo = getString(R.string.listening_to, ThemeColors.getLabel(Audio307704.this, themeColor));
                                }
                                share = new Intent(android.content.Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(android.content.Intent.EXTRA_TEXT, songInfo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            track.trackType.isLive();
                            // Only records the track and shows dialog 3. onPrepareDialog(3) reads
                            // pendingTrackItem and starts the actual lookup.
                            pendingTrackItem = track;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        // Downloads only cacheable, non-live tracks. A bound cache service is
                        // called directly, otherwise a DOWNLOAD intent starts it. The AUTOPLAY
                        // flag travels with the request, and AudioCacheServiceReceiver plays the
                        // row when the download broadcast returns it true.
                        if (track != null && track.isCacheable() && !track.trackType.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.telbevik.jordansandhusongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telbevik.jordansandhusongs.extra.FROM_URI", track.uri);
                                intent.putExtra("com.telbevik.jordansandhusongs.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isCacheable() && !track.trackType.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.telbevik.jordansandhusongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telbevik.jordansandhusongs.extra.FROM_URI", track.uri);
                                intent.putExtra("com.telbevik.jordansandhusongs.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service and has no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                case 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause and stop act only on the row that is current in the service's
                            // playlist, so commands on other rows are ignored.
                            boolean willPause = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position);
                            if (willPause) {
                                audioService.errorCount = 0;
                                audioService.setResumePending(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean willStop = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position);
                            if (willStop) {
                                audioService.errorCount = 0;
                                audioService.setResumePending(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean changed = false;
                            // Restart from the beginning. For the playing row the service seeks to
                            // 0 and the cache position is reset too. For any other row only the
                            // stored cache position is reset. Rows are redrawn when something
                            // changed.
                            boolean willStart = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position);
                            if (willStart) {
                                audioService.errorCount = 0;
                                audioService.setResumePending(false);
                                audioService.seekTo(0);
                                changed = true;
                                if (audioCacheService != null) {
                                    audioCacheService.setPosition(playlist.getUriAt(position), 0);
                                }
                            } else if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUriAt(position), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (audioCacheService != null) {
                                // Deletes through the bound cache service, or with a DELETE intent
                                // when it is not bound.
                                audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent intent = new Intent("com.telbevik.jordansandhusongs.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telbevik.jordansandhusongs.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return the superclass result directly. A -1 item id goes to
                    // the superclass as well.
                    return super.onContextItemSelected(item);
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio307704_activity_title);

        // The player controls are inflated from a stub. If inflation gives nothing, the stub is
        // hidden, and every later control lookup is null-checked.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the root id of their own layout instead of the stub's id.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are cached by the lazy lookup used elsewhere. All six controls send their
        // clicks to onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Row size does not depend on content, so the list skips relayout on data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme colour is resolved only once. Sharing uses it through ThemeColors.getLabel as
        // a fallback label.
        if (themeColor == -1) {
            themeColor = ThemeColors.getThemeColor(Audio307704.this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores the dialog, title and refresh state in the same keys onSaveInstanceState
            // writes. A saved in-progress lookup item marks gettingTrackInfo, which removes the
            // load age limit below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Autoplay is always off at creation.
        autoPlayPending = false;
        boolean managerBusy = Audio307704_PlaylistManager.isLoadingOrExpanding(this);
        // With the manager idle: an expandable one is loaded asynchronously with a
        // one-day limit, or 0 while track info is being restored. Otherwise it is
        // built from the resource arrays on the spot. A busy manager's list is shown until its
        // result arrives.
        if (!managerBusy) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio307704_track_types, R.array.Audio307704_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Audio307704/playlist_790707_702461_307704";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio307704_track_files,
                        R.array.Audio307704_track_titles, R.array.Audio307704_track_descriptions,
                        R.array.Audio307704_track_types);
                resourceExpander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // A restored activity keeps its saved expandable and refresh flags. A fresh one
            // recomputes them from the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio307704_track_types, R.array.Audio307704_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While the manager is busy, its in-memory list, when present, is shown. Its result
            // broadcast will replace it later.
            playlist = Audio307704_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshList();
            }
            if (Audio307704_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupAds(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // WHITE gives the first colours from the toolbar theme. onToolbarSwatchReady later
        // reapplies them with the real swatch.
        applyTheme(Color.WHITE);
    }

    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows the track info layout. OK and cancel both clear showingTrackInfo so a
            // later recreation does not show it again. Its contents are filled in onPrepareDialog.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                // Dialog 3 is an endless progress spinner. Cancelling it cancels the lookup and
                // removes the dialog, so the lookup callback cannot show info for a request the
                // user abandoned.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the toolbar with its own icon, or removed entirely when disabled.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. When it is captured, a spinner
        // requested before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The lookup is cancelled so its callback does not post dialog work into a destroyed activity,
     * and the blink timer is stopped so it no longer holds the views.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        // Clearing audioService makes the null checks in later callbacks skip the service.
        audioService = null;
        if (blinkTimer != null) blinkTimer.stop();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            // Always shows the no_current_track toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(Audio307704.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.repeat_mode_off:
                // The repeat items act and are consumed only when a playlist exists. The shuffle
                // items act but stay unconsumed, so the superclass handler also sees them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.stop:
                // Stop is consumed even without a service, so the superclass never handles it.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio307704.this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            // Prefers the service's now-playing text and skips the no-track placeholder. Falls
            // back to our current track, then to the app's label.
            case R.id.share:
                String songInfo = "";
                if (audioService != null && audioService.isPrepared()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
                        songInfo = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlTrack()) {
                        if (songInfo.length() > 0) {
                            songInfo = songInfo + " ";
                        }
                        songInfo = songInfo + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    songInfo = buildTrackLabel(currentItem);
                }
                if (songInfo.length() == 0) {
                    songInfo = getString(R.string.listening_to, ThemeColors.getLabel(Audio307704.this, themeColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, songInfo);
                startActivity(share);
                consumed = true;
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    protected void onPause() {
        // Saving the scroll here covers every way of leaving the screen.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs each time a managed dialog is shown, including reshowing after recreation. For
        // dialog 2 the views are refilled from the saved fields. For dialog 3 the lookup for
        // pendingTrackItem is started here.
        if (id == 2) {
            if (showingTrackInfo) {
                updateTrackInfoLayout();
            }
        } else if (id == 3) {
            AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.trackType.isLive()) {
                    // Live streams get a remote stream lookup only for a URI that isNewErrorHtml
                    // accepts, and otherwise show empty stream info at once. A null remote result
                    // still opens the dialog with empty info rather than an error.
                    if (isNewErrorHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new InfoTask.EventHandler() {
                            public final void onInfoReady(ShoutcastInfo info) {
                                if (info != null) {
                                    showTrackInfo(trackItem, info);
                                } else {
                                    showTrackInfo(trackItem, ShoutcastInfo.empty());
                                }
                            }
                        });
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(trackItem.uri);
                    } else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    // For files, a null result means no info could be read. The progress dialog is
                    // removed and a short toast shown instead of an empty info dialog.
                    InfoTask.EventHandler infoHandler = new InfoTask.EventHandler() {
                        public final void onInfoReady(ShoutcastInfo info) {
                            if (info != null) {
                                showTrackInfo(trackItem, info);
                            } else {
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio307704.this, R.string.unable_to_get_track_info, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }
                    };
                    // Bundled asset tracks are read through an asset descriptor. Other tracks go
                    // to FileTrackInfoTask by URI. Tags that were read go to TrackInfoLoadedListener.
                    if (trackItem.isAsset()) {
                        RawTrackInfoTask assetInfoTask = new RawTrackInfoTask(infoHandler, new TrackInfoLoadedListener(this, trackItem));
                        pendingTask = assetInfoTask;
                        try {
                            String filename = trackItem.uri;
                            // The asset name is prefixed with the playlist folder when one is set.
                            // Example: folder "music" and URI "a.mp3" open "music/a.mp3".
                            if (playlist.folder != null && !"".equals(playlist.folder)) {
                                filename = playlist.folder + "/" + filename;
                            }
                            assetInfoTask.execute(getAssets().openFd(filename));
                        } catch (IOException ex) {
                            // An asset that cannot be opened ends the lookup the same way a null
                            // result does, but with a long toast.
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio307704.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        FileTrackInfoTask fileTrackInfoTask = new FileTrackInfoTask(infoHandler, new TrackInfoLoadedListener(this, trackItem));
                        pendingTask = fileTrackInfoTask;
                        fileTrackInfoTask.execute(trackItem.uri);
                    }
                }
            } else {
                // With no pending track, for example when showDialog(3) is reached without one,
                // the dialog is removed and an error toast shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audio307704.this, R.string.unable_to_get_track_info, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs before each menu display and checks the submenu items that match the stored modes. An
     * unknown repeat mode checks the off item.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        MenuItem subItem;
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                subItem = submenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                }
                subItem = submenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match the request codes set in onContextItemSelected. A granted result sets
        // the sound for the saved position, and a denial only drops the request. The pending pair
        // is cleared for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestAction = -1;
    }

    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed on return. EXPANDED expands again and SAVED
        // reloads with a one-day age limit. Any other status leaves the list alone.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio307704_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change. onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The lookup item is written only while a lookup is pending, so its presence on restore
        // shows one was running.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while dialog 2 is showing. Otherwise no offset is
        // written, and onCreate reads its default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    protected void onStart() {
        super.onStart();

        // The player type preference is read on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before bindService so a second start before the connect callback
        // does not bind twice. The service is bound with its START action and player type 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.telbevik.jordansandhusongs.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.telbevik.jordansandhusongs.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // The audio service broadcasts cover state, now-playing text, position, track changes and
        // errors. AudioServiceReceiver ignores them all unless this playlist is the service's.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telbevik.jordansandhusongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.telbevik.jordansandhusongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.telbevik.jordansandhusongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.telbevik.jordansandhusongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.telbevik.jordansandhusongs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telbevik.jordansandhusongs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.telbevik.jordansandhusongs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telbevik.jordansandhusongs.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.telbevik.jordansandhusongs.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.telbevik.jordansandhusongs.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telbevik.jordansandhusongs.Audio307704.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.telbevik.jordansandhusongs.Audio307704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.telbevik.jordansandhusongs.Audio307704.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.telbevik.jordansandhusongs.Audio307704.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.telbevik.jordansandhusongs.Audio307704.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the seek bar with whatever service reference is held, which is null until the
        // first connect.
        updateSeekBar();
    }

    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop, but not while the manager is still saving or
        // expanding, so its work is not overlapped.
        if (playlistExpandable) {
            if (!Audio307704_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding covers a connection still in progress as well as a finished one. Both flags
        // are cleared so the next onStart binds again.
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

        // Views cached across a stop are dropped so they are looked up again on the next start.
        // The spinner is hidden because the expansion broadcast will not reach the unregistered
        // receiver.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    protected void onToolbarSwatchReady(int swatch, int titleTextColor) {
        // A WHITE swatch means no toolbar colour, so the control bar keeps its background. The
        // title text colour is always passed to applyTheme, where WHITE again means a colour taken
        // from the theme.
        if (swatch != Color.WHITE) {
            toolbarColor = swatch;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(titleTextColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache entries once the cache file has loaded, and plays the row of a download
     * asked for with "cache and play" as a tap on it does.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if ("com.telbevik.jordansandhusongs.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                // A new task runs for each LOADED broadcast. Its activity field is set before
                // execute because doInBackground reads the playlist and services through it.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio307704.this;
                cacheSyncTask.execute();
            } else if (intent.getBooleanExtra("com.telbevik.jordansandhusongs.extra.AUTOPLAY", false) && playlist != null) {
                onTrackSelected(playlist.indexOfUri(intent.getStringExtra("com.telbevik.jordansandhusongs.extra.FROM_URI")));
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped, so this screen does not show playback
            // of a list it does not own.
            if (isCurrentPlaylistPlaying()) {
                if ("com.telbevik.jordansandhusongs.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.telbevik.jordansandhusongs.extra.STATE");
                    intent.getIntExtra("com.telbevik.jordansandhusongs.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or names no constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Stopped resets the bar and time to zero, shows play, stops the blinking
                        // and forces the time label visible. It also blanks the title unless the
                        // title is the no_track placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        // Paused shows play and starts the blinking time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // Preparing shows the new track's text, shows pause and restarts the bar
                        // and time from zero before the duration is known.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Playing calls updateSeekBar, which sets the duration and restarts the
                        // one-second position polling.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so each row's play state stays current.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.telbevik.jordansandhusongs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.telbevik.jordansandhusongs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.telbevik.jordansandhusongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text shows the no_track placeholder. A real text that
                    // arrives while the service is stopped is blanked instead, unless the title
                    // already shows the placeholder.
                    String nowPlayingText = intent.getStringExtra("com.telbevik.jordansandhusongs.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTitleText(nowPlayingText);
                } else if (!"com.telbevik.jordansandhusongs.broadcast.TRACK_CHANGED".equals(action)
                        && "com.telbevik.jordansandhusongs.broadcast.ERROR".equals(action)) {
                    String errorMsg = intent.getStringExtra("com.telbevik.jordansandhusongs.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTitleText(errorMsg);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED and EXPANDED both adopt the manager's list with the stored modes, hand it to
            // the service, rebuild the list and refresh the indicators. LOADED also saves the list
            // back and refreshes the seek bar and blinking, while EXPANDED ends the refresh
            // spinner.
            if ("com.telbevik.jordansandhusongs.Audio307704.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // attachToService is decided before our playlist is replaced. It is false when
                // there is no service, or when the service holds a playlist that does not match
                // ours. A service with no playlist at all counts as needing one.
                boolean attachToService = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(Audio307704.this.playlist)))) {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio307704_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved straight back through the manager.
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateSeekBar();
                    // A paused playback of this list resumes blinking after the list was replaced.
                    if ((audioService != null) && (isCurrentPlaylistPlaying())) {
                        if ((audioService.getState() == AudioService.PlaybackState.Paused) && (blinkTimer != null)) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.telbevik.jordansandhusongs.Audio307704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so a full expansion from the resources starts.
                expandPlaylist();
            } else if ("com.telbevik.jordansandhusongs.Audio307704.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same attach rule as the LOADED case, again decided before the playlist field is
                // replaced.
                boolean attachToService = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(Audio307704.this.playlist)))) {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio307704_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to give.
                hideRefreshSpinner();
            } else if ("com.telbevik.jordansandhusongs.Audio307704.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.telbevik.jordansandhusongs.Audio307704.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.telbevik.jordansandhusongs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Only an expansion error needs handling here, which ends the refresh spinner.
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telbevik.jordansandhusongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.telbevik.jordansandhusongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Runs in the background and matches cache entries against the playlist and playback. A
     * downloaded entry whose file is missing, or any downloaded entry while caching is disabled,
     * is marked not downloaded. With auto-download on, QUEUED entries start downloading. PLAYING
     * or STREAMING entries that are not the current track become STOPPED, and the current track's
     * status follows the service. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio307704 activity;

        protected final Object doInBackground(Object[] parameters) {
            boolean changed;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean inCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Outside the current playlist, an empty item stands in as the comparison
                    // target for matches.
                    AudioItem currentItem = inCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each item, so cancelling in onStop ends it
                    // between items.
                    for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
                        boolean updated = false;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean current = item.matches(currentItem);
                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    // With caching disabled, fileExists stays false, so every
                                    // entry marked downloaded is reset. Example: three downloaded
                                    // entries with caching off give three setDownloaded(false)
                                    // calls and a true result.
                                    if ((cacheEnabled) && (activity.audioCacheService != null) && (fromUri != null) && (fromUri.length() > 0)) {
                                        String filename = activity.audioCacheService.getPath(fromUri);
                                        File test = new File(filename);
                                        if (test.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        updated = true;
                                    }
                                }
                                CacheItem.Status status = cacheItem.status;
                                // A queued item is downloaded only if it is cacheable and not
                                // live. This call does not count as a change for the redraw.
                                if ((autoDownload) && (status == CacheItem.Status.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (!item.trackType.isLive()) {
                                            activity.audioCacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) {
                                    if ((!inCurrentPlaylist) || (!current)) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's status is set from the service even when it has
                            // no cache entry. Playing maps to STREAMING or PLAYING, and paused
                            // maps to PAUSED.
                            if ((inCurrentPlaylist) && (current)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
                                    updated = true;
                                }
                            }
                            if (updated) {
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the downloaded-file check runs and no
                    // statuses change.
                    changed = false;
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if ((cacheEnabled) && (activity.audioCacheService != null) && (fromUri != null) && (fromUri.length() > 0)) {
                                        String filename = activity.audioCacheService.getPath(fromUri);
                                        File file = new File(filename);
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground decides the redraw. A cancelled task redraws
            // nothing.
            boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if ((changed) && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        protected final void onCancelled() {
        }
    }
}
