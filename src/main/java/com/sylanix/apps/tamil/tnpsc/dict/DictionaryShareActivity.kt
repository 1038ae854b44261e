/*
 * Looks up the word passed in the "WORD" extra, fills a card with its meanings, and lets the user
 * send that card as an image. onCreate shows a loading dialog and calls search, which picks the
 * English or the Tamil path by the word's first character. The English path reads a JSON file for
 * each letter, the Tamil path a numbered JSON file, and both dismiss the loading dialog when they
 * finish. Each word shown is added to the application's history and saved. Sharing draws
 * shareLayout into a bitmap after a delay and hands its URI to an ACTION_SEND intent.
 */
package com.sylanix.apps.tamil.tnpsc.dict

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.TnpscApplication
import com.sylanix.apps.tamil.tnpsc.dialog.LoadingDialog
import com.sylanix.apps.tamil.tnpsc.dict.model.EnWord
import com.sylanix.apps.tamil.tnpsc.dict.model.TaWord
import com.sylanix.apps.tamil.tnpsc.getImageUri
import com.sylanix.apps.tamil.tnpsc.setStatusBarColor
import com.sylanix.apps.tamil.tnpsc.setTextClickable
import com.sylanix.apps.tamil.tnpsc.showMessage

class DictionaryShareActivity : AppCompatActivity() {

    /**
     * Set only when a non-blank word arrives; search and its helpers dismiss it, so they must not
     * run before onCreate assigns it.
     */
    private lateinit var progressBar: LoadingDialog

    private val app: TnpscApplication by lazy {
        application as TnpscApplication
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dictionary_share)
        setStatusBarColor(R.color.actDictDark)

        val word = intent.getStringExtra("WORD")

        // A missing or blank extra ends the activity; the share listener below is still attached,
        // since setContentView has already run.
        if (word.isNullOrBlank()) {
            finish()
        } else {
            progressBar = com.sylanix.apps.tamil.tnpsc.dialog.LoadingDialog(this)
            progressBar.show()

            val msg = getString(R.string.please_wait_message)
            progressBar.setDialog(
                msg,
                "தாங்கள் பதிவிட்ட வார்த்தை '$word'இன் படம் தயாராகிக்கொண்டிருக்கிறது..."
            )

            // Trimming and lowercasing means " Apple" becomes "apple", so search gets a non-empty
            // lowercase string whose word[0] is safe to read.
            val trimmedWord = word.trim().toLowerCase()
            search(trimmedWord)
        }

        findViewById<ImageView>(R.id.btnShare).setOnClickListener { onClickShare() }
    }

    private fun search(word: String) {
        // Only a first character from a to z takes the English path, so "apple" goes there, while
        // a word starting with a Tamil letter or a digit scans taWords; an English word absent
        // from enWords falls through to the not-found message.
        if ("abcdefghijklmnopqrstuvwxyz".contains(word[0])) {
            if(app.enWords.contains(word)) {
                val searchWord = word.toLowerCase()
                searchEnWord(searchWord)
                return
            }
        } else {
            var i = 0

            // i is the position in taWords and becomes the file number, and j is the word's index
            // inside that entry; the first entry holding the word wins, so a match at index 3 of
            // the third entry loads zip/2.json, element 3.
            for (ta in app.taWords) {
                val j = ta.indexOf(word)
                if (j > -1) {
                    searchTaWord(i, j)
                    return
                }
                i += 1
            }
        }
        progressBar.dismiss()
        showMessage("மன்னிக்கவும்", "தாங்கள் தேடிய வார்த்தை எங்களிடத்தில் இல்லை, மீண்டும் வேறொரு வார்த்தையுடன் முயற்சி செய்யவும்.") {
            finish()
        }
    }

    private fun searchEnWord(searchWord: String) {
        // The file is chosen by first letter, so "apple" reads zip/dict-a.json; every entry whose
        // lowercased word equals the search word is displayed, and a later match overwrites an
        // earlier one on screen.
        val jsonArray = app.loadJSONArray("zip/dict-${searchWord[0]}.json")

        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                val word = jsonObject.getString("word").toLowerCase()
                if (word == searchWord) {
                    val enWord = EnWord.process(jsonObject)
                    displayEnWord(enWord)
                }
            }
        }

        // Runs whether or not the file loaded or anything matched, ending the wait.
        progressBar.dismiss()
    }

    private fun searchTaWord(docIndex: Int, wordIndex: Int) {
        val jsonArray = app.loadJSONArray("zip/$docIndex.json")
        if (jsonArray != null) {
            // wordIndex is the index within the taWords entry, so this relies on the JSON array
            // following the same order.
            val jsonObject = jsonArray.getJSONObject(wordIndex)
            val taWord = TaWord.process(jsonObject)
            displayTaWord(taWord)
        }

        progressBar.dismiss()
    }

    private fun displayTaWord(taWord: TaWord) {
        app.historyWords.add(taWord.word)
        app.saveHistoryWords()

        findViewById<TextView>(R.id.titleEnWord).text = taWord.word
        findViewById<TextView>(R.id.titleTaWord).text = taWord.enWord
        findViewById<TextView>(R.id.titleTypeWord).text = taWord.type
        findViewById<TextView>(R.id.taMeaning).text = taWord.details.joinToString("\n\n")
        findViewById<TextView>(R.id.enMeaning).text = taWord.enDetails.joinToString("\n\n")
        // INVISIBLE hides the synonym and antonym sections but keeps their space in the card
        // layout.
        findViewById<TextView>(R.id.synonymTitle).setVisibility(View.INVISIBLE)
        findViewById<TextView>(R.id.synonymWords).setVisibility(View.INVISIBLE)
        findViewById<TextView>(R.id.antonymTitle).setVisibility(View.INVISIBLE)
        findViewById<TextView>(R.id.antonymWords).setVisibility(View.INVISIBLE)
    }

    private fun displayEnWord(enWord: EnWord) {
        // The history update and view changes are posted to the UI thread; when called from the
        // main thread they run at once.
        runOnUiThread {
            app.historyWords.add(enWord.word)
            app.saveHistoryWords()

            findViewById<TextView>(R.id.titleEnWord).text = enWord.word.toUpperCase()
            findViewById<TextView>(R.id.titleTaWord).text = enWord.taWord
            findViewById<TextView>(R.id.titleTypeWord).text = enWord.type
            findViewById<TextView>(R.id.taMeaning).text = enWord.taDetails.joinToString("\n\n")
            findViewById<TextView>(R.id.enMeaning).text = enWord.details.joinToString("\n\n")

            val synonyms = findViewById<TextView>(R.id.synonymWords)
            // Synonyms are joined with a blank line, and the same separator is passed so
            // setTextClickable can split them again and check them against enWords.
            synonyms.setTextClickable(enWord.synonyms.joinToString("\n\n"), "\n\n", app.enWords) {
            }

            val antonyms = findViewById<TextView>(R.id.antonymWords)
            antonyms.setTextClickable(enWord.antonyms.joinToString("\n\n"), "\n\n", app.enWords) {
            }
        }
    }

    private fun onClickShare() {
        // The capture runs 1500 ms after the tap on the main looper and uses the layout's measured
        // size at that moment.
        Handler(Looper.getMainLooper()).postDelayed({
            val bitmap = getBitmapFromView(
                findViewById<LinearLayout>(R.id.shareLayout),
                findViewById<LinearLayout>(R.id.shareLayout).measuredWidth,
                findViewById<LinearLayout>(R.id.shareLayout).measuredHeight
            )
            // A null bitmap or a null URI ends the action with no share screen shown.
            if (bitmap != null) {
                val uri = getImageUri(bitmap, this)

                if (uri != null) {
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "image/*"
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                    startActivity(shareIntent)
                }
            }
        }, 1500)
    }

    private fun getBitmapFromView(view: View, width: Int, height: Int): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            // createBitmap throws on a zero width or height, for example before the layout is
            // measured; the catch turns that into a null return.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return bitmap
    }
}
