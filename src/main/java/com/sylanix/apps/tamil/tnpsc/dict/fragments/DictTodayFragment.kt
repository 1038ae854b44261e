/*
 * Shows one dictionary word per day. Each time the fragment starts, it reads the bundled
 * today.json array from assets and picks one entry from the current date. It parses that entry
 * with TodayWord.process and fills the layout's text views with the word, its type, its sentences
 * and its meanings in both languages. Synonym, antonym and see-also entries become tappable
 * against the application's English word list, and a tap reaches the host activity through
 * WordDelegate. A banner image numbered after the same index is loaded with Universal Image
 * Loader, and the favourite icon is tied to the word.
 */
package com.sylanix.apps.tamil.tnpsc.dict.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.TnpscApplication
import com.sylanix.apps.tamil.tnpsc.dialog.LoadingDialog
import com.sylanix.apps.tamil.tnpsc.dict.WordDelegate
import com.sylanix.apps.tamil.tnpsc.dict.model.TodayWord
import com.sylanix.apps.tamil.tnpsc.handleFavorite
import com.sylanix.apps.tamil.tnpsc.setTextClickable
import com.sylanix.apps.tamil.tnpsc.totalDaysSince2020
import java.util.Date
import java.util.Locale
import org.json.JSONArray

class DictTodayFragment : Fragment() {

    /**
     * Set only when the host activity implements WordDelegate; while null, taps on related words
     * do nothing.
     */
    private var delegate: WordDelegate? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        delegate = activity as? WordDelegate
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dicitonary_today, container, false)
    }

    override fun onStart() {
        super.onStart()

        // When the fragment has no activity, nothing is read or shown.
        activity?.let {
            val tnpscApplication = it.application as TnpscApplication

            // The dialog is shown before the asset read and the parse, which both run on the
            // calling thread, and it is dismissed before the views are filled.
            val loadingDialog = LoadingDialog(it)
            loadingDialog.show()
            loadingDialog.setDialog(getString(R.string.please_wait), getString(R.string.loading_data))
            // The whole file is read into one string on every start; use closes the reader even if
            // reading fails.
            val dataString = it.assets.open("today.json").bufferedReader().use {
                it.readText()
            }

            // the bundled file holds 100 words, one picked per day
            val index: Int = (Date().totalDaysSince2020() % 100)
            // If totalDaysSince2020 gives 250, then 250 % 100 = 50, and the 51st object in the
            // array is used.
            val jo = JSONArray(dataString).getJSONObject(index)
            val word = TodayWord.process(jo)

            loadingDialog.dismiss()
            // Upper-casing follows the device's default locale.
            requireView().findViewById<TextView>(R.id.titleEnWord).text = word.word.uppercase(Locale.getDefault())
            requireView().findViewById<TextView>(R.id.titleTaWord).text = word.taWord
            requireView().findViewById<TextView>(R.id.titleTypeWord).text = word.type.uppercase(Locale.getDefault())
            // Each list is joined with a blank line between its entries.
            requireView().findViewById<TextView>(R.id.sentenceEn).text = word.sentences.joinToString("\n\n")
            requireView().findViewById<TextView>(R.id.sentenceTa).text = word.taSentences.joinToString("\n\n")
            requireView().findViewById<TextView>(R.id.taMeaning).text = word.taDetails.joinToString("\n\n")
            requireView().findViewById<TextView>(R.id.enMeaning).text = word.details.joinToString("\n\n")
            // The separator passed here is the same one used for joining, and the tapped word is
            // handed to the delegate.
            requireView().findViewById<TextView>(R.id.synonymWords).setTextClickable(
                word.synonyms.joinToString("\n\n"),
                "\n\n",
                tnpscApplication.enWords) {
                delegate?.wordSelected(it)
            }

            requireView().findViewById<TextView>(R.id.antonymWords).setTextClickable(
                word.antonyms.joinToString("\n\n"),
                "\n\n",
                tnpscApplication.enWords) {
                delegate?.wordSelected(it)
            }

            requireView().findViewById<TextView>(R.id.seeAlsoWords).setTextClickable(
                word.seeAlso.joinToString("\n\n"),
                "\n\n",
                tnpscApplication.enWords) {
                delegate?.wordSelected(it)
            }
            val imageLoader = ImageLoader.getInstance()
            // The loader is initialised with a default configuration on every start, before any
            // image is requested.
            imageLoader.init(ImageLoaderConfiguration.createDefault(it))
            // The image number is index + 1, so index 50 loads image 51 and the picture stays
            // paired with the chosen word.
            imageLoader.displayImage(
                "https://assets.cdn.example/dictionary/ta/images/${index + 1}.png",
                requireView().findViewById<ImageView>(R.id.bannerImg))
            requireView().findViewById<ImageView>(R.id.favImg).handleFavorite(word.word, it)
        }
    }
}
