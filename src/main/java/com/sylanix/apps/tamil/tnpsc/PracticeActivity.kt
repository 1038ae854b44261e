/*
 * Runs one practice quiz. A JSON file named by the FILENAME extra is read into parallel
 * per-question lists, and one question is shown at a time with four options; the correct answer
 * and an explanation appear once an option is picked. moveQuestions, the drawer rows and
 * jumpToQuestion each update currentQuestion, move the progress bar by progressUnit and call
 * setQuestion. reviewList holds a not answered, answered or marked state for each question; it
 * drives the drawer icons and survives recreation through the instance bundle. Except for the
 * Kattaya Tamil practice category, it is also saved to the application store on back press and
 * destroy. Unless ads are removed or an orientation switch is pending, displayPageContent first
 * runs only after the interstitial request has ended, and onPause records the position as a
 * last-study entry.
 */
package com.sylanix.apps.tamil.tnpsc

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.android.synthetic.main.activity_practice1.*
import java.io.File
import java.io.FileInputStream
import org.json.JSONObject

class PracticeActivity : AppCompatActivity() {

  /**
   * Parallel lists that parseData fills in the same order, so one index names the same question in
   * each. subjectList, lessonList and classList are filled only under parseData's
   * KATTAYA_TAMIL_INDEX test.
   */
  private lateinit var questionList: ArrayList<String>
  private lateinit var option1List: ArrayList<String>
  private lateinit var option2List: ArrayList<String>
  private lateinit var option3List: ArrayList<String>
  private lateinit var option4List: ArrayList<String>
  /**
   * Correct option number, 1 to 4, parsed from each question's answer string.
   * getActualAnswersInString turns it into option text.
   */
  private lateinit var actualAnswerList: ArrayList<Int>
  private lateinit var explanationList: ArrayList<String>
  /**
   * One review state per question: notAnswered, answered or markedReview. Entries restored in
   * onCreate or from the bundle are kept, and parseData only pads the list up to the question
   * count.
   */
  private lateinit var reviewList: MutableList<Int>
  private lateinit var subjectList: ArrayList<String>
  private lateinit var lessonList: ArrayList<String>
  private lateinit var classList: ArrayList<Int>
  /**
   * Percent of the progress bar that one question moves it. parseData sets it to 100 divided by
   * the question count, so 20 questions give 5.
   */
  private var progressUnit: Float = 0.toFloat()
  /**
   * True when the activity is rebuilt after an orientation switch. It skips the JSON parse in
   * onCreate and the ad gate in setQuestion, and setQuestion clears it after one use.
   */
  private var isOrientationChanged: Boolean = false
  private lateinit var preferences: SharedPreferences
  private var currentQuestion: Int = 0
  private var totalQuestions: Int = 0
  private var fileName: String = ""
  private var category: Int = 0
  private var position: Int = 0
  private var level: Int = 0
  private var classIndex: Int = 0
  private lateinit var userAnswerList: IntArray
  private var isCallFromResumeStudy: Boolean = false
  private val app by lazy { application as TnpscApplication }
  /**
   * isAdShown limits this instance to one interstitial and is carried in the bundle.
   * adLoadingInProgress is true while an ad request is pending. firstPageLoaded turns true the
   * first time displayPageContent runs.
   */
  private var isAdShown: Boolean = false
  private var adLoadingInProgress: Boolean = false
  private var firstPageLoaded: Boolean = false
  private var interstitialAdMob: InterstitialAd? = null
  private var viewArticleDefaultFontSize: Float = 0.toFloat()
  private lateinit var firebaseAnalytics: FirebaseAnalytics
  /**
   * Numbers stored in reviewList and in the saved review string; ExamOnlineViewHolder.setData maps
   * the same 0, 1 and 2 to its icons.
   */
  private var notAnswered = 0
  private val answered = 1
  private val markedReview = 2
  /**
   * Orientation preference read from the application in onCreate; false forces landscape when the
   * activity requests portrait.
   */
  private var isPortrait: Boolean = true
  private var downloadPath = ""

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_practice1)

    firebaseAnalytics = FirebaseAnalytics.getInstance(this)

    // setDefaultNightMode sets the app-wide default, so light mode applies beyond this screen.
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

    // Used only to size userAnswerList before parsing and in the last-study record; it is 25 when
    // the extra is absent.
    totalQuestions = intent.getIntExtra("TOTAL_QUESTION", 25)
    classIndex = intent.getIntExtra("CLASS_INDEX", 0)
    questionList = ArrayList()
    option1List = ArrayList()
    option2List = ArrayList()
    option3List = ArrayList()
    option4List = ArrayList()
    actualAnswerList = ArrayList()
    explanationList = ArrayList()
    reviewList = ArrayList()
    subjectList = ArrayList()
    lessonList = ArrayList()
    classList = ArrayList()
    // Each entry holds the chosen option from 1 to 4, or 0 when the question is unanswered. The
    // size comes from the intent extra, with 25 as the default, until parseData fits it to the
    // parsed questions.
    userAnswerList = IntArray(totalQuestions)
    // registerUserProgress keeps its per-file counts in these preferences.
    preferences = getSharedPreferences("sylanix", Context.MODE_PRIVATE)

    category = intent.getIntExtra("CATEGORY", 0)
    position = intent.getIntExtra("POSITION", 0)
    level = intent.getIntExtra("LEVEL", 0)

    isCallFromResumeStudy = intent.getBooleanExtra("IS_CALL_FROM_RESUME_STUDY", false)

    practice_exam_title_txt.text = intent.getStringExtra("TOPIC")

    // Theming runs before fileName is read and before any question is set. Any category not
    // matching the first three tests gets the Kattaya Tamil look.
    if (category == Menus.CATEGORY_TAMIL_GK.value) {
      setGKIcons()
    } else if (category == Menus.CATEGORY_TAMIL_GENERAL.value) {
      setGeneralTamilIcons()
    } else if (category == Menus.CATEGORY_VAO.value) {
      setVAOIcons()
    } else {
      setKattayaTamilKuralIcons()
    }

    if (isCallFromResumeStudy) {
      fileName = intent.getStringExtra("FILENAME").toString()
      category = intent.getIntExtra("CATEGORY", 0)
    } else {
      fileName = intent.getStringExtra("FILENAME").toString()
    }

    practice_exam_drawerLayout.addDrawerListener(ActionBarDrawerToggle(this, practice_exam_drawerLayout, R.string.app_name, R.string.app_name))

    // The adapter is null until the drawer has opened once, so the refresh is skipped the first
    // time. Opening the drawer then builds the adapter through onDrawerOpened and
    // prepareDrawerList.
    practice_exam_review_btn.setOnClickListener { view ->
      practice_exam_nav_drawer_List.adapter?.notifyDataSetChanged()
      practice_exam_drawerLayout.openDrawer(Gravity.START)
    }

    // Toggles the current question between markedReview and notAnswered. Unmarking resets it to
    // notAnswered even when the question had been answered, and the button returns to the
    // category's plain review drawable.
    practice_exam_review_mark_btn.setOnClickListener { view ->
      if (reviewList[currentQuestion] == markedReview) {
        reviewList[currentQuestion] = notAnswered
        practice_exam_review_mark_btn.setBackgroundResource(
          if (category == Menus.CATEGORY_TAMIL_GK.value) {
            R.drawable.img_gk_exam_review
          } else if (category == Menus.CATEGORY_TAMIL_GENERAL.value) {
            R.drawable.img_gt_study_exam_review
          } else if (category == Menus.CATEGORY_VAO.value) {
            R.drawable.img_vao_review
          } else {
            R.drawable.img_kattaya_tamil_review
          }
        )
      } else {
        reviewList[currentQuestion] = markedReview
        practice_exam_review_mark_btn.setBackgroundResource(R.drawable.img_gt_study_exam_review_pressed)
      }
    }

    // Cycles the stored font offset through -4, -2, 0, 2, 4 and back to -4; an offset outside -4
    // to 4 is saved unchanged. Example: 2 becomes 4, then 4 becomes -4.
    practice_exam_font_resize_btn.setOnClickListener { view ->
      var currentSize = app.getExamFontSize()

      if (currentSize >= -4 && currentSize < 4)
        currentSize += 2
      else if (currentSize == 4f) {
        currentSize = -4f
      }

      app.saveExamFontSize(currentSize)

      refreshSize()
    }

    // Ties the drawer to the toolbar indicator and rebuilds the drawer list on every open, so the
    // icons reflect the latest reviewList.
    val mDrawerToggle = object : ActionBarDrawerToggle(this, practice_exam_drawerLayout, practice_exam_toolbar, R.string.app_name, R.string.app_name) {
      override fun onDrawerOpened(drawerView: View) {
        super.onDrawerOpened(drawerView)
        prepareDrawerList()
      }
    }
    mDrawerToggle.setDrawerIndicatorEnabled(true)
    practice_exam_drawerLayout.addDrawerListener(mDrawerToggle)
    mDrawerToggle.syncState()

    // Restores the per-question review states saved by getReviewString. parseData then adds a
    // notAnswered entry only for each question past the end of reviewList.
    if (app.getStudyReview(fileName).isNotEmpty()) {
      // The saved value is review states joined by '~~', as built by getReviewString. Each piece
      // goes through Integer.parseInt, which throws on a piece that is not a number.
      val array = app.getStudyReview(fileName).split("~~").toTypedArray()
      val length = array.size

      for (i in 0 until length) {
        reviewList.add(Integer.parseInt(array[i]))
      }
    }

    // The orientation flags live in the application so they outlive this activity instance;
    // showCurrentOrientation sets them before it changes requestedOrientation.
    isOrientationChanged = app.isOrientationChanged()
    isPortrait = app.getCurrentOrientation()

    // A saved landscape preference overrides a requested portrait orientation. The flag is set
    // first so a rebuilt instance takes the no-parse, no-ad path.
    if (!isPortrait && requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
      requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
      isOrientationChanged = true
      app.setOrientationChanged(true)
    }

    // Skipped when the orientation flag is set or the saved state is restored, because
    // onRestoreInstanceState also reads and parses the file. parseData appends to every list, so
    // parsing in both places would duplicate each question.
    if (!isOrientationChanged && savedInstanceState == null) {
      // The file is read on the main thread. FileInputStream throws when fileName does not name a
      // readable file, and use closes the reader after readText.
      val file = File(fileName)
      val json = FileInputStream(file).bufferedReader().use { it.readText() }
      // Posting defers the parse and the first setQuestion to a later pass of the main looper,
      // after the current callback has finished.
      Handler(Looper.myLooper()!!).post {
        val rootObject = JSONObject(json)
        parseData(rootObject)
      }
    }

    practice_exam_orientation_btn.setOnClickListener { view ->
      showCurrentOrientation()
    }

    // The only ad request of this instance; nothing asks for another interstitial after one is
    // shown or fails to load.
    if (!app.adsRemoved) {
      prepareAds()
    }
  }

  /**
   * -1 is ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, the value requestedOrientation has when
   * none has been set.
   */
  private var currentScreenOrientation = -1

  /**
   * Flips between portrait and landscape. An unset request is first resolved from the current
   * configuration, so a device in landscape with no request goes to portrait. The new choice is
   * stored in the application, true meaning portrait, and the changed flag makes the next onCreate
   * and setQuestion skip the parse and the ad. A requested value other than plain portrait or
   * landscape leaves the orientation as it is, but the flag is still set.
   */
  private fun showCurrentOrientation() {
    currentScreenOrientation = requestedOrientation
    if (currentScreenOrientation == -1) {
      currentScreenOrientation = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    when (currentScreenOrientation) {
      ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        app.setCurrentOrientation(true)
      }
      ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        app.setCurrentOrientation(false)
      }
    }
    app.setOrientationChanged(true)
  }

  /**
   * reviewList is written to the app store in onDestroy and read back in onCreate, except for the
   * Kattaya Tamil practice category, which never saves it there. The bundle keeps it for every
   * category when the activity is recreated.
   */
  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putInt("CURRENT_QUESTION", currentQuestion)
    outState.putBoolean("IS_ADS_SHOWN", isAdShown)
    outState.putIntArray("USER_ANSWER_LIST", userAnswerList)
    outState.putIntegerArrayList("REVIEW_LIST", ArrayList(reviewList))
  }

  /**
   * Brings back the position, ad flag, answers and review states, then parses the file again
   * because the question lists are not in the bundle. reviewList is replaced before the posted
   * parse runs, so parseData pads it instead of appending a second set of states.
   */
  override fun onRestoreInstanceState(savedInstanceState: Bundle) {
    super.onRestoreInstanceState(savedInstanceState)
    currentQuestion = savedInstanceState.getInt("CURRENT_QUESTION")
    isAdShown = savedInstanceState.getBoolean("IS_ADS_SHOWN")
    userAnswerList = savedInstanceState.getIntArray("USER_ANSWER_LIST")!!
    reviewList = savedInstanceState.getIntegerArrayList("REVIEW_LIST")!!

    val file = File(fileName)
    val json = FileInputStream(file).bufferedReader().use { it.readText() }
    Handler(Looper.myLooper()!!).post {
      val rootObject = JSONObject(json)
      parseData(rootObject)
    }
  }

  /**
   * Applies the Kattaya Tamil drawables and colors to the buttons, progress view and texts.
   * onCreate also uses it as the fallback theme.
   */
  private fun setKattayaTamilKuralIcons() {
    practice_exam_font_resize_btn.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.btn_pothu_tamil_font_increase, null))

    practice_exam_progress_view.background = ResourcesCompat.getDrawable(resources, R.drawable.button_oval_corner_kattaya_tamil, null)

    practice_exam_question_txt.setTextColor(ContextCompat.getColor(this, R.color.kattaya_tamil_dark))
    practice_exam_title_txt.setTextColor(ContextCompat.getColor(this, R.color.KattayaTamil))
    practice_exam_question_flow_txt.setTextColor(ContextCompat.getColor(this, R.color.kattaya_tamil_dark))
    practice_exam_progress_txt.setTextColor(ContextCompat.getColor(this, R.color.kattaya_tamil_dark))

    practice_exam_review_mark_btn.background = ResourcesCompat.getDrawable(resources, R.drawable.img_kattaya_tamil_review, null)

    practice_exam_review_btn.background = ResourcesCompat.getDrawable(resources, R.drawable.study_exam_drawer_img, null)
    practice_exam_orientation_btn.background = ResourcesCompat.getDrawable(resources, R.drawable.btn_pothu_tamil_orient, null)

    practice_exam_previous_btn.background = ResourcesCompat.getDrawable(resources, R.drawable.button_oval_corner_kattaya_tamil, null)
    practice_exam_next_btn.background = ResourcesCompat.getDrawable(resources, R.drawable.button_oval_corner_kattaya_tamil, null)

    setStatusBarColor(R.color.kattaya_tamil_dark)
  }

  /**
   * Level 1 selects one font-button drawable and every other level selects the other; the rest of
   * the GK look does not depend on level.
   */
  private fun setGKIcons() {
    practice_exam_font_resize_btn.setBackground(
      if (level == 1) {
        ResourcesCompat.getDrawable(resources, R.drawable.btn_pothu_arevu_increase_en, null)
      } else {
        ResourcesCompat.getDrawable(resources, R.drawable.btn_pothu_arevu_increase_ta, null)
      }
    )

    practice_exam_progress_view.background = ResourcesCompat.getDrawable(resources, R.drawable.btn_pothu_arevu_progress_view_oval_corner, null)

    practice_exam_question_txt.setTextColor(ContextCompat.getColor(this, R.color.generalKnowledgeDark))
    practice_exam_title_txt.setTextColor(ContextCompat.getColor(this, R.color.generalKnowledgeDark))
    practice_exam_question_flow_txt.setTextColor(ContextCompat.getColor(this, R.color.generalKnowledgeDark))
    practice_exam_progress_txt.setTextColor(ContextCompat.getColor(this, R.color.generalKnowledgeDark))

    practice_exam_review_mark_btn.background = ResourcesCompat.getDrawable(resources, R.drawable.img_gk_exam_review, null)

    practice_exam_review_btn.background = ResourcesCompat.getDrawable(resources, R.drawable.img_gk_drawer, null)
    practice_exam_orientation_btn.background = ResourcesCompat.getDrawable(resources, R.drawable.img_gk_exam_orientation, null)

    practice_exam_previous_btn.background = ResourcesCompat.getDrawable(resources, R.drawable.btn_pothu_arevu_progress_view_oval_corner, null)
    practice_exam_next_btn.background = ResourcesCompat.getDrawable(resources, R.drawable.btn_pothu_arevu_progress_view_oval_corner, null)

    setStatusBarColor(R.color.generalKnowledge)
  }

  /**
   * Sets only the question color, the font button and the status bar; every other view keeps what
   * the layout gives it.
   */
  private fun setGeneralTamilIcons() {
    practice_exam_question_txt.setTextColor(ContextCompat.getColor(this, R.color.colorPothuTamilAnswer))
    practice_exam_font_resize_btn.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.btn_pothu_tamil_font_increase, null))
    setStatusBarColor(R.color.generalTamil)
  }

  /**
   * Themes the same views as setGKIcons, using VAO drawables and colors and with no level test.
   */
  private fun setVAOIcons() {
    practice_exam_font_resize_btn.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.btn_vao_font_increase, null))
    practice_exam_review_mark_btn.background = ResourcesCompat.getDrawable(resources, R.drawable.img_vao_review, null)
    practice_exam_review_btn.background = ResourcesCompat.getDrawable(resources, R.drawable.img_vao_drawer, null)
    practice_exam_orientation_btn.background = ResourcesCompat.getDrawable(resources, R.drawable.img_vao_orientation, null)

    practice_exam_progress_view.background = ResourcesCompat.getDrawable(resources, R.drawable.btn_vao_progress_view_oval_corner, null)

    practice_exam_question_txt.setTextColor(ContextCompat.getColor(this, R.color.vaoDark))
    practice_exam_title_txt.setTextColor(ContextCompat.getColor(this, R.color.vaoDark))
    practice_exam_question_flow_txt.setTextColor(ContextCompat.getColor(this, R.color.vaoDark))
    practice_exam_progress_txt.setTextColor(ContextCompat.getColor(this, R.color.vaoDark))

    practice_exam_previous_btn.background = ResourcesCompat.getDrawable(resources, R.drawable.btn_vao_progress_view_oval_corner, null)
    practice_exam_next_btn.background = ResourcesCompat.getDrawable(resources, R.drawable.btn_vao_progress_view_oval_corner, null)

    setStatusBarColor(R.color.vao)
  }

  /**
   * For each of the five texts, reads the current size in pixels, converts it with pixelsToSp, and
   * sets it back in sp with the saved offset added to that current size.
   */
  private fun refreshSize() {
    val newSize = app.getExamFontSize()

    viewArticleDefaultFontSize = pixelsToSp(this, practice_exam_question_txt.textSize)
    practice_exam_question_txt.setTextSize(viewArticleDefaultFontSize + newSize)

    viewArticleDefaultFontSize = pixelsToSp(this, practice_exam_option1_txt.textSize)
    practice_exam_option1_txt.setTextSize(viewArticleDefaultFontSize + newSize)

    viewArticleDefaultFontSize = pixelsToSp(this, practice_exam_option2_txt.textSize)
    practice_exam_option2_txt.setTextSize(viewArticleDefaultFontSize + newSize)

    viewArticleDefaultFontSize = pixelsToSp(this, practice_exam_option3_txt.textSize)
    practice_exam_option3_txt.setTextSize(viewArticleDefaultFontSize + newSize)

    viewArticleDefaultFontSize = pixelsToSp(this, practice_exam_option4_txt.textSize)
    practice_exam_option4_txt.setTextSize(viewArticleDefaultFontSize + newSize)
  }

  /**
   * Builds a new adapter on every call, with one row per parsed question showing its reviewList
   * state. Tapping a row's image calls jumpToQuestion with the 1-based number, so row 0 jumps to
   * question 1.
   */
  fun prepareDrawerList() {
    val adapter = object : RecyclerView.Adapter<ExamOnlineViewHolder>() {
      override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ExamOnlineViewHolder {
        val view = LayoutInflater.from(this@PracticeActivity).inflate(R.layout.view_online_exam_drawer, viewGroup, false)

        return ExamOnlineViewHolder(view)
      }

      override fun onBindViewHolder(viewHolder: ExamOnlineViewHolder, i: Int) {
        viewHolder.setData(i, reviewList[i])
        viewHolder.reviewImage?.setOnClickListener { jumpToQuestion(i + 1) }
      }

      override fun getItemCount(): Int {
        return questionList.size
      }
    }
    practice_exam_nav_drawer_List.adapter = adapter

    setScrollPosition()
  }

  /**
   * Binds one drawer row: the 1-based number and an icon for review state 0, 1 or 2. Any other
   * state leaves the icon as it was.
   */
  class ExamOnlineViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
    private var questionNoTxt: TextView? = null
    var reviewImage: ImageView? = null

    init {
      questionNoTxt = rootView.findViewById(R.id.view_online_exam_question_txt)
      reviewImage = rootView.findViewById(R.id.view_online_exam_question_img)
    }

    fun setData(position: Int, reviewStatus: Int) {
      questionNoTxt?.text = (position + 1).toString()

      when (reviewStatus) {
        0 -> reviewImage?.setImageResource(R.drawable.btn_not_answerd_circle)
        1 -> reviewImage?.setImageResource(R.drawable.btn_answered_circle)
        2 -> reviewImage?.setImageResource(R.drawable.btn_marked_review_circle)
      }
    }
  }

  /**
   * Scrolls the drawer to the current question's row 250 ms after the call is posted to the list.
   */
  private fun setScrollPosition() {
    practice_exam_nav_drawer_List.postDelayed({ practice_exam_nav_drawer_List.smoothScrollToPosition(currentQuestion) }, 250)
  }

  /**
   * Shows the question at a 0-based index and does nothing when the index is past the parsed list.
   * It first decides whether the page may be revealed: with ads removed, or right after an
   * orientation change, it reveals at once. Otherwise the first call goes through
   * handleFirstTimeLoading, and later calls show the interstitial if none has been shown. It then
   * fills the texts, restores the review button, records progress and checks the saved answer
   * again.
   */
  @SuppressLint("SetTextI18n")
  private fun setQuestion(questionNumber: Int) {
    val totalElements = questionList.size
    if (questionNumber < questionList.size) {
      // Resets the colors selectAnswer applied, so a revisited question starts with black options.
      setOptionsColor(R.color.colorBlack)

      if (!isOrientationChanged) {
        if (app.adsRemoved) {
          displayPageContent()
        } else if (firstPageLoaded) {
          if (!isAdShown) {
            showAd()
          } else {
            displayPageContent()
          }
        } else {
          handleFirstTimeLoading()
        }
      } else {
        displayPageContent()
        // Cleared after one use, so later navigation goes through the ad check again.
        isOrientationChanged = false
        app.setOrientationChanged(false)
      }

      // Set Question
      val question = (questionNumber + 1).toString() + " . " + questionList[questionNumber]
      practice_exam_question_txt.text = question
      // Set Progress text
      practice_exam_progress_txt.text = "${(questionNumber + 1)}/$totalElements"
      practice_exam_question_flow_txt.text = "${(questionNumber + 1)}/$totalElements"
      // Set Options
      practice_exam_option1_txt.text = option1List[questionNumber]
      practice_exam_option2_txt.text = option2List[questionNumber]
      practice_exam_option3_txt.text = option3List[questionNumber]
      practice_exam_option4_txt.text = option4List[questionNumber]
      // Set Answer
      val answer = if (category == Menus.CATEGORY_TAMIL_GK.value && position == 1) {
        "Correct Answer: " + getActualAnswersInString()[questionNumber]
      } else {
        resources.getString(R.string.right_answer) + getActualAnswersInString()[questionNumber]
      }

      practice_exam_answer_txt.text = answer

      // Set Explanation
      if (category == Menus.CATEGORY_TAMIL_GK.value && position == 1) {
        practice_exam_explanation_txt.text = "Explanation: " + splitParagraph(explanationList[questionNumber])
      } else {
        practice_exam_explanation_txt.text = "விளக்கம்: " + splitParagraph(explanationList[questionNumber])
      }

      // The same KATTAYA_TAMIL_INDEX test that decides whether parseData fills classList,
      // lessonList and subjectList, so these lists are read only when filled.
      if (intent.getIntExtra("KATTAYA_TAMIL_INDEX", -1) == 7) {
        practice_exam_class_txt.text = "வகுப்பு: " + getClassNameKattayaTamil(classList[questionNumber])
        practice_exam_lesson_txt.text = "பாடம்: " + lessonList[questionNumber]
        practice_exam_subject_txt.text = "அத்தியாயம்: " + subjectList[questionNumber]
      }

      // Keeps an open drawer's icons in step with reviewList.
      practice_exam_nav_drawer_List.adapter?.notifyDataSetChanged()

      practice_exam_review_mark_btn.setBackgroundResource(
        if (reviewList[questionNumber] == markedReview) {
          R.drawable.img_gt_study_exam_review_pressed
        } else if (category == Menus.CATEGORY_TAMIL_GK.value) {
          R.drawable.img_gk_exam_review
        } else if (category == Menus.CATEGORY_TAMIL_GENERAL.value) {
          R.drawable.img_gt_study_exam_review
        } else if (category == Menus.CATEGORY_VAO.value) {
          R.drawable.img_vao_review
        } else {
          R.drawable.img_kattaya_tamil_review
        }
      )

      // Passes the 1-based number, which registerUserProgress compares with the stored count.
      registerUserProgress(questionNumber + 1)
      // Clears any check left from the previous question before the saved answer, if there is one,
      // is checked.
      uncheckOptions()
      showSelectedAnswer(0)

      // parseData sizes userAnswerList to the parsed question count. An index past its end would
      // land in this catch, and the options would be left unchecked with the explanation hidden.
      try {
        showSelectedAnswer(userAnswerList[questionNumber])
        setExplanationVisible(questionNumber)
      } catch (e: Exception) {
      }
    }
  }

  /**
   * Only reveals, and only for a question with a recorded answer. Hiding is done by moveQuestions
   * and jumpToQuestion.
   */
  private fun setExplanationVisible(questionNumber: Int) {
    if (userAnswerList[questionNumber] > 0) {
      practice_exam_answer_txt.visibility = View.VISIBLE
      practice_exam_explanation_txt.visibility = View.VISIBLE

      if (category == Menus.CATEGORY_KATTAYA_TAMIL_PRACTICE.value) {
        handleVisibilityKattayaTamil(true)
      }
    }
  }

  /**
   * Shows or hides the class, subject and lesson rows together.
   */
  private fun handleVisibilityKattayaTamil(isVisible: Boolean) {
    practice_exam_class_txt.visibility = if (isVisible) View.VISIBLE else View.GONE
    practice_exam_subject_txt.visibility = if (isVisible) View.VISIBLE else View.GONE
    practice_exam_lesson_txt.visibility = if (isVisible) View.VISIBLE else View.GONE
  }

  /**
   * Splits on every period, drops trailing empty pieces, and rebuilds the text with a period after
   * each piece. Pieces at index 3, 6, 9 and so on also get a blank line after them, and such a
   * piece of five characters or fewer is left out. Example: "A.B.C.Dxxxxx.E" gives
   * "A.B.C.Dxxxxx.\n\nE.".
   */
  private fun splitParagraph(explanation: String): String {
    val array = explanation.split(Regex("\\.")).dropLastWhile { it.isEmpty() }.toTypedArray()
    val length = array.size
    var explain = ""
    for (i in 0 until length) {
      if (i % 3 == 0 && i != 0) {
        if (array[i].length > 5) {
          explain += "${array[i]}.\n\n"
        }
      } else {
        explain += array[i] + "."
      }
    }
    return explain
  }

  /**
   * Maps each answer number 1 to 4 to that question's option text; any other number leaves an
   * empty string. Example: answer 3 at index 5 gives option3List[5].
   */
  private fun getActualAnswersInString(): Array<String> {
    val size = actualAnswerList.size
    val actualAnswers = Array(size) { "" }
    for (i in 0 until size) {
      when (actualAnswerList[i]) {
        1 -> actualAnswers[i] = option1List[i]
        2 -> actualAnswers[i] = option2List[i]
        3 -> actualAnswers[i] = option3List[i]
        4 -> actualAnswers[i] = option4List[i]
      }
    }
    return actualAnswers
  }

  /**
   * Takes a 1-based question number. The bar moves by the distance times progressUnit: with 20
   * questions (unit 5), going from question 3 to 7 adds 20, the reverse jump removes 20, and
   * jumping to the current question leaves it. The answer views are hidden before setQuestion, so
   * an answered target shows its explanation again. An out-of-range number only shows a toast and
   * closes the drawer.
   */
  private fun jumpToQuestion(jumpCount: Int) {
    if (jumpCount > 0 && jumpCount <= questionList.size) {
      if (jumpCount > currentQuestion + 1) {
        pushProgressView(((jumpCount - (currentQuestion + 1)) * progressUnit), true)
      } else if (jumpCount < currentQuestion + 1) {
        pushProgressView((((currentQuestion + 1) - jumpCount) * progressUnit), false)
      }

      practice_exam_answer_txt.visibility = View.GONE
      practice_exam_explanation_txt.visibility = View.GONE
      practice_exam_class_txt.visibility = View.GONE
      practice_exam_lesson_txt.visibility = View.GONE
      practice_exam_subject_txt.visibility = View.GONE

      currentQuestion = jumpCount - 1
      setQuestion(currentQuestion)
      practice_exam_drawerLayout.closeDrawers()
    } else {
      Toast.makeText(this, "Question number '$jumpCount' not found...", Toast.LENGTH_LONG).show()
      practice_exam_drawerLayout.closeDrawers()
    }
  }

  /**
   * runOnUiThread runs the change at once when called on the main thread, as both click paths here
   * are.
   */
  private fun pushProgressView(progress: Float, isAddProgress: Boolean) {
    runOnUiThread {
      if (isAddProgress) {
        practice_exam_progress_view.addProgress(progress)
      } else {
        practice_exam_progress_view.removeProgress(progress)
      }
    }
  }

  /**
   * Checks option 1 to 4, while 0 or any other value unchecks all four. It does not uncheck the
   * others first, so callers clear before checking.
   */
  private fun showSelectedAnswer(selected: Int) {
    when (selected) {
      1 -> practice_exam_option1_txt.isChecked = true
      2 -> practice_exam_option2_txt.isChecked = true
      3 -> practice_exam_option3_txt.isChecked = true
      4 -> practice_exam_option4_txt.isChecked = true
      else -> uncheckOptions()
    }
  }

  private fun uncheckOptions() {
    practice_exam_option1_txt.isChecked = false
    practice_exam_option2_txt.isChecked = false
    practice_exam_option3_txt.isChecked = false
    practice_exam_option4_txt.isChecked = false
  }

  /**
   * With ads removed, the page is shown and the ad counts as shown. A loaded, unshown ad replaces
   * the page with the loading view and is shown, and the full-screen callbacks bring the page
   * back. In every other case the page is shown at once.
   */
  private fun showAd() {
    runOnUiThread {
      if (app.adsRemoved) {
        displayPageContent()
        isAdShown = true
      } else if (interstitialAdMob != null && !isAdShown) {
        showLoadingView()
        setCallBack()
        interstitialAdMob?.show(this)
        isAdShown = true
      } else {
        displayPageContent()
      }
    }
  }

  /**
   * Registered just before show, so these callbacks belong to the ad about to appear.
   */
  private fun setCallBack() {
    interstitialAdMob?.setFullScreenContentCallback(object : FullScreenContentCallback() {
      // When the ad fails to show, the page is brought back as when the ad is dismissed, so it is
      // not left on the loading view.
      override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
        adLoadingInProgress = false
        if (!firstPageLoaded) {
          handleFirstTimeLoading()
        }
        displayPageContent()
      }

      override fun onAdShowedFullScreenContent() {
        // Dropping the reference means showAd cannot show this ad a second time.
        interstitialAdMob = null
      }

      override fun onAdDismissedFullScreenContent() {
        displayPageContent()
      }
    })
  }

  /**
   * The flag is set before the request so handleFirstTimeLoading holds the first page until a load
   * callback clears it.
   */
  private fun prepareAds() {
    runOnUiThread {
      adLoadingInProgress = true
      prepareAdMob()
    }
  }

  /**
   * Either callback clears adLoadingInProgress and, if the first page is still waiting, calls
   * handleFirstTimeLoading again. After a failure, showAd finds no ad and reveals the page.
   */
  private fun prepareAdMob() {
    val adRequest = AdRequest.Builder().build()

    InterstitialAd.load(this, adIdInterstitial, adRequest, object : InterstitialAdLoadCallback() {
      override fun onAdFailedToLoad(adError: LoadAdError) {
        log(adError.message)
        interstitialAdMob = null
        adLoadingInProgress = false
        if (!firstPageLoaded) {
          handleFirstTimeLoading()
        }
      }

      override fun onAdLoaded(interstitialAd: InterstitialAd) {
        log("Ad was loaded.")
        this@PracticeActivity.interstitialAdMob = interstitialAd
        adLoadingInProgress = false
        if (!firstPageLoaded) {
          handleFirstTimeLoading()
        }
      }
    })
  }

  /**
   * Gate for the first reveal, called from setQuestion and from both load callbacks while
   * firstPageLoaded is false. It goes on to showAd only once the ad request has ended and no
   * orientation change is pending.
   */
  private fun handleFirstTimeLoading() {
    if (!adLoadingInProgress && !isOrientationChanged) {
      showAd()
    }
  }

  /**
   * Hides the question layout and the drawer behind the loading layout while the interstitial is
   * up; displayPageContent reverses all three.
   */
  private fun showLoadingView() {
    practice_exam_root_layout.visibility = View.GONE
    practice_exam_nav_drawer.visibility = View.GONE
    practice_exam_loading_layout.visibility = View.VISIBLE
  }

  /**
   * Undoes showLoadingView and marks the first page as loaded, which ends the first-load gate in
   * setQuestion and in the load callbacks.
   */
  private fun displayPageContent() {
    practice_exam_loading_layout.visibility = View.GONE
    practice_exam_root_layout.visibility = View.VISIBLE
    practice_exam_nav_drawer.visibility = View.VISIBLE

    firstPageLoaded = true
  }

  /**
   * Click handler for Previous, with any other view treated as Next; it stops with a toast at
   * either end. The answer views are hidden after setQuestion, so moving to an answered question
   * keeps its answer and explanation hidden while its option stays checked.
   */
  fun moveQuestions(view: View) {
    var anim: Animation? = null
    val canShow: Boolean
    when (view.id) {
      R.id.practice_exam_previous_btn -> {
        if (currentQuestion != 0) {
          currentQuestion--
          anim = AnimationUtils.loadAnimation(applicationContext, R.anim.flip_in_right)
          pushProgressView(progressUnit, false)
          canShow = true
        } else {
          canShow = false
          Toast.makeText(this, "You are at starting of the exam", Toast.LENGTH_SHORT).show()
        }
      }

      else -> {
        if (currentQuestion + 1 < questionList.size) {
          currentQuestion++
          anim = AnimationUtils.loadAnimation(applicationContext, R.anim.flip_in_left)
          pushProgressView(progressUnit, true)
          canShow = true
        } else {
          canShow = false
          Toast.makeText(this, "You are at end of the exam", Toast.LENGTH_SHORT).show()
        }
      }
    }
    if (canShow) {
      practice_exam_layout_container.startAnimation(anim)
      setQuestion(currentQuestion)
      practice_exam_answer_txt.visibility = View.GONE
      practice_exam_explanation_txt.visibility = View.GONE
      practice_exam_class_txt.visibility = View.GONE
      practice_exam_lesson_txt.visibility = View.GONE
      practice_exam_subject_txt.visibility = View.GONE

      if (category == Menus.CATEGORY_KATTAYA_TAMIL_PRACTICE.value) {
        handleVisibilityKattayaTamil(false)
      }
    }
  }

  /**
   * Click handler for the four options. It colors the tapped option by correctness, records its
   * number, marks the question answered (replacing markedReview) and reveals the answer and
   * explanation. A view that is not an option records 0. Each tap colors only the tapped option,
   * so earlier colors stay until setQuestion resets them.
   */
  fun selectAnswer(view: View) {
    val answer = actualAnswerList[currentQuestion]
    val user: Int
    when (view.id) {
      R.id.practice_exam_option1_txt -> {
        user = 1
        practice_exam_option1_txt.setTextColor(
          ContextCompat.getColor(this, if (answer == 1) R.color.colorPothuTamilAnswer else R.color.colorWrongAnswer)
        )
      }

      R.id.practice_exam_option2_txt -> {
        user = 2
        practice_exam_option2_txt.setTextColor(
          ContextCompat.getColor(this, if (answer == 2) R.color.colorPothuTamilAnswer else R.color.colorWrongAnswer)
        )
      }

      R.id.practice_exam_option3_txt -> {
        user = 3
        practice_exam_option3_txt.setTextColor(
          ContextCompat.getColor(this, if (answer == 3) R.color.colorPothuTamilAnswer else R.color.colorWrongAnswer)
        )
      }

      R.id.practice_exam_option4_txt -> {
        user = 4
        practice_exam_option4_txt.setTextColor(
          ContextCompat.getColor(this, if (answer == 4) R.color.colorPothuTamilAnswer else R.color.colorWrongAnswer)
        )
      }

      else -> user = 0
    }

    userAnswerList[currentQuestion] = user

    // Unchecks all four, then checks only the tapped option.
    showSelectedAnswer(0)
    showSelectedAnswer(user)
    reviewList[currentQuestion] = answered
    practice_exam_answer_txt.visibility = View.VISIBLE
    practice_exam_explanation_txt.visibility = View.VISIBLE
    practice_exam_class_txt.visibility = View.VISIBLE
    practice_exam_lesson_txt.visibility = View.VISIBLE
    practice_exam_subject_txt.visibility = View.VISIBLE

    if (category == Menus.CATEGORY_KATTAYA_TAMIL_PRACTICE.value) {
      handleVisibilityKattayaTamil(true)
    }
  }

  /**
   * Appends one entry per element of the 'data' array to each parallel list. For the Kattaya Tamil
   * practice category, only elements whose className equals classIndex are kept, or all of them
   * when classIndex is 0. Answers go through Integer.parseInt, which throws on a non-numeric
   * value. It ends by sizing userAnswerList, showing currentQuestion and setting progressUnit.
   */
  private fun parseData(rootObject: JSONObject) {
    val dataArray = rootObject.getJSONArray("data")
    val arraySize = dataArray.length()

    for (i in 0 until arraySize) {
      val jsonObject = dataArray.getJSONObject(i)
      if (category == Menus.CATEGORY_KATTAYA_TAMIL_PRACTICE.value) {
        if (classIndex == jsonObject.getInt("className") || classIndex == 0) {
          questionList.add(jsonObject.getString("question"))
          option1List.add(jsonObject.getString("option1"))
          option2List.add(jsonObject.getString("option2"))
          option3List.add(jsonObject.getString("option3"))
          option4List.add(jsonObject.getString("option4"))

          if (intent.getIntExtra("KATTAYA_TAMIL_INDEX", -1) == 7) {
            subjectList.add(jsonObject.getString("subject"))
            lessonList.add(jsonObject.getString("lesson"))
            classList.add(jsonObject.getInt("className"))
          }

          var explanation = jsonObject.getString("explanation")
          explanation = explanation.replace("~~~~", "")
          explanationList.add(explanation)
          val answer = jsonObject.getString("answer")
          actualAnswerList.add(Integer.parseInt(answer))

          // Pads only, so review states restored in onCreate or from the bundle keep their places.
          if (reviewList.size < questionList.size) {
            reviewList.add(notAnswered)
          }
        }
      } else {
        questionList.add(jsonObject.getString("question"))
        option1List.add(jsonObject.getString("option1"))
        option2List.add(jsonObject.getString("option2"))
        option3List.add(jsonObject.getString("option3"))
        option4List.add(jsonObject.getString("option4"))
        var explanation = jsonObject.getString("explanation")
        explanation = explanation.replace("~~~~", "")
        explanationList.add(explanation)
        val answer = jsonObject.getString("answer")
        actualAnswerList.add(Integer.parseInt(answer))

        if (reviewList.size < questionList.size) {
          reviewList.add(notAnswered)
        }
      }
    }

    // When resuming, QUESTION_NUMBER from the intent replaces currentQuestion, including a value
    // restored from the bundle.
    if (isCallFromResumeStudy) {
      currentQuestion = intent.getIntExtra("QUESTION_NUMBER", 0)
    }
    // One answer slot per parsed question, keeping any answers already given.
    userAnswerList = userAnswerList.copyOf(questionList.size)

    setQuestion(currentQuestion)
    // With no parsed questions, setQuestion shows nothing and this float division gives Infinity
    // instead of throwing.
    progressUnit = 100f / questionList.size.toFloat()
  }

  private fun setOptionsColor(color: Int) {
    practice_exam_option1_txt.setTextColor(ContextCompat.getColor(this, color))
    practice_exam_option2_txt.setTextColor(ContextCompat.getColor(this, color))
    practice_exam_option3_txt.setTextColor(ContextCompat.getColor(this, color))
    practice_exam_option4_txt.setTextColor(ContextCompat.getColor(this, color))
  }

  /**
   * Stores a count under fileName that rises by one whenever a shown question number exceeds it.
   * Example: with 3 stored, showing question 10 stores 4, not 10, and showing question 2 leaves 3.
   */
  private fun registerUserProgress(questionNumber: Int) {
    val editor = preferences.edit()
    if (questionNumber > preferences.getInt(fileName, 0)) {
      editor.putInt(fileName, preferences.getInt(fileName, 0) + 1)
      editor.apply()
    }
  }

  /**
   * A back press with the drawer open only closes the drawer. Otherwise the review string is saved
   * before the activity finishes.
   */
  override fun onBackPressed() {
    if (practice_exam_drawerLayout.isDrawerOpen(Gravity.LEFT)) {
      practice_exam_drawerLayout.closeDrawers()
    } else {
      if (category != Menus.CATEGORY_KATTAYA_TAMIL_PRACTICE.value) {
        app.saveStudyReview(fileName, getReviewString())
      }
      super.onBackPressed()
    }
  }

  /**
   * Saves again so the review states are kept on any exit, not only a back press. The Kattaya
   * Tamil practice category is skipped here as well.
   */
  override fun onDestroy() {
    if (category != Menus.CATEGORY_KATTAYA_TAMIL_PRACTICE.value) {
      app.saveStudyReview(fileName, getReviewString())
    }
    super.onDestroy()
  }

  /**
   * Joins the states with '~~' back to front, then reverses the characters to restore list order.
   * Each state is one digit, so [0, 1, 2] builds "2~~1~~0", which reverses to "0~~1~~2". An empty
   * list gives an empty string, which onCreate treats as nothing saved.
   */
  private fun getReviewString(): String {
    val size = reviewList.size
    var review = ""
    for (i in 0 until size) {
      review = reviewList[i].toString() + if (i == 0) "" else "~~$review"
    }
    return review.reversed()
  }

  /**
   * Writes a last-study record of nine fields joined by '~~~~', in this order: "1", fileName,
   * currentQuestion, the QUESTION_COUNT extra (-1 when absent), LEVEL, TOPIC, -1, category and
   * totalQuestions. A missing TOPIC is written as the text null. A reader splitting on the same
   * separator depends on this order.
   */
  override fun onPause() {
    super.onPause()
    app.setLastStudy(
      "1" +
      "~~~~" +
      fileName +
      "~~~~" +
      currentQuestion +
      "~~~~" +
      intent.getIntExtra("QUESTION_COUNT", -1) +
      "~~~~" +
      intent.getIntExtra("LEVEL", 0) +
      "~~~~" +
      intent.getStringExtra("TOPIC") +
      "~~~~" +
      (-1).toString() +
      "~~~~" +
      category +
      "~~~~" +
      totalQuestions)
  }

}
