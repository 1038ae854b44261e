/*
 * Loads one category's kural entries from a JSON asset and pages through them one at a time with
 * previous and next buttons. onCreate takes the indices from the arguments. onStart rebuilds the
 * list through parseJSON and wires the buttons. setDetails fills the title and description from
 * the 1-based currentIndex. Every element of the data array becomes an entry, with no filtering.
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
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.TnpscApplication
import com.sylanix.apps.tamil.tnpsc.models.KattayaTamilKuralData

class KattayaTamilKuralFragment: Fragment() {

    private lateinit var app: TnpscApplication

    private var slideAnimation: Animation? = null
    private var kattayaTamilKuralList: MutableList<KattayaTamilKuralData> = ArrayList()
    private var currentIndex = 1
    private var classIndex = 6
    /**
     * Used only when the fragment has no arguments; with it, parseJSON reads
     * kattaya-tamil/11.json.
     */
    private var categoryIndex = 10

    companion object {
        fun newInstance(categoryIndex: Int, classIndex: Int): KattayaTamilKuralFragment {
            val kuralTamilFragment = KattayaTamilKuralFragment()
            kuralTamilFragment.arguments = Bundle().apply {
                putInt("CATEGORY_INDEX", categoryIndex)
                putInt("CLASS_INDEX", classIndex)
            }
            return kuralTamilFragment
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
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_kattaya_tamil_kural, container, false)
    }

    override fun onStart() {
        super.onStart()
        activity?.let { activity ->
            kattayaTamilKuralList = ArrayList()
            app = activity.application as TnpscApplication
            parseJSON()

            requireView().findViewById<TextView>(R.id.kt_previous_btn).setOnClickListener {
                // currentIndex stays within 1..size: previous stops at 1 and next stops at the
                // list size.
                if(currentIndex != 1) {
                    currentIndex -= 1
                    slideAnimation = AnimationUtils.loadAnimation(activity, R.anim.flip_in_right)
                    requireView().findViewById<ConstraintLayout>(R.id.kt_author_root_container).startAnimation(slideAnimation)
                    setDetails()
                }
            }

            requireView().findViewById<TextView>(R.id.kt_next_btn).setOnClickListener {
                if(currentIndex < kattayaTamilKuralList.size) {
                    currentIndex += 1
                    slideAnimation = AnimationUtils.loadAnimation(activity, R.anim.flip_in_left)
                    requireView().findViewById<ConstraintLayout>(R.id.kt_author_root_container).startAnimation(slideAnimation)
                    setDetails()
                }
            }
        }
    }

    private fun parseJSON() {
        // If obj is non-null but has no "data" key, org.json's getJSONArray throws a JSONException
        // rather than returning null.
        val obj = this.app.loadJSONObject("kattaya-tamil/" + (categoryIndex + 1) + ".json")
        val jsonArrays = obj?.getJSONArray("data")

        if (jsonArrays != null) {
            for (i in 0 until jsonArrays.length()) {
                val jsonObject = jsonArrays.getJSONObject(i)
                val kuralData = KattayaTamilKuralData.parse(jsonObject)
                kattayaTamilKuralList.add(kuralData)
            }

            // Every element is added to the list, so the array length equals the list size here.
            // The check keeps setDetails from indexing an empty list.
            if (jsonArrays.length()>0) {
                setDetails()
            }
        }
    }

    private fun setDetails() {
        val item = kattayaTamilKuralList[currentIndex - 1]
        requireView().findViewById<TextView>(R.id.kt_progress_txt).text = "$currentIndex/${kattayaTamilKuralList.size}"
        requireView().findViewById<TextView>(R.id.kt_thirukkural_name_title_txt).text = item.title
        // Prefix and separator both carry " * ", so a description of ["a", "b"] shows as " * a", a
        // blank line, then " * b".
        requireView().findViewById<TextView>(R.id.kt_thirukkural_desc_txt).text = item.desc.joinToString("\n\n * ", " * ")
    }
}
