/*
 * Shows a home list of articles fetched as JSON and plays an article's audio in a player bar under
 * the list. The fragment fetches the list when its view is created, turns each item into
 * ArticlesData and hands the list to ArticlesHomeAdapter, which calls back into articleClicked and
 * onPlay. One MediaPlayer at a time is tracked by mediaPlayerState. startMediaPlayer builds and
 * prepares the player asynchronously, and a main-looper runnable then ticks every second to move
 * the seek bar and save the position per audio file id in TnpscApplication. Starting or resuming
 * needs audio focus, and focus changes duck, pause, stop or resume playback. isPaused, set between
 * onPause and onResume, drops network answers and blocks resuming on focus gain.
 */
package com.sylanix.apps.tamil.tnpsc.articles.fragments

import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.sylanix.apps.tamil.tnpsc.ArticleType
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.TnpscApplication
import com.sylanix.apps.tamil.tnpsc.articles.ArticleViewActivity
import com.sylanix.apps.tamil.tnpsc.articles.ArticlesHomeActivity
import com.sylanix.apps.tamil.tnpsc.articles.ArticlesListActivity
import com.sylanix.apps.tamil.tnpsc.articles.delegates.ArticleHomeDelegate
import com.sylanix.apps.tamil.tnpsc.articles.delegates.MediaPlayerDelegate
import com.sylanix.apps.tamil.tnpsc.articles.models.ArticlesData
import com.sylanix.apps.tamil.tnpsc.articles.views.ArticlesHomeAdapter
import com.sylanix.apps.tamil.tnpsc.httpGetJSON
import com.sylanix.apps.tamil.tnpsc.milliSecondsToMinutesAndSeconds

/**
 * Acts as both the article-click delegate and the media-player delegate for the adapter it
 * creates, so every row action comes back to this fragment.
 */
class ArticlesHomeFragment : Fragment(), ArticleHomeDelegate, MediaPlayerDelegate {

    companion object {
        fun newInstance(): ArticlesHomeFragment {
            return ArticlesHomeFragment()
        }
    }

    /**
     * Stays null until a fetch succeeds. Each successful fetch replaces it with a new list, and
     * currentArticlePosition indexes into it.
     */
    private var articles: MutableList<ArticlesData>? = null
    /**
     * Set in onPause and cleared in onResume. While it is true, fetch answers are dropped and a
     * focus gain does not resume playback.
     */
    var isPaused = false
    private var isFetchPending = false
    private var isArticleHome = true
    /**
     * These three values are the only states mediaPlayerState takes: nothing loaded, loaded but
     * paused, and playing.
     */
    private var MEDIA_PLAYER_NOT_STARTED = 0
    private var MEDIA_PLAYER_PAUSED = 1
    private var MEDIA_PLAYER_PLAYING = 2
    /**
     * startMediaPlayer releases whatever player is held here and creates a new one, so this first
     * instance is never prepared.
     */
    private var mediaPlayer: MediaPlayer? = MediaPlayer()
    private var mediaPlayerState = MEDIA_PLAYER_NOT_STARTED
    private var isMediaPlayerHandlerRunning = false
    /**
     * True after pauseMediaPlayer and false after resumeMediaPlayer. The focus-gain branch resumes
     * only while it is false.
     */
    var isMediaPlayerManuallyPaused = false
    /**
     * The play image of the list row whose audio is loaded. Completion and stop reset its icon
     * through this reference.
     */
    private var mediaPlayerPlayBtn: ImageView? = null
    private var currentArticlePosition: Int = 0
    private lateinit var rootView: View
    private lateinit var app: TnpscApplication
    /**
     * The handler and runnable are assigned only in activateHandler(true). Each later
     * removeCallbacks is guarded by isMediaPlayerHandlerRunning, so they are not read before that.
     */
    private lateinit var mediaPlayerHandler: Handler
    private lateinit var mediaPlayerRunnable: Runnable
    lateinit var audioManager: AudioManager
    lateinit var audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener
    /**
     * Built only on API 26 and above in onCreateView, and used only on those versions.
     */
    lateinit var audioFocusRequest: AudioFocusRequest

    private lateinit var media_player_icon_close: ImageView
    private lateinit var media_player_icon_play_back_speed: ImageView
    private lateinit var media_player_icon_play_pause: ImageView
    private lateinit var media_player_icon_restart: ImageView
    private lateinit var media_player_seek_bar: SeekBar
    private lateinit var media_player_10s_backward: ImageView
    private lateinit var media_player_10s_forward: ImageView
    private lateinit var articles_home_list: RecyclerView
    private lateinit var media_player_layout: LinearLayout
    private lateinit var article_home_media_player_title: TextView
    private lateinit var article_home_media_player_total_length: TextView
    private lateinit var article_home_media_player_current_length: TextView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_articles_home, container, false)
        media_player_icon_close = rootView.findViewById(R.id.media_player_icon_close)
        media_player_icon_play_back_speed = rootView.findViewById(R.id.media_player_icon_play_back_speed)
        media_player_icon_play_pause = rootView.findViewById(R.id.media_player_icon_play_pause)
        media_player_icon_restart = rootView.findViewById(R.id.media_player_icon_restart)
        media_player_seek_bar = rootView.findViewById(R.id.media_player_seek_bar)
        media_player_10s_backward = rootView.findViewById(R.id.media_player_10s_backward)
        media_player_10s_forward = rootView.findViewById(R.id.media_player_10s_forward)
        articles_home_list = rootView.findViewById(R.id.articles_home_list)
        media_player_layout = rootView.findViewById(R.id.media_player_layout)
        article_home_media_player_title = rootView.findViewById(R.id.article_home_media_player_title)
        article_home_media_player_total_length = rootView.findViewById(R.id.article_home_media_player_total_length)
        article_home_media_player_current_length = rootView.findViewById(R.id.article_home_media_player_current_length)

        // All listeners, the app reference and the first fetch are set up only when the fragment
        // has an activity at this point.
        activity?.let { fragmentActivity ->
            app = fragmentActivity.application as TnpscApplication

            // The fetch answers through a callback, so the list is filled later. The listeners
            // below are set up before the answer arrives.
            fetchArticles(fragmentActivity)
            media_player_icon_close.setOnClickListener {
                stopMediaPlayer()
            }
            // Below API 23 there are no PlaybackParams, so the speed and restart buttons are
            // hidden and the 10-second skip buttons shown. On newer versions it is the other way
            // round.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                media_player_icon_play_back_speed.visibility = View.GONE
                media_player_icon_restart.visibility = View.GONE
            } else {
                media_player_10s_backward.visibility = View.GONE
                media_player_10s_forward.visibility = View.GONE
                // The stored speed is compared exactly with the three step values: 1.0 shows the
                // 1x icon, 1.1 the 2x icon and 1.2 the 3x icon. Any other value keeps the layout's
                // default image.
                when(app.getMediaPlayerPlayBackSpeed()) {
                    1.0f -> {
                        media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_1x)
                    }
                    1.1f -> {
                        media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_2x)
                    }
                    1.2f -> {
                        media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_3x)
                    }
                }
            }
            media_player_icon_play_pause.setOnClickListener {
                handleMediaButtonActions()
            }
            media_player_icon_restart.setOnClickListener {
                val zeroInMilliSeconds = 0
                mediaPlayer?.seekTo(zeroInMilliSeconds)
                media_player_seek_bar.progress = zeroInMilliSeconds
            }
            media_player_10s_backward.setOnClickListener {
                // The skip uses the timing last saved by the one-second tick, not the player's
                // live position. For example, a saved 25000 ms seeks to 15000 ms, and the seek bar
                // is moved to match at once.
                val timingWithDecrement =
                    app.getLastPlayedTiming(articles?.get(currentArticlePosition)?.audioFileId!!) - 10000
                mediaPlayer?.seekTo(timingWithDecrement)
                media_player_seek_bar.progress = timingWithDecrement
            }
            media_player_10s_forward.setOnClickListener {
                // Same rule forward: a saved 25000 ms seeks to 35000 ms.
                val timingWithIncrement =
                    app.getLastPlayedTiming(articles?.get(currentArticlePosition)?.audioFileId!!) + 10000
                mediaPlayer?.seekTo(timingWithIncrement)
                media_player_seek_bar.progress = timingWithIncrement
            }
            media_player_icon_play_back_speed.setOnClickListener {
                // The speed changes only while a track is loaded. It cycles 1.0 to 1.1 to 1.2 and
                // back to 1.0, is stored in the app, and is then applied by setPlayBackSpeed.
                if (mediaPlayerState == MEDIA_PLAYER_PLAYING || mediaPlayerState == MEDIA_PLAYER_PAUSED) {
                    when(app.getMediaPlayerPlayBackSpeed()) {
                        1.0f -> {
                            app.setMediaPlayerPlayBackSpeed(1.1f)
                            media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_2x)
                        }
                        1.1f -> {
                            app.setMediaPlayerPlayBackSpeed(1.2f)
                            media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_3x)
                        }
                        1.2f -> {
                            app.setMediaPlayerPlayBackSpeed(1.0f)
                            media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_1x)
                        }
                    }
                    setPlayBackSpeed()
                }
            }
            audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
                when(focusChange) {
                    // While ducked, volume drops to 10%. The GAIN branch restores full volume
                    // whether or not playback resumes, and does not resume while the screen is
                    // paused.
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                        if (mediaPlayer?.isPlaying == true)
                            mediaPlayer?.setVolume(0.1f, 0.1f)
                    }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        if (mediaPlayerState == MEDIA_PLAYER_PLAYING) {
                            pauseMediaPlayer()
                            isMediaPlayerManuallyPaused = false
                        }
                    }
                    // A permanent loss tears everything down and hides the bar, the same as the
                    // close button.
                    AudioManager.AUDIOFOCUS_LOSS -> {
                        stopMediaPlayer()
                    }
                    AudioManager.AUDIOFOCUS_GAIN -> {
                        if (!isMediaPlayerManuallyPaused && !isPaused) {
                            resumeMediaPlayer()
                        }
                        mediaPlayer?.setVolume(1f, 1f)
                    }
                }
            }
            // The request asks for transient focus and does not accept delayed gain, so
            // requestAudioFocus answers granted or failed at once. Older versions request plain
            // AUDIOFOCUS_GAIN with the listener in isAudioFocusGained.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val playbackAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_UNKNOWN)
                    .build()
                audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(playbackAttributes)
                    .setWillPauseWhenDucked(false)
                    .setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener(audioFocusChangeListener)
                    .build()
            }
        }

        return rootView
    }

    override fun onStart() {
        super.onStart()
        // Clears the app's article-viewed flag each time the fragment becomes started.
        app.setArticleViewed(false)
    }

    /**
     * The list is built only when the call succeeded, the status is 200, and the JSON object is
     * present and non-empty. Otherwise the current list and adapter stay as they are. An answer
     * that arrives while paused is dropped and marked pending, so onResume asks again.
     */
    private fun fetchArticles(activity: FragmentActivity) {
        activity.httpGetJSON(
            "https://api.content-host.example/articles/home"
        ) { success, statusCode, jsonObject, _ ->
            if (!isPaused) {
                if(success) {
                    if (statusCode == 200) {
                        if (jsonObject != null) {
                            if (jsonObject.length() > 0) {
                                // Reads the array under the key "home". With org.json, a missing
                                // key throws here.
                                val homeItems = jsonObject.getJSONArray("home")
                                articles = ArrayList()
                                val length = homeItems.length()
                                for (i in 0 until length) {
                                    val data = homeItems.getJSONObject(i)

                                    // Items whose type number ArticleType.of does not map to a
                                    // type are skipped, so the list can be shorter than the JSON
                                    // array.
                                    val articleType =  ArticleType.of(data.getInt("type"))
                                    if (articleType != null) {
                                        articles?.let {
                                            val article = ArticlesData(articleType)
                                            article.setData(data)
                                            it.add(article)
                                        }
                                    }
                                }
                                showArticlesList(activity)
                            }
                        }
                    }
                }
            } else {
                isFetchPending = true
            }
        }
    }

    /**
     * Follows the same checks as fetchArticles, but reads the "articles" array. An answer that
     * arrives while paused is dropped without being marked pending.
     */
    private fun fetchNewArticles(activity: FragmentActivity) {
        activity.httpGetJSON(
            "https://api.content-host.example/articles/trends"
        ) { success, statusCode, jsonObject, _ ->
            if (!isPaused) {
                if(success) {
                    if (statusCode == 200) {
                        if (jsonObject != null) {
                            if (jsonObject.length() > 0) {
                                val trendItems = jsonObject.getJSONArray("articles")
                                articles = ArrayList()
                                val length = trendItems.length()
                                for (i in 0 until length) {
                                    val data = trendItems.getJSONObject(i)

                                    // Every item gets Type100, whatever the JSON holds.
                                    val articleType =  ArticleType.of(ArticleType.Type100.value)
                                    if (articleType != null) {
                                        articles?.let {
                                            val article = ArticlesData(articleType)
                                            article.setData(data)
                                            it.add(article)
                                        }
                                    }
                                }
                                showArticlesList(activity)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A new adapter is built for every list, with this fragment passed as both delegates. If
     * articles is null, the list gets a null adapter.
     */
    private fun showArticlesList(activity: FragmentActivity) {
        val homeAdapter: ArticlesHomeAdapter? = articles?.let {
            ArticlesHomeAdapter(
                app,
                it,
                activity,
                this,
                this
            )
        }
        articles_home_list.adapter = homeAdapter
        // Sets the pool size for Type15 views, the audio rows, to 0. Those rows are then discarded
        // instead of reused, so each one is bound to a fresh holder.
        articles_home_list.recycledViewPool.setMaxRecycledViews(ArticleType.Type15.value, 0)
    }

    /**
     * Type6 and Type7 pass the id as CATEGORY_ID, and Type8 passes the search string as KEYWORD.
     * Type13 and Type14 pass CATEGORY_ID, and every other type opens the single article by
     * ARTICLE_ID. All of them go through the same launcher, so each return reaches showArticleAd.
     */
    override fun articleClicked(id: Int, searchString: String, type: ArticleType) {
        when (type) {
            ArticleType.Type6, ArticleType.Type7, ArticleType.Type8 -> {
                startActivityForResult.launch(Intent(activity, ArticlesListActivity::class.java).apply {
                    when(type) {
                        ArticleType.Type6 -> {
                            putExtra("CATEGORY_ID", id)
                        }
                        ArticleType.Type7 -> {
                            putExtra("CATEGORY_ID", id)
                        }
                        else -> {
                            putExtra("KEYWORD", searchString)
                        }
                    }
                    putExtra("TYPE", type.value)
                })
            }
            ArticleType.Type13 -> {
                startActivityForResult.launch(Intent(activity, ArticlesListActivity::class.java).apply {
                    putExtra("CATEGORY_ID", id)
                    putExtra("TYPE", type.value)
                })
            }
            ArticleType.Type14 -> {
                startActivityForResult.launch(Intent(activity, ArticlesListActivity::class.java).apply {
                    putExtra("CATEGORY_ID", id)
                    putExtra("TYPE", type.value)
                })
            }
            else -> {
                startActivityForResult.launch(Intent(activity, ArticleViewActivity::class.java).apply {
                    putExtra("ARTICLE_ID", id)
                })
            }
        }
    }

    /**
     * Registered in a property initializer, so it exists before the fragment is created, as
     * registration requires. The result callback casts the host to ArticlesHomeActivity, so any
     * other host throws there.
     */
    private val startActivityForResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            (activity as ArticlesHomeActivity).showArticleAd(result)
        }

    /**
     * Sets a row's icon from the shared state. If this row's audio is current and playing, the row
     * shows the speaker icon and is remembered. If it is current and paused, the row is only
     * remembered. Otherwise it shows the red play icon.
     */
    override fun onPlay(position: Int, playOrPauseButtonImageView: ImageView) {
        if (app.getCurrentMediaPlayerId() == articles?.get(position)?.audioFileId && mediaPlayerState == MEDIA_PLAYER_PLAYING) {
            playOrPauseButtonImageView?.setImageResource(R.drawable.ic_media_player_playing_speaker)
            mediaPlayerPlayBtn = playOrPauseButtonImageView
        } else if (app.getCurrentMediaPlayerId() == articles?.get(position)?.audioFileId && mediaPlayerState == MEDIA_PLAYER_PAUSED) {
            mediaPlayerPlayBtn = playOrPauseButtonImageView
        } else
            playOrPauseButtonImageView?.setImageResource(R.drawable.ic_media_player_play_red)
        // On a click, the same audio toggles through handleMediaButtonActions. Different audio
        // stops the tick and tears down any loaded player, then starts the new article only if
        // focus is granted. If focus is refused, the bar is shown but nothing plays.
        playOrPauseButtonImageView?.setOnClickListener {
            media_player_layout.visibility = View.VISIBLE
            mediaPlayerPlayBtn = playOrPauseButtonImageView
            currentArticlePosition = position
            if (app.getCurrentMediaPlayerId() == articles?.get(currentArticlePosition)?.audioFileId) {
                handleMediaButtonActions()
            } else {
                if (isMediaPlayerHandlerRunning)
                    activateHandler(false)
                if (mediaPlayerState != MEDIA_PLAYER_NOT_STARTED) {
                    mediaPlayer?.stop()
                    mediaPlayer?.reset()
                    mediaPlayer?.release()
                    mediaPlayer = null
                }
                if (isAudioFocusGained())
                    startMediaPlayer()
            }
        }
    }

    /**
     * On API 23 and above, applying PlaybackParams with a non-zero speed also starts a paused
     * player. That is why the paused state is restored at the end.
     */
    private fun setPlayBackSpeed() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mediaPlayer?.playbackParams = PlaybackParams().setSpeed(app.getMediaPlayerPlayBackSpeed())
            }
        } catch (exception: Exception) {
            // A failure at the fallback speed itself leaves the player as it is.
            if (app.getMediaPlayerPlayBackSpeed() == 1.1f)
                return
            if (isMediaPlayerHandlerRunning)
                activateHandler(false)
            // A rejected speed rebuilds the player at 1.1. For example, with a stored 1.2 that
            // fails, the player restarts and its prepared listener calls back here at 1.1.
            mediaPlayer?.reset()
            mediaPlayer?.release()
            mediaPlayer = null
            app.setMediaPlayerPlayBackSpeed(1.1f)
            media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_2x)
            startMediaPlayer()
        }
        if (mediaPlayerState == MEDIA_PLAYER_PAUSED)
            mediaPlayer?.pause()
    }

    /**
     * Runs when a track finishes. It resets both icons, lets the screen sleep, releases the player
     * and focus, and zeroes the saved timing. It then loads the next Type15 article's title,
     * length and saved position into the bar without playing it, so the bar's play button starts
     * that article next.
     */
    private fun onMediaCompleted() {
        articles?.let {
            mediaPlayerPlayBtn!!.setImageResource(R.drawable.ic_media_player_play_red)
            media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_play)
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            mediaPlayer!!.reset()
            mediaPlayer!!.release()
            mediaPlayer = null
            releaseAudioFocus()
            mediaPlayerState = MEDIA_PLAYER_NOT_STARTED
            app.setLastPlayedTiming(it[currentArticlePosition]?.audioFileId!!, 0)
            // look for the next audio article, starting over from the top after the last one
            var position = 0
            // With 5 items and the current one at index 4, the search covers indexes 0 to 4. With
            // the current one at index 1, it covers 2 to 4 only. If no Type15 item is found, the
            // position stays on 1.
            if (currentArticlePosition < it.size-1)
                position = currentArticlePosition + 1
            for (j in position until it.size) {
                if (it[j].type == ArticleType.Type15) {
                    currentArticlePosition = j
                    // Here the bar's maximum comes from the article's audioLength, not from a
                    // prepared player's duration.
                    media_player_seek_bar.max = it[currentArticlePosition]?.audioLength!!
                    media_player_seek_bar.progress = app.getLastPlayedTiming(it[currentArticlePosition]?.audioFileId!!)
                    article_home_media_player_title.text = it[currentArticlePosition]?.title
                    article_home_media_player_total_length.text = milliSecondsToMinutesAndSeconds(it[currentArticlePosition]?.audioLength!!)
                    break
                }
            }
        }
    }

    /**
     * Every call first puts the buffering animation on the play button and disables it. Hiding
     * stops the animation and re-enables the button, then shows pause or play from the state. In
     * the not-started state the stopped animation frame stays.
     */
    private fun showOrHideBufferingAnimation(isBuffering: Boolean) {
        media_player_icon_play_pause.setImageResource(R.drawable.media_player_buffering_animation)
        media_player_icon_play_pause.isEnabled = false
        ((media_player_icon_play_pause.drawable) as AnimationDrawable).let {
            if (isBuffering)
                it.start()
            else {
                it.stop()
                media_player_icon_play_pause.isEnabled = true
                if (mediaPlayerState == MEDIA_PLAYER_PLAYING)
                    media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_pause)
                if (mediaPlayerState == MEDIA_PLAYER_PAUSED)
                    media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_play)
            }
        }
    }

    /**
     * Enabling creates a new handler and runnable, runs the runnable at once, and reposts it every
     * 1000 ms. While playing, each tick copies the player position to the seek bar and to the app
     * store. While paused, it only reposts. Callers check isMediaPlayerHandlerRunning first, so
     * only one loop runs.
     */
    fun activateHandler(isEnabled: Boolean) {
        if (isEnabled) {
            mediaPlayerHandler = Handler(Looper.getMainLooper())
            mediaPlayerRunnable = Runnable {
                if (mediaPlayerState == MEDIA_PLAYER_PLAYING) {
                    media_player_seek_bar.progress = mediaPlayer!!.currentPosition
                    app.setLastPlayedTiming(articles?.get(currentArticlePosition)?.audioFileId!!, mediaPlayer!!.currentPosition)
                }
                mediaPlayerHandler.postDelayed(mediaPlayerRunnable, 1000)
            }
            activity?.runOnUiThread(mediaPlayerRunnable)
            isMediaPlayerHandlerRunning = true
        } else {
            isMediaPlayerHandlerRunning = false
            mediaPlayerHandler.removeCallbacks(mediaPlayerRunnable)
        }
    }

    /**
     * Not started means start, playing means pause, and paused means resume. Starting and resuming
     * each ask for focus again. Any exception falls back to a fresh start.
     */
    private fun handleMediaButtonActions() {
        try {
            if (mediaPlayerState == MEDIA_PLAYER_NOT_STARTED) {
                if (isAudioFocusGained())
                    startMediaPlayer()
            } else if (mediaPlayerState == MEDIA_PLAYER_PLAYING)
                pauseMediaPlayer()
            else if (mediaPlayerState == MEDIA_PLAYER_PAUSED) {
                if (isAudioFocusGained())
                    resumeMediaPlayer()
            }
        } catch (ex: Exception) {
            startMediaPlayer()
        }
    }

    /**
     * Builds a new player for the current article and prepares it asynchronously. Before that, it
     * sets the title and pause icon, keeps the screen on, records the audio id as current in the
     * app and shows the buffering animation.
     */
    private fun startMediaPlayer() {
        article_home_media_player_title.text = articles?.get(currentArticlePosition)?.title
        media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_pause)
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        app.setCurrentMediaPlayerId(articles?.get(currentArticlePosition)?.audioFileId!!)
        showOrHideBufferingAnimation(true)
        mediaPlayer?.release()
        // The state stays not-started until preparation finishes, so an error in that window
        // closes the player instead of retrying.
        mediaPlayerState = MEDIA_PLAYER_NOT_STARTED
        mediaPlayer = MediaPlayer()
        mediaPlayer?.setDataSource("https://media-cdn.example/audio-book/" + articles?.get(currentArticlePosition)?.audioURL)
        // prepareAsync returns at once. The player's events are delivered later on this main
        // thread's looper, so the listeners set below are in place before any of them arrive.
        mediaPlayer?.prepareAsync()
        mediaPlayer?.setOnPreparedListener {
            media_player_seek_bar.max = mediaPlayer!!.duration
            article_home_media_player_total_length.text = milliSecondsToMinutesAndSeconds(mediaPlayer!!.duration)
            mediaPlayer?.start()
            setPlayBackSpeed()
            // Playback resumes from the saved timing for this audio id. After a completion that
            // timing is 0.
            mediaPlayer?.seekTo(app.getLastPlayedTiming(articles?.get(currentArticlePosition)?.audioFileId!!))
            if (isMediaPlayerHandlerRunning == false) {
                mediaPlayerPlayBtn?.setImageResource(R.drawable.ic_media_player_playing_speaker)
                activateHandler(true)
            }
            // The state must be PLAYING before hiding the buffering animation, which picks the
            // pause icon from it. It must also be set before the rows refresh, so they show the
            // speaker icon.
            mediaPlayerState = MEDIA_PLAYER_PLAYING
            refreshMediaPlayerArticles()
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            showOrHideBufferingAnimation(false)
            mediaPlayer?.setOnCompletionListener {
                // Zeroes the saved timing so the finished track starts over next time, then moves
                // on to the next audio article.
                app.setLastPlayedTiming(articles?.get(currentArticlePosition)?.audioFileId!!, 0)
                onMediaCompleted()
            }
        }
        // Returning true marks the error as handled, so the completion listener is not called. A
        // player that fails before it was prepared is closed; one that fails later is rebuilt and
        // started again from the saved position.
        mediaPlayer!!.setOnErrorListener { _, _, _ ->
            mediaPlayer!!.reset()
            mediaPlayer!!.release()
            mediaPlayer = null
            if (mediaPlayerState == MEDIA_PLAYER_NOT_STARTED)
                stopMediaPlayer()
            else
                startMediaPlayer()
            true
        }
        // Buffering start and end from the player show and hide the animation.
        mediaPlayer!!.setOnInfoListener { _, what, _ ->
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
                showOrHideBufferingAnimation(true)
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
                showOrHideBufferingAnimation(false)
            return@setOnInfoListener true
        }
        // The duration is divided by 100 with integer division before it is multiplied. For
        // example, a duration of 185432 ms at 40 percent gives 1854 × 40 = 74160 ms of secondary
        // progress.
        mediaPlayer!!.setOnBufferingUpdateListener { mp, percent ->
            media_player_seek_bar.secondaryProgress = (mp.duration / 100 * percent)
        }
        // The listener is replaced on every start. Progress changes from both the tick and the
        // user update the current-time label. A drag pauses the tick so it does not overwrite the
        // thumb. Releasing seeks the player if a track is loaded, then restarts the tick.
        media_player_seek_bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                article_home_media_player_current_length.text = milliSecondsToMinutesAndSeconds(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                if (isMediaPlayerHandlerRunning)
                    activateHandler(false)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (mediaPlayerState == MEDIA_PLAYER_PLAYING || mediaPlayerState == MEDIA_PLAYER_PAUSED) {
                    mediaPlayer!!.seekTo(seekBar!!.progress)
                }
                if (isMediaPlayerHandlerRunning == false)
                    activateHandler(true)
            }
        })
    }

    /**
     * Any caller sets isMediaPlayerManuallyPaused, including onPause. A transient focus loss clears
     * it again, so that the focus gain resumes playback.
     */
    private fun pauseMediaPlayer() {
        // The tick keeps running, but it does nothing while the state is PAUSED.
        isMediaPlayerManuallyPaused = true
        media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_play)
        mediaPlayer?.pause()
        mediaPlayerState = MEDIA_PLAYER_PAUSED
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Clears the manual-pause flag and restarts the prepared player in place, without preparing it
     * again.
     */
    private fun resumeMediaPlayer() {
        isMediaPlayerManuallyPaused = false
        media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_pause)
        mediaPlayer?.start()
        mediaPlayerState = MEDIA_PLAYER_PLAYING
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Performs a full teardown: stops the tick, resets the row icon, hides the bar, releases the
     * player and focus, and clears the app's current audio id.
     */
    private fun stopMediaPlayer() {
        if (isMediaPlayerHandlerRunning) {
            mediaPlayerHandler.removeCallbacks(mediaPlayerRunnable)
            isMediaPlayerHandlerRunning = false
        }
        mediaPlayerPlayBtn?.setImageResource(R.drawable.ic_media_player_play_red)
        media_player_layout.visibility = View.GONE
        mediaPlayer?.stop()
        mediaPlayer?.reset()
        mediaPlayer?.release()
        mediaPlayer = null
        releaseAudioFocus()
        mediaPlayerState = MEDIA_PLAYER_NOT_STARTED
        app.setCurrentMediaPlayerId(0)
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Notifies a change for every Type15 index, so those rows are bound again and can show the new
     * playing state.
     */
    private fun refreshMediaPlayerArticles() {
        articles?.let {
            for (i in 0 until it.size) {
                if (it[i]?.type == ArticleType.Type15)
                    articles_home_list.adapter?.notifyItemChanged(i)
            }
        }
    }

    /**
     * Also assigns audioManager, which releaseAudioFocus and onDestroy use. It is called before
     * every start or resume, so focus is asked for again each time.
     */
    fun isAudioFocusGained(): Boolean {
        audioManager = activity?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val result = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        else
            audioManager.requestAudioFocus(audioFocusRequest)
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    /**
     * Gives up focus in the same way it was asked for on this API level, so it must follow a call
     * to isAudioFocusGained.
     */
    private fun releaseAudioFocus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            audioManager.abandonAudioFocus(audioFocusChangeListener)
        else
            audioManager.abandonAudioFocusRequest(audioFocusRequest)
    }

    /**
     * Audio focus is released only when it was ever requested.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (isMediaPlayerHandlerRunning)
            mediaPlayerHandler.removeCallbacks(mediaPlayerRunnable)
        // A player is stopped only while playing, but it is reset and released in any state.
        if (mediaPlayerState == MEDIA_PLAYER_PLAYING)
            mediaPlayer?.stop()
        if (::audioManager.isInitialized)
            releaseAudioFocus()
        mediaPlayer?.reset()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * Sets isPaused before pausing, so a focus gain during the pause does not restart playback.
     */
    override fun onPause() {
        super.onPause()
        isPaused = true
        if (mediaPlayerState == MEDIA_PLAYER_PLAYING)
            pauseMediaPlayer()
    }

    override fun onResume() {
        super.onResume()
        // Playback paused in onPause is not resumed here, but a fetch answer dropped while paused
        // is asked for again.
        isPaused = false
        // Clears the flag before fetching again, so a repeated resume does not fetch twice.
        if (isFetchPending) {
            isFetchPending = false
            fetchArticles(requireActivity())
        }

    }

}
