/*
 * Shows the nayam entries of one category as cards, one at a time, with previous and next buttons.
 * newInstance packs the category and class indices into the arguments, and onCreate copies them
 * into fields. onStart then loads the category's JSON through the application, keeps only the
 * entries the model accepts for the class, and draws the current card. The 1-based currentIndex is
 * shared by both click handlers and setDetails. onStart calls requireView, so it relies on the
 * layout that onCreateView inflated.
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
import com.sylanix.apps.tamil.tnpsc.models.KattayaTamilNayamArigaData
import org.json.JSONArray

class KattayaTamilNayamArigaFragment : Fragment() {
    private lateinit var app: TnpscApplication
    private var slideAnimation: Animation? = null
    private var kattayaTamilNayamArigaList: MutableList<KattayaTamilNayamArigaData> = mutableListOf()
    /**
     * 1-based position of the card on screen. onStart does not reset it, so a restarted fragment
     * reopens on the same card.
     */
    private var currentIndex = 1
    /**
     * These defaults are used only when the fragment has no arguments; with arguments present, a
     * missing key reads as 0.
     */
    private var classIndex = 6
    private var categoryIndex = 3

    companion object {
        fun newInstance(
            categoryIndex: Int,
            classIndex: Int
        ): KattayaTamilNayamArigaFragment {
            val fragment = KattayaTamilNayamArigaFragment()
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
        return inflater.inflate(R.layout.fragment_kattaya_tamil_nayam_ariga, container, false)
    }

    override fun onStart() {
        super.onStart()
        val act = activity
        if (act != null) {
            // The list is rebuilt on every start so that parsing again does not append a second
            // copy of the entries.
            kattayaTamilNayamArigaList = mutableListOf()
            app = act.application as TnpscApplication
            parseJSON(act)

            val prevBtn = requireView().findViewById<TextView>(R.id.kt_previous_btn)
            prevBtn.setOnClickListener {
                // Stops at the first card, so currentIndex never drops below 1.
                if (currentIndex != 1) {
                    currentIndex--
                    slideAnimation = AnimationUtils.loadAnimation(act, R.anim.flip_in_right)
                    val rootContainer =
                        requireView().findViewById<ConstraintLayout>(R.id.kt_nayam_root_container)
                    // The flip animation runs on the whole card container while setDetails swaps
                    // in the new text right after.
                    rootContainer.startAnimation(slideAnimation)
                    setDetails(act)
                }
            }

            val nextBtn = requireView().findViewById<TextView>(R.id.kt_next_btn)
            nextBtn.setOnClickListener {
                // Advances only while a later entry exists. With an empty list the size is 0, so
                // this never fires and setDetails is never reached with an out-of-range index.
                if (currentIndex < kattayaTamilNayamArigaList.size) {
                    currentIndex++
                    slideAnimation = AnimationUtils.loadAnimation(act, R.anim.flip_in_left)
                    val rootContainer =
                        requireView().findViewById<ConstraintLayout>(R.id.kt_nayam_root_container)
                    rootContainer.startAnimation(slideAnimation)
                    setDetails(act)
                }
            }
        }
    }

    private fun parseJSON(act: FragmentActivity) {
        // The file number is one more than the category index, so categoryIndex 3 reads
        // kattaya-tamil/4.json.
        val jsonObject = app.loadJSONObject("kattaya-tamil/${categoryIndex + 1}.json")
        val dataArray: JSONArray? = jsonObject?.getJSONArray("data")
        if (dataArray != null) {
            for (i in 0 until dataArray.length()) {
                val item = dataArray.getJSONObject(i)
                // parse receives the class index and may return null. Null results are dropped, so
                // the list holds only the entries it accepts.
                val data = KattayaTamilNayamArigaData.parse(item, classIndex)
                if (data != null) kattayaTamilNayamArigaList.add(data)
            }
            // With no matching entries nothing is drawn, and the views are left as inflated.
            if (kattayaTamilNayamArigaList.size > 0) {
                setDetails(act)
            }
        }
    }

    /**
     * Lint is silenced because the progress label is built from a string template.
     */
    @SuppressLint("SetTextI18n")
    private fun setDetails(act: FragmentActivity) {
        // currentIndex is 1-based, so card 1 is element 0 of the list.
        val currentItem = kattayaTamilNayamArigaList[currentIndex - 1]

        val progressText = requireView().findViewById<TextView>(R.id.kt_progress_txt)
        // For example, the third of twelve entries shows 3/12.
        progressText.text = "$currentIndex/${kattayaTamilNayamArigaList.size}"

        val typeText = requireView().findViewById<TextView>(R.id.kt_nayam_type_txt)
        typeText.text = currentItem.type

        val descText = requireView().findViewById<TextView>(R.id.kt_nayam_desc_txt)
        // Each list field is joined with a blank line between items, so two description paragraphs
        // appear as separate blocks.
        descText.text = currentItem.desc.joinToString("\n\n")

        val exampleText = requireView().findViewById<TextView>(R.id.kt_nayam_example_txt)
        exampleText.text = currentItem.example.joinToString("\n\n")

        val explanationText = requireView().findViewById<TextView>(R.id.kt_nayam_explanation_txt)
        explanationText.text = currentItem.explanation.joinToString("\n\n")

        val classNameText = requireView().findViewById<TextView>(R.id.kt_nayam_class_txt)
        classNameText.text = act.getClassNameKattayaTamil(currentItem.className)

        val chapterNameText = requireView().findViewById<TextView>(R.id.kt_nayam_chapter_txt)
        chapterNameText.text = currentItem.chapter

        val lessonNameText = requireView().findViewById<TextView>(R.id.kt_nayam_lesson_txt)
        lessonNameText.text = currentItem.lesson

        val noteText = requireView().findViewById<TextView>(R.id.kt_nayam_note_txt)
        noteText.text = currentItem.note.joinToString("\n\n")
    }
}
