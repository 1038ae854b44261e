/*
 * Shows a list of titles in a RecyclerView and reports which row is tapped through a callback
 * passed to newInstance. The titles travel in the fragment arguments and are read back in
 * onCreate. onStart attaches an adapter that binds each title to a row. Each row's click listener
 * invokes iconPressed with that row's position.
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

/**
 * Lists titles as rows and reports the tapped row's position through iconPressed.
 */
class KattayaTamilLaunchFragment: Fragment() {

    /**
     * Read in onCreate from the arguments newInstance sets, also when the system re-creates the
     * fragment. Reading it on an instance built otherwise throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var titles: Array<String>
    /**
     * Kept only as a field, not in the arguments, so a fragment re-created by the system has it
     * null, and the safe call below then makes taps do nothing.
     */
    private var iconPressed: ((Int) -> Unit)? = null

    companion object {
        fun newInstance(
            titles: Array<String>,
            iconPressed: ((Int) -> Unit),
        ): KattayaTamilLaunchFragment {
            val fragment = KattayaTamilLaunchFragment()
            fragment.arguments = Bundle().apply { putStringArray("GENERAL_LIST", titles) }
            fragment.iconPressed = iconPressed
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            titles = args.getStringArray("GENERAL_LIST")!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_kattaya_tamil_launch, container, false)
    }

    override fun onStart() {
        super.onStart()
        if (activity != null) {
            // A new adapter is attached on every start, so rows rebind from titles each time.
            requireView().findViewById<RecyclerView>(R.id.fragment_tnpsc_kattaya_tamil_launch_list).adapter =
                object: RecyclerView.Adapter<KattayaTamilViewHolder>() {
                    override fun onCreateViewHolder(
                        parent: ViewGroup,
                        viewType: Int
                    ): KattayaTamilViewHolder {
                        val view = LayoutInflater.from(context).inflate(R.layout.view_tnpsc_general_level, parent,false)
                        return KattayaTamilViewHolder(view)
                    }

                    override fun onBindViewHolder(holder: KattayaTamilViewHolder, position: Int) {
                        holder.setTitle(titles[position])
                    }

                    override fun getItemCount(): Int {
                        return titles.size
                    }

                }
        }
    }

    inner class KattayaTamilViewHolder(rootView: View): RecyclerView.ViewHolder(rootView){

        private val titleTxt: TextView = rootView.findViewById(R.id.view_title)
        private val subTitleTxt: TextView = rootView.findViewById(R.id.view_sub_title)

        fun setTitle(title: String) {
            this.titleTxt.text = title
            // The row layout also has a subtitle view. Hiding it on every bind keeps recycled rows
            // consistent.
            this.subTitleTxt.visibility = View.GONE
            // The listener is set again on every bind, replacing the one left from the row's
            // earlier title.
            this.itemView.setOnClickListener {
                // adapterPosition is read at tap time rather than captured at bind, so it gives
                // the row's current place in the adapter.
                this@KattayaTamilLaunchFragment.iconPressed?.invoke(adapterPosition)
            }
        }
    }
}
