/*
 * Shows author records one at a time, with a position counter and previous and next buttons.
 * onCreate takes the category and class indexes from the arguments. onStart rebuilds the list from
 * the JSON file picked by the category, keeping each record that KattayaTamilAuthorsData.parse
 * accepts for the class, and shows the current one. Each button press moves the 1-based
 * currentIndex, plays a flip animation on the root container and calls setDetails to refill every
 * text view from the list.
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
import com.sylanix.apps.tamil.tnpsc.models.KattayaTamilAuthorsData

import org.json.JSONObject

class KattayaTamilAuthorsFragment : Fragment() {

    private lateinit var app: TnpscApplication
    private var slideAnimation: Animation? = null
    /**
     * Replaced by a new list on every onStart, so a restart never duplicates records. It stays
     * empty when the JSON is missing or no record parses.
     */
    private var kattayaTamilAuthorsList: MutableList<KattayaTamilAuthorsData> = ArrayList()
    /**
     * 1-based position of the record on screen: setDetails reads element currentIndex - 1 and
     * prints e.g. "3/10". Unlike the list, it keeps its value across onStart calls.
     */
    private var currentIndex: Int = 1
    private var classIndex : Int = 6
    /**
     * Used only when there are no arguments; with 13, parseJSON reads "kattaya-tamil/14.json".
     */
    private var categoryIndex : Int = 13

    companion object {
        /**
         * Puts both indexes into arguments, which onCreate reads, also when the system re-creates
         * the fragment. A fragment built any other way keeps the defaults above.
         */
        fun newInstance(categoryIndex : Int,classIndex : Int): KattayaTamilAuthorsFragment {
            val fragment = KattayaTamilAuthorsFragment()
            fragment.arguments = Bundle().apply {
                putInt("CATEGORY_INDEX", categoryIndex)
                putInt("CLASS_INDEX", classIndex)
            }
            return fragment
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bundle.getInt gives 0 for a missing key, so arguments lacking a key set that index to 0
        // rather than keep the default.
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
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_kattaya_tamil_authors, container, false)
    }

    override fun onStart() {
        super.onStart()
        // With no attached activity, nothing is loaded and no listener is set.
        val activity = activity ?: return
        kattayaTamilAuthorsList = ArrayList()
        // Must be assigned before parseJSON, which loads through app.
        app = activity.application as TnpscApplication
        parseJSON(activity)
        // Listeners are set again on each start, and setOnClickListener replaces the earlier one.
        // The guard keeps currentIndex at 1 or above.
        requireView().findViewById<TextView>(R.id.kt_previous_btn).setOnClickListener {
            if(currentIndex != 1){
                currentIndex -= 1
                slideAnimation = AnimationUtils.loadAnimation(activity, R.anim.flip_in_right)
                requireView().findViewById<ConstraintLayout>(R.id.kt_author_root_container)
                        .startAnimation(slideAnimation)
                setDetails(activity)
            }
        }
        requireView().findViewById<TextView>(R.id.kt_next_btn).setOnClickListener {
            // Stops at the last record: with 5 records, presses take the index from 1 up to 5 and
            // then do nothing. On an empty list 1 < 0 is false, so setDetails is never reached.
            if(currentIndex < kattayaTamilAuthorsList.size){
                currentIndex += 1
                slideAnimation = AnimationUtils.loadAnimation(activity, R.anim.flip_in_left)
                requireView().findViewById<ConstraintLayout>(R.id.kt_author_root_container)
                        .startAnimation(slideAnimation)
                setDetails(activity)
            }
        }
    }

    private fun parseJSON(activity: FragmentActivity) {
        // The file number is categoryIndex + 1. A null load leaves the list empty, and
        // getJSONArray throws JSONException when the object has no "data" key.
        val data =
                app.loadJSONObject("kattaya-tamil/${categoryIndex + 1}.json")?.getJSONArray("data")
        data?.let {
            val count: Int = it.length()
            // Iterating through all the nodes
            for (i in 0 until count) {
                // Getting JSON Array node
                val c: JSONObject = it.getJSONObject(i)
                // Records for which parse returns null are skipped, so the "n/total" counter
                // counts only accepted records.
                KattayaTamilAuthorsData.parse(c,classIndex)?.let {author->
                    kattayaTamilAuthorsList.add(author)
                }
            }

            // Needed because setDetails would index out of range on an empty list.
            if (kattayaTamilAuthorsList.size > 0)
                setDetails(activity)
        }
    }

    private fun setDetails(activity: FragmentActivity) {
        // Relies on 1 <= currentIndex <= size, which the button guards and the check in parseJSON
        // keep.
        val data = kattayaTamilAuthorsList[currentIndex - 1]
        requireView().findViewById<TextView>(R.id.kt_progress_txt).text = "$currentIndex/${kattayaTamilAuthorsList.size}"
        requireView().findViewById<TextView>(R.id.kt_author_name_txt).text = data.name
        requireView().findViewById<TextView>(R.id.kt_author_original_name_txt).text = data.originalName
        requireView().findViewById<TextView>(R.id.kt_author_birth_place_name_txt).text = data.birthPlace.joinToString("\n")
        requireView().findViewById<TextView>(R.id.kt_author_birth_parents_txt).text = data.parents
        requireView().findViewById<TextView>(R.id.kt_author_spouse_txt).text = data.spouse
        requireView().findViewById<TextView>(R.id.kt_author_dob_txt).text = data.dob
        requireView().findViewById<TextView>(R.id.kt_author_dod_txt).text = data.dod
        requireView().findViewById<TextView>(R.id.kt_author_occup_txt).text = data.occupation
        // joinToString puts " * " before the first item and "\n\n * " between items, so ["A", "B"]
        // becomes " * A\n\n * B"; an empty list still shows " * ".
        requireView().findViewById<TextView>(R.id.kt_author_works_txt).text = data.works.joinToString("\n\n * ", " * ")
        requireView().findViewById<TextView>(R.id.kt_author_special_names_txt).text = data.specialNames.joinToString("\n\n")
        requireView().findViewById<TextView>(R.id.kt_author_notes_txt).text = data.note.joinToString("\n\n")
        // The record's class number is turned into display text by the activity extension
        // getClassNameKattayaTamil.
        requireView().findViewById<TextView>(R.id.kt_author_class_txt).text = activity.getClassNameKattayaTamil(data.className)
        requireView().findViewById<TextView>(R.id.kt_author_lesson_txt).text = data.lesson
        requireView().findViewById<TextView>(R.id.kt_author_subject_txt).text = data.subject
    }
}
