/*
 * Shows a paged list of the latest articles and, for audio articles, a player bar that plays one
 * article's audio at a time. Data flows from fetchArticles, which posts an offset and limit, into
 * its callback, which appends ArticlesData items to articlesList; articlesLoaded then tells the
 * adapter, and a scroll listener asks for the next page near the end. The adapter calls back
 * through articleClicked and onPlay, and playback runs through handleMediaButtonActions,
 * startMediaPlayer, pauseMediaPlayer, resumeMediaPlayer and stopMediaPlayer, all keyed on
 * mediaPlayerState and audio focus. Once a track is prepared, a one-second Handler loop copies the
 * playing position into the seek bar and into the application object, where later seeks and
 * restarts read it.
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
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.tamil.tnpsc.ArticleType
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.TnpscApplication
import com.sylanix.apps.tamil.tnpsc.articles.ArticleViewActivity
import com.sylanix.apps.tamil.tnpsc.articles.ArticlesHomeActivity
import com.sylanix.apps.tamil.tnpsc.articles.delegates.ArticleHomeDelegate
import com.sylanix.apps.tamil.tnpsc.articles.delegates.MediaPlayerDelegate
import com.sylanix.apps.tamil.tnpsc.articles.models.ArticlesData
import com.sylanix.apps.tamil.tnpsc.articles.views.ArticlesHomeAdapter
import com.sylanix.apps.tamil.tnpsc.arguments
import com.sylanix.apps.tamil.tnpsc.defaultIfNotFound
import com.sylanix.apps.tamil.tnpsc.httpPostJSON
import com.sylanix.apps.tamil.tnpsc.milliSecondsToMinutesAndSeconds
import org.json.JSONArray
import org.json.JSONObject

/**
 * Passed to ArticlesHomeAdapter both as the ArticleHomeDelegate for article clicks and as the
 * MediaPlayerDelegate for binding audio rows.
 */
class ArticlesLatestFragment : Fragment(), ArticleHomeDelegate, MediaPlayerDelegate {

    /**
     * View references are assigned in onCreateView, so reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var rootView: View
    private lateinit var articles_home_list: RecyclerView
    private lateinit var article_list_progress: ProgressBar
    private lateinit var article_list_progress_text: TextView
    private lateinit var media_player_icon_close: ImageView
    private lateinit var media_player_icon_play_back_speed: ImageView
    private lateinit var media_player_icon_play_pause: ImageView
    private lateinit var media_player_icon_restart: ImageView
    private lateinit var media_player_10s_backward: ImageView
    private lateinit var media_player_10s_forward: ImageView
    private lateinit var media_player_seek_bar: SeekBar
    private lateinit var media_player_layout: LinearLayout
    private lateinit var article_home_media_player_title: TextView
    private lateinit var article_home_media_player_total_length: TextView
    private lateinit var article_home_media_player_current_length: TextView

    /**
     * Total count reported by the server; it stays 0 until the first page arrives, and paging
     * stops once articlesList holds this many entries.
     */
    private var totalArticles: Int = 0
    /**
     * Page size sent as "limit" with each fetch.
     */
    private val limitArticles: Int = 10
    /**
     * Set while a page request is in flight so that further scroll events do not send a second
     * request for the same offset.
     */
    private var isLoading: Boolean = false
    /**
     * The same list object is handed to the adapter, so every change here must be followed by a
     * notify call; a null entry is the loading row shown at the end.
     */
    private var articlesList: MutableList<ArticlesData?> = mutableListOf()
    private lateinit var articlesAdapter: ArticlesHomeAdapter
    private lateinit var app: TnpscApplication
    /**
     * Replaced by a new instance in startMediaPlayer and set to null after each release, which
     * turns later safe calls into no-ops.
     */
    private var mediaPlayer: MediaPlayer? = MediaPlayer()
    /**
     * Playback state codes compared against mediaPlayerState; NOT_STARTED also means no prepared
     * player exists.
     */
    private var MEDIA_PLAYER_NOT_STARTED: Int = 0
    private var MEDIA_PLAYER_PAUSED: Int = 1
    private var MEDIA_PLAYER_PLAYING: Int = 2
    private var mediaPlayerState: Int = MEDIA_PLAYER_NOT_STARTED
    /**
     * mediaPlayerHandler and mediaPlayerRunnable are lateinit and set only by
     * activateHandler(true), so this flag is checked before removing callbacks.
     */
    private var isMediaPlayerHandlerRunning: Boolean = false
    /**
     * Assigned in isAudioFocusGained; onDestroy checks that it is initialized before releasing
     * focus.
     */
    lateinit var audioManager: AudioManager
    lateinit var audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener
    /**
     * Index in articlesList of the article loaded in the player bar; all player methods read the
     * audio id, title and URL through it.
     */
    private var currentArticlePosition: Int = 0
    /**
     * Play image of the row for the current article; onPlay re-points it at each freshly bound
     * view so icon changes reach the visible row.
     */
    private var mediaPlayerPlayBtn: ImageView? = null
    /**
     * Built only on Android O and later; older versions request focus through the listener alone.
     */
    lateinit var audioFocusRequest: AudioFocusRequest
    private lateinit var mediaPlayerHandler: Handler
    private lateinit var mediaPlayerRunnable: Runnable

    /**
     * Set when the media player is paused and cleared when it is resumed or paused by a transient
     * focus loss; on audio focus gain the player is resumed only if this is not set.
     */
    var isMediaPlayerManuallyPaused: Boolean = false
    /**
     * Set in onPause and cleared in onResume; fetch responses that arrive while set are not
     * applied.
     */
    private var isPaused: Boolean = false
    /**
     * Marks a fetch whose response came while paused, so onResume sends it again.
     */
    private var isFetchPending: Boolean = false

    /**
     * Registered at construction, as registerForActivityResult must be called before the fragment
     * is created; the result goes to the host activity, which must be an ArticlesHomeActivity or
     * the cast throws.
     */
    private val startActivityForResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            (activity as ArticlesHomeActivity).showArticleAd(result)
        }

    companion object {
        /**
         * Builds the fragment with one boolean argument under "IS_ARTICLE_SHOWN".
         */
        fun newInstance(): ArticlesLatestFragment {
            return ArticlesLatestFragment().apply {
                arguments = bundleOf(
                    "IS_ARTICLE_SHOWN" to true
                )
            }
        }
    }

    /**
     * Binds the views, sets up the list and wires every player control and the audio focus
     * listener; that setup runs only while an activity is attached.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(
            R.layout.fragment_articles_latest, container, false
        )

        articles_home_list = rootView.findViewById(R.id.articles_home_list)
        article_list_progress = rootView.findViewById(R.id.article_list_progress)
        article_list_progress_text = rootView.findViewById(R.id.article_list_progress_text)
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
        article_home_media_player_title = rootView.findViewById(R.id.article_home_media_player_title)
        article_home_media_player_total_length =
            rootView.findViewById(R.id.article_home_media_player_total_length)
        article_home_media_player_current_length =
            rootView.findViewById(R.id.article_home_media_player_current_length)

        (activity)?.let { activity ->
            app = (activity.application as TnpscApplication)
            // The adapter is built and the first page requested only when no articles are held
            // yet; a new view for held articles gets the list shown at once.
            if (articlesList.isEmpty()) {
                articlesAdapter = ArticlesHomeAdapter(
                    app, articlesList, activity, this,
                    this
                )
                prepareRecyclerView(activity)
                fetchArticles()
            } else {
                prepareRecyclerView(activity)
                article_list_progress.visibility = View.INVISIBLE
                article_list_progress_text.visibility = View.INVISIBLE
                articles_home_list.visibility = View.VISIBLE
            }

            media_player_icon_close.setOnClickListener {
                stopMediaPlayer()
            }

            // PlaybackParams needs Android M, so below it the speed and restart buttons are hidden
            // and the 10-second jumps are used; from M on it is the reverse, and the speed icon
            // shows the stored speed. A stored speed other than the three values leaves the icon
            // as set in the layout.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                media_player_icon_play_back_speed.visibility = View.GONE
                media_player_icon_restart.visibility = View.GONE
            } else {
                media_player_10s_backward.visibility = View.GONE
                media_player_10s_forward.visibility = View.GONE
                val playBackSpeed: Float = app.getMediaPlayerPlayBackSpeed()
                if (playBackSpeed == 1.0f) {
                    media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_1x)
                } else if (playBackSpeed == 1.1f) {
                    media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_2x)
                } else if (playBackSpeed == 1.2f) {
                    media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_3x)
                }
            }

            media_player_icon_play_pause.setOnClickListener {
                handleMediaButtonActions()
            }

            media_player_icon_restart.setOnClickListener {
                mediaPlayer?.seekTo(0)
                media_player_seek_bar.progress = 0
            }

            // Jumps back from the timing saved by the one-second progress loop, not the player's
            // live position; a saved 25000 ms seeks to 15000 ms. The !! throws if the current
            // article has no audio id.
            media_player_10s_backward.setOnClickListener {
                val currentTiming: Int = app.getLastPlayedTiming(
                    articlesList[currentArticlePosition]?.audioFileId!!
                )
                val seekLength: Int = currentTiming - 10000
                mediaPlayer?.seekTo(seekLength)
                media_player_seek_bar.progress = seekLength
            }

            // Same as the backward jump, in the other direction; a saved 25000 ms seeks to 35000
            // ms.
            media_player_10s_forward.setOnClickListener {
                val currentTiming: Int = app.getLastPlayedTiming(
                    articlesList[currentArticlePosition]?.audioFileId!!
                )
                val seekLength: Int = currentTiming + 10000
                mediaPlayer?.seekTo(seekLength)
                media_player_seek_bar.progress = seekLength
            }

            // Cycles the stored speed 1.0 to 1.1 to 1.2 and back to 1.0, only while a track is
            // playing or paused, then applies it to the running player.
            media_player_icon_play_back_speed.setOnClickListener {
                if (mediaPlayerState == MEDIA_PLAYER_PLAYING
                || mediaPlayerState == MEDIA_PLAYER_PAUSED) {
                    val playBackSpeed: Float = app.getMediaPlayerPlayBackSpeed()

                    if (playBackSpeed == 1.0f) {
                        app.setMediaPlayerPlayBackSpeed(1.1f)
                        media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_2x)
                    } else if (playBackSpeed == 1.1f) {
                        app.setMediaPlayerPlayBackSpeed(1.2f)
                        media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_3x);
                    } else if (playBackSpeed == 1.2f) {
                        app.setMediaPlayerPlayBackSpeed(1.0f)
                        media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_1x);
                    }
                    setPlayBackSpeed()
                }
            }

            audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
                when (focusChange) {
                    // On regaining focus, playback resumes unless the user paused it or the screen
                    // is paused, and the volume is restored after any ducking.
                    AudioManager.AUDIOFOCUS_GAIN -> {
                        if (!isMediaPlayerManuallyPaused && !isPaused) {
                            resumeMediaPlayer()
                        }
                        mediaPlayer?.setVolume(1.0f, 1.0f)
                    }
                    AudioManager.AUDIOFOCUS_LOSS ->
                        stopMediaPlayer()
                    // A duckable loss lowers the volume to 10% while playing; the GAIN case sets
                    // it back to full.
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ->
                        if (mediaPlayer?.isPlaying == true) mediaPlayer?.setVolume(0.1f, 0.1f)

                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ->
                        if (mediaPlayerState == MEDIA_PLAYER_PLAYING) {
                            pauseMediaPlayer()
                            // pauseMediaPlayer sets the manual-pause flag, so it is cleared here
                            // to mark the pause as caused by focus loss, which lets the GAIN case
                            // resume playback.
                            isMediaPlayerManuallyPaused = false
                        }

                }
            }
            // The request is fixed once: transient gain with no delayed grant, so
            // isAudioFocusGained gets an answer straight away; below O the legacy call asks for
            // AUDIOFOCUS_GAIN instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val playbackAttributes: AudioAttributes =
                    AudioAttributes.Builder()
                        .setUsage(
                            AudioAttributes.USAGE_UNKNOWN
                        )
                        .build()
                audioFocusRequest =
                    AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(playbackAttributes)
                        .setWillPauseWhenDucked(false)
                        .setAcceptsDelayedFocusGain(false)
                        .setOnAudioFocusChangeListener(audioFocusChangeListener)
                        .build()
            }
        }
        return rootView
    }

    /**
     * Clears the application's article-viewed flag each time the fragment becomes visible.
     */
    override fun onStart() {
        super.onStart()

        app.setArticleViewed(false)
    }

    /**
     * Hides the list until the first page arrives and attaches the shared adapter; it runs for
     * each new view, so each new RecyclerView gets its own scroll listener.
     */
    private fun prepareRecyclerView(activity: FragmentActivity) {
        val linearManager = LinearLayoutManager(activity)
        articles_home_list.setHasFixedSize(true)
        articles_home_list.visibility = View.INVISIBLE
        articles_home_list.layoutManager = linearManager
        articles_home_list.adapter = articlesAdapter
        // Fetch the next page once the last visible item is within 5 items of the end.
        articles_home_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // With 10 loaded, a total of 25 and the last visible item at index 5, 5 + 5 >= 10
                // holds and the next page is asked for; the null added below is the loading row,
                // and fetchArticles leaves it out of the offset.
                if (articlesList.size < totalArticles
                    && linearManager.findLastVisibleItemPosition() + 5 >= linearManager.itemCount
                    && isLoading == false
                ) {
                    isLoading = true
                    articlesList.add(null)
                    articlesAdapter.notifyItemInserted(articlesList.size - 1)
                    fetchArticles()
                }
            }
        })
    }

    /**
     * Requests one page starting after the articles already held, and applies, defers or discards
     * the response depending on isPaused and the result.
     */
    private fun fetchArticles() {
        if (app.isDeviceOnline()) {
            // The offset counts only real articles: 20 articles plus the loading row give a size
            // of 21 and an offset of 20.
            val offset: Int = if (articlesList.contains(null)) {
                articlesList.size - 1
            } else {
                articlesList.size
            }
            val json = JSONObject()
            // The offset and limit go into a nested "paging" object in the request body.
            json.put(
                "paging", JSONObject().arguments(
                    mapOf(
                        "offset" to offset,
                        "limit" to limitArticles
                    )
                )
            )

            activity?.let {
                it.httpPostJSON(
                    "https://api.example/articles/latest", json
                ) { isSuccess, statusCode, jsonObject, jsonArray ->
                    if (!isPaused && isSuccess && statusCode == 200 && jsonObject != null) {
                        // Remove load symbol in the list
                        if (articlesList.size > 0 && articlesList[articlesList.size - 1] == null) {
                            // The loading row is taken out before the new items are added, so they
                            // take its place; after removeAt the size equals the removed row's
                            // index, which is what notifyItemRemoved needs.
                            articlesList.apply {
                                removeAt(articlesList.size - 1)
                                articlesAdapter.notifyItemRemoved(articlesList.size)
                            }
                        }

                        val articles: JSONArray = jsonObject.getJSONArray("articles")
                        for (i in 0 until articles.length()) {
                            val article: JSONObject = articles.getJSONObject(i)
                            // Each item is built with the type that ArticleType.of returns for
                            // Type11's value, whatever the JSON holds; if that lookup gives null,
                            // the item is skipped.
                            val type: ArticleType? =
                                ArticleType.of(ArticleType.Type11.value)
                            type?.let {
                                ArticlesData(type).apply {
                                    setData(article)
                                    articlesList.add(this)
                                }
                            }
                        }
                        // The server total defaults to 0 when absent, and the count of items just
                        // appended lets articlesLoaded announce exactly those rows.
                        articlesLoaded(jsonObject.defaultIfNotFound("total", 0) as Int, articles.length())
                    } else if (isPaused) {
                        // The response is not applied while paused; the loading row and isLoading
                        // stay, so scrolling cannot start a second request before onResume asks
                        // again.
                        isFetchPending = true
                    } else {
                        // On failure the loading row goes and isLoading clears, so the next scroll
                        // retries; the first page has no loading row, so remove returns false and
                        // nothing is notified.
                        isLoading = false
                        if (articlesList.remove(null)) articlesAdapter.notifyItemRemoved(articlesList.size)
                    }
                }
            }
        } else {
            // Offline: the loading row goes, so that a later scroll asks again.
            isLoading = false
            if (articlesList.remove(null)) articlesAdapter.notifyItemRemoved(articlesList.size)
        }
    }

    private fun articlesLoaded(totalArticles: Int, count: Int) {
        isLoading = false
        // A total of 0 means no page has arrived yet, so the first response swaps the progress
        // views for the list and rebinds everything; later pages announce the rows they added. The
        // new total is stored after this check, so the check always sees the previous value.
        if (this.totalArticles == 0) {
            article_list_progress.visibility = View.INVISIBLE
            article_list_progress_text.visibility = View.INVISIBLE
            articles_home_list.visibility = View.VISIBLE
            articlesAdapter.notifyDataSetChanged()
        } else {
            // With 10 rows before and a page of 10 appended, the size is 20 and rows 10 to 19 are
            // announced as inserted.
            articlesAdapter.notifyItemRangeInserted(articlesList.size - count, count)
        }
        this.totalArticles = totalArticles
    }

    /**
     * Opens the article view with only the id, under "ARTICLE_ID"; the launcher hands the returned
     * result to the activity.
     */
    override fun articleClicked(id: Int, searchString: String, type: ArticleType) {
        val articleIntent = Intent(activity, ArticleViewActivity::class.java)
        articleIntent.putExtra("ARTICLE_ID", id)
        startActivityForResult.launch(articleIntent)
    }

    override fun onDestroy() {
        super.onDestroy()

        // The player is released whatever its state; focus only when it was ever requested.
        if (isMediaPlayerHandlerRunning) {
            mediaPlayerHandler.removeCallbacks(mediaPlayerRunnable)
        }
        // Only a playing player is stopped first; reset and release below run in any state, and
        // the null afterwards leaves later callbacks with nothing to act on.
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
        // Set before pausing playback so that a focus gain arriving while paused does not resume
        // it; pauseMediaPlayer also sets the manual-pause flag, so regaining focus later does not
        // resume it either.
        isPaused = true
        // Pause the media if it is currently playing.
        if (mediaPlayerState == MEDIA_PLAYER_PLAYING) {
            pauseMediaPlayer()
        }
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
        // A page answer dropped while paused is asked for again.
        if (isFetchPending) {
            isFetchPending = false
            fetchArticles()
        }
    }

    /**
     * Called by the adapter for each audio row it binds: it sets the row's icon from whether that
     * row's audio id matches the current id held by the application, then sets the row's click
     * action.
     */
    override fun onPlay(position: Int, playOrPauseButtonImageView: ImageView) {
        var isCurrent: Boolean =
            articlesList[position]?.audioFileId == app.getCurrentMediaPlayerId()

        // Only the row of the current, playing or paused, article becomes mediaPlayerPlayBtn;
        // other rows show the plain play icon.
        if (isCurrent && mediaPlayerState == MEDIA_PLAYER_PLAYING) {
            playOrPauseButtonImageView?.setImageResource(R.drawable.ic_media_player_playing_speaker)
            mediaPlayerPlayBtn = playOrPauseButtonImageView
        } else if (isCurrent && mediaPlayerState == MEDIA_PLAYER_PAUSED) {
            mediaPlayerPlayBtn = playOrPauseButtonImageView
        } else {
            playOrPauseButtonImageView?.setImageResource(R.drawable.ic_media_player_play_red)
        }

        // A click on the current article toggles play and pause; a click on another stops the
        // progress loop, releases any started player and starts the new article once audio focus
        // is granted.
        playOrPauseButtonImageView?.setOnClickListener {
            media_player_layout.visibility = View.VISIBLE
            mediaPlayerPlayBtn = playOrPauseButtonImageView
            currentArticlePosition = position
            isCurrent =
                articlesList[currentArticlePosition]?.audioFileId == app.getCurrentMediaPlayerId()

            if (isCurrent) {
                handleMediaButtonActions()
            } else {
                if (isMediaPlayerHandlerRunning) {
                    activateHandler(false)
                }

                // In the NOT_STARTED state no player is released here; startMediaPlayer releases
                // whatever instance is left before making a new one.
                if (mediaPlayerState != MEDIA_PLAYER_NOT_STARTED) {
                    mediaPlayer?.stop()
                    mediaPlayer?.reset()
                    mediaPlayer?.release()
                    mediaPlayer = null
                }

                if (isAudioFocusGained()) {
                    startMediaPlayer()
                }
            }
        }
    }

    /**
     * Applies the stored speed to the player through PlaybackParams on Android M and later; below
     * M it does nothing.
     */
    private fun setPlayBackSpeed() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mediaPlayer != null) {
                    val playbackParams = PlaybackParams()
                    mediaPlayer!!.setPlaybackParams(
                        playbackParams.setSpeed(app.getMediaPlayerPlayBackSpeed())
                    )
                }
            }
        } catch (e: Exception) {
            // Setting the playback speed failed: rebuild the media player and restart it at 1.1x,
            // unless 1.1x itself failed, which leaves the player as it is.
            if (app.getMediaPlayerPlayBackSpeed() == 1.1f) {
                return
            }

            // The rebuild goes through startMediaPlayer, which seeks to the saved timing, so
            // playback carries on near where it failed.
            if (isMediaPlayerHandlerRunning) {
                activateHandler(false)
            }
            mediaPlayer?.reset()
            mediaPlayer?.release()
            mediaPlayer = null

            app.setMediaPlayerPlayBackSpeed(1.1f)
            media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_2x)

            // start with new playback speed.
            startMediaPlayer()
        }

        // A non-zero speed set on a paused MediaPlayer makes it play, so a paused player is paused
        // again afterwards.
        if (mediaPlayerState == MEDIA_PLAYER_PAUSED) {
            mediaPlayer?.pause()
        }
    }

    /**
     * Runs when a track ends: it resets both play icons, lets the screen sleep, releases the
     * player and focus, sets the state to NOT_STARTED and zeroes the saved timing, then loads the
     * next Type15 article into the player bar without starting it.
     */
    private fun onMediaCompleted() {
        mediaPlayerPlayBtn!!.setImageResource(R.drawable.ic_media_player_play_red)
        media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_play)
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        mediaPlayer!!.reset()
        mediaPlayer!!.release()
        mediaPlayer = null
        releaseAudioFocus()
        mediaPlayerState = MEDIA_PLAYER_NOT_STARTED

        app.setLastPlayedTiming(articlesList[currentArticlePosition]?.audioFileId!!, 0)

        // The search starts just after the current article, or at 0 when it is the last; with 8
        // items and the current at index 7 it scans from 0. It does not wrap past the end
        // otherwise.
        var nextArticlePosition: Int = if (currentArticlePosition < articlesList.size - 1) {
            currentArticlePosition + 1
        } else {
            0
        }

        for (i in nextArticlePosition until articlesList.size) {
            if (articlesList[i]?.type == ArticleType.Type15) {
                currentArticlePosition = i
                // The seek bar shows the next article's stored length and saved position, so
                // pressing play starts it through startMediaPlayer in the NOT_STARTED state.
                media_player_seek_bar.max = articlesList[currentArticlePosition]?.audioLength!!
                media_player_seek_bar.progress =
                    app.getLastPlayedTiming(articlesList[currentArticlePosition]?.audioFileId!!)
                article_home_media_player_title.text = articlesList[currentArticlePosition]?.title

                article_home_media_player_total_length.text = milliSecondsToMinutesAndSeconds(
                    articlesList[currentArticlePosition]?.audioLength!!
                )
                return
            }
        }
    }

    /**
     * Always puts the buffering drawable in and disables the button first; stopping re-enables it
     * and shows pause or play by state, while the NOT_STARTED state keeps the stopped animation
     * frame. The cast needs that drawable to be an AnimationDrawable.
     */
    private fun showOrHideBufferingAnimation(isBuffering: Boolean) {
        media_player_icon_play_pause.setImageResource(R.drawable.media_player_buffering_animation)
        media_player_icon_play_pause.isEnabled = false
        val bufferingAnimation: AnimationDrawable = media_player_icon_play_pause.drawable as AnimationDrawable
        if (isBuffering) {
            bufferingAnimation.start()
        } else {
            bufferingAnimation.stop()
            media_player_icon_play_pause.isEnabled = true
            if (mediaPlayerState == MEDIA_PLAYER_PLAYING) {
                media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_pause)
            }

            if (mediaPlayerState == MEDIA_PLAYER_PAUSED) {
                media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_play)
            }
        }
    }

    /**
     * true makes a new main-looper handler and a runnable that reposts itself every 1000 ms, first
     * run at once; while playing, each tick copies the position to the seek bar and to the saved
     * timing. false only removes pending callbacks, so it needs an earlier true, which is why
     * callers check isMediaPlayerHandlerRunning.
     */
    fun activateHandler(isEnabled: Boolean) {
        if (isEnabled) {
            mediaPlayerHandler = Handler(Looper.getMainLooper())
            mediaPlayerRunnable = Runnable {
                if (mediaPlayerState == MEDIA_PLAYER_PLAYING) {
                    media_player_seek_bar.progress = mediaPlayer!!.currentPosition
                    app.setLastPlayedTiming(
                        articlesList[currentArticlePosition]?.audioFileId!!, mediaPlayer!!.currentPosition
                    )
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
     * Chooses start, pause or resume from mediaPlayerState; start and resume wait for granted
     * audio focus, and a refusal leaves everything as it is.
     */
    private fun handleMediaButtonActions() {
        try {
            if (mediaPlayerState == MEDIA_PLAYER_NOT_STARTED) {
                if (isAudioFocusGained()) {
                    startMediaPlayer()
                }
            } else if (mediaPlayerState == MEDIA_PLAYER_PLAYING) {
                pauseMediaPlayer()
            } else if (mediaPlayerState == MEDIA_PLAYER_PAUSED) {
                if (isAudioFocusGained()) {
                    resumeMediaPlayer()
                }
            }
        } catch (e: java.lang.Exception) {
            // On failure, start a fresh media player.
            startMediaPlayer()
        }
    }

    /**
     * Starts the current article from its saved timing: it records the article's audio id as
     * current in the application, releases any old player, and prepares a new one asynchronously
     * while the buffering animation runs.
     */
    private fun startMediaPlayer() {
        article_home_media_player_title.text = articlesList[currentArticlePosition]?.title
        media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_pause)
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        app.setCurrentMediaPlayerId(articlesList[currentArticlePosition]?.audioFileId!!)
        showOrHideBufferingAnimation(true)
        mediaPlayer?.release()
        // The state stays NOT_STARTED until preparation ends, which lets the error listener tell a
        // failed preparation from a failure during playback.
        mediaPlayerState = MEDIA_PLAYER_NOT_STARTED
        mediaPlayer = MediaPlayer()
        mediaPlayer?.setDataSource("https://audio.example/audio-book/${articlesList[currentArticlePosition]?.audioURL}")
        mediaPlayer?.prepareAsync()
        mediaPlayer?.setOnPreparedListener { mp: MediaPlayer ->
            media_player_seek_bar.max = mediaPlayer!!.duration
            article_home_media_player_total_length.text = milliSecondsToMinutesAndSeconds(mediaPlayer!!.duration)
            mediaPlayer?.start()
            setPlayBackSpeed()
            mediaPlayer?.seekTo(app.getLastPlayedTiming(articlesList[currentArticlePosition]?.audioFileId!!))
            if (isMediaPlayerHandlerRunning == false) {
                mediaPlayerPlayBtn?.setImageResource(R.drawable.ic_media_player_playing_speaker)
                activateHandler(true)
            }
            mediaPlayerState = MEDIA_PLAYER_PLAYING
            refreshMediaPlayerArticles()
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            showOrHideBufferingAnimation(false)

            mediaPlayer?.setOnCompletionListener { mp: MediaPlayer? ->
                app.setLastPlayedTiming(articlesList[currentArticlePosition]?.audioFileId!!, 0)
                onMediaCompleted()
            }
        }

        // On a player error the instance is thrown away; the player is closed when it failed
        // before it was prepared, else the same article is started again. Returning true marks the
        // error as handled, so MediaPlayer does not go on to call the completion listener.
        mediaPlayer!!.setOnErrorListener { mp: MediaPlayer?, what: Int, extra: Int ->
            mediaPlayer!!.reset()
            mediaPlayer!!.release()
            mediaPlayer = null
            if (mediaPlayerState == MEDIA_PLAYER_NOT_STARTED) {
                stopMediaPlayer()
            } else {
                startMediaPlayer()
            }
            true
        }

        mediaPlayer!!.setOnInfoListener { mp: MediaPlayer?, what: Int, extra: Int ->
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                showOrHideBufferingAnimation(true)
            }
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                showOrHideBufferingAnimation(false)
            }
            true
        }

        mediaPlayer!!.setOnBufferingUpdateListener { mp: MediaPlayer?, percent: Int ->
            media_player_seek_bar.secondaryProgress = mp!!.duration / 100 * percent
        }

        // The listener is set again on each start; the time label follows every progress change,
        // including the loop's updates.
        media_player_seek_bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, b: Boolean) {
                article_home_media_player_current_length.text = milliSecondsToMinutesAndSeconds(progress)
            }

            // The loop is stopped while dragging so its ticks do not move the thumb away from the
            // finger.
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                if (isMediaPlayerHandlerRunning) {
                    activateHandler(false)
                }
            }

            // On release it seeks only when a player is started, then restarts the loop.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (mediaPlayerState == MEDIA_PLAYER_PLAYING
                || mediaPlayerState == MEDIA_PLAYER_PAUSED) {
                    mediaPlayer!!.seekTo(seekBar!!.progress)
                }

                if (!isMediaPlayerHandlerRunning) {
                    activateHandler(true)
                }
            }
        })
    }

    /**
     * Marks the pause as the user's, so focus regain does not resume it; the progress loop keeps
     * running but writes nothing while not PLAYING.
     */
    private fun pauseMediaPlayer() {
        isMediaPlayerManuallyPaused = true
        media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_play)
        mediaPlayer?.pause()
        mediaPlayerState = MEDIA_PLAYER_PAUSED
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Continues the prepared player from where it paused; callers request audio focus first,
     * except the focus listener, which already holds it.
     */
    private fun resumeMediaPlayer() {
        isMediaPlayerManuallyPaused = false
        media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_pause)
        mediaPlayer?.start()
        mediaPlayerState = MEDIA_PLAYER_PLAYING
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Full teardown: stops the loop, hides the player bar, releases the player and focus, and sets
     * the current id to 0 so that no row matches it in onPlay.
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
     * Asks the adapter to rebind each Type15 row, which runs onPlay for the visible ones and
     * updates their icons.
     */
    private fun refreshMediaPlayerArticles() {
        for (i in articlesList.indices) {
            if (articlesList[i]?.type == ArticleType.Type15) {
                articles_home_list.adapter?.notifyItemChanged(i)
            }
        }
    }

    /**
     * Fetches the AudioManager on each call and keeps it for releaseAudioFocus; below O it uses
     * the stream-based request, from O the prebuilt request. Only AUDIOFOCUS_REQUEST_GRANTED
     * counts as gained.
     */
    fun isAudioFocusGained(): Boolean {
        audioManager = activity?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val audioFocusGained: Int
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            audioFocusGained = audioManager.requestAudioFocus(
                audioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        } else {
            audioFocusGained = audioManager.requestAudioFocus(audioFocusRequest)
        }
        return (audioFocusGained == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
    }

    /**
     * Uses the same API generation as the request, and needs audioManager to have been set by
     * isAudioFocusGained.
     */
    private fun releaseAudioFocus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocus(audioFocusChangeListener)
        } else {
            audioManager.abandonAudioFocusRequest(audioFocusRequest)
        }
    }
}
