/*
 * Shows difficult-word entries one at a time, with a counter and previous and next buttons.
 * onCreate reads the category and class indexes from the arguments. Each onStart reloads the JSON
 * file chosen by the category, keeps the entries KattayaTamilDifficultwordsData.parse returns for
 * the class, and displays the current one. The buttons move the 1-based currentIndex, animate the
 * root container and call setDetails, which shows the entry's word list with its class, lesson and
 * subject.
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
import com.sylanix.apps.tamil.tnpsc.models.KattayaTamilDifficultwordsData

import org.json.JSONObject

class KattayaTamilDifficultWordsFragment : Fragment() {
    private lateinit var app: TnpscApplication
    private var slideAnimation: Animation? = null
    /**
     * Reset and refilled on every onStart, so it never holds records twice; empty when the file is
     * missing or nothing parses.
     */
    private var kattayaTamilDifficultWordsList: MutableList<KattayaTamilDifficultwordsData> = ArrayList()
    /**
     * 1-based: setDetails reads element currentIndex - 1 and prints e.g. "2/8". It survives
     * onStart, unlike the list.
     */
    private var currentIndex: Int = 1
    private var classIndex : Int = 6
    private var categoryIndex : Int = 2

    companion object {
        /**
         * Both indexes go into arguments, which onCreate reads. Without this factory, the defaults
         * load "kattaya-tamil/3.json" with class 6.
         */
        fun newInstance(categoryIndex : Int,classIndex : Int): KattayaTamilDifficultWordsFragment {
            val fragment = KattayaTamilDifficultWordsFragment()
            fragment.arguments = Bundle().apply {
                putInt("CATEGORY_INDEX", categoryIndex)
                putInt("CLASS_INDEX", classIndex)
            }
            return fragment
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bundle.getInt returns 0 for an absent key, so partial arguments turn that index into 0.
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
        return inflater.inflate(R.layout.fragment_kattaya_tamil_difficult_words, container, false)
    }
    override fun onStart() {
        super.onStart()
        // A detached fragment loads nothing and sets no listeners.
        val activity = activity ?: return
        kattayaTamilDifficultWordsList = ArrayList()
        app = activity.application as TnpscApplication
        parseJSON(activity)
        // Each start installs fresh listeners, replacing the old ones. The test keeps the index
        // from going below 1.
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
            // With 8 entries the index climbs from 1 to 8 and then stops. With no entries 1 < 0 is
            // false, so setDetails is skipped.
            if(currentIndex < kattayaTamilDifficultWordsList.size){
                currentIndex += 1
                slideAnimation = AnimationUtils.loadAnimation(activity, R.anim.flip_in_left)
                requireView().findViewById<ConstraintLayout>(R.id.kt_author_root_container)
                        .startAnimation(slideAnimation)
                setDetails(activity)
            }
        }
    }
    private fun parseJSON(activity: FragmentActivity) {
        // Category 2 maps to "kattaya-tamil/3.json". A null load leaves the list empty; an object
        // without "data" makes getJSONArray throw JSONException.
        val data =
                app.loadJSONObject("kattaya-tamil/${categoryIndex + 1}.json")?.getJSONArray("data")
        data?.let {
            val count: Int = it.length()
            // Iterating through all the nodes
            for (i in 0 until count) {
                // Getting JSON Array node
                val c: JSONObject = it.getJSONObject(i)
                // Inside this let, it is the parsed entry, not the JSONArray of the outer let.
                // Null results are dropped.
                KattayaTamilDifficultwordsData.parse(c,classIndex)?.let {
                    kattayaTamilDifficultWordsList.add(it)
                }
            }

            // setDetails runs only when the list has an element at index 0.
            if (kattayaTamilDifficultWordsList.size > 0)
                setDetails(activity)
        }
    }

    private fun setDetails(activity: FragmentActivity) {
        // Depends on 1 <= currentIndex <= size, kept by the click guards and the size check above.
        val data = kattayaTamilDifficultWordsList[(currentIndex-1)]
        requireView().findViewById<TextView>(R.id.kt_progress_txt).text = "$currentIndex/${kattayaTamilDifficultWordsList.size}"
        // Words are joined with a blank line between them, and an empty list gives an empty text.
        requireView().findViewById<TextView>(R.id.kt_difficult_words_meaning_txt).text = data.words.joinToString("\n\n")
        // The activity extension getClassNameKattayaTamil turns the entry's class number into
        // display text.
        requireView().findViewById<TextView>(R.id.kt_difficult_words_class_name_txt).text = activity.getClassNameKattayaTamil(data.className)
        requireView().findViewById<TextView>(R.id.kt_difficult_words_lesson_name_txt).text = data.lesson
        requireView().findViewById<TextView>(R.id.kt_difficult_words_subject_name_txt).text = data.subject
    }
}
