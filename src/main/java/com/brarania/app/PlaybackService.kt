/*
 * A foreground Android service that mirrors a player's state into a MediaSession and a media-style
 * notification, and routes transport commands back to PlayerBridge. Callers launch it with
 * start(); onCreate builds the session and starts a poller on the main looper, while each
 * onStartCommand either runs a notification action or promotes the service to the foreground and
 * takes a wake lock. Every 1.5 seconds the poller checks the sleep timer and asks PlayerBridge for
 * state. onState copies that state into fields, pushes it to the session and repaints the
 * notification only when its fingerprint changes. Cover art is downloaded on a separate thread and
 * applied back on the main looper.
 */
package com.brarania.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Foreground service that shows a media-style controls notification and
 * exposes a MediaSession so media buttons work.
 *
 * All commands are forwarded to PlayerBridge, and the player state is polled
 * from PlayerBridge.
 */
class PlaybackService : Service() {

    /**
     * The action strings are the intent actions of the notification buttons and the delete intent,
     * which come back through onStartCommand; actionIntent also hashes them into PendingIntent
     * request codes.
     */
    companion object {
        const val ACTION_TOGGLE = "com.brarania.app.PLAYBACK_TOGGLE"
        const val ACTION_PREV = "com.brarania.app.PLAYBACK_PREV"
        const val ACTION_NEXT = "com.brarania.app.PLAYBACK_NEXT"
        const val ACTION_REWIND = "com.brarania.app.PLAYBACK_REWIND"
        const val ACTION_FORWARD = "com.brarania.app.PLAYBACK_FORWARD"
        const val ACTION_STOP = "com.brarania.app.PLAYBACK_STOP"

        private const val CHANNEL_ID = "mtube_playback"
        /**
         * startForeground and notify both use this id, so each repaint replaces the one foreground
         * notification instead of adding another.
         */
        private const val NOTIF_ID = 1001
        private const val SESSION_TAG = "mtube"
        /**
         * State from PlayerBridge reaches the session and notification up to this many
         * milliseconds late.
         */
        private const val POLL_MS = 1500L

        /**
         * The companion field is volatile because isRunning and syncState read it from outside the
         * service's lifecycle callbacks; onCreate sets it and onDestroy clears it.
         */
        @Volatile
        private var instance: PlaybackService? = null

        /** True while the service runs. */
        fun isRunning(): Boolean = instance != null

        /**
         * startForegroundService obliges the service to call startForeground soon after;
         * onStartCommand does so for every command except ACTION_STOP.
         */
        fun start(context: Context) {
            val intent = Intent(context, PlaybackService::class.java)
            // Guarded so a rejected start can never crash the caller.
            runCatching { context.startForegroundService(intent) }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, PlaybackService::class.java))
        }

        /** Updates the play state and notification of the running service, if any. */
        fun syncState(playing: Boolean) {
            // This does nothing when no service is running; otherwise setPlaying updates the
            // session and repaints at once.
            instance?.setPlaying(playing)
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private var session: MediaSession? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Playback is assumed to be active until the first poll, so the first foreground notification
     * shows the pause button and is ongoing.
     */
    private var playing = true
    private var title = ""
    private var artist = ""
    /**
     * This holds the video id whose art was last requested; a finished download is dropped unless
     * its id still matches.
     */
    private var artworkId = ""
    private var artwork: Bitmap? = null
    private var durationMs = 0L
    /**
     * Both values are in milliseconds, converted by pushState from the seconds that PlayerBridge
     * reports.
     */
    private var positionMs = 0L

    /** Cheap fingerprint of what the notification currently shows; only repaint on change. */
    private var drawnKey = ""

    override fun onCreate() {
        super.onCreate()
        instance = this
        // A sleep time that is already in the past when the service is created is stale, so it is
        // cleared rather than pausing on the first poll; values of 0 or less mean no timer, which
        // is why the range starts at 1.
        if (Prefs.sleepAt(this) in 1L until System.currentTimeMillis()) {
            Prefs.clearSleepTimer(this)
        }
        createChannel()

        // The flags let the session receive hardware media buttons and transport controls;
        // isActive must also be true before it gets them.
        session = MediaSession(this, SESSION_TAG).apply {
            setFlags(
                MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or
                    MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS,
            )
            setSessionActivity(openAppIntent())
            setCallback(
                object : MediaSession.Callback() {
                    override fun onPlay() {
                        // PlayerBridge only offers a toggle, so play and pause check the current
                        // state first; a repeated play request would otherwise pause playback.
                        if (!playing) PlayerBridge.toggle { playing -> setPlaying(playing) }
                    }

                    override fun onPause() {
                        if (playing) PlayerBridge.toggle { playing -> setPlaying(playing) }
                    }

                    override fun onSkipToNext() = PlayerBridge.next()

                    override fun onSkipToPrevious() = PlayerBridge.previous()

                    override fun onRewind() = PlayerBridge.rewind()

                    override fun onFastForward() = PlayerBridge.forward()

                    // The MediaSession position is in milliseconds and PlayerBridge.seek takes
                    // seconds, for example 90500 becomes 90.5.
                    override fun onSeekTo(pos: Long) = PlayerBridge.seek(pos / 1000.0)

                    // A session stop ends background playback in the player and then tears the
                    // service down through onDestroy.
                    override fun onStop() {
                        PlayerBridge.leaveBackground()
                        stopSelf()
                    }
                },
            )
            isActive = true
        }

        // The first poll runs as soon as the main looper is free, not after a 1.5 second delay.
        handler.post(poller)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * START_STICKY asks the system to recreate the service if it is killed, while ACTION_STOP
     * returns START_NOT_STICKY so that it stays stopped.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_TOGGLE -> PlayerBridge.toggle { playing -> setPlaying(playing) }
            ACTION_PREV -> PlayerBridge.previous()
            ACTION_NEXT -> PlayerBridge.next()
            ACTION_REWIND -> PlayerBridge.rewind()
            ACTION_FORWARD -> PlayerBridge.forward()
            // This branch returns before startInForeground, so a stop request never promotes the
            // service to the foreground again.
            ACTION_STOP -> {
                PlayerBridge.leaveBackground()
                // STOP_FOREGROUND_REMOVE takes the notification down along with foreground status.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // Every start, including button presses, calls startForeground with a freshly built
        // notification, which keeps the startForegroundService contract.
        startInForeground()
        // acquireWakeLock returns early when the lock is already held, so repeated commands do not
        // stack locks.
        acquireWakeLock()
        return START_STICKY
    }

    override fun onDestroy() {
        // Removing the poller first stops further state requests from being scheduled, and session
        // is nulled so that any late callback calls on it do nothing.
        handler.removeCallbacks(poller)
        runCatching {
            session?.isActive = false
            session?.release()
        }
        session = null
        releaseWakeLock()
        // The identity check leaves the companion reference alone if a newer instance has already
        // replaced it.
        if (instance === this) instance = null
        super.onDestroy()
    }

    /**
     * The runnable reschedules itself on every run, so the chain ends only through removeCallbacks
     * in onDestroy.
     */
    private val poller =
        object : Runnable {
            override fun run() {
                checkSleepTimer()
                PlayerBridge.requestState { state -> onState(state) }
                handler.postDelayed(this, POLL_MS)
            }
        }

    private fun onState(state: PlayerBridge.PlayerState?) {
        // A null state, for example when no reply is available, skips the whole update, including
        // the repaint.
        state ?: return
        // updateNow is false so the notification is repainted once, at the end of onState, instead
        // of twice.
        setPlaying(state.playing, updateNow = false)
        // An empty title or artist keeps the previous value, so brief gaps in player state do not
        // blank the notification.
        if (state.title.isNotEmpty() && state.title != title) {
            title = state.title
        }
        if (state.artist.isNotEmpty() && state.artist != artist) {
            artist = state.artist
        }
        if (state.videoId.isNotEmpty() && state.videoId != artworkId) {
            // Artwork is fetched only when the video changes, not on every poll; the previous
            // video's cover is dropped meanwhile.
            artworkId = state.videoId
            artwork = null
            loadArtwork(state.videoId)
        }
        // pushState refreshes the position and metadata on every poll, even when nothing else
        // changed.
        pushState(state.position, state.duration)
        updateNotification()
    }

    /** Pause when the user's sleep timer elapses. */
    private fun checkSleepTimer() {
        val at = Prefs.sleepAt(this)
        if (at > 0 && System.currentTimeMillis() >= at) {
            Prefs.clearSleepTimer(this)
            // Playback is paused only if it is running, because toggling while paused would start
            // it.
            if (playing) PlayerBridge.toggle { p -> setPlaying(p) }
            // The repaint removes the countdown from the subtext even when playback was already
            // paused.
            updateNotification()
        }
    }

    private fun sleepMinutesLeft(): Int {
        val at = Prefs.sleepAt(this)
        if (at <= 0) return 0
        val ms = at - System.currentTimeMillis()
        if (ms <= 0) return 0
        // The remaining time is rounded up to whole minutes: 61000 ms gives 2, and 1 ms gives 1,
        // so the countdown never shows 0 while the timer is pending.
        return ((ms + 59_999) / 60_000).toInt()
    }

    private fun setPlaying(value: Boolean, updateNow: Boolean = true) {
        playing = value
        session?.setPlaybackState(playbackState())
        if (updateNow) updateNotification()
    }

    /**
     * A speed of 1 while playing and 0 while paused lets system media UIs extrapolate the position
     * between the 1.5 second updates.
     */
    private fun playbackState(): PlaybackState =
        PlaybackState.Builder()
            .setActions(
                PlaybackState.ACTION_PLAY_PAUSE or
                    PlaybackState.ACTION_PLAY or
                    PlaybackState.ACTION_PAUSE or
                    PlaybackState.ACTION_SKIP_TO_NEXT or
                    PlaybackState.ACTION_SKIP_TO_PREVIOUS or
                    PlaybackState.ACTION_REWIND or
                    PlaybackState.ACTION_FAST_FORWARD or
                    PlaybackState.ACTION_SEEK_TO or
                    PlaybackState.ACTION_STOP,
            )
            .setState(
                if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                positionMs,
                if (playing) 1f else 0f,
            )
            .build()

    private fun pushState(position: Double, duration: Double) {
        // Seconds are truncated to milliseconds, for example 12.3456 becomes 12345.
        positionMs = (position * 1000).toLong()
        durationMs = (duration * 1000).toLong()
        session?.setPlaybackState(playbackState())
        session?.setMetadata(metadata())
    }

    private fun metadata(): MediaMetadata {
        val b =
            MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_ALBUM, getString(R.string.app_name))
                .putString(
                    MediaMetadata.METADATA_KEY_TITLE,
                    title.ifEmpty { getString(R.string.playback_notif_text) },
                )
                .putString(
                    MediaMetadata.METADATA_KEY_ARTIST,
                    artist.ifEmpty { getString(R.string.app_name) },
                )
                .putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs)
        // Album art is added only after the download has finished for the current video.
        artwork?.let { b.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, it) }
        return b.build()
    }

    // Cover art is fetched best-effort; the notification works fine without it.
    private fun loadArtwork(videoId: String) {
        // The download runs on its own thread because Android forbids network I/O on the main
        // thread; an exception and a null decode both end the thread without changes.
        thread {
            val bitmap =
                runCatching {
                    val conn =
                        URL("https://i.ytimg.com/vi/$videoId/mqdefault.jpg").openConnection()
                            as HttpURLConnection
                    // Each timeout is 8 seconds, which bounds how long a stalled connection keeps
                    // the thread alive.
                    conn.connectTimeout = 8000
                    conn.readTimeout = 8000
                    conn.inputStream.use { BitmapFactory.decodeStream(it) }
                }
                    .getOrNull() ?: return@thread
            // The result is applied on the main looper, which is the only thread that touches
            // these fields, and only while its video is still the current one.
            handler.post {
                // A download for a video that is no longer current is discarded.
                if (videoId != artworkId) return@post
                artwork = bitmap
                session?.setMetadata(metadata())
                updateNotification()
            }
        }
    }

    private fun updateNotification() {
        // Position and duration are left out of the key, so routine polls do not repaint;
        // identityHashCode tells bitmap objects apart, with 0 when there is none; sleep minutes
        // are included so the countdown refreshes each minute.
        val key =
            listOf(playing, title, artist, System.identityHashCode(artwork), sleepMinutesLeft()).joinToString("|")
        if (key == drawnKey) return
        drawnKey = key
        // A failure to post the notification is ignored, but drawnKey is already updated, so the
        // same content is not retried until something changes.
        runCatching {
            getSystemService(NotificationManager::class.java)?.notify(NOTIF_ID, buildNotification())
        }
    }

    private fun buildNotification(): Notification {
        // The subtext carries the play state, the app name and the sleep
        // countdown; the compact view shows rewind, play/pause and forward.
        val state = getString(if (playing) R.string.playback_play else R.string.playback_pause)
        val body =
            artist.ifEmpty {
                getString(if (playing) R.string.playback_notif_text else R.string.playback_notif_paused)
            }
        val sleepMinutes = sleepMinutesLeft()
        // With a sleep timer set, the subtext reads as state label · app name · minutes left;
        // without one the last part is left out.
        val summary =
            buildString {
                append(state)
                append(" · ")
                append(getString(R.string.app_name))
                if (sleepMinutes > 0) {
                    append(" · ")
                    append(getString(R.string.playback_sleep_left, sleepMinutes))
                }
            }
        val builder =
            Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_mtube)
                .setContentTitle(title.ifEmpty { getString(R.string.app_name) })
                .setContentText(body)
                .setSubText(summary)
                .setContentIntent(openAppIntent())
                // Swiping the notification away stops background playback.
                .setDeleteIntent(actionIntent(ACTION_STOP))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(playing)
                .addAction(action(R.drawable.ic_notif_prev, R.string.playback_prev, ACTION_PREV))
                .addAction(action(R.drawable.ic_notif_rewind, R.string.playback_rewind, ACTION_REWIND))
                .addAction(
                    if (playing) {
                        action(R.drawable.ic_notif_pause, R.string.playback_pause, ACTION_TOGGLE)
                    } else {
                        action(R.drawable.ic_notif_play, R.string.playback_play, ACTION_TOGGLE)
                    },
                )
                .addAction(action(R.drawable.ic_notif_forward, R.string.playback_forward, ACTION_FORWARD))
                .addAction(action(R.drawable.ic_notif_next, R.string.playback_next, ACTION_NEXT))
        // The large icon is set only once artwork has been downloaded; until then the notification
        // has none.
        artwork?.let { builder.setLargeIcon(it) }
        // MediaStyle is applied only while a session exists, since it needs the session token.
        session?.let {
            builder.setStyle(
                Notification.MediaStyle()
                    .setMediaSession(it.sessionToken)
                    .setShowActionsInCompactView(1, 2, 3),
            )
        }
        return builder.build()
    }

    private fun action(icon: Int, title: Int, action: String): Notification.Action =
        Notification.Action.Builder(
            Icon.createWithResource(this, icon),
            getString(title),
            actionIntent(action),
        ).build()

    // Service-targeted intents: action requests land in onStartCommand
    // without opening the activity.
    private fun actionIntent(action: String): PendingIntent {
        val intent = Intent(this, PlaybackService::class.java).setAction(action)
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // Each action gets its own request code, and FLAG_UPDATE_CURRENT reuses a matching
        // PendingIntent instead of creating a new one on every repaint.
        return PendingIntent.getService(this, action.hashCode(), intent, flags)
    }

    private fun openAppIntent(): PendingIntent {
        val intent =
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        return PendingIntent.getActivity(this, 0, intent, flags)
    }

    private fun createChannel() {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.playback_channel),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = getString(R.string.playback_channel_desc)
                setShowBadge(false)
            },
        )
    }

    private fun startInForeground() {
        val notification = buildNotification()
        // On Q and later the media playback foreground service type is passed explicitly; older
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIF_ID, notification)
        }
    }

    @Suppress("DEPRECATION") // PARTIAL_WAKE_LOCK: keep the CPU (not the screen) on for audio.
    private fun acquireWakeLock() {
        if (wakeLock?.isHeld == true) return
        val power = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
        wakeLock =
            power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MTube:playback").apply {
                // Without reference counting a single release frees the lock, however many times
                // acquire ran.
                setReferenceCounted(false)
                // The lock expires on its own after 4 × 60 × 60 × 1000 = 14,400,000 ms, or four
                // hours, even if release is never reached.
                runCatching { acquire(4 * 60 * 60 * 1000L) }
            }
    }

    private fun releaseWakeLock() {
        // Release is attempted only while the lock is held, and any exception is swallowed so that
        // onDestroy still finishes.
        runCatching { if (wakeLock?.isHeld == true) wakeLock?.release() }
        wakeLock = null
    }
}
