/*
 * Control arrives as start intents handled in onStartCommand, or as direct calls from bound
 * screens through the LocalBinder. playTrack builds a fresh MediaPlayer for each track and
 * prepares it asynchronously. The prepared, completion and error callbacks first check mp ==
 * player, so callbacks from a replaced player are ignored. The playback state lives in the service
 * and is mirrored into the current playlist. Every change goes out through setState and send as a
 * broadcast limited to this app's package.
 */
package com.telbevik.jordansandhusongs;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist it is given with the platform MediaPlayer: asset tracks (under the list's
 * folder), files, URLs and live streams. The screens bind to it (action START) to read its state
 * and hand it their list, and start it with the play, pause, stop, previous and next actions.
 * Each change is broadcast (STATE_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, ERROR). At a track's end play goes on as the list's repeat and shuffle modes
 * say. A failing track is tried again after {@link #RETRY_DELAY_MS} until {@link #MAX_ERRORS}
 * errors in a row, then play stops.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * States are broadcast by name(), so renaming a constant changes what receivers see.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    static final String ACTION_PLAY = "com.telbevik.jordansandhusongs.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.telbevik.jordansandhusongs.audio.action.PAUSE";
    static final String ACTION_STOP = "com.telbevik.jordansandhusongs.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.telbevik.jordansandhusongs.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.telbevik.jordansandhusongs.audio.action.NEXT";

    static final String BROADCAST_STATE_CHANGED = "com.telbevik.jordansandhusongs.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.telbevik.jordansandhusongs.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.telbevik.jordansandhusongs.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.telbevik.jordansandhusongs.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.telbevik.jordansandhusongs.broadcast.ERROR";

    static final String EXTRA_STATE = "com.telbevik.jordansandhusongs.extra.STATE";
    static final String EXTRA_CURRENT_ITEM = "com.telbevik.jordansandhusongs.extra.CURRENT_ITEM";
    static final String EXTRA_PLAYER_TYPE = "com.telbevik.jordansandhusongs.extra.PLAYER_TYPE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.telbevik.jordansandhusongs.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.telbevik.jordansandhusongs.extra.SEEK_POSITION";
    static final String EXTRA_TRACK_INDEX = "com.telbevik.jordansandhusongs.extra.TRACK_INDEX";
    static final String EXTRA_ERROR_MESSAGE = "com.telbevik.jordansandhusongs.extra.ERROR_MESSAGE";

    /**
     * A track that fails every time is tried three times in all: errors one and two schedule a
     * retry, and error three stops play.
     */
    static final int MAX_ERRORS = 3;
    static final long RETRY_DELAY_MS = 1000;

    /** Errors in a row; a track that starts playing clears it, the screens reset it too. */
    public int errorCount;

    /**
     * Bound to the main looper, so retry runs on the main thread whichever thread posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next releasePlayer; start, position, duration and seek
     * all depend on it.
     */
    private boolean prepared;
    /**
     * Tells onPrepared whether to start play. Pausing during preparation clears it, and onError
     * retries only while it is set.
     */
    private boolean playWhenPrepared;
    /**
     * Set when a retry is scheduled. pause, stop and setResumePending(false) clear it, and the
     * retry then stops play instead.
     */
    private boolean resumePending;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /** True while the loaded URL track plays from the file the audio cache downloaded for it. */
    private boolean fromCache;
    private String nowPlayingText;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Taken from each start intent's EXTRA_PLAYER_TYPE, keeping the last value when the extra is
     * absent, and echoed in every state broadcast.
     */
    private int playerType;

    // Tries the failed track again, unless a screen cleared the pending flag meanwhile.
    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            // If a screen called setResumePending(false), or the list no longer has a valid
            // current index, the waiting retry stops play rather than trying again.
            if (resumePending && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                resumePending = false;
                playTrack(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                // -1 when the extra is absent, and play then falls back to the list's current
                // track.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                // A returned index of -1 stops play through playOrStop, and the action is ignored
                // when there is no list.
                if (playlist != null) playOrStop(playlist.previous());
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) playOrStop(playlist.next(Playlist.ChangeReason.MANUAL));
            }
        }
        // START_NOT_STICKY means a killed service is not recreated until a new start intent
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The waiting retry is removed before the player is released, so it cannot fire after the
        // service is gone.
        handler.removeCallbacks(retry);
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Plays the track at index (the list's current track, else the first, when index is not
     * valid). The track already loaded resumes when paused and goes on when playing.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            stop();
            return;
        }
        // For example, index -1 with current index 4 plays track 4; with no valid current index
        // either, track 0 plays.
        if (!playlist.isValidIndex(index)) index = playlist.getCurrentIndex();
        if (!playlist.isValidIndex(index)) index = 0;
        // Nothing is reloaded for the same track. A paused, prepared track resumes at its
        // position, and a paused, unprepared one waits for onPrepared. A playing or preparing
        // track just returns.
        if (player != null && currentItem != null && currentItem.matches(playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    playWhenPrepared = true;
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        playTrack(index);
    }

    private void pause() {
        resumePending = false;
        handler.removeCallbacks(retry);
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            playWhenPrepared = false;
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        resumePending = false;
        handler.removeCallbacks(retry);
        // The player, current item and text are cleared before setState, so the Stopped broadcast
        // carries a null current item.
        releasePlayer();
        currentItem = null;
        nowPlayingText = null;
        setState(PlaybackState.Stopped);
        // stopSelf ends the started state; while screens are still bound, the service stays alive
        // for them.
        stopSelf();
    }

    private void playOrStop(int index) {
        if (index == -1) stop();
        else playTrack(index);
    }

    /** Loads the track at index from its start and plays it once prepared. */
    private void playTrack(int index) {
        // The waiting retry and the old player go first, so late callbacks from the old player
        // fail the mp != player checks.
        handler.removeCallbacks(retry);
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        nowPlayingText = describe(currentItem);
        // Set before loading, so a failure right here still counts as a retryable error in
        // onError.
        playWhenPrepared = true;

        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        // The broadcasts go out in this order: TRACK_CHANGED, then STATE_CHANGED with Preparing,
        // then NOW_PLAYING_TEXT_CHANGED.
        send(trackChanged);
        setState(PlaybackState.Preparing);
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        send(text);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // A URL track that the audio cache has downloaded plays from its cached file.
        String cachedPath = new AudioCacheMap().generatePath(currentItem.uri);
        fromCache = currentItem.isCacheable() && new File(cachedPath).exists();
        try {
            if (currentItem.isAsset()) {
                String path = currentItem.uri;
                // For example, folder "music" with uri "a.mp3" opens the asset "music/a.mp3"; with
                // no folder, the uri alone is the asset path.
                if (playlist.folder != null && playlist.folder.length() > 0) path = playlist.folder + "/" + path;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // Closing the descriptor is the caller's job, and it can be done as soon as
                    // setDataSource returns.
                    descriptor.close();
                }
            } else {
                player.setDataSource(fromCache ? cachedPath : currentItem.uri);
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure while loading goes through the same path as an asynchronous error, retry
            // included.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only the current player may act, so a callback from a player already replaced is
        // dropped.
        if (mp != player) return;
        prepared = true;
        if (playWhenPrepared) {
            errorCount = 0;
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) return;
        // At a track's end the list chooses the next index with reason AUTOMATIC, following its
        // repeat and shuffle modes; -1 or no list stops play.
        playOrStop(playlist != null ? playlist.next(Playlist.ChangeReason.AUTOMATIC) : -1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error is handled, so it does not also call
        // onCompletion.
        if (mp != player) return true;
        releasePlayer();
        errorCount++;
        // Built before any stop, because stop clears nowPlayingText.
        String message = getString(R.string.audio_error_playing, nowPlayingText);
        if (errorCount < MAX_ERRORS && playWhenPrepared) {
            resumePending = true;
            handler.postDelayed(retry, RETRY_DELAY_MS);
            // A pending retry is shown as Preparing, and no broadcast is sent when the state is
            // already Preparing.
            if (state != PlaybackState.Preparing) setState(PlaybackState.Preparing);
        } else {
            stop();
        }
        // ERROR is broadcast on both paths, after the retry is scheduled or play has stopped.
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
        return true;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Mirrors the state into the list object that the screens hold.
        if (playlist != null) playlist.state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage keeps these broadcasts inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    // The title, or the address of an untitled track.
    private static String describe(AudioItem item) {
        if (item.title != null && item.title.length() > 0) return item.title;
        return item.uri != null ? item.uri : "";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes a screen's list; the track playing goes on, the list takes the service's state. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) playlist.state = state;
    }

    public PlaybackState getState() {
        return state;
    }

    /** The track loaded in the player, null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** False cancels a retry of a failed track that is still waiting. */
    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    /** The loaded track's title, or the no_track text when nothing is loaded. */
    public String getNowPlayingText() {
        return currentItem != null ? nowPlayingText : getString(R.string.no_track);
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True once the loaded track is prepared, so position and duration are known. */
    public boolean isPrepared() {
        return player != null && prepared;
    }

    /** True while the loaded track comes over the network (a URL or a live stream, not cached). */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isUrlTrack() && !fromCache;
    }

    /** The position in ms, -1 when unknown. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, -1 when unknown (as for live streams). */
    public int getDuration() {
        int duration = isPrepared() ? player.getDuration() : -1;
        // A duration of 0 or less, as a stream without a length reports, is turned into -1.
        return duration > 0 ? duration : -1;
    }

    /** Moves the prepared track (not a live stream) to ms and broadcasts the new position. */
    public void seekTo(int ms) {
        // The seek is ignored for live tracks and before preparation, and then no broadcast is
        // sent either.
        if (isPrepared() && !currentItem.trackType.isLive()) {
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            send(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        // Also stored in the service, so getRepeatMode still has a value when no list is set.
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
