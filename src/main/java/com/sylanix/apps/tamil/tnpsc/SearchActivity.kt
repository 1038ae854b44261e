/*
 * Searches the app's bundled Tamil articles and question sets for the text typed in the search
 * box, then lists the matches in one scrolling container. A search runs in a fixed order: clear
 * the four result lists and the container, check the length, scan article HTML and question JSON,
 * then render the rows. The displayed lists and their position lists are filled together so that a
 * tapped row can be traced back to its source. Tapping a question row opens StudyActivity at that
 * question, and tapping an article row opens HTMLActivity with the article's path.
 */
package com.sylanix.apps.tamil.tnpsc

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import org.json.JSONObject

class SearchActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any listener is registered, so the search code can rely on it when it
     * loads the level JSON files.
     */
    private lateinit var app: TnpscApplication

    /**
     * Holds the query for the current search; every search method compares file contents against
     * this shared value instead of taking it as a parameter.
     */
    private var searchString: String = ""
    /**
     * Index 0 holds a section heading added in searchData, so each match sits one slot later than
     * its entry in positionListSearchResults.
     */
    private val questionListSearchResults = ArrayList<String>()
    private val positionListSearchResults = ArrayList<String>()
    /**
     * The same layout as the question list: the heading is at index 0, and article i is at i, with
     * its path at i-1 in articlePositionSearchResults.
     */
    private val articleListSearchResults = ArrayList<String>()
    private val articlePositionSearchResults = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        app = application as TnpscApplication

        // Sets the app-wide default to light mode, not only this screen.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        findViewById<EditText>(R.id.txtSearch).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Both the keyboard action and the button clear all four lists first; otherwise
                // rows from the last search would stay and the position offsets would no longer
                // line up.
                questionListSearchResults.clear()
                positionListSearchResults.clear()
                articleListSearchResults.clear()
                articlePositionSearchResults.clear()

                findViewById<LinearLayout>(R.id.search_result_container).removeAllViews()

                startSearch(findViewById(R.id.txtSearch))
                return@setOnEditorActionListener true
            }

            false
        }

        findViewById<ImageView>(R.id.btnSearch).setOnClickListener {
            questionListSearchResults.clear()
            positionListSearchResults.clear()
            articleListSearchResults.clear()
            articlePositionSearchResults.clear()

            findViewById<LinearLayout>(R.id.search_result_container).removeAllViews()

            startSearch(findViewById(R.id.txtSearch))
        }
    }

    private fun startSearch(txtSearch: EditText) {
        searchString = txtSearch.text.toString()
        // Needs at least 3 UTF-16 chars: "abc" goes ahead, while "ab" hides the results and shows
        // the dialog.
        if (searchString.length > 2) {
            searchData()
        } else {
            findViewById<TextView>(R.id.search_default_text).visibility = View.VISIBLE
            findViewById<ScrollView>(R.id.scrollView).visibility = View.GONE

            showMessageDialog(
                "Search!",
                "Please Search With Words Having Atleast 3 Tamil characters..."
            )
        }
    }

    private fun searchData() {

        // The heading string goes in before any match, which is why searchHandler treats a size of
        // 1 as no results.
        articleListSearchResults.add(resources.getString(R.string.tnpsc_articles));
        val ilakanamArticleTitles = resources.getStringArray(R.array.ilakanam_article_titles);
        // The count is an exclusive bound: 16 scans htm/articles_1/1.html through 15.html.
        searchArticleFiles("articles_1/", 16, ilakanamArticleTitles);

        val ilakiyamArticleTitles = resources.getStringArray(R.array.ilakiyam_article_titles);
        searchArticleFiles("articles_2/", 66, ilakiyamArticleTitles);

        val aringargalArticleTitles = resources.getStringArray(R.array.aringargal_article_titles);
        searchArticleFiles("articles_3/", 41, aringargalArticleTitles);

        questionListSearchResults.add("கேள்விகள் ");
        // Each call walks 3 data files times 10 levels, so 30 names such as
        // tnpsc-generals/TamilGKData_data1_level1.json through _data3_level10.json.
        searchLevelFiles("tnpsc-generals/TamilGKData", 3, 10, Menus.CATEGORY_TAMIL_GK.value)
        searchLevelFiles("tnpsc-generals/TamilGeneralData", 3, 10, Menus.CATEGORY_TAMIL_GENERAL.value)
        searchLevelFiles("tnpsc-generals/VAOData", 3, 10, Menus.CATEGORY_VAO.value)

        // Called last, so the rendering sees the lists fully filled.
        searchHandler();
    }

    private fun searchArticleFiles(
        filePath: String,
        fileCount: Int,
        titles: Array<String>
    ) {
        for (i in 1 until fileCount) {
            val assetPath = "htm/$filePath$i.html";
            val html = assets.open(assetPath).bufferedReader().use { it.readText() };
            // A plain, case-sensitive substring test on the raw HTML, so text inside tags can also
            // match.
            if (html.contains(searchString)) {
                // File i takes title i-1, so the titles array must hold at least fileCount-1
                // entries.
                articleListSearchResults.add(titles[i - 1]);
                articlePositionSearchResults.add("$filePath$i.html");
            }
        }
    }

    private fun searchLevelFiles(
        filePath: String,
        fileCount: Int,
        levelCount: Int,
        category: Int
    ) {
        for (j in 1..fileCount) {
            val fileName = "${filePath}_data${j}_level"
            for (i in 1..levelCount) {
                val levelFileName = "${fileName}${i}.json"
                // A null result skips that level, so file names that are missing are passed over
                // quietly.
                val dataJsonObject = app.loadJSONObject(levelFileName)
                if (dataJsonObject != null) {
                    val dataArray = dataJsonObject.getJSONArray("data");
                    for (ii in 0 until dataArray.length()) {
                        val entry = dataArray.getJSONObject(ii)
                        if (entry.getString("question").contains(searchString)) {
                            questionListSearchResults.add(entry.getString("question"))
                            // position entry: file name, question index and category joined by "~~~~"
                            positionListSearchResults.add("${levelFileName}~~~~${ii}~~~~$category");
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads "$filePath/data$i.json" straight from assets for i from 1 to fileCount-1. It stores
     * the same three-part position string, but the first part is the asset path.
     */
    private fun searchQuestionFiles(
        filePath: String,
        fileCount: Int,
        category: Int
    ) {
        for (i in 1 until fileCount) {
            val assetPath = "$filePath/data$i.json";
            val dataJson = assets.open(assetPath).bufferedReader().use { it.readText() };
            val dataArray = JSONObject(dataJson).getJSONArray("data");

            for (j in 0 until dataArray.length()) {
                val entry = dataArray.getJSONObject(j);
                if (entry.getString("question").contains(searchString)) {
                    questionListSearchResults.add(entry.getString("question"))
                    positionListSearchResults.add("$assetPath~~~~${j}~~~~$category");
                }
            }
        }
    }

    private fun searchHandler() {
        // Hides the soft keyboard only if some view has focus.
        val view = this.currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        // Questions are handled before articles, so their rows come first in the container.
        if (questionListSearchResults.size > 1) {
            findViewById<TextView>(R.id.search_default_text).visibility = View.GONE
            findViewById<ScrollView>(R.id.scrollView).visibility = View.VISIBLE

            searchResultHandler(questionListSearchResults, 0)
        }
        if (articleListSearchResults.size > 1) {
            findViewById<TextView>(R.id.search_default_text).visibility = View.GONE
            findViewById<ScrollView>(R.id.scrollView).visibility = View.VISIBLE

            searchResultHandler(articleListSearchResults, 1)
        }
        // Only when both lists hold nothing but their headings does the default text come back and
        // the not-found dialog appear.
        if (questionListSearchResults.size == 1 && articleListSearchResults.size == 1) {
            findViewById<TextView>(R.id.search_default_text).visibility = View.VISIBLE
            findViewById<ScrollView>(R.id.scrollView).visibility = View.GONE

            showMessageDialog(
                "Results Not Found!",
                "Please Search With Another Tamil Word..."
            )
        }
    }

    /**
     * A section of 0 marks questions and 1 marks articles. Row 0 is the section header and gets the
     * search icon and bold-italic text.
     */
    private fun searchResultHandler(dataList: List<String>, section: Int) {
        if (dataList.size > 0) {
            for ((index, value) in dataList.withIndex()) {
                // One inflated row per list entry, heading included.
                val viewResultRow = layoutInflater.inflate(R.layout.fragment_search_results, null)
                val txtTitle = viewResultRow.findViewById<TextView>(R.id.txtSearchResultsTitle)
                if (index == 0) {
                    viewResultRow.findViewById<ImageView>(R.id.imgSearchResultsTitle).setImageResource(R.drawable.search)
                    txtTitle.typeface = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC)
                }
                txtTitle.text = value.replace("~~~~", "")
                findViewById<LinearLayout>(R.id.search_result_container).addView(viewResultRow)
                // The heading row also gets a listener, but position 0 does nothing on click.
                viewResultRow.setOnClickListener(searchResultOnClick(index, section))
            }
        }
    }

    private fun searchResultOnClick(position: Int, section: Int): View.OnClickListener {
        return View.OnClickListener {
            if (section == 0) {
                if (position != 0) {
                    // For example, "tnpsc-generals/VAOData_data2_level5.json~~~~7~~~~c" splits
                    // into the file name, the question index 7 and the category c.
                    val filearray =
                        positionListSearchResults[position - 1]
                            .split("~~~~".toRegex()).toTypedArray()
                    val intent = Intent(this, StudyActivity::class.java)
                    intent.putExtra("IS_CALL_FROM_SEARCH", true)
                    // The file name is sent as a path under filesDir, not as the asset name.
                    intent.putExtra("FILENAME", "${filesDir.absolutePath}/${filearray[0]}")
                    intent.putExtra("QUESTION_NUMBER", filearray[1].toInt())
                    intent.putExtra("CATEGORY", filearray[2].toInt())
                    startActivity(intent)
                }
            } else {
                if (position != 0) {
                    val intent = Intent(this, HTMLActivity::class.java)
                    // Sends the relative form such as "articles_2/5.html", without the "htm/"
                    // prefix used to read it.
                    intent.putExtra("HTML_URL", articlePositionSearchResults[position - 1])
                    startActivity(intent)
                }
            }
        }
    }

}
