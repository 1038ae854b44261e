/*
 * Shows the entries of one kattaya-tamil JSON file one at a time, each with its question, answer,
 * class, lesson and subject, plus a "position/total" counter. onCreate reads the category and
 * class indexes from the arguments. onStart then rebuilds the list through parseJSON and wires the
 * previous and next buttons, and setDetails fills the views for the entry at currentIndex.
 * currentIndex is 1-based and shared by the buttons and setDetails, and the buttons keep it
 * between 1 and the list size.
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
import com.sylanix.apps.tamil.tnpsc.models.KattayaTamilDisJoinToJoinWordsData

import org.json.JSONArray

/**
 * Kattaya tamil - Disjoin to Join words
 */
class KattayaTamilDisjoinToJoinWordsFragment : Fragment() {

    /**
     * Only parseJSON fills this list. onStart swaps in an empty list first, so a restart does not
     * append the same entries twice.
     */
    private var kattayaTamilDisjoinToJoinWordsList: MutableList<KattayaTamilDisJoinToJoinWordsData> =
        mutableListOf()
    /**
     * 1-based position of the shown entry, which setDetails reads at index currentIndex - 1.
     * onStart does not reset it, so after a restart the same position is shown again.
     */
    private var currentIndex = 1
    /**
     * This default applies only without arguments. parseJSON loads file number categoryIndex + 1.
     */
    private var categoryIndex = 12
    private lateinit var app: TnpscApplication
    private var classIndex = 0
    private var slideAnimation: Animation? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bundle.getInt returns 0 for a missing key, so a bundle without these keys gives category
        // 0 and class 0, not the field defaults.
        arguments?.let { args ->
            categoryIndex = args.getInt("CATEGORY_INDEX")
            classIndex = args.getInt("CLASS_INDEX")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_kattaya_tamil_disjoin_join_words, container, false)
    }

    override fun onStart() {
        super.onStart()

        // Without an attached activity nothing is loaded and no button listeners are set.
        val activity: FragmentActivity = activity ?: return

        kattayaTamilDisjoinToJoinWordsList = mutableListOf()
        // This must be set before parseJSON, which uses this lateinit field to load the file.
        app = activity.application as TnpscApplication

        parseJSON(activity)

        /**
         * previous button click
         */
        requireView().findViewById<TextView>(R.id.kt_previous_btn).setOnClickListener {
            // Stops at the first entry. With an empty list currentIndex stays 1, so the click does
            // nothing.
            if (currentIndex != 1) {
                // A fresh animation is loaded on each click and started on the entry container
                // just before setDetails puts in the new texts.
                currentIndex--
                slideAnimation = AnimationUtils.loadAnimation(activity, R.anim.flip_in_right)
                requireView().findViewById<ConstraintLayout>(R.id.kt_author_root_container)
                    .startAnimation(slideAnimation)
                setDetails(activity)
            }
        }

        /**
         * next button click
         */
        requireView().findViewById<TextView>(R.id.kt_next_btn).setOnClickListener {
            // With 5 entries, clicks move from 1 up to 5 and stop there. With an empty list 1 < 0
            // fails, so setDetails never reads a missing index.
            if (currentIndex < kattayaTamilDisjoinToJoinWordsList.size) {
                currentIndex++
                slideAnimation = AnimationUtils.loadAnimation(activity, R.anim.flip_in_left)
                requireView().findViewById<ConstraintLayout>(R.id.kt_author_root_container)
                    .startAnimation(slideAnimation)
                setDetails(activity)
            }
        }
    }

    /**
     * Parse JSON
     */
    private fun parseJSON(activity: FragmentActivity) {
        // For example, categoryIndex 12 loads "kattaya-tamil/13.json". A null object leaves the
        // list empty and nothing is shown.
        val kattayaTamilObject = app.loadJSONObject("kattaya-tamil/${categoryIndex + 1}.json")

        // org.json getJSONArray throws JSONException when "data" is missing or is not an array.
        val jsonArray: JSONArray? = kattayaTamilObject?.getJSONArray("data")

        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                val dataObj = jsonArray.getJSONObject(i)

                // Entries for which parse returns null are dropped, so the counter's total counts
                // only the kept entries.
                val item: KattayaTamilDisJoinToJoinWordsData? = KattayaTamilDisJoinToJoinWordsData.parse(
                    dataObj,
                    classIndex
                )

                if (item != null) {
                    kattayaTamilDisjoinToJoinWordsList.add(item)
                }
            }

            // This guards setDetails, which would fail reading index 0 of an empty list.
            if (kattayaTamilDisjoinToJoinWordsList.size > 0) {
                setDetails(activity)
            }
        }
    }

    /**
     * Set the details
     */
    private fun setDetails(activity: FragmentActivity) {
        val obj = kattayaTamilDisjoinToJoinWordsList[currentIndex - 1]

        val progressTxt: TextView = requireView().findViewById(R.id.kt_progress_txt)
        val disjoinToJoinWordsMeaningTxt: TextView = requireView().findViewById(R.id.kt_disjoinToJoin_words_meaning_txt)
        val disjoinToJoinWordsAnswerNameTxt: TextView = requireView().findViewById(R.id.kt_disjoinToJoin_words_answer_name_txt)
        val disjoinToJoinWordsClassNameTxt: TextView = requireView().findViewById(R.id.kt_disjoinToJoin_words_class_name_txt)
        val disjoinToJoinWordsLessonNameTxt: TextView = requireView().findViewById(R.id.kt_disjoinToJoin_words_lesson_name_txt)
        val disjoinToJoinWordsSubjectNameTxt: TextView = requireView().findViewById(R.id.kt_disjoinToJoin_words_subject_name_txt)

        // Shows, for example, "3/10" for the third of ten kept entries.
        progressTxt.text = "$currentIndex/${kattayaTamilDisjoinToJoinWordsList.size}"

        disjoinToJoinWordsMeaningTxt.text = obj.question
        disjoinToJoinWordsAnswerNameTxt.text = obj.answer
        // The raw className is passed through getClassNameKattayaTamil before it is shown.
        disjoinToJoinWordsClassNameTxt.text = activity.getClassNameKattayaTamil(obj.className)
        disjoinToJoinWordsLessonNameTxt.text = obj.lesson
        disjoinToJoinWordsSubjectNameTxt.text = obj.subject
    }

    companion object {

        /**
         * @param categoryIndex Category index
         * @param classIndex Class index
         * @return A new instance of fragment KattayaTamilDisjoinToJoinWordsFragment.
         */
        fun newInstance(categoryIndex: Int, classIndex: Int) =
            KattayaTamilDisjoinToJoinWordsFragment().apply {
                // Kept in arguments, which onCreate reads. The field defaults apply only when
                // newInstance is not used.
                arguments = Bundle().apply {
                    putInt("CATEGORY_INDEX", categoryIndex)
                    putInt("CLASS_INDEX", classIndex)
                }
            }
    }
}
