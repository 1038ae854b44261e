/*
 * Shows one dictionary entry for the word passed in the "WORD" extra, using word lists held by the
 * application object. onCreate opens a loading dialog and calls search. Search picks the English
 * or the Tamil path, loads the matching JSON element and hands it to a display method. The display
 * method records the word in history, fills the views and sets the favorite icon. A failed search
 * shows a message and then closes the screen. Speech, sharing and tapped synonyms or antonyms work
 * from the untrimmed word or launch other activities.
 */
package com.sylanix.apps.tamil.tnpsc.dict

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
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
import com.sylanix.apps.tamil.tnpsc.handleFavorite
import com.sylanix.apps.tamil.tnpsc.setStatusBarColor
import com.sylanix.apps.tamil.tnpsc.setTextClickable
import com.sylanix.apps.tamil.tnpsc.showBanner
import com.sylanix.apps.tamil.tnpsc.showMessage
import java.util.Locale

class DictionaryWordActivity : AppCompatActivity() {

	private val app: TnpscApplication by lazy { application as TnpscApplication }
	private lateinit var progressBar: LoadingDialog
	private lateinit var textToSpeech: TextToSpeech

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_dictionary_word)
		setStatusBarColor(R.color.actDictDark)

		val word = intent.getStringExtra("WORD")
		// A missing or blank extra finishes the activity without searching, but the speech engine
		// and button listeners below are still set up.
		if (word.isNullOrBlank()) finish()
		else {
			progressBar = LoadingDialog(this)
			progressBar.show()

			val title = getString(R.string.please_wait_message)
			progressBar.setDialog(title, "தாங்கள் பதிவிட்ட வார்த்தை '$word' தேடல் நடந்து கொண்டிருக்கிறது..")
			// Trimming and lowercasing turn " Apple" into "apple", which lets the lowercase letter
			// check in search match.
			val trimWord = word.trim().lowercase(Locale.getDefault())
			search(trimWord)
		}

		// The English locale is applied only after the engine reports SUCCESS in this callback.
		textToSpeech = TextToSpeech(this) {
			if (it == TextToSpeech.SUCCESS) {
				textToSpeech.language = Locale.ENGLISH
			}
		}

		findViewById<ImageView>(R.id.btnSpeak).setOnClickListener {
			// The four-argument speak overload exists from API 21, so older devices fall back to
			// the deprecated three-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				textToSpeech.speak(word, TextToSpeech.QUEUE_FLUSH, null, null)
			} else {
				@Suppress("DEPRECATION")
				textToSpeech.speak(word, TextToSpeech.QUEUE_FLUSH, null)
			}
		}

		findViewById<ImageView>(R.id.btnShare).setOnClickListener {
			val i = Intent(this@DictionaryWordActivity, DictionaryShareActivity::class.java)
			i.putExtra("WORD", word)
			startActivity(i)
		}

		if (!app.adsRemoved) {
			val adContainerView = findViewById<LinearLayout>(R.id.adBanner)
			showBanner(adContainerView)
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		// Releases the speech engine when the screen is destroyed.
		textToSpeech.shutdown()
	}

	private fun search(word: String) {
		val alphabets = "abcdefghijklmnopqrstuvwxyz"
		// The first character picks the path: a lowercase Latin letter goes to the English lookup,
		// but only if app.enWords holds the whole word, and any other character scans the Tamil
		// lists.
		if (alphabets.contains(word[0])) {
			if (app.enWords.contains(word)) {
				searchEnWord(word.lowercase(Locale.getDefault()))
				return
			}
		} else {
			// The outer index names the JSON file and the position found inside it names the array
			// element, so a hit at position 3 of entry 2 reads element 3 of zip/2.json. The first
			// list that contains the word wins.
			app.taWords.forEachIndexed { index, wordFile ->
				val i: Int = wordFile.indexOf(word)
				if (i > -1) {
					searchTaWord(index, i)
					return
				}
			}
		}
		// Reached when an English word is not listed or when no Tamil list contains the word.
		noWordFound()
	}

	private fun searchTaWord(
		taAlphabetIndex: Int,
		taAlphabetWordIndex: Int
	) {
		// If loadJSONArray returns null, nothing is displayed, but the loading dialog is still
		// dismissed.
		val json = app.loadJSONArray("zip/$taAlphabetIndex.json")
		json?.let {
			val wordObject = it.getJSONObject(taAlphabetWordIndex)
			val tw = TaWord.process(wordObject)
			displayTaWord(tw)
		}
		progressBar.dismiss()
	}

	private fun displayTaWord(taWord: TaWord) {
		app.historyWords.add(taWord.word)
		app.saveLastViewedWord(taWord.word)
		app.saveHistoryWords()

		// Tamil entries reuse the English title views, so the Tamil word goes into titleEnWord and
		// its English gloss into titleTaWord.
		findViewById<TextView>(R.id.titleEnWord).text = taWord.word
		findViewById<TextView>(R.id.titleTaWord).text = taWord.enWord
		findViewById<TextView>(R.id.titleTypeWord).text = taWord.type

		findViewById<TextView>(R.id.taMeaning).text = taWord.details.joinToString(separator = "\n\n")
		findViewById<TextView>(R.id.enMeaning).text = taWord.enDetails.joinToString(separator = "\n\n")

		// INVISIBLE hides the synonym and antonym sections while keeping their layout space.
		findViewById<TextView>(R.id.synonymTitle).visibility = View.INVISIBLE
		findViewById<TextView>(R.id.synonymWords).visibility = View.INVISIBLE
		findViewById<TextView>(R.id.antonymTitle).visibility = View.INVISIBLE
		findViewById<TextView>(R.id.antonymWords).visibility = View.INVISIBLE

		val favIcon = findViewById<ImageView>(R.id.favIcon)
		favIcon.handleFavorite(taWord.word, this)
	}

	private fun searchEnWord(searchWord: String) {
		// English data is split by first letter, so "apple" is read from zip/dict-a.json.
		val json = app.loadJSONArray("zip/dict-${searchWord[0]}.json")
		json?.let {
			val length = it.length()
			for (i in 0 until length) {
				val obj = it.getJSONObject(i)
				val w = obj.getString("word").lowercase(Locale.getDefault())
				// The loop does not stop at a match, so every equal entry is displayed and the
				// last one leaves its text in the views.
				if (w == searchWord) {
					val enWord = EnWord.process(obj)
					displayEnWord(enWord)
				}
			}
		}
		progressBar.dismiss()
	}

	private fun displayEnWord(enWord: EnWord) {
		// The history update and all view changes are posted through runOnUiThread.
		runOnUiThread {
			app.historyWords.add(enWord.word)
			app.saveLastViewedWord(enWord.word)
			app.saveHistoryWords()

			findViewById<TextView>(R.id.titleEnWord).text = enWord.word.uppercase(Locale.getDefault())
			findViewById<TextView>(R.id.titleTaWord).text = enWord.taWord
			findViewById<TextView>(R.id.titleTypeWord).text = enWord.type

			findViewById<TextView>(R.id.taMeaning).text = enWord.taDetails.joinToString(separator = "\n\n")
			findViewById<TextView>(R.id.enMeaning).text = enWord.details.joinToString(separator = "\n\n")

			val synonymTextView = findViewById<TextView>(R.id.synonymWords)
			// The synonyms are joined with blank lines, and the same separator is passed along
			// with app.enWords. A tapped entry is sent to wordSelected.
			synonymTextView.setTextClickable(enWord.synonyms.joinToString(separator = "\n\n"), "\n\n", app.enWords) { selected ->
				wordSelected(selected)
			}

			val antonymTextView = findViewById<TextView>(R.id.antonymWords)
			antonymTextView.setTextClickable(enWord.antonyms.joinToString(separator = "\n\n"), "\n\n", app.enWords) { selected ->
				wordSelected(selected)
			}

			val favIcon = findViewById<ImageView>(R.id.favIcon)
			favIcon.handleFavorite(enWord.word, this)
		}
	}

	private fun noWordFound() {
		progressBar.dismiss()
		// The dialog is dismissed before the message appears, and the message's callback finishes
		// the activity.
		showMessage("மன்னிக்கவும்", "தாங்கள் தேடிய வார்த்தை எங்களிடத்தில் இல்லை, மீண்டும் வேறொரு வார்த்தையுடன் முயற்சி செய்யவும்.") {
			finish()
		}
	}

	// Opens a new lookup screen for a tapped synonym or antonym
	fun wordSelected(word: String) {
		// Starts a fresh instance of this screen on top of the current one.
		val i = Intent(this, DictionaryWordActivity::class.java)
		i.putExtra("WORD", word)
		startActivity(i)
	}
}
