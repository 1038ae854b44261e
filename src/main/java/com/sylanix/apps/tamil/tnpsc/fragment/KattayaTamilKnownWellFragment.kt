/*
 * Loads one category's entries from a JSON asset, keeps those the model parser accepts for a given
 * class index, and shows them one at a time as a card. onCreate takes the category and class
 * indices from the arguments. onStart rebuilds the list through parseJSON and wires the previous
 * and next buttons. setDetails fills the card from the 1-based currentIndex. Each button press
 * moves currentIndex one step within 1..size, plays a flip animation on the card container, then
 * redraws the card.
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
import com.sylanix.apps.tamil.tnpsc.models.KattayaTamilKnowWellData

class KattayaTamilKnownWellFragment: Fragment() {

    private lateinit var app: TnpscApplication

    private var slideAnimation: Animation? = null
    private var kattayaTamilKnownWellList: MutableList<KattayaTamilKnowWellData> = ArrayList()
    /**
     * 1-based position of the shown entry, so it matches the progress text directly, and
     * setDetails reads index currentIndex - 1. It is not reset in onStart, so returning to the
     * fragment reopens the same entry.
     */
    private var currentIndex = 1
    private var classIndex = 6
    private var categoryIndex = 7

    companion object {
        /**
         * The indices are kept in arguments, which onCreate reads, so an instance not built here
         * uses the defaults above.
         */
        fun newInstance(categoryIndex: Int, classIndex: Int): KattayaTamilKnownWellFragment {
            val knownWellFragment = KattayaTamilKnownWellFragment()
            knownWellFragment.arguments = Bundle().apply {
                putInt("CATEGORY_INDEX", categoryIndex)
                putInt("CLASS_INDEX", classIndex)
            }
            return knownWellFragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the field defaults stay. A bundle that lacks a key makes getInt return
        // 0 for it.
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
        return inflater.inflate(R.layout.fragment_kattaya_tamil_known_well, container, false)
    }

    override fun onStart() {
        super.onStart()
        activity?.let { activity ->
            kattayaTamilKnownWellList = ArrayList()
            app = activity.application as TnpscApplication
            parseJSON(activity)

            requireView().findViewById<TextView>(R.id.kt_previous_btn).setOnClickListener {
                if(currentIndex != 1) {
                    currentIndex -= 1
                    slideAnimation = AnimationUtils.loadAnimation(activity, R.anim.flip_in_right)
                    requireView().findViewById<ConstraintLayout>(R.id.kt_known_well_root_container).startAnimation(slideAnimation)
                    setDetails(activity)
                }
            }

            requireView().findViewById<TextView>(R.id.kt_next_btn).setOnClickListener {
                // With an empty list, size is 0, so this stays false and setDetails never indexes
                // into the list.
                if(currentIndex < kattayaTamilKnownWellList.size) {
                    currentIndex += 1
                    slideAnimation = AnimationUtils.loadAnimation(activity, R.anim.flip_in_left)
                    requireView().findViewById<ConstraintLayout>(R.id.kt_known_well_root_container).startAnimation(slideAnimation)
                    setDetails(activity)
                }
            }
        }
    }

    private fun parseJSON(activity: FragmentActivity) {
        // Category indices are 0-based and file names 1-based: categoryIndex 7 reads
        // kattaya-tamil/8.json. A null result leaves the list empty, and setDetails is not called.
        val obj = this.app.loadJSONObject("kattaya-tamil/" + (categoryIndex + 1) + ".json")
        val jsonArrays = obj?.getJSONArray("data")

        if (jsonArrays != null) {
            for (i in 0 until jsonArrays.length()) {
                val jsonObject = jsonArrays.getJSONObject(i)
                // Entries for which parse returns null are dropped, so the list can be shorter
                // than the JSON array.
                val knownWellData = KattayaTamilKnowWellData.parse(jsonObject, classIndex)
                if (knownWellData != null) {
                    kattayaTamilKnownWellList.add(knownWellData)
                }
            }

            if (kattayaTamilKnownWellList.size>0) {
                setDetails(activity)
            }
        }
    }

    private fun setDetails(activity: FragmentActivity) {
        // With 5 entries and currentIndex 3, this shows list item 2 and the progress text "3/5".
        val item = kattayaTamilKnownWellList[currentIndex - 1]
        requireView().findViewById<TextView>(R.id.kt_progress_txt).text = "$currentIndex/${kattayaTamilKnownWellList.size}"
        requireView().findViewById<TextView>(R.id.kt_known_well_type_txt).text = item.title.joinToString("\n\n")
        requireView().findViewById<TextView>(R.id.kt_known_well_class_txt).text = activity.getClassNameKattayaTamil(item.className)
    }
}
