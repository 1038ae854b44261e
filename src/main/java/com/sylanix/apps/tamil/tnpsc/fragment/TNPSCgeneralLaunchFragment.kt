/*
 * Lists the general-study sections of a TNPSCGeneralData, one row per title, each showing the
 * title and the summed question count for that section. newInstance hands in the data, a category
 * and a tap callback, and nothing else sets them. onStart attaches a new adapter whose inner
 * holders read the fragment's category and callback directly, and a tap passes the row's position
 * to the callback.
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

class TNPSCgeneralLaunchFragment : Fragment() {

    /**
     * Receives the tapped row's position; while it is null, taps do nothing.
     */
    private var iconPressed: ((Int) -> Unit)? = null
    /**
     * Read only to pick the label language: category 0 with row 1 gets the English word.
     */
    private var category = 0
    /**
     * Set only by newInstance and not kept in any bundle, so it must be set before onStart binds
     * rows.
     */
    private lateinit var generalList: TNPSCGeneralData

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_tnpsc_general_launch, container, false)
    }

    override fun onStart() {
        super.onStart()

        // Rows are built only while an activity is attached, and every start sets a fresh adapter.
        if (activity != null) {
            requireView().findViewById<RecyclerView>(R.id.fragment_tnpsc_general_launch_home_list).apply {
                adapter = object : RecyclerView.Adapter<TNPSCGeneralsLevelViewHolder>() {
                    override fun onCreateViewHolder(
                        parent: ViewGroup,
                        viewType: Int
                    ): TNPSCGeneralsLevelViewHolder {
                        return TNPSCGeneralsLevelViewHolder(
                            LayoutInflater.from(this@TNPSCgeneralLaunchFragment.context)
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
                        // titles and noOfQuestions are read at the same position, so noOfQuestions
                        // needs at least as many entries as titles.
                        holder.setTitle(generalList.titles[position], generalList.noOfQuestions[position])
                    }

                    override fun getItemCount(): Int {
                        return generalList.titles.size
                    }
                }
            }
        }
    }

    companion object {
        fun newInstance(generalList: TNPSCGeneralData, category: Int, iconPressed: ((Int) -> Unit)): TNPSCgeneralLaunchFragment {
            val generalFragment = TNPSCgeneralLaunchFragment()
            generalFragment.generalList = generalList
            generalFragment.category = category
            generalFragment.iconPressed = iconPressed
            return generalFragment
        }
    }

    inner class TNPSCGeneralsLevelViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {
        private val titleTxt = rootView.findViewById<TextView>(R.id.view_title)
        private val subTitleTxt = rootView.findViewById<TextView>(R.id.view_sub_title)

        fun setTitle(title: String, noOfQuestions: Array<Int>) {
            titleTxt.text = title
            // Example: category 0, row 1 with counts [10, 20, 5] shows "35 Questions"; any other
            // row shows 35 with the Tamil label.
            val q = if (category == 0 && adapterPosition == 1) {
                "Questions"
            } else {
                "வினாக்கள்"
            }
            subTitleTxt.text = "${getTotalQuestions(noOfQuestions)} $q"

            // The listener is replaced on each bind and reads adapterPosition at tap time, not the
            // position bound here.
            rootView.setOnClickListener {
                iconPressed?.invoke(adapterPosition)
            }
        }

        /**
         * Adds up the per-level counts; an empty array gives 0.
         */
        private fun getTotalQuestions(noOfQuestions: Array<Int>): Int {
            var totalQuestions = 0
            for (num in noOfQuestions) {
                totalQuestions += num
            }
            return totalQuestions
        }
    }

}
