/*
 * Shows a themed list of topics for one quiz or reading category, chosen by the CATEGORY and LEVEL
 * intent extras, and routes each row tap to the screen for that category. onCreate either builds
 * the list at once or first starts an icon zip download for four categories; populateListView then
 * picks the header, titles, counts and theme in one branch per category and attaches an inline
 * adapter. The fields category, level, titles, questionCount, isMainList and currentCategory are
 * shared between the list setup, the click routing and the back handling. The articles category
 * uses a two-level list, where isMainList and currentCategory decide both what populateListView
 * shows and what a tap opens.
 */
package com.sylanix.apps.tamil.tnpsc

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat

import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.tnpsc.dialog.ModeSelectDialog
import com.sylanix.apps.tamil.tnpsc.views.ExpandableListView

/**
 * Every row tap in populateListView hands its position to one of the start or show methods below,
 * which pass that position and the category to the next screen as intent extras.
 */
class CategoriesActivity : AppCompatActivity() {
    lateinit var app: TnpscApplication

    /**
     * Category id read from the CATEGORY extra and compared with Menus values across the class; it
     * also indexes the categories string array.
     */
    var category: Int = 0
    /**
     * Set number from the LEVEL extra; it scales the question counts and is shown in the "SET - n"
     * headers.
     */
    var level: Int = 0

    /**
     * True while the articles category shows its top-level list; false once a main row has been
     * opened into its article titles.
     */
    private var isMainList: Boolean = true
    /**
     * One-based main-row number for articles, used to build the folder name of the HTML file that
     * opens.
     */
    private var currentCategory: Int = 0
    private lateinit var categories: Array<String?>
    /**
     * Row labels for the adapter; showArticles and onBackPressed replace them so the same adapter
     * can show a different list.
     */
    lateinit var titles: Array<String?>
    /**
     * Per-row subtitle strings; for the three categories with no subtitle it is left empty, so
     * rows never index it.
     */
    lateinit var questionCount: Array<String>
    /**
     * Loaded only in the syllabus branch, and read only by showSyllabus, which runs only for that
     * category.
     */
    private lateinit var syllabusLink: Array<String?>

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Base name used both for the downloaded zip file and at the end of the download address.
     */
    private val fileName = "snippets_school_books"
    /**
     * Result code given to setResult when the screen closes from its top-level list.
     */
    private val loadInterstitialAd = 1001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_categories)

        this.app = this.application as TnpscApplication

        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        // The banner layout is looked up and filled only when ads have not been removed.
        if (this.app.adsRemoved.not()) {
            val mAdView = this.findViewById<LinearLayout>(R.id.level_adBanner)
            showBanner(mAdView)
        }

        // Get the category
        this.category = this.intent.getIntExtra("CATEGORY", 0)
        // Both extras default to 0 when the caller does not set them.
        this.level = this.intent.getIntExtra("LEVEL", 0)

        this.categories = resources.getStringArray(R.array.categories)

        // Check if there are icons for the activity
        if (this.app.getCategoryActivityIconsDownloadStatus()) {
            this.populateListView()
        } else if (this.category == Menus.CATEGORY_SCHOOL_BOOKS.value) {
            // Without the downloaded-icons flag, the school books, snippets, articles and syllabus
            // categories wait for the download, whose success callback builds the list; all other
            // categories build it at once.
            this.startDownloadIcons()
        } else if (this.category == Menus.CATEGORY_SNIPPETS.value) {
            this.startDownloadIcons()
        } else if (this.category == Menus.CATEGORY_ARTICLES.value) {
            this.startDownloadIcons()
        } else if (this.category == Menus.CATEGORY_SYLLABUS.value) {
            this.startDownloadIcons()
        } else {
            this.populateListView()
        }
    }

    /**
     * Leaves the expanded title transparent so the title text shows only once the toolbar is
     * collapsed, where it is white over a scrim of bgColor.
     */
    private fun setCollapsingToolbar(title: String, bgColor: Int) {
        this.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).title = title

        this.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).setExpandedTitleColor(
            ContextCompat.getColor(this, android.R.color.transparent))
        this.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).setContentScrimColor(
            ContextCompat.getColor(
                this,
                bgColor
            )
        )
        this.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).setCollapsedTitleTextColor(
            ContextCompat.getColor(this, R.color.colorWhite)
        )
    }

    /**
     * Each branch sets the header image and text, the toolbar title, titles, questionCount and the
     * theme for one category, then a shared adapter and click listener are attached. It runs again
     * when the articles list switches level, so it must leave the view in a usable state for
     * either level.
     */
    private fun populateListView() {
        var mTitle = resources.getString(R.string.tnpsc_articles)
        // Starting values cover the fallback branch: the articles title and, in the syllabus
        // branch, which never reassigns it, the syllabus colour.
        @ColorRes var statusBarColor = R.color.colorSyallabus

        if (this.category == Menus.CATEGORY_TAMIL_GK.value) {
            this.findViewById<ImageView>(R.id.layoutTop).setBackgroundResource(R.drawable.pothu_arevu_bg)
            this.findViewById<TextView>(R.id.txtCategoryTitle).text =
                this.categories[this.category].toString() + "\nSET - " + this.level

            mTitle = this.categories[this.category].toString()
            this.titles = resources.getStringArray(R.array.tamil_gk_categories)
            // getQuestionCount rewrites raw counts into labels such as "10 Questions", which
            // displayStudyMode later parses back into a number.
            this.questionCount =
                getQuestionCount(resources.getStringArray(R.array.tamil_gk_question_counts))

            this.setTheme(R.style.generalKnowledgeTheme)
            setStatusBarColor(R.color.generalKnowledgeDark)
            statusBarColor = R.color.generalKnowledgeDark
        } else if (this.category == Menus.CATEGORY_TAMIL_GENERAL.value) {
            this.findViewById<ImageView>(R.id.layoutTop).setBackgroundResource(R.drawable.pothu_tamil_bg)
            this.findViewById<TextView>(R.id.txtCategoryTitle).text =
                this.categories[this.category].toString() + "\nSET - " + this.level

            mTitle = this.categories[this.category].toString()
            this.titles = resources.getStringArray(R.array.tamil_general)
            this.questionCount =
                getQuestionCount(resources.getStringArray(R.array.tamil_general_question_counts))

            this.setTheme(R.style.generalTamilTheme)
            setStatusBarColor(R.color.generalTamilDark)
            statusBarColor = R.color.generalTamilDark
        } else if (this.category == Menus.CATEGORY_SCHOOL_BOOKS.value) {
            this.findViewById<ImageView>(R.id.layoutTop).setBackgroundResource(R.drawable.school_books_bg)
            this.findViewById<TextView>(R.id.txtCategoryTitle).text =
                this.categories[this.category]

            mTitle = this.categories[this.category].toString()
            this.titles = resources.getStringArray(R.array.school_books)
            this.questionCount = resources.getStringArray(R.array.school_books_count)

            this.setTheme(R.style.schoolBooksTheme)
            setStatusBarColor(R.color.schoolBooksDark)
            statusBarColor = R.color.schoolBooksDark
        } else if (this.category == Menus.CATEGORY_SNIPPETS.value) {
            this.findViewById<ImageView>(R.id.layoutTop).setBackgroundResource(R.drawable.sinthanai_thuligal_bg)
            this.findViewById<TextView>(R.id.txtCategoryTitle).text =
                this.categories[this.category]

            mTitle = this.categories[this.category].toString()
            this.titles = resources.getStringArray(R.array.snippets_categories)
            this.questionCount = resources.getStringArray(R.array.snippets_counts)

            this.setTheme(R.style.sindhanaigalTheme)
            setStatusBarColor(R.color.sindhanaigalDark)
            statusBarColor = R.color.sindhanaigalDark
        } else if (this.category == Menus.CATEGORY_VAO.value) {
            this.findViewById<ImageView>(R.id.layoutTop).setBackgroundResource(R.drawable.vao_bg)
            this.findViewById<TextView>(R.id.txtCategoryTitle).text =
                this.categories[this.category].toString() + "\nSET - " + this.level

            mTitle = this.categories[this.category].toString()
            this.titles = resources.getStringArray(R.array.vao_categories)
            this.questionCount = getQuestionCount(resources.getStringArray(R.array.vao_counts))

            this.setTheme(R.style.vaoTheme)
            setStatusBarColor(R.color.vaoDark)
            statusBarColor = R.color.vaoDark
        } else if (this.category == Menus.CATEGORY_TNPSC_QP.value) {
            this.findViewById<ImageView>(R.id.layoutTop)
                .setBackgroundResource(R.drawable.tnpsc_question_paper_bg)
            this.findViewById<TextView>(R.id.txtCategoryTitle)
                .text = resources.getString(R.string.tnpsc_QP_categories)

            mTitle = resources.getString(R.string.tnpsc_QP_categories)
            this.titles = resources.getStringArray(R.array.tnpscQP_categories)
            // An empty array is enough here because getView skips the subtitle lookup for this
            // category.
            this.questionCount = arrayOf()

            this.setTheme(R.style.TNPSCQuestionPaperTheme)
            setStatusBarColor(R.color.tnpsc_question_paper_dark)
            statusBarColor = R.color.tnpsc_question_paper_dark
        } else if (this.category == Menus.CATEGORY_ARTICLES.value) {
            // When showArticles has already loaded a sub-list, this block is skipped so the
            // sub-list titles are not replaced by the main list.
            if (this.isMainList) {
                this.findViewById<ImageView>(R.id.layoutTop)
                    .setBackgroundResource(R.drawable.tnpsc_syllabus_bg)
                this.findViewById<TextView>(R.id.txtCategoryTitle)
                    .text = resources.getString(R.string.tnpsc_articles)

                mTitle = resources.getString(R.string.tnpsc_articles)
                this.titles = resources.getStringArray(R.array.tamil_general)
                this.questionCount = arrayOf()

                this.setTheme(R.style.articlesTheme)
                setStatusBarColor(R.color.tnpsc_articles_dark)
            }

            statusBarColor = R.color.tnpsc_articles_dark
        } else if (this.category == Menus.CATEGORY_SYLLABUS.value) {
            this.findViewById<ImageView>(R.id.layoutTop).setBackgroundResource(R.drawable.tnpsc_syllabus_bg)
            this.findViewById<TextView>(R.id.txtCategoryTitle).text =
                resources.getString(R.string.tnpsc_Syllabus)

            mTitle = resources.getString(R.string.tnpsc_Syllabus)
            this.titles = resources.getStringArray(R.array.syllabus)
            this.questionCount = arrayOf()
            this.syllabusLink = resources.getStringArray(R.array.syllabus_link)

            this.setTheme(R.style.syllabusTheme)
            setStatusBarColor(R.color.colorSyallabus)
        } else {
            statusBarColor = R.color.tnpsc_articles_dark
        }

        // statusBarColor becomes the toolbar scrim colour, matching the dark colour chosen in the
        // branch above.
        this.setCollapsingToolbar(mTitle, statusBarColor)

        // A new adapter object is built on every call, so the icon list and view type are
        // recomputed from the current category.
        this.findViewById<ExpandableListView>(R.id.categories_list).adapter =
            object : BaseAdapter() {
                // Filled only for the Tamil general category, with three decoded drawables; the
                // position of each row is used as an index into it, so that category's title list
                // must not have more than three entries.
                private var iconBitmaps = mutableListOf<Bitmap>()

                init {
                    if (this@CategoriesActivity.category == Menus.CATEGORY_TAMIL_GENERAL.value) {
                        this.iconBitmaps.add(BitmapFactory.decodeResource(
                            this@CategoriesActivity.resources,
                            R.drawable.ilakanam
                        ))
                        this.iconBitmaps.add(BitmapFactory.decodeResource(
                            this@CategoriesActivity.resources,
                            R.drawable.ilakiam
                        ))
                        this.iconBitmaps.add(BitmapFactory.decodeResource(
                            this@CategoriesActivity.resources,
                            R.drawable.arengargal
                        ))
                    }
                }

                override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
                    var convertView = view
                    // The same value holds for every row, so the layout chosen here matches the
                    // reused views whose type getItemViewType reports.
                    val iconExists = this.iconBitmaps.size > 0

                    val holder: ViewHolder
                    // A new row is inflated and its views are cached in a ViewHolder tag; a reused
                    // row takes its holder back from the tag. imgCategory is looked up only when
                    // the icon layout is used.
                    if (convertView == null) {
                        convertView = this@CategoriesActivity.layoutInflater.inflate(
                            if (iconExists) R.layout.fragement_category_listview
                            else R.layout.fragment_common_listview, null
                        )
                        holder = ViewHolder()
                        if (iconExists) {
                            holder.imgCategory =
                                convertView.findViewById<ImageView>(R.id.imgFragmentCategories)
                            holder.txtTitle =
                                convertView.findViewById<TextView>(R.id.txtFragmentTitle)
                            holder.txtSubTitle =
                                convertView.findViewById<TextView>(R.id.txtListViewsubTitle)
                        } else {
                            holder.txtTitle =
                                convertView.findViewById<TextView>(R.id.txtFragmentTitle)
                            holder.txtSubTitle =
                                convertView.findViewById<TextView>(R.id.txtListViewsubTitle)
                        }
                        convertView!!.tag = holder
                    } else {
                        holder = convertView.tag as ViewHolder
                    }
                    // In the articles category the title is always set to black, whether the row
                    // is new or reused.
                    if (this@CategoriesActivity.category == Menus.CATEGORY_ARTICLES.value)
                        holder.txtTitle.setTextColor(
                            ContextCompat.getColor(
                                this@CategoriesActivity,
                                R.color.colorBlack
                            )
                        )
                    holder.txtTitle.text = this@CategoriesActivity.titles.get(position)
                    if (iconExists) {
                        holder.imgCategory.setImageBitmap(iconBitmaps.get(position))
                    }
                    // These three categories keep questionCount empty, so the check must come
                    // before any index into it, or every row would go out of range.
                    if (this@CategoriesActivity.category == Menus.CATEGORY_TNPSC_QP.value || this@CategoriesActivity.category == Menus.CATEGORY_ARTICLES.value || this@CategoriesActivity.category == Menus.CATEGORY_SYLLABUS.value) {
                        // No subtitle for these categories
                    } else if (this@CategoriesActivity.questionCount[position].isNotEmpty()) {
                        holder.txtSubTitle.text = this@CategoriesActivity.questionCount[position]
                    }
                    return convertView
                }

                override fun getItem(position: Int): Any? {
                    return this@CategoriesActivity.titles[position]
                }

                override fun getCount(): Int {
                    return this@CategoriesActivity.titles.size
                }

                // Type 0 is the icon layout and type 1 the plain one; every position in one
                // adapter reports the same type.
                override fun getItemViewType(position: Int): Int {
                    return if (iconBitmaps.size > 0) {
                        0
                    } else {
                        1
                    }
                }

                // Two types are declared so that both layouts are allowed, although a single
                // adapter uses only one of them.
                override fun getViewTypeCount(): Int {
                    return 2
                }

                // Row ids are just the positions, since the titles have no id of their own.
                override fun getItemId(position: Int): Long {
                    return position.toLong()
                }
            }

        //		Handling the item click in the list
        this.findViewById<ExpandableListView>(R.id.categories_list)
            .setOnItemClickListener { _, _, position, _ ->
                if (this@CategoriesActivity.category == Menus.CATEGORY_SCHOOL_BOOKS.value) {
                    // Snippets
                    startSnippetsActivity(position)
                } else if (this@CategoriesActivity.category == Menus.CATEGORY_SNIPPETS.value) {
                    // Snippets
                    startSnippetsActivity(position)
                } else if (this@CategoriesActivity.category == Menus.CATEGORY_TNPSC_QP.value) {
                    // Question Papers
                    startQuestionPaperActivity(position)
                } else if (this@CategoriesActivity.category == Menus.CATEGORY_ARTICLES.value) {
                    // Articles
                    showArticles(position)
                } else if (this@CategoriesActivity.category == Menus.CATEGORY_SYLLABUS.value) {
                    // Syllabus
                    showSyllabus(position)
                } else {
                    // Displays the popup for choosing the study mode
                    displayStudyMode(position)
                }
            }
    }

    /**
     * Maps a question paper row to a paper key, a year and a question total for
     * QuestionPaperActivity. Row 0 gives "groupi2011" with 200 questions; row 6 gives "groupiiQP",
     * year "2014" and the default 25. A position with no case sends empty strings and 25.
     */
    private fun startQuestionPaperActivity(position: Int) {
        val intent = Intent(this, QuestionPaperActivity::class.java)
        var questionCategory = ""
        var questionYear = ""
        var totalQuestions = 25

        // The year stays empty for rows 0 to 4, because those paper keys already hold the year.
        when (position) {
            0 -> {
                questionCategory = "groupi2011"
                totalQuestions = 200
            }
            1 -> {
                questionCategory = "groupi2013"
            }
            2 -> {
                questionCategory = "groupi2014"
            }
            3 -> {
                questionCategory = "groupi2015"
            }
            4 -> {
                questionCategory = "groupi2017"
            }
            5 -> {
                questionCategory = "groupiiQP"
                questionYear = "2015"
            }
            6 -> {
                questionCategory = "groupiiQP"
                questionYear = "2014"
            }
            7 -> {
                questionCategory = "groupiiQP"
                questionYear = "2013"
            }
            8 -> {
                questionCategory = "groupivQP"
                questionYear = "2018"
            }
            9 -> {
                questionCategory = "groupivQP"
                questionYear = "2017"
            }
            10 -> {
                questionCategory = "groupivQP"
                questionYear = "2016"
            }
            11 -> {
                questionCategory = "groupivQP"
                questionYear = "2015"
            }
            12 -> {
                questionCategory = "englishQP"
                questionYear = "2016"
            }
            13 -> {
                questionCategory = "englishQP"
                questionYear = "2017"
            }
            14 -> {
                questionCategory = "englishQP"
                questionYear = "2018"
            }
        }
        intent.putExtra("CATEGORY", questionCategory)
        intent.putExtra("QUESTION_YEAR", questionYear)
        intent.putExtra("TOTAL_QUESTIONS", totalQuestions)
        this.startActivity(intent)
    }

    /**
     * Opens the matching entry of syllabusLink with any app that handles ACTION_VIEW; the links
     * must line up one to one with the syllabus titles.
     */
    private fun showSyllabus(position: Int) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(this.syllabusLink[position])
        this.startActivity(intent)
    }

    /**
     * On the main list a tap swaps titles for that section's article titles and redraws through
     * populateListView; on a sub-list a tap opens an HTML page. Main rows 0 to 2 have their own
     * title arrays; any other position changes currentCategory but keeps the old titles.
     */
    private fun showArticles(position: Int) {
        if (this.isMainList) {
            // Stored 1-based so that it matches the folder name built in the else branch below.
            // Main row 1 followed by sub-row 0 opens "articles_2/1.html".
            this.currentCategory = position + 1

            when (position) {
                0 -> {
                    // Ilakanam
                    this.titles = resources.getStringArray(R.array.ilakanam_article_titles)
                }
                1 -> {
                    // Ilakiyam
                    this.titles = resources.getStringArray(R.array.ilakiyam_article_titles)
                }
                2 -> {
                    // Aringargal
                    this.titles = resources.getStringArray(R.array.aringargal_article_titles)
                }
            }

            // isMainList must be false before populateListView runs, so that its articles branch
            // does not put the main titles back.
            this.findViewById<ExpandableListView>(R.id.categories_list).deferNotifyDataSetChanged()
            this.isMainList = false
            this.populateListView()
        } else {
            // The relative path names a folder from currentCategory and a one-based file from the
            // row position, which is then passed to HTMLActivity as HTML_URL.
            val intent = Intent(this, HTMLActivity::class.java)
            intent.putExtra(
                "HTML_URL",
                "articles_" + this.currentCategory + "/" + (position + 1) + ".html"
            )
            this.startActivity(intent)
        }
    }

    /**
     * Used for both school books and snippets; SnippetsActivity tells them apart by the CATEGORY
     * extra.
     */
    private fun startSnippetsActivity(position: Int) {
        val intent = Intent(this, SnippetsActivity::class.java)
        intent.putExtra("POSITION", position)
        intent.putExtra("CATEGORY", this.category)
        this.startActivity(intent)
    }

    /**
     * On the top-level list, sets the result code and closes the screen; on an article sub-list it
     * restores the main titles and stays open.
     */
    override fun onBackPressed() {
        if (this.isMainList) {
            val intent = Intent()
            this.setResult(this.loadInterstitialAd, intent)
            this.finish()

            super.onBackPressed()
        } else {
            // populateListView runs while isMainList is still false, so its articles branch leaves
            // these main titles as they are; the flag is set afterwards.
            this.titles = resources.getStringArray(R.array.tamil_general)
            this.populateListView()
            this.isMainList = true
        }
    }

    /**
     * Shows ModeSelectDialog titled with the category and set number, with one callback each for
     * study, practice and exam modes. Each callback opens its activity with the row position,
     * category, level and topic title.
     */
    private fun displayStudyMode(position: Int) {
        val mTitle =
            this.categories[this.category].toString() + "\n" + "SET - " + this.level
        val modeSelectDialog = ModeSelectDialog(this)
        modeSelectDialog.show()
        modeSelectDialog.setDialog(mTitle, 0, {
            // Study mode
            modeSelectDialog.dismiss()
            val intent = Intent(this, StudyActivity::class.java)
            intent.putExtra("POSITION", position)
            // A label such as "10 Questions" becomes 10, which relies on getQuestionCount having
            // built that format for this category.
            intent.putExtra(
                "QUESTION_COUNT",
                this.questionCount[position].replace(" Questions", "", false).toInt()
            )
            intent.putExtra("CATEGORY", this.category)
            intent.putExtra("LEVEL", this.level)
            intent.putExtra("TOPIC", this.titles[position])
            this.startActivity(intent)
        }, {
            // Practice mode
            val intent = Intent(this, PracticeActivity::class.java)
            intent.putExtra("POSITION", position)
            intent.putExtra(
                "QUESTION_COUNT",
                this.questionCount[position].replace(" Questions", "", false).toInt()
            )
            intent.putExtra("CATEGORY", this.category)
            intent.putExtra("LEVEL", this.level)
            intent.putExtra("TOPIC", this.titles[position])
            this.startActivity(intent)
        }, {
            // Exam Mode
            val intent = Intent(this, OfflineExam1Activity::class.java)
            // Exam mode sends no QUESTION_COUNT extra, unlike the other two modes.
            intent.putExtra("POSITION", position)
            intent.putExtra("CATEGORY", this.category)
            intent.putExtra("LEVEL", this.level)
            intent.putExtra("TOPIC", this.titles[position])
            this.startActivity(intent)
        })
    }

    /**
     * Rewrites each raw count in place, from last to first, as level times the count divided by 5,
     * with integer division, followed by " Questions". At level 2 "25" becomes "10 Questions"; at
     * level 3 "12" becomes "6 Questions". A value that is not a whole number throws when toInt
     * runs.
     */
    private fun getQuestionCount(questionCount: Array<String>): Array<String> {
        var length = questionCount.size
        while (length-- > 0) {
            // The array from getStringArray is changed and then returned, so the caller gets the
            // same array, not a copy.
            questionCount[length] = (this.level * (questionCount[length].toInt() / 5)).toString().plus(" Questions")
        }
        return questionCount
    }

    /**
     * When the device is online, downloads the icon zip with progress texts and two callbacks:
     * success builds the list, failure offers a retry. When offline, it shows a message whose
     * callback calls this method again, so connectivity is checked again each time.
     */
    fun startDownloadIcons() {
        if (this.app.isDeviceOnline()) {
            val mFileName = this.fileName + ".zip"
            val title = resources.getString(R.string.please_wait)
            val message = resources.getString(R.string.level_icons_download_message)
            // The arguments are the local zip name, the "icons" target, a size value, the progress
            // dialog texts, the source address, and the success and failure callbacks.
            downloadZipFile(
                mFileName,
                "icons",
                2387859,
                title,
                message,
                "https://files.example/tnpsc/" + this.fileName + ".zip",
                {
                    val finishedTitle = resources.getString(R.string.download_finished)
                    val finishedMessage =
                        resources.getString(R.string.level_icons_download_finished_message)
                    showMessageDialog(
                        finishedTitle,
                        finishedMessage,
                        {
                            // The flag is set only inside the finished dialog's callback.
                            // populateListView below runs right after the dialog is requested,
                            // without waiting for it.
                            this.app.setCategoryActivityIconsDownloadStatus(true)
                        })
                    // Builds the list right after the download succeeds, without waiting for the
                    // finished dialog to be closed.
                    this.populateListView()
                },
                {
                    // Confirming the failure dialog starts the whole download again from the top
                    // of this method.
                    showMessageDialog(
                        "Download Failed",
                        "Please check your internet and try again.",
                        {
                            this.startDownloadIcons()
                        })
                })
        } else {
            // No Internet, cant show..display message..
            val title = getString(R.string.sorry)
            // The Tamil message is shown as it stands, and its callback retries by calling this
            // method again.
            showMessageDialog(
                title,
                "நீங்கள் இப்பகுதியை முழுமையாக பயன்படுத்த (2.3MB) பதிவிறக்கம் செய்ய வேண்டும்.\n\nஒரு முறை செய்தால் போதும், எப்போதும் பயன்படுத்திக் கொள்ளலாம்.",
                {
                    this.startDownloadIcons()
                })
        }
    }

    /**
     * Caches the row views so that reused rows skip the findViewById lookups in getView.
     */
    private class ViewHolder {
        lateinit var txtTitle: TextView
        lateinit var txtSubTitle: TextView
        /**
         * Assigned only for rows using the icon layout; getView reads it only when icons exist.
         */
        lateinit var imgCategory: ImageView
    }

}
