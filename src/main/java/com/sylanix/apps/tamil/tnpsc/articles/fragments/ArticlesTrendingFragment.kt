/*
 * Loads a trending list of articles from a JSON endpoint into a RecyclerView and plays the audio
 * of audio rows through one MediaPlayer, driven from a bottom control bar. onCreateView binds the
 * views, starts the fetch, wires the bar's buttons and builds the audio focus listener; onPlay
 * binds each row's play button. A tap asks for audio focus, then startMediaPlayer prepares the
 * stream asynchronously. Once prepared, it applies the stored speed, seeks to the saved position
 * and starts a one-second loop that saves progress. mediaPlayerState, currentArticlePosition and
 * the handler flag are shared by every path, and per-audio positions and the current audio id live
 * in the application object.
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
import org.json.JSONArray
import org.json.JSONObject

class ArticlesTrendingFragment : Fragment(), ArticleHomeDelegate, MediaPlayerDelegate {
    /**
     * Stays null until the first successful fetch, and each fetch replaces the whole list; indexes
     * into it are the RecyclerView adapter positions.
     */
    private var articles: MutableList<ArticlesData?>? = null
    /**
     * Created with the fragment, replaced by startMediaPlayer and set to null by every teardown,
     * so most calls on it go through safe calls.
     */
    private var mediaPlayer: MediaPlayer? = MediaPlayer()
    private var mediaPlayerPlayBtn: ImageView? = null
    /**
     * The three state codes 0, 1 and 2 are compared only against mediaPlayerState; a player that
     * is still preparing counts as not started.
     */
    private var MEDIA_PLAYER_NOT_STARTED = 0
    private var currentArticlePosition: Int = 0
    /**
     * Both mediaPlayerHandler and mediaPlayerRunnable are assigned only by activateHandler(true),
     * so every removal of callbacks first checks this flag.
     */
    private var isMediaPlayerHandlerRunning: Boolean = false
    /**
     * When true, a later focus GAIN leaves playback paused; a resume or a transient focus loss
     * clears it.
     */
    var isMediaPlayerManuallyPaused: Boolean = false
    /**
     * Set from onPause to onResume; fetch results and focus gains that arrive in between are held
     * back.
     */
    var isPaused: Boolean = false
    private var isFetchPending: Boolean = false
    private var MEDIA_PLAYER_PAUSED: Int = 1
    private var MEDIA_PLAYER_PLAYING: Int = 2
    private var mediaPlayerState = MEDIA_PLAYER_NOT_STARTED
    private lateinit var app: TnpscApplication
    private lateinit var rootView: View
    private lateinit var mediaPlayerRunnable: Runnable
    private lateinit var mediaPlayerHandler: Handler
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
    /**
     * Assigned only inside isAudioFocusGained, so releaseAudioFocus depends on a focus request
     * having been made earlier.
     */
    lateinit var audioManager: AudioManager
    /**
     * Built only on API 26 and above; older versions pass the listener straight to
     * requestAudioFocus.
     */
    lateinit var audioFocusRequest: AudioFocusRequest
    lateinit var audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener

    /**
     * Registered as a property initializer so it exists before the fragment starts. Every screen
     * opened from a row goes through it, and its result goes to the host activity, which must be
     * an ArticlesHomeActivity.
     */
    private val startActivityForResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            (activity as ArticlesHomeActivity).showArticleAd(result)
        }

    companion object {

        fun newInstance(): ArticlesTrendingFragment {
            return ArticlesTrendingFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Every lateinit view below must be bound here before any listener or fetch callback can
        // touch it.
        rootView = inflater.inflate(R.layout.fragment_articles_home, container, false)
        media_player_icon_close = rootView.findViewById(R.id.media_player_icon_close)
        media_player_icon_play_back_speed =
            rootView.findViewById(R.id.media_player_icon_play_back_speed)
        media_player_icon_play_pause = rootView.findViewById(R.id.media_player_icon_play_pause)
        media_player_icon_restart = rootView.findViewById(R.id.media_player_icon_restart)
        media_player_seek_bar = rootView.findViewById(R.id.media_player_seek_bar)
        media_player_10s_backward = rootView.findViewById(R.id.media_player_10s_backward)
        media_player_10s_forward = rootView.findViewById(R.id.media_player_10s_forward)
        articles_home_list = rootView.findViewById(R.id.articles_home_list)
        media_player_layout = rootView.findViewById(R.id.media_player_layout)
        article_home_media_player_title =
            rootView.findViewById(R.id.article_home_media_player_title)
        article_home_media_player_total_length =
            rootView.findViewById(R.id.article_home_media_player_total_length)
        article_home_media_player_current_length =
            rootView.findViewById(R.id.article_home_media_player_current_length)

        activity?.let {
            app = (it.application as TnpscApplication)
            fetchNewArticles(it)
            media_player_icon_close.setOnClickListener { stopMediaPlayer() }
            // PlaybackParams needs API 23, so older devices lose the speed and restart buttons and
            // get the 10-second skip buttons instead; newer devices get the reverse.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                media_player_icon_play_back_speed.visibility = View.GONE
                media_player_icon_restart.visibility = View.GONE
            } else {
                media_player_10s_backward.visibility = View.GONE
                media_player_10s_forward.visibility = View.GONE
                // The icon shows the stored speed; a stored value other than 1, 1.1 or 1.2 keeps
                // the layout's default image.
                val playBackSpeed = app.getMediaPlayerPlayBackSpeed()
                if (playBackSpeed == 1f)
                    media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_1x)
                else if (playBackSpeed == 1.1f)
                    media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_2x)
                else if (playBackSpeed == 1.2f)
                    media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_3x)
            }
            media_player_icon_play_pause.setOnClickListener { handleMediaButtonActions() }
            media_player_icon_restart.setOnClickListener {
                mediaPlayer?.seekTo(0)
                media_player_seek_bar.progress = 0
            }
            media_player_10s_backward.setOnClickListener {
                // The skip starts from the last position the progress loop saved, not from the
                // player itself. For example, with 45000 ms saved, back seeks to 35000 and forward
                // to 55000; no bounds are applied.
                val exactPosition =
                    app.getLastPlayedTiming(articles?.get(currentArticlePosition)?.audioFileId!!)
                mediaPlayer?.seekTo((exactPosition - 10_000))
                media_player_seek_bar.progress = (exactPosition - 10_000)
            }
            media_player_10s_forward.setOnClickListener {
                val exactPosition =
                    app.getLastPlayedTiming(articles?.get(currentArticlePosition)?.audioFileId!!)
                mediaPlayer?.seekTo((exactPosition + 10_000))
                media_player_seek_bar.progress = (exactPosition + 10_000)
            }
            // Cycles 1 → 1.1 → 1.2 → 1 and stores the choice, but only once a player has been
            // started, so the speed cannot change while nothing is loaded.
            media_player_icon_play_back_speed.setOnClickListener {
                if (mediaPlayerState == MEDIA_PLAYER_PLAYING || mediaPlayerState == MEDIA_PLAYER_PAUSED) {
                    val playBackSpeed = app.getMediaPlayerPlayBackSpeed()
                    if (playBackSpeed == 1f) {
                        app.setMediaPlayerPlayBackSpeed(1.1f)
                        media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_2x)
                    } else if (playBackSpeed == 1.1f) {
                        app.setMediaPlayerPlayBackSpeed(1.2f)
                        media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_3x)
                    } else if (playBackSpeed == 1.2f) {
                        app.setMediaPlayerPlayBackSpeed(1f)
                        media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_1x)
                    }
                    setPlayBackSpeed()
                }
            }
            // On GAIN, playback resumes only if the user had not paused it and the screen is not
            // paused. Volume returns to full after a duck to 0.1.
            audioFocusChangeListener =
                AudioManager.OnAudioFocusChangeListener { focusChange: Int ->
                    when (focusChange) {
                        AudioManager.AUDIOFOCUS_GAIN -> {
                            if (!isMediaPlayerManuallyPaused && !isPaused) resumeMediaPlayer()
                            mediaPlayer?.setVolume(1.0f, 1.0f)
                        }
                        // A permanent loss tears the player down completely, and the bar is
                        // hidden.
                        AudioManager.AUDIOFOCUS_LOSS -> stopMediaPlayer()
                        // A transient loss pauses playback and then clears the manual flag, so the
                        // matching GAIN resumes playback.
                        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> if (mediaPlayerState == MEDIA_PLAYER_PLAYING) {
                            pauseMediaPlayer()
                            isMediaPlayerManuallyPaused = false
                        }
                        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> if (mediaPlayer?.isPlaying == true) {
                            mediaPlayer?.setVolume(0.1f, 0.1f)
                        }
                    }
                }

            // This requests AUDIOFOCUS_GAIN_TRANSIENT, while the pre-26 path in isAudioFocusGained
            // asks for AUDIOFOCUS_GAIN. Delayed grants are refused, so a request returns either
            // granted or not.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_UNKNOWN)
                            .build()
                    )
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
        // Resets the application's article-viewed flag every time the fragment becomes visible
        // again.
        app.setArticleViewed(false)
    }

    private fun fetchNewArticles(activity: FragmentActivity) {
        // A response that arrives while paused is dropped and re-requested from onResume.
        // Otherwise only a found, status-200, non-empty object is used, and its "articles" array
        // fully replaces the list.
        activity.httpGetJSON("https://api.example/articles/trends") { found: Boolean, statusCode: Int, data: JSONObject?, dataArray: JSONArray? ->
            if (isPaused) isFetchPending = true else if (found && statusCode == 200) {
                if (data != null && data.length() > 0) {
                    val jsonArticles = data.getJSONArray("articles")
                    articles = ArrayList()
                    for (i in 0 until jsonArticles.length()) {
                        val article = jsonArticles.getJSONObject(i)
                        // Each item gets the type looked up from Type100's value and is then
                        // filled from its JSON object; if the lookup returns null, the item is
                        // skipped.
                        val articleType = ArticleType.of(ArticleType.Type100.value)
                        articleType?.let {
                            articles?.let { list ->
                                val articlesData = ArticlesData(it)
                                articlesData.setData(article)
                                list.add(articlesData)
                            }
                        }
                    }
                    showArticlesList(activity)
                }
            }
        }
    }

    private fun showArticlesList(activity: FragmentActivity) {
        // A new adapter is built on every load, and this fragment serves as both its article and
        // media delegates.
        val articlesAdapter = if (articles == null) null else ArticlesHomeAdapter(
            app, (articles!!), activity, this, this
        )
        articles_home_list.adapter = articlesAdapter
        // Keeps no spare holders for the Type15 view type, so those rows are never rebound from
        // the recycled pool.
        articles_home_list.recycledViewPool.setMaxRecycledViews(ArticleType.Type15.value, 0)
    }

    override fun articleClicked(id: Int, searchString: String, type: ArticleType) {
        when (type) {
            // Types 6 and 7 pass the id as CATEGORY_ID, type 8 passes the search string as
            // KEYWORD, and every list launch also carries TYPE.
            ArticleType.Type6, ArticleType.Type7, ArticleType.Type8 -> {
                val intentArticles =
                    Intent(activity, ArticlesListActivity::class.java)
                when (type) {
                    ArticleType.Type6 -> intentArticles.putExtra("CATEGORY_ID", id)
                    ArticleType.Type7 -> intentArticles.putExtra("CATEGORY_ID", id)
                    else -> intentArticles.putExtra("KEYWORD", searchString)
                }
                intentArticles.putExtra("TYPE", type.value)
                startActivityForResult.launch(intentArticles)
            }
            ArticleType.Type13 -> {
                val intentCategories =
                    Intent(activity, ArticlesListActivity::class.java)
                intentCategories.putExtra("CATEGORY_ID", id)
                intentCategories.putExtra("TYPE", type.value)
                startActivityForResult.launch(intentCategories)
            }
            ArticleType.Type14 -> {
                val intentSeriesArticles =
                    Intent(activity, ArticlesListActivity::class.java)
                intentSeriesArticles.putExtra("CATEGORY_ID", id)
                intentSeriesArticles.putExtra("TYPE", type.value)
                startActivityForResult.launch(intentSeriesArticles)
            }
            else -> {
                val intent =
                    Intent(activity, ArticleViewActivity::class.java)
                intent.putExtra("ARTICLE_ID", id)
                startActivityForResult.launch(intent)
            }
        }
    }

    override fun onPlay(position: Int, playOrPauseButtonImageView: ImageView) {
        // While binding, a row whose audio is the current id adopts mediaPlayerPlayBtn so later
        // icon changes reach it. If it is playing it shows the speaker icon; if paused it keeps
        // its icon; any other row shows the red play icon.
        val currentMediaPlayerId = app.getCurrentMediaPlayerId()
        if (currentMediaPlayerId == articles?.get(position)?.audioFileId && mediaPlayerState == MEDIA_PLAYER_PLAYING) {
            playOrPauseButtonImageView?.setImageResource(R.drawable.ic_media_player_playing_speaker)
            mediaPlayerPlayBtn = playOrPauseButtonImageView
        } else if (app.getCurrentMediaPlayerId() == articles?.get(position)?.audioFileId && mediaPlayerState == MEDIA_PLAYER_PAUSED) {
            mediaPlayerPlayBtn = playOrPauseButtonImageView
        } else {
            playOrPauseButtonImageView?.setImageResource(R.drawable.ic_media_player_play_red)
        }

        playOrPauseButtonImageView?.setOnClickListener {
            media_player_layout.visibility = View.VISIBLE
            mediaPlayerPlayBtn = playOrPauseButtonImageView
            currentArticlePosition = position
            // Tapping the row that already holds the current audio just toggles it. Any other row
            // stops the progress loop and tears down a started player before focus is asked for; a
            // player that is still preparing is released inside startMediaPlayer.
            if (app.getCurrentMediaPlayerId() == articles?.get(currentArticlePosition)?.audioFileId) {
                // same position audio button clicked
                handleMediaButtonActions()
            } else {
                if (isMediaPlayerHandlerRunning) {
                    activateHandler(false)
                }
                if (mediaPlayerState != MEDIA_PLAYER_NOT_STARTED) {
                    mediaPlayer?.stop()
                    mediaPlayer?.reset()
                    mediaPlayer?.release()
                    mediaPlayer = null
                }
                if (isAudioFocusGained()) startMediaPlayer()
            }
        }
    }

    /**
     * Applies the stored speed to the live player. If that throws and the speed was not already
     * 1.1, the player is rebuilt at 1.1: a failure at 1.2, for example, retries the same audio at
     * 1.1.
     */
    private fun setPlayBackSpeed() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mediaPlayer?.playbackParams =
                    PlaybackParams().setSpeed(app.getMediaPlayerPlayBackSpeed())
            }
        } catch (e: java.lang.Exception) {
            // A failure at the fallback speed itself leaves the player as it is.
            if (app.getMediaPlayerPlayBackSpeed() == 1.1f) return
            if (isMediaPlayerHandlerRunning) activateHandler(false)
            mediaPlayer?.reset()
            mediaPlayer?.release()
            mediaPlayer = null
            app.setMediaPlayerPlayBackSpeed(1.1f)
            media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_2x)
            startMediaPlayer()
        }
        // Changing playback parameters must not leave a paused player running, so the paused state
        // is restored here.
        if (mediaPlayerState == MEDIA_PLAYER_PAUSED) {
            mediaPlayer?.pause()
        }
    }

    /**
     * Ends the current audio. The player and focus are released, the saved position is reset to 0
     * and the bar is loaded with the next audio row without starting it; the next play tap starts
     * that row.
     */
    private fun onMediaCompleted() {
        articles ?: return
        mediaPlayerPlayBtn!!.setImageResource(R.drawable.ic_media_player_play_red)
        media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_play)
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        mediaPlayer!!.reset()
        mediaPlayer!!.release()
        mediaPlayer = null
        releaseAudioFocus()
        mediaPlayerState = MEDIA_PLAYER_NOT_STARTED
        // Both the completion listener and this call save 0 for the finished audio, so it starts
        // from the beginning next time.
        app.setLastPlayedTiming(articles!![currentArticlePosition]?.audioFileId!!, 0)
        val nextArticleIndex =
            if (currentArticlePosition < articles!!.size - 1) currentArticlePosition + 1 else 0
        for (i in nextArticleIndex until articles!!.size) {
            if (articles!![i]!!.type == ArticleType.Type15) {
                currentArticlePosition = i
                media_player_seek_bar.max = articles!![currentArticlePosition]?.audioLength!!
                media_player_seek_bar.progress =
                    app.getLastPlayedTiming(articles!![currentArticlePosition]?.audioFileId!!)
                article_home_media_player_title.text =
                    articles!![currentArticlePosition]?.title
                article_home_media_player_total_length.text =
                    milliSecondsToMinutesAndSeconds(articles!![currentArticlePosition]?.audioLength!!)
                break
            }
        }
    }

    private fun showOrHideBufferingAnimation(isBuffering: Boolean) {
        // The animation drawable is always put in first, so the cast below holds, and the button
        // stays disabled while buffering.
        media_player_icon_play_pause.setImageResource(R.drawable.media_player_buffering_animation)
        media_player_icon_play_pause.isEnabled = false
        val frameAnimation =
            media_player_icon_play_pause.drawable as AnimationDrawable
        if (isBuffering) {
            frameAnimation.start()
        } else {
            frameAnimation.stop()
            media_player_icon_play_pause.isEnabled = true
            // When buffering ends, the icon is restored from the state; in the not-started state
            // the stopped animation frame is left in place.
            if (mediaPlayerState == MEDIA_PLAYER_PLAYING) {
                media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_pause)
            }
            if (mediaPlayerState == MEDIA_PLAYER_PAUSED) {
                media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_play)
            }
        }
    }

    /**
     * Passing true starts a loop on the main thread that runs at once and then every 1000 ms.
     * While playing, it copies the player's position into the seek bar and into the saved position
     * for the current audio. Callers check isMediaPlayerHandlerRunning first so only one loop
     * runs.
     */
    fun activateHandler(isEnabled: Boolean) {
        if (isEnabled) {
            mediaPlayerHandler = Handler(Looper.getMainLooper())
            mediaPlayerRunnable = Runnable {
                if (mediaPlayerState == MEDIA_PLAYER_PLAYING) {
                    media_player_seek_bar.progress =
                        mediaPlayer?.currentPosition!!
                    app.setLastPlayedTiming(
                        articles?.get(currentArticlePosition)?.audioFileId!!,
                        mediaPlayer?.currentPosition!!
                    )
                }
                // The loop keeps posting in every state, but it writes only while playing; only
                // activateHandler(false) or the other removals stop it.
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
     * A three-way toggle keyed on mediaPlayerState. Starting and resuming need audio focus, while
     * pausing does not, and any exception falls back to a full restart of the current audio.
     */
    private fun handleMediaButtonActions() {
        try {
            if (mediaPlayerState == MEDIA_PLAYER_NOT_STARTED) {
                if (isAudioFocusGained()) startMediaPlayer()
            } else if (mediaPlayerState == MEDIA_PLAYER_PLAYING) {
                pauseMediaPlayer()
            } else if (mediaPlayerState == MEDIA_PLAYER_PAUSED) {
                if (isAudioFocusGained()) resumeMediaPlayer()
            }
        } catch (e:  Exception) {
            startMediaPlayer()
        }
    }

    /**
     * Callers on user paths ask for audio focus before calling this; the error and speed-fallback
     * paths rebuild the player without asking again.
     */
    private fun startMediaPlayer() {
        article_home_media_player_title.text = (articles?.get(currentArticlePosition)?.title)
        media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_pause)
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Storing the current id is what lets onPlay and the same-row check recognise the playing
        // audio.
        app.setCurrentMediaPlayerId(articles?.get(currentArticlePosition)?.audioFileId!!)
        showOrHideBufferingAnimation(true)
        mediaPlayer?.release()
        // The state stays not-started until onPrepared runs, so the error listener can tell a
        // failed load from a failure during playback.
        mediaPlayerState = MEDIA_PLAYER_NOT_STARTED
        mediaPlayer = MediaPlayer()
        mediaPlayer?.setDataSource("https://cdn.audio.example/audio-book/" + articles?.get(currentArticlePosition)?.audioURL)
        mediaPlayer?.prepareAsync()

        mediaPlayer?.setOnPreparedListener {
            // The seek bar's range is the real duration in milliseconds, which matches the
            // positions the loop saves.
            media_player_seek_bar.max = mediaPlayer?.duration!!
            article_home_media_player_total_length.text =
                milliSecondsToMinutesAndSeconds(mediaPlayer?.duration!!)
            mediaPlayer?.start()
            setPlayBackSpeed()
            // Playback resumes where this audio last stopped; for example, a saved 90000 ms starts
            // it at 1:30.
            mediaPlayer?.seekTo(
                app.getLastPlayedTiming(
                    articles?.get(currentArticlePosition)?.audioFileId!!
                )
            )
            if (!isMediaPlayerHandlerRunning) {
                mediaPlayerPlayBtn?.setImageResource(R.drawable.ic_media_player_playing_speaker)
                activateHandler(true)
            }
            // The state is set to PLAYING before the rows are refreshed and buffering is hidden,
            // so both of them show the pause state.
            mediaPlayerState = MEDIA_PLAYER_PLAYING
            refreshMediaPlayerArticles()
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            showOrHideBufferingAnimation(false)
            mediaPlayer?.setOnCompletionListener {
                app.setLastPlayedTiming(
                    articles?.get(currentArticlePosition)?.audioFileId!!,
                    0
                )
                onMediaCompleted()
            }
        }
        // A player that fails before it was prepared is closed; one that fails later is rebuilt
        // and restarted for the same article. Returning true stops MediaPlayer from also calling
        // the completion listener.
        mediaPlayer!!.setOnErrorListener { _, _, _ ->
            mediaPlayer!!.reset()
            mediaPlayer!!.release()
            mediaPlayer = null
            if (mediaPlayerState == MEDIA_PLAYER_NOT_STARTED) stopMediaPlayer() else startMediaPlayer()
            true
        }
        // Buffering pauses during playback switch the play button to the animation and back.
        mediaPlayer!!.setOnInfoListener { _, what, _ ->
            run {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    showOrHideBufferingAnimation(true)
                }
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    showOrHideBufferingAnimation(false)
                }
            }
            true
        }
        mediaPlayer!!.setOnBufferingUpdateListener { mp, percent ->
            media_player_seek_bar.secondaryProgress =
                (mp.duration / 100) * percent
        }
        media_player_seek_bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The label follows every progress change, whether it comes from the loop or from
                // a drag.
                article_home_media_player_current_length.text =
                    milliSecondsToMinutesAndSeconds(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // The loop is stopped during a drag so it cannot overwrite the thumb. On release
                // the player seeks only if it was started, and the loop restarts.
                if (isMediaPlayerHandlerRunning) activateHandler(false)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (mediaPlayerState == MEDIA_PLAYER_PLAYING || mediaPlayerState == MEDIA_PLAYER_PAUSED) {
                    mediaPlayer!!.seekTo(seekBar!!.progress)
                }
                if (!isMediaPlayerHandlerRunning) activateHandler(true)
            }

        })
    }

    private fun pauseMediaPlayer() {
        // This flag is also set by onPause, so a later focus GAIN will not resume playback on its
        // own. A transient focus loss clears it again after pausing.
        isMediaPlayerManuallyPaused = true
        media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_play)
        mediaPlayer?.pause()
        mediaPlayerState = MEDIA_PLAYER_PAUSED
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun resumeMediaPlayer() {
        // Clears the manual flag so later focus gains may resume playback; focus itself is
        // requested by the caller.
        isMediaPlayerManuallyPaused = false
        media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_pause)
        mediaPlayer?.start()
        mediaPlayerState = MEDIA_PLAYER_PLAYING
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * A full teardown: the bar is hidden, focus is abandoned and the current id is set to 0, so no
     * row matches it when rebound.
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
     * Notifies only the audio rows, so their bindings re-read the current id and state.
     */
    private fun refreshMediaPlayerArticles() {
        articles ?: return
        for (i in articles!!.indices) {
            if (articles!![i]?.type == ArticleType.Type15) {
                articles_home_list.adapter?.notifyItemChanged(i)
            }
        }
    }

    /**
     * Also assigns audioManager, which releaseAudioFocus and the onDestroy check depend on. Only
     * AUDIOFOCUS_REQUEST_GRANTED counts as success.
     */
    fun isAudioFocusGained(): Boolean {
        audioManager = activity?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val requestAudioFocus = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            audioManager.requestAudioFocus(
                audioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        } else {
            audioManager.requestAudioFocus(audioFocusRequest)
        }
        return if (requestAudioFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            true
        else
            false
    }

    private fun releaseAudioFocus() {
        // The same API split as the request: the listener before API 26, the built request from
        // then on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocus(audioFocusChangeListener)
        } else {
            audioManager.abandonAudioFocusRequest(audioFocusRequest)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The progress loop is removed before the player is released, so it cannot read a released
        // player.
        if (isMediaPlayerHandlerRunning) {
            mediaPlayerHandler.removeCallbacks(mediaPlayerRunnable)
        }
        // The player is released whatever its state; focus only when it was ever requested.
        if (mediaPlayerState == MEDIA_PLAYER_PLAYING) {
            mediaPlayer?.stop()
        }
        if (::audioManager.isInitialized) {
            releaseAudioFocus()
        }
        mediaPlayer?.reset()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override fun onPause() {
        super.onPause()
        isPaused = true
        // Pausing here goes through pauseMediaPlayer, which sets the manual flag, so a focus gain
        // while away does not restart playback.
        if (mediaPlayerState == MEDIA_PLAYER_PLAYING) {
            pauseMediaPlayer()
        }
    }

    override fun onResume() {
        super.onResume()
        // Clearing isPaused does not restart audio; the user must press play again.
        isPaused = false
        // A list answer dropped while paused is asked for again.
        if (isFetchPending) {
            isFetchPending = false
            fetchNewArticles(requireActivity())
        }
    }
}
