/*
 * Runs soundboard playback on top of AudioService. onStartCommand maps each soundboard action
 * string to a base-class playback method. The getter methods return those same strings, so intents
 * built from them come back through that dispatch. onCreate registers a receiver for the
 * audio-becoming-noisy broadcast, and onDestroy unregisters it. When that broadcast arrives, the
 * receiver sends a pause intent straight into onStartCommand. Audio focus is requested and
 * abandoned through focusHelper. On API 26 and above this uses one cached AudioFocusRequest; older
 * versions use a stream type. focusState changes only when the helper reports success.
 */
package com.mivorio.dev711371.app835458;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Built lazily by getAudioFocusRequest and then reused, so requestFocus and abandonFocus pass
     * the same request instance.
     */
    protected AudioFocusRequest focusRequest = null;

    // Pauses playback when the audio output is about to become noisy (e.g. headphones unplugged).
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onCreate covers only this action, and only this action
            // leads to a pause.
            if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)){
                Intent pauseIntent = new Intent("com.mivorio.dev711371.app835458.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev711371.app835458.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // Calls onStartCommand directly inside the process, so the pause runs right away
                // on the receiver's thread rather than going through startService. The flags and
                // startId are passed as 0.
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Registration goes through the application context, and any exception is swallowed so
        // that service creation still completes.
        try {
            IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            getApplicationContext().registerReceiver(noisyReceiver, filter);
        } catch(Exception ex) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, for example after registration failed in onCreate. The catch swallows
            // that exception.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch(Exception ex) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent dispatches nothing, and an unknown action falls through every branch.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev711371.app835458.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev711371.app835458.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev711371.app835458.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev711371.app835458.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev711371.app835458.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev711371.app835458.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev711371.app835458.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev711371.app835458.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY: if the system kills the service, it does not recreate it unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent i) {
        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    protected final void onTrackChanged(String trackId, long position) {
    }

    @Override
    protected final void onSourceChanged(String source) {
    }

    @Override
    final int getStartId() {
        return 1;
    }
    @Override
    final int getStopId() {
        return 2;
    }
    /**
     * This and the following action getters return exactly the strings matched in onStartCommand.
     */
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev711371.app835458.soundboard.action.PLAY";
    }
    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev711371.app835458.soundboard.action.PAUSE";
    }
    @Override
    public final String getStopAction() {
        return "com.mivorio.dev711371.app835458.soundboard.action.STOP";
    }
    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev711371.app835458.soundboard.action.SKIP";
    }
    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev711371.app835458.soundboard.action.REWIND";
    }

    // Restarts the current sound from the beginning when it is played again.
    @Override
    final void play(Intent intent) {
        // Seeks to 0 only when a sound is already playing and the player supports SEEK_TO.
        // Otherwise the intent goes to the base play unchanged.
        if (this.state == PlaybackState.Playing && this.playerControl != null && this.playerControl.supports(PlayerCapabilities.Capability.SEEK_TO)) {
            this.playerControl.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(PlaybackState.Playing);
        // Appends the localized playing label to the title in parentheses. For a title "Bell" the
        // text reads "Bell (" + label + ")".
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }
    /**
     * These lifecycle hooks are final and empty, so playback state changes other than preparation
     * trigger no extra work here.
     */
    @Override
    protected final void onStopped() {
    }
    @Override
    protected final void onPaused() {
    }
    @Override
    protected final void onResumed() {
    }
    @Override
    protected final void onCompleted() {
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if (this.focusRequest == null) {
            // Asks for transient focus that allows ducking, accepts focus granted later, and
            // pauses instead of lowering volume when ducked.
            this.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        }
        return this.focusRequest;
    }

    @Override
    final void requestFocus() {
        // AudioFocusRequest exists only from API 26, so older versions request focus by stream
        // type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Skips the request when focus is already held. focusState becomes FOCUSED only if the
            // helper reports the request succeeded.
            if (this.focusState != FocusState.FOCUSED && this.focusHelper != null && this.focusHelper.request(getAudioFocusRequest())) {
                focusState = FocusState.FOCUSED;
            }
        } else {
            if (this.focusState != FocusState.FOCUSED && this.focusHelper != null && this.focusHelper.request(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    @Override
    final void abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Abandons focus only when it is held, using the same cached request object that was
            // used to gain it.
            if (this.focusState == FocusState.FOCUSED && this.focusHelper != null && this.focusHelper.abandon(getAudioFocusRequest())) {
                focusState = FocusState.NO_FOCUS;
            }
        } else {
            if (this.focusState == FocusState.FOCUSED && this.focusHelper != null && this.focusHelper.abandon()) {
                focusState = FocusState.NO_FOCUS;
            }
        }
    }
}
