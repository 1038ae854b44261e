/*
 * Shows a bundled JSON list of short text snippets five at a time, with page buttons, a progress
 * bar, a drawer of per-page review marks, a font size cycle and an orientation toggle. onCreate
 * picks the asset and theme from the intent's category and position, restores saved review marks
 * and starts an interstitial load, then posts parseData, which fills snippetList and hands off to
 * setSnippets. setSnippets decides between showing the ad and revealing the page, and
 * handleFirstTimeLoading waits until both the page and the ad load have finished. Review marks are
 * saved as a "~~"-joined string when leaving.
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.tnpsc.views.ProgressFlowView
import org.json.JSONObject
import kotlin.math.ceil

class SnippetsActivity : AppCompatActivity() {
	private val app: TnpscApplication by lazy { application as TnpscApplication }
	private lateinit var firebaseAnalytics: FirebaseAnalytics
	private lateinit var preferences: SharedPreferences
	/**
	 * True when this screen follows an orientation switch; it skips the ad, and setSnippets clears
	 * it after revealing the page.
	 */
	private var isOrientationChanged = false
	private var category = 0
	private var position = 0
	/**
	 * Starts at 5 for the first page, moves in steps of five with navigation and is saved under
	 * "CURRENT_QUESTION" across recreation.
	 */
	private var snippetCount = 5
	/**
	 * Status of a page the reader marked; the drawer draws it with the marked-review circle.
	 */
	private val markedReview = 2
	private var notAnswered = 0
	private var currentScreenOrientation = -1
	private var isPortrait = true
	/**
	 * Number of pages of five, rounded up: 12 snippets give 3.
	 */
	private var snippetPageCount =0
	private lateinit var snippetList : ArrayList<String>
	/**
	 * True from prepareAds until a load callback fires, so handleFirstTimeLoading does not show
	 * the ad before the load has an outcome.
	 */
	private var adLoadingInProgress = false
	/**
	 * Set once the page or the ad loading view has been revealed; after that the load callbacks no
	 * longer call handleFirstTimeLoading and setSnippets treats each call as a later page.
	 */
	private var firstPageLoaded = false
	private var interstitialAdMob: InterstitialAd? = null
	private var subTitleText = ""
	/**
	 * Zero-based index of the page on screen, also used as the index into reviewList.
	 */
	private var pageNumber = 0
	/**
	 * Share of the progress bar for one page, 100 divided by the page count: 3 pages give about
	 * 33.3.
	 */
	private var progressUnit = 0f
	/**
	 * One status per page, notAnswered or markedReview, in page order.
	 */
	private val reviewList: MutableList<Int> = ArrayList()
	/**
	 * Set once setSnippets has run, which handleFirstTimeLoading needs before it shows an ad.
	 */
	private var pageLoaded = false
	private var viewArticleDefaultFontSize = 0f
	private var fileName = ""
	private var downloadPath = ""
	/**
	 * Whether the interstitial has been shown; kept across recreation so rotating does not show it
	 * again.
	 */
	private var isAdShown = false

	@SuppressLint("SourceLockedOrientationActivity")
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_snippets1)
		firebaseAnalytics = FirebaseAnalytics.getInstance(this)
		preferences = getSharedPreferences("sylanix", Context.MODE_PRIVATE)
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
		downloadPath = "${filesDir.absolutePath}/icons/"

		snippetList = ArrayList()

		category = intent.getIntExtra("CATEGORY", 0)
		position = intent.getIntExtra("POSITION", 0)
		// The category decides the asset file, theme, title list and icon set; school books share
		// one file, while snippets use one file per position.
		if (category == Menus.CATEGORY_SCHOOL_BOOKS.value) {
			setSchoolBooksIcons()
			setTheme(R.style.schoolBooksDescribedTheme)
			fileName = "school_books_data/data.json"
			subTitleText = resources.getStringArray(R.array.school_books)[position]
			setStatusBarColor(R.color.schoolBooks)

		} else if (category == Menus.CATEGORY_SNIPPETS.value) {
			setSnippetsIcons()
			setTheme(R.style.sindhanaigalDescribedTheme)
			fileName = "snippets_data/data$position.json"
			subTitleText = resources.getStringArray(R.array.snippets_categories)[position]
			setStatusBarColor(R.color.sindhanaigal)
		}

		
		findViewById<DrawerLayout>(R.id.snippets_exam_drawerLayout).addDrawerListener(
            ActionBarDrawerToggle(
				this,
				findViewById<DrawerLayout>(R.id.snippets_exam_drawerLayout),
				R.string.app_name,
				R.string.app_name
			)
        )
		// Refreshes the drawer list so it shows the current marks before opening it.
		findViewById<ImageView>(R.id.snippets_exam_review_btn).setOnClickListener {
            findViewById<RecyclerView>(R.id.snippets_exam_nav_drawer_List).adapter?.notifyDataSetChanged()
            findViewById<DrawerLayout>(R.id.snippets_exam_drawerLayout).openDrawer(GravityCompat.START)
        }
		// Toggles the current page between marked and not answered, switching the button to the
		// pressed or plain image for the category.
		findViewById<ImageView>(R.id.snippets_exam_review_mark_btn).setOnClickListener {
			if (reviewList[pageNumber] ==markedReview) {
				reviewList[pageNumber] = notAnswered
				findViewById<ImageView>(R.id.snippets_exam_review_mark_btn).setBackgroundResource(if (category==Menus.CATEGORY_SCHOOL_BOOKS.value) R.drawable.btn_school_books_review else R.drawable.img_snippets_review)
			} else {
				reviewList[pageNumber] = markedReview
				findViewById<ImageView>(R.id.snippets_exam_review_mark_btn).setBackgroundResource(if (category==Menus.CATEGORY_SCHOOL_BOOKS.value) R.drawable.img_gt_study_exam_review_pressed else R.drawable.img_snippets_review_pressed)
			}
		}
		// Cycles the font offset in steps of 2: starting from 0 it goes 2, 4, then wraps to -4,
		// -2, 0; the value is stored in the app before refreshSize applies it.
		findViewById<View>(R.id.snippets_exam_font_resize_btn).setOnClickListener {
			var newSize = app.getExamFontSize();
			if (newSize >= -4 && newSize < 4) {
				newSize += 2f;
			} else
				if (newSize == 4f) {
					newSize = -4f;
				}
			app.saveExamFontSize(newSize);
			refreshSize();
		}

		// This toggle is tied to the toolbar and rebuilds the drawer adapter on each open, so the
		// list reflects the latest reviewList.
		val drawerToggle: ActionBarDrawerToggle = object: ActionBarDrawerToggle(this, findViewById<DrawerLayout>(R.id.snippets_exam_drawerLayout), findViewById<Toolbar>(R.id.snippets_exam_toolbar), R.string.app_name, R.string.app_name) {
			override fun onDrawerOpened(drawerView: View) {
				prepareDrawerList()
				super.onDrawerOpened(drawerView)
			}
		}
		drawerToggle.setDrawerIndicatorEnabled(true)
		findViewById<DrawerLayout>(R.id.snippets_exam_drawerLayout).addDrawerListener(drawerToggle)
		drawerToggle.syncState()

		// A saved string such as "0~~2~~0" becomes the statuses [0, 2, 0], one per page; parseData
		// adds defaults only when this string is empty.
		if (app.getSnippetsReview(category, position).length > 0) {
			val reviewNumbers =  app.getSnippetsReview(category, position).split("~~").toTypedArray()
			for (i in reviewNumbers.indices) {
				reviewList.add(reviewNumbers[i].toInt())
			}
		}
		// Both values live in the app object, so they outlast this activity instance.
		isOrientationChanged = app.isOrientationChanged()
		isPortrait = app.getCurrentOrientation()

		// prepare ads
		if (!app.adsRemoved) {
			prepareAds()
		}
		// move to landscape mode automatically based on device orientation
		if (!isPortrait && requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
			isOrientationChanged = true
			app.setOrientationChanged(true)
		}
		// When the flag is set or the saved state is restored, the data is not loaded here;
		// onRestoreInstanceState parses it from the saved state instead.
		if (!isOrientationChanged && savedInstanceState == null) {
			val insStream = assets.open(fileName)
			val jsonData = insStream.bufferedReader().use { it.readText() }
			// Parsing is posted to the main looper, so it runs after onCreate has returned rather
			// than inside it.
			Handler(Looper.myLooper()!!).post {
				parseData(JSONObject(jsonData))
			}
		}
		findViewById<ImageView>(R.id.snippets_exam_orientation_btn).setOnClickListener { showCurrentOrientation() }
	}

	/**
	 * An unspecified request (-1) is resolved from the current configuration. Portrait switches to
	 * landscape; landscape goes to portrait if nothing was requested, otherwise back to
	 * unspecified. The app stores true for portrait, and the changed flag makes the next
	 * setSnippets reveal the page without an ad.
	 */
	private fun showCurrentOrientation() {
		currentScreenOrientation = requestedOrientation
		if (currentScreenOrientation == -1) {
			currentScreenOrientation = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
		}
		when (currentScreenOrientation) {
			ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> {
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				app.setCurrentOrientation(false)
			}
			ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> {
				requestedOrientation = if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
				app.setCurrentOrientation(true)
			}
		}
		app.setOrientationChanged(true)
	}

	/**
	 * Only the position and ad state are saved; the snippet text is reread from the asset on
	 * restore.
	 */
	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putInt("CURRENT_QUESTION", snippetCount)
		outState.putInt("SNIPPETS_PAGE_COUNT", snippetPageCount)
		outState.putInt("PAGE_NUMBER", pageNumber)
		outState.putBoolean("IS_ADS_SHOWN", isAdShown)
	}

	override fun onRestoreInstanceState(savedInstanceState: Bundle) {
		super.onRestoreInstanceState(savedInstanceState)
		snippetCount = savedInstanceState.getInt("CURRENT_QUESTION")
		snippetPageCount = savedInstanceState.getInt("SNIPPETS_PAGE_COUNT")
		pageNumber = savedInstanceState.getInt("PAGE_NUMBER")
		isAdShown = savedInstanceState.getBoolean("IS_ADS_SHOWN")
		log(snippetCount.toString())
		// snippetList is not in the bundle, so it is rebuilt from the asset; parseData is posted
		// and runs after this method returns.
		val insStream = assets.open(fileName)
		val jsonData = insStream.bufferedReader().use { it.readText() }
		Handler(Looper.myLooper()!!).post {
			parseData(JSONObject(jsonData), true)
		}
		// Computed here from the restored page count because parseData, which would also set it,
		// has only been posted.
		progressUnit = (100 / (snippetPageCount.toFloat())) 
		// The pages before the restored one; parseData adds the unit for the page itself.
		pushProgressView(progressUnit * pageNumber, true)
	}

	/**
	 * Matches the mark button to the current page after moving; a marked page gets the snippets
	 * pressed image whatever the category.
	 */
	private fun setReviewBtn () {
		if (reviewList[pageNumber] == markedReview) {
			findViewById<ImageView>(R.id.snippets_exam_review_mark_btn).setBackgroundResource(R.drawable.img_snippets_review_pressed)
		} else {
			findViewById<ImageView>(R.id.snippets_exam_review_mark_btn).setBackgroundResource(if (category == Menus.CATEGORY_SCHOOL_BOOKS.value) R.drawable.btn_school_books_review else R.drawable.img_snippets_review)
		}
	}

	private fun setSnippetsIcons() {
		findViewById<ImageView>(R.id.snippets_exam_font_resize_btn).background = ResourcesCompat.getDrawable(resources, R.drawable.btn_snippets_font_increase, null)
		findViewById<ImageView>(R.id.snippets_exam_orientation_btn).background = ResourcesCompat.getDrawable(resources, R.drawable.img_snippets_orientation, null)
		findViewById<ImageView>(R.id.snippets_exam_review_mark_btn).background = ResourcesCompat.getDrawable(resources, R.drawable.img_snippets_review, null)
		findViewById<ImageView>(R.id.snippets_exam_review_btn).background = ResourcesCompat.getDrawable(resources, R.drawable.img_snippets_drawer, null)
		findViewById<TextView>(R.id.snippets_exam_previous_btn).background = ResourcesCompat.getDrawable(resources, R.drawable.btn_progress_snippets_oval_corner, null)
		findViewById<TextView>(R.id.snippets_exam_next_btn).background = ResourcesCompat.getDrawable(resources, R.drawable.btn_progress_snippets_oval_corner, null)
		findViewById<ProgressFlowView>(R.id.snippets_exam_progress_view).background = ResourcesCompat.getDrawable(resources, R.drawable.btn_progress_snippets_oval_corner, null)
		findViewById<TextView>(R.id.snippets_exam_title_txt).setTextColor(ContextCompat.getColor(this,R.color.sindhanaigalDark))
		findViewById<TextView>(R.id.snippets_exam_progress_txt).setTextColor(ContextCompat.getColor(this,R.color.sindhanaigalDark))
	}

	/**
	 * TextView.textSize reads in pixels but the setter takes sp, so the first line's size is
	 * converted before the stored offset is added, and the sum is applied to all five lines.
	 */
	private fun refreshSize() {
		val customizedSize = app.getExamFontSize();
		viewArticleDefaultFontSize = pixelsToSp(this, findViewById<TextView>(R.id.snippets_snippets1_txt).textSize)
		findViewById<TextView>(R.id.snippets_snippets1_txt).textSize = viewArticleDefaultFontSize + customizedSize;
		findViewById<TextView>(R.id.snippets_snippets2_txt).textSize = viewArticleDefaultFontSize + customizedSize;
		findViewById<TextView>(R.id.snippets_snippets3_txt).textSize = viewArticleDefaultFontSize + customizedSize;
		findViewById<TextView>(R.id.snippets_snippets4_txt).textSize = viewArticleDefaultFontSize + customizedSize;
		findViewById<TextView>(R.id.snippets_snippets5_txt).textSize = viewArticleDefaultFontSize + customizedSize;
	}

	private fun setSchoolBooksIcons() {
		findViewById<ImageView>(R.id.snippets_exam_font_resize_btn).background = ResourcesCompat.getDrawable(resources, R.drawable.btn_school_books_font_increase, null)
		findViewById<ImageView>(R.id.snippets_exam_review_mark_btn).background = ResourcesCompat.getDrawable(resources, R.drawable.btn_school_books_review, null)
		findViewById<ImageView>(R.id.snippets_exam_review_btn).background = ResourcesCompat.getDrawable(resources, R.drawable.btn_school_books_drawer, null)
		findViewById<ImageView>(R.id.snippets_exam_orientation_btn).background = ResourcesCompat.getDrawable(resources, R.drawable.btn_school_books_orientation, null)
		findViewById<TextView>(R.id.snippets_exam_previous_btn).background = ResourcesCompat.getDrawable(resources, R.drawable.btn_progress_school_oval_corner, null)
		findViewById<TextView>(R.id.snippets_exam_next_btn).background = ResourcesCompat.getDrawable(resources, R.drawable.btn_progress_school_oval_corner, null)
		findViewById<ProgressFlowView>(R.id.snippets_exam_progress_view).background = ResourcesCompat.getDrawable(resources, R.drawable.btn_progress_school_oval_corner, null)
		findViewById<TextView>(R.id.snippets_exam_title_txt).setTextColor(ContextCompat.getColor(this,R.color.schoolBooks))
	}

	/**
	 * A new adapter over reviewList is installed on each open; tapping a row's image jumps to that
	 * page, turning the zero-based row into a one-based page number.
	 */
	private fun prepareDrawerList() {
        findViewById<RecyclerView>(R.id.snippets_exam_nav_drawer_List).adapter = object : RecyclerView.Adapter<ExamOnlineViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup,viewType: Int): ExamOnlineViewHolder {
                val rootView = LayoutInflater.from(this@SnippetsActivity).inflate(R.layout.view_online_exam_drawer, parent, false)
                return ExamOnlineViewHolder(rootView)
            }

            override fun onBindViewHolder(holder: ExamOnlineViewHolder, position: Int) {
                holder.setData(position, reviewList[position])
                holder.reviewImage?.setOnClickListener {
                    jumpToPage(position + 1)
                }
            }

            override fun getItemCount(): Int = reviewList.size
        }
        setScrollPosition();
    }

	/**
	 * Scrolls to the current page's row after 250 ms, on a later pass of the main loop.
	 */
	private fun setScrollPosition() {
        findViewById<RecyclerView>(R.id.snippets_exam_nav_drawer_List).postDelayed({
            findViewById<RecyclerView>(R.id.snippets_exam_nav_drawer_List).smoothScrollToPosition(pageNumber)
        }, 250);
    }

	/**
	 * Draws one drawer row: the one-based page number and a circle for the status, the answered
	 * image for 0 and the marked image for 2; other values leave the image unchanged.
	 */
	class ExamOnlineViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        private val questionNoTxt: TextView? = rootView.findViewById(R.id.view_online_exam_question_txt)
        var reviewImage: ImageView? = rootView.findViewById(R.id.view_online_exam_question_img)
        fun setData(position: Int, reviewStatus: Int) {
            questionNoTxt?.text = (position + 1).toString()
            when (reviewStatus) {
                0 -> {
                    reviewImage?.setImageResource(R.drawable.btn_answered_circle)
                }
                2 -> {
                    reviewImage?.setImageResource(R.drawable.btn_marked_review_circle)
                }
            } 
        }
    }

	/**
	 * Runs on the UI thread; the amount passed is always a multiple of progressUnit.
	 */
	private fun pushProgressView(progress: Float, isAddProgress: Boolean) {
		runOnUiThread {
			if (isAddProgress) {
				findViewById<ProgressFlowView>(R.id.snippets_exam_progress_view).addProgress(progress)
			} else {
				findViewById<ProgressFlowView>(R.id.snippets_exam_progress_view).removeProgress(progress)
			}
		}
	}

	private fun parseData(rootObject: JSONObject, isFromOnCreate: Boolean = true) {
		// School books keep only entries whose "id" equals position; snippets take every entry in
		// their per-position file.
		val snippetArray = rootObject.getJSONArray(if (category == Menus.CATEGORY_SCHOOL_BOOKS.value) "schoolbooks" else "snippets")
		var i = 0
		while (i < snippetArray.length()) {
			val snippetObject = snippetArray.getJSONObject(i)
			if (snippetObject.has("id") && snippetObject.get("id") == position) {
				snippetList.add(snippetObject.getString("snippet"))
			}else if(category == Menus.CATEGORY_SNIPPETS.value) {
				snippetList.add(snippetObject.getString("snippet"))
			}
			i++
		}
		// Rounds up so a partial last page counts: 12 snippets give ceil(2.4) = 3 pages.
		snippetPageCount = ceil(snippetList.size.toDouble() / 5).toInt()
		if(!isFromOnCreate) {
			snippetCount = if (category == Menus.CATEGORY_SCHOOL_BOOKS.value)
				app.getLastBookSnippet(position)
			else
				app.getLastGeneralSnippet(position)
		}
		// Defaults are added only when no review string was saved; otherwise onCreate has already
		// filled reviewList.
		for (ins in 0 until snippetPageCount) {
			if (app.getSnippetsReview(category, position).length == 0) reviewList.add(notAnswered)
		}
		setSnippets(snippetCount)
		// The current page's share is pushed here; navigation adds or removes one unit per page
		// after that.
		progressUnit = (100 / (snippetPageCount.toFloat())) 
		pushProgressView(progressUnit, true)
	}

	/**
	 * With ads on, the first call goes through handleFirstTimeLoading and later calls try showAd
	 * until one ad has been shown. After an orientation switch the page is revealed directly and
	 * the flag is cleared in both places, so the next call follows the normal path.
	 */
	private fun setSnippets(snippetCount: Int) {
		try {
			pageLoaded = true
			if (!isOrientationChanged) {
				if (app.adsRemoved) {
					displayPageContent()
				} else {
					if (firstPageLoaded) {
						if (!isAdShown) showAd() else displayPageContent()
					} else handleFirstTimeLoading()
				}
			} else {
				displayPageContent()
				isOrientationChanged = false
				app.setOrientationChanged(false)
			}
			// snippetCount is one past the last snippet on the page, so the page shows indices
			// snippetCount-5 through snippetCount-1. With fewer than five snippets the missing
			// lines stay empty.
			findViewById<TextView>(R.id.snippets_snippets1_txt).text =
				snippetList.getOrNull(snippetCount-5)?.let { "* $it" }
			findViewById<TextView>(R.id.snippets_snippets2_txt).text =
				snippetList.getOrNull(snippetCount-4)?.let { "* $it" }
			findViewById<TextView>(R.id.snippets_snippets3_txt).text =
				snippetList.getOrNull(snippetCount-3)?.let { "* $it" }
			findViewById<TextView>(R.id.snippets_snippets4_txt).text =
				snippetList.getOrNull(snippetCount-2)?.let { "* $it" }
			findViewById<TextView>(R.id.snippets_snippets5_txt).text =
				snippetList.getOrNull(snippetCount-1)?.let { "* $it" }
			// The label is the one-based page derived from snippetCount: 12 gives ceil(2.4) = 3,
			// shown as "3 / 3".
			findViewById<TextView>(R.id.snippets_exam_question_flow_txt).text = ceil(snippetCount.toDouble() / 5).toInt().toString() + " / " + "$snippetPageCount"
			findViewById<TextView>(R.id.snippets_exam_progress_txt).text = ceil(snippetCount.toDouble() / 5).toInt().toString() + " / " + "$snippetPageCount"
			findViewById<TextView>(R.id.snippets_exam_title_txt).text = subTitleText
			// getOrNull leaves the button unmarked when reviewList has no entry for this page.
			findViewById<ImageView>(R.id.snippets_exam_review_mark_btn).setBackgroundResource(if (reviewList.getOrNull(pageNumber) == markedReview) R.drawable.img_snippets_review_pressed else if (category==Menus.CATEGORY_SCHOOL_BOOKS.value) R.drawable.btn_school_books_review else R.drawable.img_snippets_review)
		} catch (ex: Exception) {
		}
	}

	/**
	 * The loading view hides the page while the ad is up; the callbacks reveal it again when the
	 * ad is dismissed or fails to show.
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
	 * Once the ad has shown, its reference is dropped, so the same ad object is not shown again.
	 */
	private fun setCallBack() {
		interstitialAdMob?.setFullScreenContentCallback(object : FullScreenContentCallback() {
			override fun onAdDismissedFullScreenContent() {
				displayPageContent()
			}

			// A failed show clears the loading state and reveals the page, so the reader is not
			// left on the loading view.
			override fun onAdFailedToShowFullScreenContent(adError: AdError) {
				adLoadingInProgress = false
				if (!firstPageLoaded) {
					handleFirstTimeLoading()
				}
				displayPageContent()
			}

			override fun onAdShowedFullScreenContent() {
				interstitialAdMob = null
			}
		})
	}

	private fun prepareAds() {
		runOnUiThread {
			adLoadingInProgress = true
			prepareAdMob()
		}
	}

	/**
	 * Either outcome clears adLoadingInProgress and, if nothing has been revealed yet, lets
	 * handleFirstTimeLoading try the first display; a failure leaves interstitialAdMob null, so
	 * showAd reveals the page instead.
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
				interstitialAdMob = interstitialAd
				adLoadingInProgress = false
				if (!firstPageLoaded) {
					handleFirstTimeLoading()
				}
			}
		})
	}

	/**
	 * Reached from both setSnippets and the ad load callbacks; it acts only when both have
	 * finished, so whichever comes last triggers showAd.
	 */
	private fun handleFirstTimeLoading() {
		if (pageLoaded && !adLoadingInProgress && !isOrientationChanged) {
			showAd()
		}
	}

	private fun displayPageContent() {
		findViewById<ConstraintLayout>(R.id.snippets_exam_root_layout).visibility = View.VISIBLE
		findViewById<LinearLayout>(R.id.snippets_exam_nav_drawer).visibility = View.VISIBLE
		findViewById<RelativeLayout>(R.id.snippets_exam_loading_layout).visibility = View.GONE
		firstPageLoaded = true
	}

	/**
	 * Also sets firstPageLoaded, so load callbacks arriving while the ad is up do not start a
	 * second display.
	 */
	private fun showLoadingView() {
		findViewById<ConstraintLayout>(R.id.snippets_exam_root_layout).visibility = View.GONE
		findViewById<LinearLayout>(R.id.snippets_exam_nav_drawer).visibility = View.GONE
		findViewById<RelativeLayout>(R.id.snippets_exam_loading_layout).visibility = View.VISIBLE
		firstPageLoaded = true
	}

	/**
	 * Handles both page buttons by view id. With 12 snippets, next from snippetCount 5 gives 10
	 * (indices 5 to 9), next again gives 15, clamped to 12, so the last page shows indices 7 to 11
	 * and overlaps the one before; previous from there resets to (1+1)*5 = 10. With fewer than
	 * five snippets the outer checks fail and the buttons do nothing.
	 */
	fun moveQuestions(view: View) {
		if (snippetCount >= 5) {
			if (snippetCount <= snippetList.size) {
					when (view.id) {
						R.id.snippets_exam_next_btn -> {
							if (pageNumber + 1 < snippetPageCount) {
								pageNumber += 1
								snippetCount += 5
								pushProgressView(progressUnit, true)
								// Clamps to the list size so the last page ends on the final
								// snippet.
								if ((snippetCount) > snippetList.size) snippetCount -= (snippetCount - (snippetList.size))
								setReviewBtn()
							}
						}
						R.id.snippets_exam_previous_btn -> {
							if (pageNumber != 0) {
								pageNumber -= 1
								snippetCount = (pageNumber + 1) * 5
								pushProgressView(progressUnit, false)
								if (snippetCount < 5)
									snippetCount += (5 - snippetCount)
								setReviewBtn()
							}
						}
					}
					setSnippets(snippetCount)
				log(pageNumber.toString())
				}
		}
	}

	/**
	 * jumpCount is a one-based page number. Forward jumps add five snippets per page skipped and
	 * clamp like the next button: from page 1 with 12 snippets, a jump to 3 gives 5 + 10 = 15,
	 * clamped to 12, and pushes two progress units. Out-of-range numbers only show a toast, and
	 * the drawer closes either way.
	 */
	private fun jumpToPage( jumpCount: Int) {
		log( jumpCount.toString())
		if (jumpCount < 1 || jumpCount > snippetPageCount) {
			Toast.makeText(this@SnippetsActivity, "Question number '" + jumpCount + "' not found...", Toast.LENGTH_LONG).show()
		} else {
			if (jumpCount > pageNumber + 1) {
				val progressCount = ((jumpCount - (pageNumber + 1)).toFloat())
				if (pageNumber + 1 < snippetPageCount) {
					snippetCount += (jumpCount - (pageNumber+1)) * 5
					if ((snippetCount) > snippetList.size) snippetCount -= (snippetCount - (snippetList.size))
				}
				pushProgressView(progressUnit * progressCount, true)
			} else if (jumpCount < pageNumber + 1) {
				val progressCount = (((pageNumber + 1) - jumpCount).toFloat())
				if (pageNumber != 0) {
					// A backward jump shows the window of five that ends on that page, with the same lower
					// bound of 5 as the previous button.
					snippetCount = jumpCount * 5
					if (snippetCount < 5)
						snippetCount += (5 - snippetCount)
				}
				pushProgressView(progressUnit * progressCount, false)
			}
			// Updated after the snippet window so the steps above compare against the old page.
			pageNumber = jumpCount - 1
			setSnippets(snippetCount)
		}
		findViewById<DrawerLayout>(R.id.snippets_exam_drawerLayout).closeDrawers()
	}

	/**
	 * Review marks are saved before leaving; an open drawer is closed first instead of leaving.
	 */
	override fun onBackPressed() {
		if (findViewById<DrawerLayout>(R.id.snippets_exam_drawerLayout).isDrawerOpen(Gravity.LEFT)) {
			findViewById<DrawerLayout>(R.id.snippets_exam_drawerLayout).closeDrawers()
		} else {
			app.saveSnippetsReview(category, position, reviewString)
			super.onBackPressed()
		}
	}

	/**
	 * Saving here as well covers exits that do not pass through onBackPressed, such as recreation
	 * after a rotation.
	 */
	override fun onDestroy() {
		app.saveSnippetsReview(category, position, reviewString)
		super.onDestroy()
	}

	// convert review array sequence to review string for saving
	private val reviewString: String
		get() {
			// Each status is put in front of the string built so far, then the whole string is
			// reversed by character: [2, 0, 0] builds "0~~0~~2", which reverses to "2~~0~~0". This
			// round-trips because each status is one digit and "~~" reads the same reversed.
			var reviewString = ""
			for (i in reviewList.indices) {
				reviewString = reviewList[i].toString() + if (i == 0) "" else "~~$reviewString"
			}
			return reviewString.reversed()
		}
}
