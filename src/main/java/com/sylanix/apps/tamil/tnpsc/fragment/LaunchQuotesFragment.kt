/*
 * Shows a quote and its author taken from a string array whose first element is the quote and
 * second the author. The array is kept in the arguments Bundle and restored in onCreate. The text
 * is filled in each time onStart runs.
 */
package com.sylanix.apps.tamil.tnpsc.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.sylanix.apps.tamil.tnpsc.R

class LaunchQuotesFragment : Fragment() {
    private var quoteText: Array<String>? = null

    companion object {
        fun newInstance(quoteText: Array<String>?): LaunchQuotesFragment {
            val fragment = LaunchQuotesFragment()
            fragment.quoteText = quoteText

            val args = Bundle()
            args.putStringArray("QUOTE_TEXT", quoteText)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { args ->
            quoteText = args.getStringArray("QUOTE_TEXT")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_launch_banner_quotes, container, false)
    }

    override fun onStart() {
        super.onStart()
        activity?.let { b ->
            requireView().findViewById<TextView>(R.id.fragment_launch_banner_quote_txt).text =
                "\"" + ((quoteText?.get(0)) ?: "Loading...") + "\""
            requireView().findViewById<TextView>(R.id.fragment_launch_banner_quote_author_txt).text =
                "- " + ((quoteText?.get(1)) ?: "")
        }
    }
}
