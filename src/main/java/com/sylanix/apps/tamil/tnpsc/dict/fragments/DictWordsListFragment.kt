/*
 * Lists the application's English words that begin with one letter, chosen by a position from 0 to
 * 25. onStart filters enWords by that letter and installs a BaseAdapter whose rows are recycled
 * through a ViewHolder kept in each row's tag. A tapped row's word goes to the host activity via
 * WordDelegate. onResume reapplies the list's first visible row and its pixel offset.
 */
package com.sylanix.apps.tamil.tnpsc.dict.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.TnpscApplication
import com.sylanix.apps.tamil.tnpsc.dict.WordDelegate

class DictWordsListFragment : Fragment() {
    private var delegate: WordDelegate? = null
    /**
     * Index into a-z, where 0 is 'a' and 25 is 'z'; any other value makes the lookup in onStart
     * throw.
     */
    private var position: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reading "POS" back from arguments restores the letter after the system recreates the
        // fragment, because the field set in newInstance is then back at 0.
        arguments?.let {
            position = it.getInt("POS")
        }
        delegate = activity as? WordDelegate
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dictionary_words_list, container, false)
    }

    override fun onStart() {
        super.onStart()
        activity?.let {
            // For example, position 2 gives "c".
            val alphaChar = "abcdefghijklmnopqrstuvwxyz"[position].toString()
            val tnpscApplication = it.application as TnpscApplication
            val globalWords = tnpscApplication.enWords
            val words = arrayListOf<String>()
            globalWords.forEach {
                // startsWith is case-sensitive, so only words that begin with this lower-case
                // letter are kept.
                if (it.startsWith(alphaChar)) {
                    words.add(it)
                }
            }

            requireView().findViewById<ListView>(R.id.alphaWordList).adapter = object : BaseAdapter() {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    val holder: ViewHolder
                    var convertView = convertView
                    // A recycled row already carries its holder in its tag, so the text view is
                    // not looked up again.
                    if (convertView != null) {
                        holder = convertView.tag as ViewHolder
                    } else {
                        convertView = layoutInflater.inflate(R.layout.view_dict_word, null)
                        holder = ViewHolder()
                        holder.word = convertView!!.findViewById(R.id.dictWordText)
                        convertView.tag = holder
                    }
                    holder.word.text = words[position]
                    return convertView
                }

                // Returns the position rather than the word; the click listener reads words
                // directly instead.
                override fun getItem(position: Int): Any {
                    return position
                }

                override fun getCount(): Int {
                    return words.size
                }

                override fun getItemId(position: Int): Long {
                    return position.toLong()
                }
            }
            // i is the adapter position, so it indexes the same filtered list that the adapter
            // shows.
            requireView().findViewById<ListView>(R.id.alphaWordList).setOnItemClickListener { adapterView, view, i, l ->
                delegate?.wordSelected(words[i])
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val index: Int = requireView().findViewById<ListView>(R.id.alphaWordList).getFirstVisiblePosition()
        val v: View? = requireView().findViewById<ListView>(R.id.alphaWordList).getChildAt(0)
        // The offset is the first child's top minus the list's top padding; with no children, for
        // example an empty list, it is 0.
        val top = if (v == null) 0 else v.top - requireView().findViewById<ListView>(R.id.alphaWordList).getPaddingTop()
        requireView().findViewById<ListView>(R.id.alphaWordList).setSelectionFromTop(index, top)
    }

    private class ViewHolder {
        lateinit var word: TextView
    }

    companion object {
        fun newInstance(position: Int): DictWordsListFragment {
            val w = DictWordsListFragment()
            // The field is set directly for immediate use, and the Bundle keeps the value across
            // recreation.
            w.position = position

            val b = Bundle()
            b.putInt("POS", position)
            w.arguments = b
            return w
        }
    }
}
