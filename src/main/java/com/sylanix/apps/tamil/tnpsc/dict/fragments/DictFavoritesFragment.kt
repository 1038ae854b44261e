/*
 * Lists the favorite words held on TnpscApplication, or shows a message when there are none.
 * Clicking a word hands it to the activity's WordDelegate and shows a loading dialog that cannot
 * be cancelled. It also moves that word to the front of the favorites and saves them. The click
 * sets isWordSelected, and the next onResume uses that flag to dismiss the dialog. Each onResume
 * also switches between the list and the empty message based on the current number of favorites.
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
import com.sylanix.apps.tamil.tnpsc.dialog.LoadingDialog
import com.sylanix.apps.tamil.tnpsc.dict.WordDelegate

class DictFavoritesFragment : Fragment() {

    private var delegate: WordDelegate? = null
    /**
     * Created only inside the item click handler; onResume reads it only while isWordSelected is
     * true, so it is always initialized by then.
     */
    private lateinit var progressBar: LoadingDialog
    private var isWordSelected = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        delegate = activity as? WordDelegate
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dictionary_favorites, container, false)
    }

    override fun onStart() {
        super.onStart()

        if (this.activity == null) {
            return
        }

        val activity = this.activity!!
        val app: TnpscApplication = activity.application as TnpscApplication

        // The adapter and click listener are attached only when at least one favorite exists at
        // start; when there are none, onResume shows the empty message instead.
        if (app.favoriteWords.isNotEmpty()) {

            requireView().findViewById<TextView>(R.id.noWordsMessage).visibility = View.INVISIBLE
            requireView().findViewById<ListView>(R.id.favWordsList).visibility = View.VISIBLE
            requireView().findViewById<ListView>(R.id.favWordsList).adapter = object : BaseAdapter() {

                override fun getCount(): Int {
                    return app.favoriteWords.size
                }

                // Returns the position rather than the word; getView reads the text directly from
                // the favorites.
                override fun getItem(position: Int): Any {
                    return position
                }

                override fun getItemId(position: Int): Long {
                    return position.toLong()
                }

                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    val wordView: View
                    val holder: ViewHolder
                    // A recycled row reuses the ViewHolder stored in its tag, so the row's
                    // TextView is not looked up again.
                    if (convertView != null) {
                        wordView = convertView
                        holder = convertView.tag as ViewHolder
                    } else {
                        wordView = layoutInflater.inflate(R.layout.view_dict_word, null)
                        holder = ViewHolder()
                        holder.word = wordView.findViewById(R.id.dictWordText)
                        wordView.tag = holder
                    }
                    holder.word.text = app.favoriteWords.elementAt(position)
                    return wordView
                }

            }

            requireView().findViewById<ListView>(R.id.favWordsList).setOnItemClickListener { _, _, position, _ ->
                delegate?.wordSelected(app.favoriteWords.elementAt(position))
                isWordSelected = true
                progressBar = LoadingDialog(activity)
                progressBar.show()
                progressBar.setCancelable(false)
                // The dialog message embeds the clicked word.
                progressBar.setDialog(getString(R.string.please_wait_message), "தாங்கள் தேர்வு செய்த வார்த்தை '" + app.favoriteWords.elementAt(position) + "' தேடல் நடந்து கொண்டிருக்கிறது..")

                // Making the clicked item as top of the list
                val oldFav = app.favoriteWords.elementAt(position)
                // Moves the clicked word to the front. For example, favorites [a, b, c] with
                // position 2 clicked become [c, a, b]. The collection is then cleared, refilled
                // from this copy and saved.
                val oldList = app.favoriteWords.toMutableList()
                oldList.removeAt(position)
                oldList.add(0, oldFav)
                app.favoriteWords.clear()
                app.favoriteWords.addAll(oldList)
                app.saveFavoriteWords()
            }
        }

    }

    override fun onResume() {
        super.onResume()

        // A click set this flag and created the dialog; dismissing it here closes the dialog once
        // this fragment resumes, and clearing the flag stops a second dismiss.
        if(isWordSelected) {
            progressBar.dismiss()
            isWordSelected = false
        }

        if (this.activity == null) {
            return
        }

        val app: TnpscApplication = this.activity!!.application as TnpscApplication

        // Recomputed on every resume from the current favorites, so the list and the empty message
        // follow the latest count.
        if (app.favoriteWords.isNotEmpty()) {

            requireView().findViewById<TextView>(R.id.noWordsMessage).visibility = View.INVISIBLE
            requireView().findViewById<ListView>(R.id.favWordsList).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.noWordsMessage).visibility = View.VISIBLE
            requireView().findViewById<ListView>(R.id.favWordsList).visibility = View.INVISIBLE
        }

        // Asks the list view to redraw.
        requireView().findViewById<ListView>(R.id.favWordsList).invalidate()
    }

    /**
     * Holds the row's TextView so that recycled rows can update their text directly.
     */
    private class ViewHolder {
        lateinit var word: TextView
    }
}
