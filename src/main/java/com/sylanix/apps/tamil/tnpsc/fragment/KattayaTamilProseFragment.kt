/*
 * Shows the prose entries of one category as cards, one at a time, with previous and next buttons
 * stepping through them. Arguments set by newInstance give the category and class indices. onStart
 * uses them to load a JSON file and keep the entries the model accepts, then setDetails draws the
 * card at the 1-based currentIndex. The click handlers and setDetails share currentIndex and the
 * list, and onStart needs the view that onCreateView inflated.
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
import com.sylanix.apps.tamil.tnpsc.models.KattayaTamilProseData
import org.json.JSONArray

class KattayaTamilProseFragment : Fragment() {
    private lateinit var app: TnpscApplication
    private var slideAnimation: Animation? = null
    private var kattayaTamilProseList: MutableList<KattayaTamilProseData> = mutableListOf()
    /**
     * 1-based and kept across onStart calls, so the visible card survives a stop and restart.
     */
    private var currentIndex = 1
    private var classIndex = 6
    /**
     * The defaults apply only when the fragment has no arguments; with arguments present, a
     * missing key reads as 0.
     */
    private var categoryIndex = 4

    companion object {
        fun newInstance(
            categoryIndex: Int,
            classIndex: Int
        ): KattayaTamilProseFragment {
            val fragment = KattayaTamilProseFragment()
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
        return inflater.inflate(R.layout.fragment_kattaya_tamil_prose, container, false)
    }

    override fun onStart() {
        super.onStart()
        val act = activity
        if (act != null) {
            // The list is reset before parsing so each start replaces the entries instead of
            // appending duplicates.
            kattayaTamilProseList = mutableListOf()
            app = act.application as TnpscApplication
            parseJSON(act)

            val prevBtn = requireView().findViewById<TextView>(R.id.kt_previous_btn)
            prevBtn.setOnClickListener {
                if (currentIndex != 1) {
                    currentIndex--
                    slideAnimation = AnimationUtils.loadAnimation(act, R.anim.flip_in_right)
                    val rootContainer =
                        requireView().findViewById<ConstraintLayout>(R.id.kt_prose_root_container)
                    // The card container flips while setDetails replaces its text.
                    rootContainer.startAnimation(slideAnimation)
                    setDetails(act)
                }
            }

            val nextBtn = requireView().findViewById<TextView>(R.id.kt_next_btn)
            nextBtn.setOnClickListener {
                // The upper bound is the list size because currentIndex is 1-based. An empty list
                // leaves this button without effect.
                if (currentIndex < kattayaTamilProseList.size) {
                    currentIndex++
                    slideAnimation = AnimationUtils.loadAnimation(act, R.anim.flip_in_left)
                    val rootContainer =
                        requireView().findViewById<ConstraintLayout>(R.id.kt_prose_root_container)
                    rootContainer.startAnimation(slideAnimation)
                    setDetails(act)
                }
            }
        }
    }

    private fun parseJSON(act: FragmentActivity) {
        // The file number is categoryIndex + 1; for example, 4 gives kattaya-tamil/5.json.
        val jsonObject = app.loadJSONObject("kattaya-tamil/${categoryIndex + 1}.json")
        val dataArray: JSONArray? = jsonObject?.getJSONArray("data")
        if (dataArray != null) {
            for (i in 0 until dataArray.length()) {
                val item = dataArray.getJSONObject(i)
                // Entries for which parse returns null, given the class index, are left out of the
                // list.
                val data = KattayaTamilProseData.parse(item, classIndex)
                if (data != null) kattayaTamilProseList.add(data)
            }
            // Nothing is drawn when no entry survives filtering.
            if (kattayaTamilProseList.size > 0) {
                setDetails(act)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setDetails(act: FragmentActivity) {
        // Card 1 maps to element 0 because currentIndex is 1-based.
        val currentItem = kattayaTamilProseList[currentIndex - 1]

        val progressText = requireView().findViewById<TextView>(R.id.kt_progress_txt)
        progressText.text = "$currentIndex/${kattayaTamilProseList.size}"

        val classNameText = requireView().findViewById<TextView>(R.id.kt_prose_class_txt)
        classNameText.text = act.getClassNameKattayaTamil(currentItem.className)

        val descText = requireView().findViewById<TextView>(R.id.kt_prose_desc_tittle)
        // Each description line becomes a bullet. For items a and b the text is " * a", a blank
        // line, then " * b": the prefix marks the first item and the separator marks the rest.
        descText.text = currentItem.desc.joinToString("\n\n * ", prefix = " * ")
    }
}
