/*
 * Shows a dictionary search screen backed by word lists and a history held on the application
 * object. While the search box holds fewer than two characters, the list shows the history, newest
 * first. From two characters on, it shows the English or Tamil words that start with the typed
 * text. showHistory and listWords fill the same ListView and switch it with a message view.
 * Tapping a row passes the word to the host through WordDelegate, sets isWordSelected and opens a
 * loading dialog that onResume later closes.
 */
package com.sylanix.apps.tamil.tnpsc.dict.fragments

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.TnpscApplication
import com.sylanix.apps.tamil.tnpsc.showMessage
import com.sylanix.apps.tamil.tnpsc.dialog.LoadingDialog
import com.sylanix.apps.tamil.tnpsc.dict.WordDelegate

class DictSearchFragment : Fragment() {

    /**
     * Null when the host activity does not implement WordDelegate. Row taps then still set
     * isWordSelected and show the dialog, but no word is handed on.
     */
    private var delegate: WordDelegate? = null

    /**
     * When set, the next onStart focuses the search box and forces the soft keyboard, then clears
     * the flag so this happens only once.
     */
    private var isSearchFromFAB: Boolean = false

    /**
     * Only assigned by a row tap. onResume touches it only when isWordSelected is true, and both
     * are set in the same tap handler, so it is always initialized when read.
     */
    private lateinit var progressBar: LoadingDialog

    /**
     * Links a row tap to the next onResume so the loading dialog is closed once and only once.
     */
    private var isWordSelected: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A safe cast, so a host that is not a WordDelegate gives null instead of throwing.
        delegate = activity as? WordDelegate
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_dictionary_search, container, false)
    }

    /**
     * Builds the listeners each time the fragment starts and shows the history first, because the
     * box starts empty or short.
     */
    override fun onStart() {
        super.onStart()

        val activity = activity ?: return
        val app = activity.application as TnpscApplication

        // One list is shared by every search from this watcher. listWords clears and refills it,
        // and showWords' adapter reads it by reference.
        val wordsFromSearch = mutableListOf<String>()
        showHistory(app, activity)
        requireView()
            .findViewById<EditText>(R.id.searchText)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                // Switches on length. For example, "a" shows the history, while "Ap" is lowercased
                // to "ap" and searched.
                override fun onTextChanged(word: CharSequence?, start: Int, before: Int, count: Int) {
                    if (word.toString().length > 1)
                        word?.toString()?.toLowerCase()?.let { listWords(activity, wordsFromSearch, app, this@DictSearchFragment, it) }
                    else
                        showHistory(app, activity)
                }

                override fun afterTextChanged(s: Editable?) {

                }

            })

        requireView()
            .findViewById<ImageView>(R.id.clearSearchText)
            .setOnClickListener {
                // Clearing fires onTextChanged with empty text, which brings back the history
                // list.
                requireView().findViewById<EditText>(R.id.searchText).text.clear()
            }

        if (isSearchFromFAB) {
            isSearchFromFAB = false
            requireView().findViewById<EditText>(R.id.searchText).requestFocus()
            requireView().findViewById<EditText>(R.id.searchText).isFocusableInTouchMode = true
            val imm =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm!!.showSoftInput(
                requireView().findViewById(R.id.searchText),
                InputMethodManager.SHOW_FORCED
            )
        }

    }


    /**
     * Filters the loaded word lists by prefix into words and shows them. isShowAlert defaults to
     * false, so the alert dialogs appear only when a caller asks for them.
     */
    private fun listWords(activity: FragmentActivity, words: MutableList<String>, app: TnpscApplication, fragment: DictSearchFragment, word: String, isShowAlert: Boolean = false) {
        // Runs on the UI thread because it changes views and adapters.
        activity.runOnUiThread {
            // Repeats the two-character minimum so that a direct call with a short word only shows
            // the message.
            if (word.length > 1) {
                words.clear()
                // Words starting with a latin letter are looked up in the English list
                if ("abcdefghijklmnopqrstuvwxyz".contains(word[0])) {
                    // Input is lowercased before this point, so this catches only English
                    // prefixes. For example, "ap" keeps every English word starting with "ap".
                    words.addAll(app.enWords.filter { it.startsWith(word) })
                } else {
                    // taWords is a collection of lists. Matches from each list are appended in
                    // order, so duplicates across lists are kept.
                    app.taWords.forEach {
                        words.addAll(it.filter { it.startsWith(word) })
                    }
                }
                // The adapter is replaced before visibility is set, so an empty result still
                // leaves an adapter with no rows.
                fragment.showWords(words, activity)
                // No match hides the list and shows the message instead. The alert naming the word
                // appears only when isShowAlert is true.
                if (words.isEmpty()) {
                    fragment.requireView().findViewById<ListView>(R.id.searchWordsList).visibility = View.INVISIBLE
                    fragment.requireView().findViewById<TextView>(R.id.searchBothMessage).visibility = View.VISIBLE
                    if (isShowAlert) {
                        activity.showMessage("மன்னிக்கவும்", "நீங்கள் தேடிய வார்த்தை '${word}' பற்றி எதுவும் இல்லை.") {

                        }
                    }
                } else {
                    fragment.requireView().findViewById<ListView>(R.id.searchWordsList).visibility = View.VISIBLE
                    fragment.requireView().findViewById<TextView>(R.id.searchBothMessage).visibility = View.INVISIBLE
                }
            } else {
                // With one character or fewer, the list is hidden. The alert asking for at least
                // two letters appears only when isShowAlert is true.
                fragment.requireView().findViewById<ListView>(R.id.searchWordsList).visibility = View.INVISIBLE
                fragment.requireView().findViewById<TextView>(R.id.searchBothMessage).visibility = View.VISIBLE
                if (isShowAlert) {
                    activity.showMessage("மன்னிக்கவும்", "குறைந்தபட்சம் இரண்டு எழுத்துக்களை கொண்டு தேடல் செய்யவும்.") {

                    }
                }
            }
        }
    }

    private fun showHistory(app: TnpscApplication, activity: FragmentActivity) {
        if (app.historyWords.isNotEmpty()) {
            // The message is hidden and the list shown only when there is history to show. With
            // empty history the message is shown and the list is left as is.
            requireView().findViewById<TextView>(R.id.searchBothMessage).visibility = View.GONE
            requireView()
                .findViewById<ListView>(R.id.searchWordsList)
                .apply {
                    visibility = View.VISIBLE
                    this.adapter = object : BaseAdapter() {

                        // Returns the position rather than the word. Click handlers look the word
                        // up themselves.
                        override fun getItem(index: Int): Any {
                            return index
                        }

                        override fun getItemId(index: Int): Long {
                            return index.toLong()
                        }

                        override fun getCount(): Int = app.historyWords.size

                        // History is listed newest first
                        override fun getView(index: Int, convertView: View?, parent: ViewGroup?): View {
                            val view: View
                            val viewHolder: ViewHolder
                            if (null != convertView) {
                                view = convertView
                                viewHolder = view.tag as ViewHolder
                            } else {
                                view = layoutInflater.inflate(R.layout.view_dict_word, null)
                                viewHolder = ViewHolder()
                                viewHolder.word = view.findViewById(R.id.dictWordText)
                                view.tag = viewHolder
                            }
                            // Reads the live history from its end. With 5 entries, row 0 shows
                            // element 4 and row 4 shows element 0.
                            viewHolder.word.text = app.historyWords!!.elementAt(app.historyWords!!.size - 1 - index)
                            return view
                        }
                    }

                    // Uses the same reversed index as getView, so the tapped row and the selected
                    // word match.
                    setOnItemClickListener { _, _, index, _ ->
                        this@DictSearchFragment.delegate
                            ?.wordSelected(app.historyWords!!.elementAt(app.historyWords!!.size - 1 - index))
                        // The flag is set before the dialog exists, and both happen inside this
                        // handler, so onResume finds both ready.
                        isWordSelected = true

                        // A new non-cancelable dialog is created on every tap. It stays until
                        // onResume dismisses it.
                        progressBar = LoadingDialog(activity)
                        progressBar.show()
                        progressBar.setCancelable(false)
                        progressBar.setDialog(
                            getString(R.string.please_wait_message),
                            "தாங்கள் தேர்வு செய்த வார்த்தை '${app.historyWords!!.elementAt(app.historyWords!!.size - 1 - index)}' தேடல் நடந்து கொண்டிருக்கிறது.."
                        )

                        // Move the selected word to the most recent position
                        val item = app.historyWords!!.elementAt(app.historyWords!!.size - 1 - index)
                        // Works on a copy so the history can be cleared and refilled in one step.
                        val lastWords = app.historyWords!!.toMutableList()
                        lastWords.removeAt(app.historyWords!!.size - 1 - index)
                        // The removal has already shortened the copy, so the original size - 1 is
                        // its end. For example, with [a,b,c,d], tapping row 1 removes "c" at 2,
                        // leaving [a,b,d], and adding at 3 gives [a,b,d,c].
                        lastWords.add(app.historyWords!!.size - 1, item)
                        app.historyWords!!.clear()
                        app.historyWords!!.addAll(lastWords)
                        // Saves the new order so the moved word stays newest after the screen is
                        // rebuilt.
                        app.saveHistoryWords()
                    }
                }
        } else {
            requireView().findViewById<TextView>(R.id.searchBothMessage).visibility = View.VISIBLE
        }

    }

    /**
     * Shows search results in their original order. Unlike history rows, tapping a result does not
     * change the history.
     */
    private fun showWords(words: List<String>, activity: FragmentActivity) {

        requireView()
            .findViewById<ListView>(R.id.searchWordsList)
            .apply {
                this.adapter = object : BaseAdapter() {

                    override fun getItem(index: Int): Any {
                        return index
                    }

                    override fun getItemId(index: Int): Long {
                        return index.toLong()
                    }

                    // Counts the shared list, which listWords clears and refills before each call.
                    override fun getCount(): Int = words.size

                    override fun getView(index: Int, convertView: View?, parent: ViewGroup?): View {
                        val view: View
                        val viewHolder: ViewHolder
                        // A recycled row already carries its ViewHolder in its tag, so only new
                        // rows are inflated and searched for their TextView.
                        if (null != convertView) {
                            view = convertView
                            viewHolder = view.tag as ViewHolder
                        } else {
                            view = layoutInflater.inflate(R.layout.view_dict_word, null)
                            viewHolder = ViewHolder()
                            viewHolder.word = view.findViewById(R.id.dictWordText)
                            view.tag = viewHolder
                        }
                        viewHolder.word.text = words.get(index)
                        return view
                    }
                }

                // Hands over the word at the tapped position and opens the same loading dialog as
                // a history tap.
                setOnItemClickListener { _, _, index, _ ->
                    this@DictSearchFragment.delegate?.wordSelected(words.get(index))
                    isWordSelected = true

                    progressBar = LoadingDialog(activity)
                    progressBar.show()
                    progressBar.setCancelable(false)
                    progressBar.setDialog(
                        getString(R.string.please_wait_message),
                        "தாங்கள் தேர்வு செய்த வார்த்தை '${words[index]}' தேடல் நடந்து கொண்டிருக்கிறது.."
                    )
                }
            }
    }


    override fun onResume() {
        super.onResume()

        // The flag is cleared first, so the dialog is dismissed only on the first resume after a
        // tap.
        if (isWordSelected) {
            isWordSelected = false
            progressBar.dismiss()
        }
    }


    /**
     * Kept in each row's tag so recycled rows reuse their TextView without another findViewById.
     */
    private class ViewHolder {
        lateinit var word: TextView
    }

}
