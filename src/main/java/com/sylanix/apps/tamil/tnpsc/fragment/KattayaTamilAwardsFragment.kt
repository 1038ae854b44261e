/*
 * Shows award records one at a time, with a "n/total" counter and previous and next buttons. The
 * category and class indexes come from the arguments in onCreate. Each onStart resets the list,
 * fills it from the JSON file picked by the category with every record
 * KattayaTamilAwardsData.parse accepts for the class, and shows the current record. Button presses
 * shift the 1-based currentIndex within the list, play a flip animation and call setDetails, which
 * writes each field of the chosen record into its text view.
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
import com.sylanix.apps.tamil.tnpsc.models.KattayaTamilAwardsData

import org.json.JSONObject

class KattayaTamilAwardsFragment : Fragment() {
    private lateinit var app: TnpscApplication
    private var slideAnimation: Animation? = null
    /**
     * Rebuilt by each onStart from the JSON; it stays empty if loading fails or parse rejects
     * every record.
     */
    private var kattayaTamilAwardsList: MutableList<KattayaTamilAwardsData> = ArrayList()
    /**
     * 1-based, so record k sits at list index k - 1. It is not reset in onStart, so a restart
     * shows the record last reached.
     */
    private var currentIndex: Int = 1
    private var classIndex : Int = 6
    private var categoryIndex : Int = 6

    companion object {
        /**
         * Puts both indexes into arguments, which onCreate reads. Otherwise the defaults above
         * apply, i.e. category 6, which reads "7.json".
         */
        fun newInstance(categoryIndex : Int,classIndex : Int): KattayaTamilAwardsFragment {
            val fragment = KattayaTamilAwardsFragment()
            fragment.arguments = Bundle().apply {
                putInt("CATEGORY_INDEX", categoryIndex)
                putInt("CLASS_INDEX", classIndex)
            }
            return fragment
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing key reads as 0 through Bundle.getInt, not as the field default.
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
        return inflater.inflate(R.layout.fragment_kattaya_tamil_awards, container, false)
    }
    override fun onStart() {
        super.onStart()
        // When the fragment is detached, loading and listener setup are skipped.
        val activity = activity ?: return
        kattayaTamilAwardsList = ArrayList()
        // Has to come before parseJSON, which uses app to load the file.
        app = activity.application as TnpscApplication
        parseJSON(activity)
        requireView().findViewById<TextView>(R.id.kt_previous_btn).setOnClickListener {
            // The index never drops below 1. flip_in_right is played for a step back and
            // flip_in_left for a step forward.
            if(currentIndex != 1){
                currentIndex -= 1
                slideAnimation = AnimationUtils.loadAnimation(activity, R.anim.flip_in_right)
                requireView().findViewById<ConstraintLayout>(R.id.kt_author_root_container)
                        .startAnimation(slideAnimation)
                setDetails(activity)
            }
        }
        requireView().findViewById<TextView>(R.id.kt_next_btn).setOnClickListener {
            // The upper bound is the list size: with 4 awards the index goes 1, 2, 3, 4 and then
            // stays put. An empty list fails the test, so setDetails cannot be reached with no
            // data.
            if(currentIndex < kattayaTamilAwardsList.size){
                currentIndex += 1
                slideAnimation = AnimationUtils.loadAnimation(activity, R.anim.flip_in_left)
                requireView().findViewById<ConstraintLayout>(R.id.kt_author_root_container)
                        .startAnimation(slideAnimation)
                setDetails(activity)
            }
        }
    }

    private fun parseJSON(activity: FragmentActivity) {
        // categoryIndex 6 reads "kattaya-tamil/7.json". A null object skips the block, and a
        // missing "data" array makes getJSONArray throw JSONException.
        val data = app.loadJSONObject("kattaya-tamil/${categoryIndex + 1}.json")?.getJSONArray("data")
        data?.let {
            val count: Int = it.length()
            // Iterating through all the nodes
            for (i in 0 until count) {
                // Getting JSON Array node
                val c: JSONObject = it.getJSONObject(i)
                // A null result from parse drops that node, so the list and its counter hold
                // accepted records only.
                KattayaTamilAwardsData.parse(c,classIndex)?.let {data ->
                    kattayaTamilAwardsList.add(data)
                }
            }

            // setDetails is called only when there is at least one record to index.
            if (kattayaTamilAwardsList.size > 0)
                setDetails(activity)
        }
    }

    private fun setDetails(activity: FragmentActivity) {
        // Valid only while 1 <= currentIndex <= size, the range the click guards and the size
        // check keep.
        val data = kattayaTamilAwardsList[(currentIndex-1)]
        requireView().findViewById<TextView>(R.id.kt_progress_txt).text = "$currentIndex/${kattayaTamilAwardsList.size}"
        requireView().findViewById<TextView>(R.id.kt_awards_writer_name_txt).text = data.writer
        requireView().findViewById<TextView>(R.id.kt_awards_original_name_txt).text = data.originalName
        requireView().findViewById<TextView>(R.id.kt_award_year_txt).text = data.year
        requireView().findViewById<TextView>(R.id.kt_awards_genre_name_txt).text = data.genre
        // Description paragraphs are separated by a blank line, with no bullet.
        requireView().findViewById<TextView>(R.id.kt_awards_desc_name_txt).text = data.desc.joinToString("\n\n")
        requireView().findViewById<TextView>(R.id.kt_awards_works_txt).text = data.work
        requireView().findViewById<TextView>(R.id.kt_awards_birth_place_txt).text = data.birthPlace
        requireView().findViewById<TextView>(R.id.kt_awards_DOB_name_txt).text = data.dob
        requireView().findViewById<TextView>(R.id.kt_awards_DOD_name_txt).text = data.dod
        requireView().findViewById<TextView>(R.id.kt_awards_parents_name_txt).text = data.parents
        requireView().findViewById<TextView>(R.id.kt_awards_spouse_name_txt).text = data.spouse
        // The prefix " * " starts the first item and "\n\n * " separates the rest: ["X", "Y"]
        // gives " * X\n\n * Y". An empty list still yields " * ".
        requireView().findViewById<TextView>(R.id.kt_awards_other_works_txt).text = data.works.joinToString("\n\n * ", " * ")
        requireView().findViewById<TextView>(R.id.kt_awards_authors_notable_works_name_txt).text = data.notableWorks.joinToString("\n\n* "," * ")
        requireView().findViewById<TextView>(R.id.kt_awards_Pseudynoms_name_txt).text = data.pseudonyms.joinToString("\n\n * "," * ")
        requireView().findViewById<TextView>(R.id.kt_awards_award_name_txt).text = data.awards.joinToString("\n\n * "," * ")
        requireView().findViewById<TextView>(R.id.kt_awards_note_name_txt).text = data.note.joinToString("\n\n * "," * ")
    }
}
