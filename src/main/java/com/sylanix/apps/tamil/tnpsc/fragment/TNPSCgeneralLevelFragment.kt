/*
 * Lists the levels of one section of a TNPSCGeneralData, picked by index, as rows titled "Level
 * 1", "Level 2" and so on, each with that level's question count. newInstance supplies the data,
 * section index, category and tap callback, and nothing else sets them. onStart attaches a new
 * adapter whose inner holders read index, category and the callback from the fragment, and a tap
 * reports the row's position.
 */
package com.sylanix.apps.tamil.tnpsc.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.models.TNPSCGeneralData

class TNPSCgeneralLevelFragment : Fragment() {

    private var iconPressed: ((Int) -> Unit)? = null
    private lateinit var generalList: TNPSCGeneralData
    /**
     * Selects the section: both maxLevels and the outer array of noOfQuestions are indexed by it.
     */
    private var index = 0
    private var category = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_tnpsc_general_level, container, false)
    }

    override fun onStart() {
        super.onStart()

        if (activity != null) {
            requireView().findViewById<RecyclerView>(R.id.fragment_tnpsc_general_level_home_list).apply {
                adapter = object : RecyclerView.Adapter<TNPSCGeneralsLevelViewHolder>() {
                    override fun onCreateViewHolder(
                        parent: ViewGroup,
                        viewType: Int
                    ): TNPSCGeneralsLevelViewHolder {
                        return TNPSCGeneralsLevelViewHolder(
                            LayoutInflater.from(this@TNPSCgeneralLevelFragment.context)
                                .inflate(
                                    R.layout.view_tnpsc_general_level,
                                    parent,
                                    false
                                )
                        )
                    }

                    override fun onBindViewHolder(
                        holder: TNPSCGeneralsLevelViewHolder,
                        position: Int
                    ) {
                        // noOfQuestions[index] must hold at least maxLevels[index] entries, or
                        // binding the last rows fails.
                        holder.setTitle(position, generalList.noOfQuestions[index][position])
                    }

                    override fun getItemCount(): Int {
                        // The row count is the section's maxLevels value, not the length of its
                        // counts array.
                        return generalList.maxLevels[index]
                    }
                }
            }
        }
    }

    companion object {
        fun newInstance(generalList: TNPSCGeneralData, index: Int, category: Int, iconPressed: ((Int) -> Unit)): TNPSCgeneralLevelFragment {
            val generalFragment = TNPSCgeneralLevelFragment()
            generalFragment.generalList = generalList
            generalFragment.index = index
            generalFragment.category = category
            generalFragment.iconPressed = iconPressed
            return generalFragment
        }
    }

    inner class TNPSCGeneralsLevelViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {
        private val titleTxt = rootView.findViewById<TextView>(R.id.view_title)
        private val subTitleTxt = rootView.findViewById<TextView>(R.id.view_sub_title)


        fun setTitle(position: Int, noOfQuestions: Int) {
            // Positions are zero-based, so row 0 reads "Level 1".
            titleTxt.text = "Level ${position + 1}"

            // Category 0 with section 1 gets the English word, and since neither value changes per
            // row, every row here shares one label.
            val q = if (category == 0 && index == 1) {
                "Questions"
            } else {
                "வினாக்கள்"
            }

            subTitleTxt.text = "$noOfQuestions $q"

            rootView.setOnClickListener {
                // Passes the zero-based level position, read at tap time.
                iconPressed?.invoke(adapterPosition)
            }
        }
    }

}
