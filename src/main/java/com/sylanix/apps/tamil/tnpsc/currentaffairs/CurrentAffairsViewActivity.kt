/*
 * Shows one current-affairs article fetched from a server by id, and lets the reader swipe to the
 * previous or next id in a list passed in the launching intent. onCreate reads the id, list and
 * position extras, starts fetchCurrentAffair and wires the touch listener. A successful response
 * is stored in currentAffairsData, and parseCurrentaffairs rebuilds the whole article view from
 * it, including tags that open a list screen and multiple-choice questions that reveal their
 * answer. The options menu reads the same currentAffairsData to mark, add or remove a favourite
 * entry, which the application stores as a '~~'-joined string. The menu also steps a shared
 * font-size offset, after which the article is rebuilt.
 */
package com.sylanix.apps.tamil.tnpsc.currentaffairs

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.TnpscApplication
import com.sylanix.apps.tamil.tnpsc.date
import com.sylanix.apps.tamil.tnpsc.divideTags
import com.sylanix.apps.tamil.tnpsc.getContentIndex
import com.sylanix.apps.tamil.tnpsc.dayTaLengthier
import com.sylanix.apps.tamil.tnpsc.getStringArray
import com.sylanix.apps.tamil.tnpsc.httpPostJSON
import com.sylanix.apps.tamil.tnpsc.intArray
import com.sylanix.apps.tamil.tnpsc.log
import com.sylanix.apps.tamil.tnpsc.models.QuestionPaper
import com.sylanix.apps.tamil.tnpsc.pixelsToSp
import com.sylanix.apps.tamil.tnpsc.setStatusBarColor
import com.sylanix.apps.tamil.tnpsc.showCurrentAffairsFavouritesDialog
import com.sylanix.apps.tamil.tnpsc.showImage
import com.sylanix.apps.tamil.tnpsc.showMessage
import kotlinx.android.synthetic.main.activity_current_affairs_view.*
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import kotlin.math.abs

/**
 * Acts as its own OnTouchListener on the article's root layout, so horizontal swipes are measured
 * in onTouch.
 */
class CurrentAffairsViewActivity : AppCompatActivity(), View.OnTouchListener {
    private val app: TnpscApplication by lazy { application as TnpscApplication }
    /**
     * Id sent to the server; it is replaced by the intent extra and by each swipe.
     */
    private var currentAffairsId = 1
    private var currentAffairTitle: String = ""
    /**
     * Scratch value holding each text view's layout size in sp before the user offset is added.
     */
    private var viewCurrentAffairDefaultFontSize: Float = 0F
    /**
     * The last successful server response; the menu and favourite code read it, so they depend on
     * a fetch having completed.
     */
    private lateinit var currentAffairsData: JSONObject
    /**
     * True while the shown article is known to be stored as a favourite; onPrepareOptionsMenu sets
     * it, setFavouriteIcon flips it, and a new fetch or a text-size change clears it.
     */
    private var isFavourites: Boolean = false
    private var isNewFavouriteAdded: Boolean = false
    /**
     * Category under which the favourite entry is built and saved; it comes from the dialog or
     * from the matching stored entry.
     */
    private var categoryTitle: String = ""
    private var isPaused = false
    /**
     * Ids the reader can swipe through; null when the intent has no such extra, in which case a
     * swipe keeps the current id.
     */
    private var currentAffairsIdArray: ArrayList<Int>? = null
    /**
     * Fraction of the screen width that a horizontal gesture must exceed to count as a swipe.
     */
    private val SWIPE_DIFF_THRESHOLD_PERCENTAGE = 0.15F
    /**
     * Most recently inflated child, reused as scratch while parseCurrentaffairs builds the layout.
     */
    private lateinit var view: View
    private var slideLeftAnimation: Animation? = null
    private var slideRightAnimation: Animation? = null
    /**
     * X where the current gesture started; 0 means no start has been recorded.
     */
    private var mDownX = 1F
    /**
     * Index of currentAffairsId within currentAffairsIdArray; -1 when the intent gives no
     * position.
     */
    private var currentPosition = -1
    /**
     * Swipe distance in pixels, set once in onCreate.
     */
    private var swipeThreshold = 0F

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_current_affairs_view)

        setStatusBarColor(R.color.currentAffairs)

        // Loads the stored favourites into the application before the menu reads
        // app.favoriteCurrentAffairs.
        app.loadFavouriteCurrentAffairs()

        // Falls back to id 40 and position -1 when the extras are missing.
        intent.let { data ->
            currentAffairsId = data.getIntExtra("CURRENT_AFFAIR_ID", 40)
            currentAffairsIdArray = data.getIntegerArrayListExtra("CURRENT_AFFAIR_JSON")
            currentPosition = data.getIntExtra("CURRENT_POSITION", -1)
        }

        // The fetch starts before the swipe threshold and animations are set up; the article is
        // drawn only from its callback.
        fetchCurrentAffair()

        // On API 30 and later the activity's display fills in the real metrics; a null display
        // leaves widthPixels at 0, which makes the threshold 0. Older versions use the window
        // manager's default display.
        val metrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display?.getRealMetrics( metrics )
        } else {
            this.windowManager.defaultDisplay.getMetrics( metrics );
        }

        // For example, a 1080-pixel-wide screen gives 0.15 × 1080 = 162 pixels.
        swipeThreshold = SWIPE_DIFF_THRESHOLD_PERCENTAGE * metrics.widthPixels

        slideRightAnimation = AnimationUtils.loadAnimation(applicationContext, R.anim.flip_in_right)
        slideLeftAnimation = AnimationUtils.loadAnimation(applicationContext, R.anim.flip_in_left)

        current_affairs_view_root_layout.setOnTouchListener(this)
    }

    /**
     * Posts {"id": currentAffairsId} as JSON. On an HTTP 200 response with a body it replaces
     * currentAffairsData and redraws; any failure shows a message whose callback closes the
     * activity.
     */
    private fun fetchCurrentAffair() {
        val json = JSONObject().apply {
            put("id", currentAffairsId)
        }

        httpPostJSON("https://api.app.example/affairs/get", json) { success, responseCode, data, error ->
            if (!success || (responseCode != HttpURLConnection.HTTP_OK) || (data == null) ) {
                showMessage("Sorry", "Please try again later") { finish() }
            } else {
                currentAffairsData = data
                // a swiped-to item's favourite state is read afresh, as after a text-size change
                isFavourites = false
                parseCurrentaffairs()
            }
        }
    }

    /**
     * Returns true on ACTION_DOWN so that the MOVE and UP events of the same gesture are delivered
     * here. A swipe longer than swipeThreshold is handled and consumed; anything shorter goes to
     * performClick and the activity's onTouchEvent.
     */
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        when (event.action) {

            MotionEvent.ACTION_DOWN -> {
                mDownX = event.x
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                // Picks up a start point when no ACTION_DOWN was recorded for this gesture, as
                // after the reset below.
                if (mDownX == 0f) {
                    mDownX = event.x
                }
            }
            // The swipe is measured when the gesture ends, in ACTION_UP or ACTION_CANCEL. mDownX is
            // then reset to 0, which marks "no start recorded" for the next gesture.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Positive when the finger moved left: down at 700 and up at 400 gives 300.
                val diffInXSwipe = mDownX - event.x
                log("swipe: $diffInXSwipe")
                mDownX = 0f

                // With a 162-pixel threshold, a difference of 300 counts as a swipe and 100 does
                // not.
                if (abs(diffInXSwipe) > swipeThreshold) {
                    handleTouchEvent(diffInXSwipe)
                    return true

                }
            }
        }

        v?.performClick()
        return super.onTouchEvent(event)
    }

    /**
     * A positive difference (finger moved left) goes to the next id in currentAffairsIdArray and
     * plays slideLeftAnimation; a negative one goes to the previous id with slideRightAnimation.
     * Each bound is checked before the position moves, and any exception is logged rather than
     * thrown.
     */
    private fun handleTouchEvent(diffInXSwipe: Float) {
        try {
            if (diffInXSwipe > 0) {
                Toast.makeText(this, "SWIPE_RIGHT", Toast.LENGTH_LONG).show()
                // With 5 ids, position 4 is the end and nothing is fetched.
                if ((currentAffairsIdArray != null) && (currentPosition == currentAffairsIdArray!!.size - 1)) {
                    showMessage("Note", "You are at the end") {}
                } else {
                    // The position moves before the id is read from it, and the animation starts
                    // while the fetch is still running.
                    currentPosition++
                    currentAffairsId = currentAffairsIdArray?.get(currentPosition) ?: currentAffairsId
                    fetchCurrentAffair()
                    current_affairs_root_layout.startAnimation(slideLeftAnimation)
                }
            } else {
                Toast.makeText(this, "SWIPE_LEFT", Toast.LENGTH_LONG).show()
                // Position 0 is the first id, and only that value stops the move backwards.
                if ((currentPosition == 0)) {
                    showMessage("Note", "You are at the starting point") {}
                } else {
                    currentPosition--
                    currentAffairsId = currentAffairsIdArray?.get(currentPosition) ?: currentAffairsId
                    fetchCurrentAffair()
                    current_affairs_root_layout.startAnimation(slideRightAnimation)
                }
            }
        } catch (e: Exception) {
            Log.e("TNPSC", "ERROR", e)
        }
    }

    /**
     * Rebuilds the article from currentAffairsData only while app.isDeviceOnline reports true;
     * otherwise it shows a message and keeps the current views. Views are appended in this order:
     * title, optional banner, date, one view per para or quote entry, rows of tags, then the
     * questions. TextView.textSize reads pixels but its setter takes sp, so each size is converted
     * to sp and the stored offset is added; a 16 sp layout size with offset 2 becomes 18 sp.
     */
    private fun parseCurrentaffairs() {
        if (app.isDeviceOnline()) {

            val dataAffairs = currentAffairsData.getJSONObject("affairs")
            val content = dataAffairs.getJSONArray("content")
            val fontSize = app.getCurrentAffairsFontSize()

            // Clears the previous article so that a swipe or text-size change does not append a
            // second copy.
            if (current_affairs_view_root_layout.childCount > 0) {
                current_affairs_view_root_layout.removeAllViews()
            }

            currentAffairTitle = dataAffairs.getString("title")
            view = layoutInflater.inflate(R.layout.view_article_view_title, current_affairs_view_root_layout, false)
            view.findViewById<AppCompatTextView>( R.id.view_article_view_title_txt).text = currentAffairTitle
            viewCurrentAffairDefaultFontSize = pixelsToSp(this, view.findViewById<AppCompatTextView>(R.id.view_article_view_title_txt).textSize)
            view.findViewById<AppCompatTextView>(R.id.view_article_view_title_txt).textSize = viewCurrentAffairDefaultFontSize + fontSize
            current_affairs_view_root_layout.addView(view)

            val bannerImageUrl = dataAffairs.getString("banner_url")

            // An empty banner_url adds no image view; otherwise the name is appended to the image
            // base path and loaded into the image.
            if (bannerImageUrl.isNotEmpty()) {
                view = layoutInflater.inflate(R.layout.view_article_view_image, current_affairs_view_root_layout, false)
                // The image's description text is hidden, although its size is still set.
                view.findViewById<TextView>(R.id.view_article_view_img_desc_txt).visibility = View.GONE
                viewCurrentAffairDefaultFontSize = pixelsToSp(this, view.findViewById<TextView>(R.id.view_article_view_img_desc_txt).textSize)
                view.findViewById<TextView>(R.id.view_article_view_img_desc_txt).textSize = viewCurrentAffairDefaultFontSize + fontSize
                viewCurrentAffairDefaultFontSize = pixelsToSp(this, view.findViewById<TextView>(R.id.view_article_view_img_desc_txt).textSize)

                val imageUrlNew = "https://cdn.app.example/tnpsc_affairs/${dataAffairs.getString("banner_url")}"
                val image = view.findViewById<ImageView>(R.id.view_article_view_image_img)
                showImage(imageUrlNew, image)

                current_affairs_view_root_layout.addView(view)
            }

            view = layoutInflater.inflate(R.layout.view_current_affairs_view_date, current_affairs_view_root_layout, false)

            // getContentIndex finds the entry of content that holds date_on; when none does,
            // dateOn is null.
            var contentIndex = getContentIndex(content, "date_on")
            val dateOn = if (contentIndex != null) {
                val data = content.getJSONObject(contentIndex)
                data.getString("date_on")
            } else {
                null
            }
            // The raw date_on text, followed by what dayTaLengthier gives for that text parsed
            // with the pattern dd/MM/yy.
            val dateText = "$dateOn " + dateOn?.let { it.date("dd/MM/yy") }?.dayTaLengthier

            view.findViewById<AppCompatTextView>(R.id.view_current_affairs_view_date).text = dateText
            viewCurrentAffairDefaultFontSize = pixelsToSp(this, view.findViewById<AppCompatTextView>(R.id.view_current_affairs_view_date).textSize)
            view.findViewById<AppCompatTextView>(R.id.view_current_affairs_view_date).textSize = viewCurrentAffairDefaultFontSize + fontSize

            current_affairs_view_root_layout.addView(view)

            for (i in 0 until content.length()) {
                val contentData = content.getJSONObject(i)

                // Keys other than para and quote, such as date_on, tag_names and exams, add
                // nothing here; the later sections draw them.
                for (key in contentData.keys()) {
                    when (key) {
                        "para" -> {
                            view = layoutInflater.inflate(R.layout.view_article_view_paragraph, current_affairs_view_root_layout, false)
                            view.findViewById<AppCompatTextView>(R.id.view_article_view_paragraph_txt).text = contentData.getString(key)
                            viewCurrentAffairDefaultFontSize = pixelsToSp(this, view.findViewById<AppCompatTextView>(R.id.view_article_view_paragraph_txt).textSize)
                            view.findViewById<AppCompatTextView>(R.id.view_article_view_paragraph_txt).textSize = viewCurrentAffairDefaultFontSize + fontSize
                            current_affairs_view_root_layout.addView(view)
                        }
                        "quote" -> {
                            view = layoutInflater.inflate(R.layout.view_article_view_quote, current_affairs_view_root_layout, false)
                            view.findViewById<AppCompatTextView>(R.id.view_article_view_quote_txt).text = "\"${contentData.getString(key)}\""
                            viewCurrentAffairDefaultFontSize = pixelsToSp(this, view.findViewById<AppCompatTextView>(R.id.view_article_view_quote_txt).textSize)
                            view.findViewById<AppCompatTextView>(R.id.view_article_view_quote_txt).textSize = viewCurrentAffairDefaultFontSize + fontSize
                            current_affairs_view_root_layout.addView(view)
                        }
                    }
                }

                // Sets the toolbar up as the action bar. It runs once per content entry, so an
                // empty content array leaves it unset.
                setupActionBar()
            }

            // Tags are drawn only when tag_names is non-empty and tag_ids has the same non-zero
            // length, so each name pairs with the id at its index.
            contentIndex = getContentIndex(content, "tag_names")
            if (contentIndex != null) {
                val tags = content.getJSONObject(contentIndex)
                val tagNames = tags.getStringArray("tag_names")
                if (tagNames.isNotEmpty()) {
                    val tagIds = dataAffairs.getJSONArray("tag_ids")
                    val tagIdArray = tagIds.intArray()
                    if ((tagIdArray.isNotEmpty()) && (tagNames.size == tagIdArray.size)) {
                        // divideTags returns rows, each pairing a Triple of up to three names with
                        // a Triple of their ids. The view for an empty name gets no text and no
                        // click listener.
                        val data = divideTags(this, tagNames, tagIdArray)

                        // parse tags by layout.
                        for (ind in data.indices) {
                            view = layoutInflater.inflate(R.layout.view_article_view_tag3, current_affairs_view_root_layout, false)

                            val tag1 = view.findViewById<TextView>(R.id.view_article_tag1_txt)
                            val tag2 = view.findViewById<TextView>(R.id.view_article_tag2_txt)
                            val tag3 = view.findViewById<TextView>(R.id.view_article_tag3_txt)

                            tag1.background = ResourcesCompat.getDrawable(resources, R.drawable.btn_affairs_tag_oval_corner, null)
                            tag2.background = ResourcesCompat.getDrawable(resources, R.drawable.btn_affairs_tag_oval_corner, null)
                            tag3.background = ResourcesCompat.getDrawable(resources, R.drawable.btn_affairs_tag_oval_corner, null)

                            if (data[ind].first.first.isNotEmpty()) {
                                tag1.visibility = View.VISIBLE
                                tag1.text = data[ind].first.first
                                // The view's tag holds the id that tagClicked receives.
                                tag1.tag = data[ind].second.first
                                tag1.setOnClickListener { tagClicked(tag1.tag as Int) }
                            }
                            if (data[ind].first.second.isNotEmpty()) {
                                tag2.visibility = View.VISIBLE
                                tag2.text = data[ind].first.second
                                tag2.tag = data[ind].second.second
                                tag2.setOnClickListener { tagClicked(tag2.tag as Int) }
                            }
                            if (data[ind].first.third.isNotEmpty()) {
                                tag3.visibility = View.VISIBLE
                                tag3.text = data[ind].first.third
                                tag3.tag = data[ind].second.third
                                tag3.setOnClickListener { tagClicked(tag3.tag as Int) }
                            }

                            current_affairs_view_root_layout.addView(view)
                        }
                    }
                }
            }

            contentIndex = getContentIndex(content, "exams")

            if (contentIndex != null) {

                // Questions are drawn only when the exams array yields at least one entry, all
                // under a single heading view.
                val questions = content.getJSONObject(contentIndex).getJSONArray("exams")
                val exams = parseExamQuestions(questions)

                if (exams.isNotEmpty()) {
                    view = layoutInflater.inflate(R.layout.view_current_affairs_exam_title, current_affairs_view_root_layout, false)
                    current_affairs_view_root_layout.addView(view)

                    for (ind in exams.indices) {
                        view = layoutInflater.inflate(R.layout.view_current_affairs_exam, current_affairs_view_root_layout, false)
                        // card of this question, used as the scroll target when its answer is shown
                        val examView = view
                        val question = view.findViewById<TextView>(R.id.view_current_affairs_exam_question_txt)
                        val option1 = view.findViewById<RadioButton>(R.id.view_current_affairs_exam_option1_txt)
                        val option2 = view.findViewById<RadioButton>(R.id.view_current_affairs_exam_option2_txt)
                        val option3 = view.findViewById<RadioButton>(R.id.view_current_affairs_exam_option3_txt)
                        val option4 = view.findViewById<RadioButton>(R.id.view_current_affairs_exam_option4_txt)
                        val answer = view.findViewById<TextView>(R.id.view_current_affairs_exam_answer)
                        val explanation = view.findViewById<TextView>(R.id.view_current_affairs_exam_explanation)

                        question.text = exams[ind].question
                        option1.text = exams[ind].option1
                        option2.text = exams[ind].option2
                        option3.text = exams[ind].option3
                        option4.text = exams[ind].option4
                        // The answer text shows the right option's text through quickAnswer, while
                        // answer.tag keeps the raw answer number that showAnwser compares against.
                        answer.text = "${resources.getString(R.string.right_answer)} " + quickAnswer(exams[ind].option1, exams[ind].option2, exams[ind].option3, exams[ind].option4, exams[ind].answer)
                        explanation.text = resources.getString(R.string.explanation) + "\n   " + exams[ind].explanation
                        answer.tag = exams[ind].answer

                        // Each option reveals or hides the answer for its own number, then
                        // unchecks and recolours the other three.
                        option1.setOnClickListener {
                            showAnwser(examView, answer, explanation, option1, "1")
                            resetOptions(option2, option3, option4)
                        }
                        option2.setOnClickListener {
                            showAnwser(examView, answer, explanation, option2, "2")
                            resetOptions(option4, option3, option1)
                        }
                        option3.setOnClickListener {
                            showAnwser(examView, answer, explanation, option3, "3")
                            resetOptions(option2, option4, option1)
                        }
                        option4.setOnClickListener {
                            showAnwser(examView, answer, explanation, option4, "4")
                            resetOptions(option2, option3, option1)
                        }

                        view.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBgAffairsExam))

                        current_affairs_view_root_layout.addView(view)
                    }
                }
            }
        } else showMessage("Sorry!", "Please check your internet connection!") {}
    }

    /**
     * Maps an answer number from "1" to "4" to that option's text; any other value gives an empty
     * string.
     */
    private fun quickAnswer(option1: String, option2: String, option3: String, option4: String, answer: String): String {
        return when (answer) {
            "1" -> option1
            "2" -> option2
            "3" -> option3
            "4" -> option4
            else -> ""
        }
    }

    /**
     * Unchecks the given buttons and sets their text to black; a null button is skipped.
     */
    private fun resetOptions(option2Txt: RadioButton?, option3Txt: RadioButton?, option4Txt: RadioButton?) {
        option2Txt?.isChecked = false
        option3Txt?.isChecked = false
        option4Txt?.isChecked = false
        option2Txt?.setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
        option3Txt?.setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
        option4Txt?.setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
    }

    /**
     * When optionTxt is checked, this shows the answer and explanation and colours the option by
     * whether its number equals the answer stored in answerTxt.tag. For example, choosing option 2
     * when the tag is "3" gives the wrong-answer colour. When it is not checked, both texts are
     * hidden.
     */
    private fun showAnwser(view: View, answerTxt: TextView, explanationTxt: TextView, optionTxt: RadioButton, answer: String) {
        if (optionTxt.isChecked) {
            val result = answerTxt.tag as String
            answerTxt.visibility = View.VISIBLE
            explanationTxt.visibility = View.VISIBLE
            optionTxt.setTextColor(ContextCompat.getColor(this, if (result == answer) R.color.colorPothuTamilAnswer else R.color.colorWrongAnswer))

            // The scroll runs 500 ms later on the main looper, to the card's top plus the
            // explanation's bottom edge within its parent.
            Handler(Looper.getMainLooper()).postDelayed({
                current_affairs_view_scroll.scrollTo(0, view.top + explanationTxt.bottom)
            }, 500)
        } else {
            answerTxt.visibility = View.GONE
            explanationTxt.visibility = View.GONE
        }
    }

    /**
     * Reads the seven fields of each question object in array order; a missing field makes
     * getString throw a JSONException, which is not caught here.
     */
    private fun parseExamQuestions(examArray: JSONArray): List<QuestionPaper> {
        val exams = mutableListOf<QuestionPaper>()
        for (i in 0 until (examArray.length())) {
            val question: String = examArray.getJSONObject(i).getString("question")
            val option1: String = examArray.getJSONObject(i).getString("option1")
            val option2: String = examArray.getJSONObject(i).getString("option2")
            val option3: String = examArray.getJSONObject(i).getString("option3")
            val option4: String = examArray.getJSONObject(i).getString("option4")
            val answer: String = examArray.getJSONObject(i).getString("answer")
            val explanation: String = examArray.getJSONObject(i).getString("explanation")
            exams.add(QuestionPaper(question, option1, option2, option3, option4, answer, explanation))
        }
        return exams
    }

    /**
     * Uses the toolbar as the action bar, with an up arrow tinted black and no title.
     */
    private fun setupActionBar() {
        setSupportActionBar(view_current_affairs_tool_bar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        val upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material)
        upArrow?.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(this, R.color.colorBlack), PorterDuff.Mode.SRC_ATOP)
        supportActionBar?.setHomeAsUpIndicator(upArrow)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        return true
    }

    /**
     * Sets the favourite icon by matching stored entries of the form
     * category~~id~~title~~short_desc~~banner_url~~date against the shown article. The date part
     * is date_on when content has it, otherwise the article's createdAt. The category of the last
     * stored entry whose id matches is used to rebuild the full entry, and only an exact match of
     * that string marks the item as a favourite.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val favourite = menu.findItem(R.id.menu_article_view_favourites)
        app.loadFavouriteCurrentAffairs()

        val favourites = app.favoriteCurrentAffairs

        // currentAffairsData must be set by this point, so preparing the menu depends on a
        // successful fetch.
        val dataAffairs = currentAffairsData.getJSONObject("affairs")

        val content = dataAffairs.getJSONArray("content")
        val contentIndex = getContentIndex(content, "date_on")

        var data = ""
        for (i in 0 until favourites.size) {
            // For an entry "Economy~~12~~...", the category is "Economy" and id 12 is compared
            // with currentAffairsId.
            val category = favourites.elementAt(i).split("~~")
            if (category.size > 1 && category[1].toInt() == currentAffairsId) data = category[0]
        }

        if (data.isNotEmpty()) {
            // Once isFavourites is true, the entry is not rebuilt and the selected icon is shown
            // directly.
            if (isFavourites == false) {
                data += "~~$currentAffairsId~~${currentAffairsData.getJSONObject("affairs").getString("title")}~~${currentAffairsData.getJSONObject("affairs").getString("short_desc")}~~${currentAffairsData.getJSONObject("affairs").getString("banner_url")}~~" +
                        (if (contentIndex != null) {
                            content.getJSONObject(contentIndex).getString("date_on")
                        } else {
                            currentAffairsData.getJSONObject("affairs").getString("createdAt")
                        })

                // A stored entry whose other fields differ from the current response, such as a
                // changed title, is not a match.
                if (favourites.contains(data)) {
                    favourite.icon = ContextCompat.getDrawable(this, R.drawable.favorite_selected)
                    isFavourites = true
                    // the stored category, so that removing rebuilds the same entry
                    categoryTitle = data.split("~~")[0]
                }
            } else {
                favourite.icon = ContextCompat.getDrawable(this, R.drawable.favorite_selected)
            }
        } else favourite.icon = ContextCompat.getDrawable(this, R.drawable.favorite_default)

        // The text-size item always gets the resize icon.
        val textSettings = menu.findItem(R.id.menu_article_view_text_size)
        textSettings.icon = ContextCompat.getDrawable(this, R.drawable.affairs_font_resize)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.menu_article_view_favourites -> {
                // Dialog tabs start with FAVOURITES, followed by each distinct stored category in
                // set order, taken as the text before the first "~~".
                val tabTitles = mutableListOf<String>("FAVOURITES")

                for (i in 0 until (app.favoriteCurrentAffairs.size)) {
                    if (app.favoriteCurrentAffairs.elementAt(i).isNotEmpty()) {
                        val categoryTitle = app.favoriteCurrentAffairs.elementAt(i).split("~~")
                        if (!(tabTitles.contains(categoryTitle[0]))) {
                            tabTitles.add(categoryTitle[0])
                        }
                    }
                }

                // An item already marked favourite is toggled off directly, with no category
                // dialog, under the category it is stored with.
                if (isFavourites) setFavouriteIcon(item)
                else showCurrentAffairsFavouritesDialog(tabTitles) { category ->
                    categoryTitle = category
                    // An empty category from the dialog saves nothing.
                    if (categoryTitle.isNotEmpty()) {
                        setFavouriteIcon(item)
                    } else {
                        showMessage("Sorry!", "Please select category or create new cateory") {}
                    }
                }
                return true
            }
            R.id.menu_article_view_text_size -> {
                // Steps the shared offset by 2 sp: -4, -2, 0, 2, 4, then back to -4. Any other
                // value outside that range is saved unchanged.
                var size = app.getCurrentAffairsFontSize()

                if (size >= -4 && size < 4f) {
                    size += 2F
                } else {
                    if (size == 4f) size = -4F
                }
                app.saveCurrentAffairsFontSize(size)

                // Cleared so that the next menu preparation reads the favourite state again;
                // parseCurrentaffairs then redraws the article at the new size.
                isFavourites = false
                parseCurrentaffairs()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds this article's entry from categoryTitle, in the same field order onPrepareOptionsMenu
     * uses. It adds the entry if absent or removes it if present, saves the set, records
     * categoryTitle as the last favourites tab, and flips isFavourites.
     */
    private fun setFavouriteIcon(item: MenuItem) {
        val dataAffairs = currentAffairsData.getJSONObject("affairs")

        val content = dataAffairs.getJSONArray("content")
        val contentIndex = getContentIndex(content, "date_on")

        var data = "$categoryTitle~~$currentAffairsId~~${currentAffairsData.getJSONObject("affairs").getString("title")}~~${currentAffairsData.getJSONObject("affairs").getString("short_desc")}~~${currentAffairsData.getJSONObject("affairs").getString("banner_url")}~~" +
                (if (contentIndex != null) {
                    content.getJSONObject(contentIndex).getString("date_on")
                } else {
                    currentAffairsData.getJSONObject("affairs").getString("createdAt")
                })

        var isFavourite = false
        // The icon set here is replaced below, because the state is flipped right after.
        if (app.favoriteCurrentAffairs.contains(data)) {
            item.icon = ContextCompat.getDrawable(this, R.drawable.affairs_favourites_selected)
            isFavourite = true
        }

        isFavourite = !isFavourite

        item.icon = ContextCompat.getDrawable(this, if (isFavourite) R.drawable.favorite_selected else R.drawable.favorite_default)

        if (isFavourite) app.favoriteCurrentAffairs.add(data) else app.favoriteCurrentAffairs.remove(data)
        app.saveFavoriteCurrentAffairs()

        isNewFavouriteAdded = true
        app.saveLastTabTitleAffairs(categoryTitle)
        isFavourites = !isFavourites
    }

    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
    }

    /**
     * Opens the list screen for the clicked tag, passing its id as CATEGORY_ID.
     */
    private fun tagClicked(tagId: Int) {
        val intent = Intent(this, CurrentAffairsListActivity::class.java).apply { putExtra("CATEGORY_ID", tagId) }
        startActivity(intent)
    }
}
