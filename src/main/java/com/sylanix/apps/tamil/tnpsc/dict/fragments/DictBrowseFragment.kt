/*
 * Shows a swipeable pager of 26 pages with tabs titled A to Z, each page a DictWordsListFragment
 * built from its index. The selected page is saved in onPause and restored in onResume, so the
 * user returns to the same letter.
 */
package com.sylanix.apps.tamil.tnpsc.dict.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.dict.WordDelegate

class DictBrowseFragment : Fragment() {

    private var delegate: WordDelegate? = null
    /**
     * Page index saved in onPause and reapplied in onResume; it starts at 0, the A tab.
     */
    private var currentItemPosition: Int = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        delegate = activity as? WordDelegate
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dictionary_browse, container, false)
    }

    override fun onStart() {
        super.onStart()

        val parent = this
        // The adapter is replaced on every onStart, and onStart runs before onResume, so onResume
        // reapplies the saved page after the new adapter is in place.
        requireView().findViewById<ViewPager2>(R.id.alphaViewPager).adapter = object : FragmentStateAdapter(parent) {
            override fun getItemCount(): Int {
                // This fixed count matches the length of the alphabet string used for tab titles,
                // so every position from 0 to 25 has a title.
                return 26
            }

            override fun createFragment(position: Int): Fragment {
                return DictWordsListFragment.newInstance(position)
            }
        }

        // One tab per letter of the alphabet
        TabLayoutMediator(requireView().findViewById<TabLayout>(R.id.alphaTabLayout), requireView().findViewById<ViewPager2>(R.id.alphaViewPager)) {
            // The position indexes the lowercase alphabet and is upper-cased; for example,
            // position 2 gives "C".
            tab, position -> tab.text = "abcdefghijklmnopqrstuvwxyz"[position].toString().toUpperCase()
        }.attach()
    }

    override fun onPause() {
        super.onPause()
        currentItemPosition = requireView().findViewById<ViewPager2>(R.id.alphaViewPager).currentItem
    }

    override fun onResume() {
        super.onResume()
        // Passing true scrolls smoothly to the saved page instead of jumping to it.
        requireView().findViewById<ViewPager2>(R.id.alphaViewPager).setCurrentItem(currentItemPosition, true)

    }

}
