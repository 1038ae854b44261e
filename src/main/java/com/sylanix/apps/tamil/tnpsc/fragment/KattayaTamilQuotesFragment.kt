/*
 * Shows the quotation entries of one category as cards, one at a time, with previous and next
 * buttons. newInstance stores the category and class indices in the arguments, and onCreate reads
 * them. onStart loads the category's JSON file, keeps the entries the model accepts for the class,
 * and draws the current card. Both click handlers move the shared 1-based currentIndex within
 * 1..size and call setDetails. setDetails reads element currentIndex - 1 and fills the quote,
 * author, book, note and location labels.
 */
package com.sylanix.apps.tamil.tnpsc.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.TnpscApplication
import com.sylanix.apps.tamil.tnpsc.getClassNameKattayaTamil
import com.sylanix.apps.tamil.tnpsc.models.KattayaTamilQuotesData
import org.json.JSONArray

class KattayaTamilQuotesFragment : Fragment() {
    private lateinit var app: TnpscApplication
    private var slideAnimation: Animation? = null
    private var kattayaTamilQuotesList: MutableList<KattayaTamilQuotesData> = mutableListOf()
    /**
     * 1-based, and not reset on restart, so returning to the fragment keeps the same card.
     */
    private var currentIndex = 1
    private var classIndex = 6
    /**
     * These defaults are used only when the fragment was created without arguments.
     */
    private var categoryIndex = 1

    companion object {
        fun newInstance(
            categoryIndex: Int,
            classIndex: Int
        ): KattayaTamilQuotesFragment {
            val fragment = KattayaTamilQuotesFragment()
            fragment.arguments = Bundle().apply {
                putInt("CATEGORY_INDEX", categoryIndex)
                putInt("CLASS_INDEX", classIndex)
            }
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            categoryIndex = args.getInt("CATEGORY_INDEX")
            classIndex = args.getInt("CLASS_INDEX")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_kattaya_tamil_quotes, container, false)
    }

    override fun onStart() {
        super.onStart()
        val act = activity
        if (act != null) {
            // A fresh list on each start keeps a repeated parse from duplicating entries.
            kattayaTamilQuotesList = mutableListOf()
            app = act.application as TnpscApplication
            parseJSON(act)

            val prevBtn = requireView().findViewById<TextView>(R.id.kt_previous_btn)
            prevBtn.setOnClickListener {
                // Previous stops at card 1 and plays the right-flip animation; Next stops at the
                // last card and plays the left-flip one.
                if (currentIndex != 1) {
                    currentIndex--
                    slideAnimation = AnimationUtils.loadAnimation(act, R.anim.flip_in_right)
                    val rootContainer =
                        requireView().findViewById<ConstraintLayout>(R.id.kt_author_root_container)
                    rootContainer.startAnimation(slideAnimation)
                    setDetails(act)
                }
            }

            val nextBtn = requireView().findViewById<TextView>(R.id.kt_next_btn)
            nextBtn.setOnClickListener {
                // With an empty list the size is 0, so Next never moves.
                if (currentIndex < kattayaTamilQuotesList.size) {
                    currentIndex++
                    slideAnimation = AnimationUtils.loadAnimation(act, R.anim.flip_in_left)
                    val rootContainer =
                        requireView().findViewById<ConstraintLayout>(R.id.kt_author_root_container)
                    rootContainer.startAnimation(slideAnimation)
                    setDetails(act)
                }
            }
        }
    }


    private fun parseJSON(act: FragmentActivity) {
        // categoryIndex 1 reads kattaya-tamil/2.json, because the file number is the index plus
        // one.
        val jsonObject = app.loadJSONObject("kattaya-tamil/${categoryIndex + 1}.json")
        val dataArray: JSONArray? = jsonObject?.getJSONArray("data")
        if (dataArray != null) {
            for (i in 0 until dataArray.length()) {
                val item = dataArray.getJSONObject(i)
                // parse gets the class index and can return null; such items are skipped.
                val data = KattayaTamilQuotesData.parse(item, classIndex)
                if (data != null) kattayaTamilQuotesList.add(data)
            }
            // If nothing matches, setDetails is not called and the labels stay as inflated.
            if (kattayaTamilQuotesList.size > 0) {
                setDetails(act)
            }
        }
    }

    /**
     * Lint is suppressed because the progress label is built from a string template.
     */
    @SuppressLint("SetTextI18n")
    private fun setDetails(act: FragmentActivity) {
        val currentItem = kattayaTamilQuotesList[currentIndex - 1]

        val progressText = requireView().findViewById<TextView>(R.id.kt_progress_txt)
        // Progress reads as position over total, such as 5/20.
        progressText.text = "$currentIndex/${kattayaTamilQuotesList.size}"

        val quotesText = requireView().findViewById<TextView>(R.id.kt_quote_name_title_txt)
        // Quote lines are joined with single newlines so they read as one verse block.
        quotesText.text = currentItem.quotes.joinToString("\n")

        val quoteAuthorText = requireView().findViewById<TextView>(R.id.kt_quote_author_txt)
        quoteAuthorText.text = currentItem.author

        val bookInfoText = requireView().findViewById<TextView>(R.id.kt_quote_book_info_name_txt)
        bookInfoText.text = currentItem.book

        val quoteNoteText = requireView().findViewById<TextView>(R.id.kt_quote_note_name_txt)
        // Notes become bullets. For notes a and b the text is " * a", a blank line, then "* b":
        // the prefix has a leading space and the separator's bullet does not.
        quoteNoteText.text = currentItem.note.joinToString("\n\n* ", prefix = " * ")

        val classNameText = requireView().findViewById<TextView>(R.id.kt_quote_class_name_txt)
        // The raw className goes through the activity's getClassNameKattayaTamil before it is
        // shown.
        classNameText.text = act.getClassNameKattayaTamil(currentItem.className)

        val chapterNameText = requireView().findViewById<TextView>(R.id.kt_quote_chapter_name_txt)
        chapterNameText.text = currentItem.chapter

        val lessonNameText = requireView().findViewById<TextView>(R.id.kt_quote_lesson_name_txt)
        lessonNameText.text = currentItem.lesson

        val subjectNameText = requireView().findViewById<TextView>(R.id.kt_quote_subject_name_txt)
        subjectNameText.text = currentItem.subject
    }
}
