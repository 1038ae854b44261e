/*
 * Shows one kattaya-tamil grammar file entry by entry: title, class, chapter, lesson, description
 * points, examples and notes, with a "position/total" counter. onCreate reads the category and
 * class indexes from the arguments. onStart then rebuilds the list through parseJSON and wires the
 * previous and next buttons, and setDetails fills the views for the entry at the 1-based
 * currentIndex. The buttons keep currentIndex between 1 and the list size.
 */
package com.sylanix.apps.tamil.tnpsc.fragment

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
import com.sylanix.apps.tamil.tnpsc.models.KattayaTamilGrammarData

import org.json.JSONArray

/**
 * Kattaya tamil - Grammar
 */
class KattayaTamilGrammarFragment : Fragment() {

    /**
     * Only parseJSON fills this list. onStart swaps in an empty list first, so a restart does not
     * append the same entries twice.
     */
    private var kattayaTamilGrammarList: MutableList<KattayaTamilGrammarData> =
        mutableListOf()
    /**
     * 1-based position read by setDetails as index currentIndex - 1. onStart does not reset it, so
     * a restart shows the same position again.
     */
    private var currentIndex = 1
    /**
     * This default applies only without arguments. For example, 14 loads "kattaya-tamil/15.json".
     */
    private var categoryIndex = 14
    private lateinit var app: TnpscApplication
    private var classIndex = 0
    private var slideAnimation: Animation? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bundle.getInt returns 0 for a missing key, so a bundle without these keys gives category
        // 0 and class 0.
        arguments?.let { args ->
            categoryIndex = args.getInt("CATEGORY_INDEX")
            classIndex = args.getInt("CLASS_INDEX")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_kattaya_tamil_grammar, container, false)
    }

    override fun onStart() {
        super.onStart()

        // Without an attached activity nothing is loaded and no listeners are set.
        val activity: FragmentActivity = activity ?: return

        kattayaTamilGrammarList = mutableListOf()
        // This must be set before parseJSON, which uses this lateinit field to load the file.
        app = activity.application as TnpscApplication

        parseJSON(activity)

        /**
         * previous button click
         */
        requireView().findViewById<TextView>(R.id.kt_previous_btn).setOnClickListener {
            // Stops at the first entry. With an empty list the click does nothing.
            if (currentIndex != 1) {
                // A fresh animation is loaded on each click and started on the grammar container
                // just before setDetails puts in the new texts.
                currentIndex--
                slideAnimation = AnimationUtils.loadAnimation(activity, R.anim.flip_in_right)
                requireView().findViewById<ConstraintLayout>(R.id.kt_grammar_root_container)
                    .startAnimation(slideAnimation)
                setDetails(activity)
            }
        }

        /**
         * next button click
         */
        requireView().findViewById<TextView>(R.id.kt_next_btn).setOnClickListener {
            // With 4 entries, clicks move from 1 up to 4 and stop there. With an empty list 1 < 0
            // fails, so setDetails never reads a missing index.
            if (currentIndex < kattayaTamilGrammarList.size) {
                currentIndex++
                slideAnimation = AnimationUtils.loadAnimation(activity, R.anim.flip_in_left)
                requireView().findViewById<ConstraintLayout>(R.id.kt_grammar_root_container)
                    .startAnimation(slideAnimation)
                setDetails(activity)
            }
        }
    }

    /**
     * Parse JSON
     */
    private fun parseJSON(activity: FragmentActivity) {
        val kattayaTamilObject = app.loadJSONObject("kattaya-tamil/${categoryIndex + 1}.json")

        // org.json getJSONArray throws JSONException when "data" is missing or is not an array. A
        // null object leaves the list empty.
        val jsonArray: JSONArray? = kattayaTamilObject?.getJSONArray("data")

        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                val dataObj = jsonArray.getJSONObject(i)

                // Entries for which parse returns null are dropped, so the counter's total counts
                // only the kept entries.
                val item: KattayaTamilGrammarData? = KattayaTamilGrammarData.parse(
                    dataObj,
                    classIndex
                )

                if (item != null) {
                    kattayaTamilGrammarList.add(item)
                }
            }

            // This guards setDetails, which would fail reading index 0 of an empty list.
            if (kattayaTamilGrammarList.size > 0) {
                setDetails(activity)
            }
        }
    }

    /**
     * Set the details
     */
    private fun setDetails(activity: FragmentActivity) {
        val obj = kattayaTamilGrammarList[currentIndex - 1]

        val progressTxt: TextView = requireView().findViewById(R.id.kt_progress_txt)
        val grammarTypeTxt: TextView = requireView().findViewById(R.id.kt_grammar_type_txt)
        val grammarClassTxt: TextView = requireView().findViewById(R.id.kt_grammar_class_txt)
        val grammarChapterTxt: TextView = requireView().findViewById(R.id.kt_grammar_chapter_txt)
        val grammarLessonTxt: TextView = requireView().findViewById(R.id.kt_grammar_lesson_txt)
        val grammarDescTxt: TextView = requireView().findViewById(R.id.kt_grammar_desc_txt)
        val grammarExampleTxt: TextView = requireView().findViewById(R.id.kt_grammar_example_txt)
        val grammarNoteTxt: TextView = requireView().findViewById(R.id.kt_grammar_note_txt)

        // Shows, for example, "2/7" for the second of seven kept entries.
        progressTxt.text = "$currentIndex/${kattayaTamilGrammarList.size}"

        grammarTypeTxt.text = obj.title
        // Each point gets a " * " prefix, with a blank line between points. For example, ["a",
        // "b"] gives " * a", a blank line, then " * b".
        grammarDescTxt.text = obj.desc.joinToString("\n\n * ", " * ")
        // Examples and notes are one per line. An empty list gives empty text.
        grammarExampleTxt.text = obj.example.joinToString("\n")
        grammarNoteTxt.text = obj.note.joinToString("\n")
        // The raw className is passed through getClassNameKattayaTamil before it is shown.
        grammarClassTxt.text = activity.getClassNameKattayaTamil(obj.className)
        grammarChapterTxt.text = obj.chapter
        grammarLessonTxt.text = obj.lesson
    }

    companion object {

        /**
         * @param categoryIndex Category index
         * @param classIndex Class index
         * @return A new instance of fragment KattayaTamilGrammarFragment.
         */
        fun newInstance(categoryIndex: Int, classIndex: Int) =
            KattayaTamilGrammarFragment().apply {
                // Kept in arguments, which onCreate reads. The field defaults apply only when
                // newInstance is not used.
                arguments = Bundle().apply {
                    putInt("CATEGORY_INDEX", categoryIndex)
                    putInt("CLASS_INDEX", classIndex)
                }
            }
    }
}
