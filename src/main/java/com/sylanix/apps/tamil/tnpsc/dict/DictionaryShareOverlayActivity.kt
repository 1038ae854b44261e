/*
 * Shows a dictionary lookup in an overlay when another app shares plain text. onCreate loads the
 * app's English, Tamil, favorites and history data, then trims and lowercases the shared text.
 * search sends it down an English or a Tamil path based on its first character. Each path reads a
 * JSON array through the app, turns the matching entry into a model, records the word in history
 * and fills DictionaryShareDialog. A miss, or data that was never downloaded, shows the same
 * dialog with only a message. The activity finishes on pause, on back, on a tap of its screen, and
 * when the dialog is cancelled or calls back.
 */
package com.sylanix.apps.tamil.tnpsc.dict

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.TnpscApplication
import com.sylanix.apps.tamil.tnpsc.dialog.DictionaryShareDialog
import com.sylanix.apps.tamil.tnpsc.dialog.LoadingDialog
import com.sylanix.apps.tamil.tnpsc.dict.model.EnWord
import com.sylanix.apps.tamil.tnpsc.dict.model.TaWord
import com.sylanix.apps.tamil.tnpsc.setStatusBarColor

class DictionaryShareOverlayActivity : AppCompatActivity() {

    private val app by lazy{application as TnpscApplication}
    private lateinit var progressBar:LoadingDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dictionary_share_overlay)
        setStatusBarColor(R.color.actDictDark)
        // Without downloaded data nothing is loaded or searched, and the dialog gets empty fields
        // plus the validation message.
        if(!app.hasFilesDownloaded){
            openShareDialog("", "", "", "", "", "Sorry!, Please Download the data in app and try again....")
        }else {
            // These loads must come before search, which reads enWords, taWords and historyWords.
            app.loadEnWordsData()
            app.loadTaWordsData()
            app.loadFavoritesAndHistory()
            // Handle plain text shared from another app
            if (intent?.action == Intent.ACTION_SEND && "text/plain" == intent.type) {
                intent.getStringExtra(Intent.EXTRA_TEXT)?.let {
                    // progressBar is assigned only here, just before search, and every search
                    // outcome dismisses it.
                    progressBar = LoadingDialog(this)
                    progressBar.show()
                    val pleaseWait = getString(R.string.please_wait_message)
                    val message = "\tதாங்கள் பதிவிட்ட வார்த்தை '$it' தேடல் நடந்து கொண்டிருக்கிறது.."
                    progressBar.setDialog(pleaseWait, message)
                    // For example, "  Apple " becomes "apple", while the progress message above
                    // shows the untrimmed text.
                    val searchWord = it.trim().lowercase()
                    search(searchWord)
                }
            }
        }
    }

    override fun onBackPressed() {
        finish()
    }

    /** Close Overlay Screen on pause **/
    override fun onPause() {
        super.onPause()
        // Any pause ends the overlay, so it is never resumed.
        finish()
    }

    fun onClickActivityScreen(view: View){
        finish()
    }

    private fun search(word: String){
        val charList = "abcdefghijklmnopqrstuvwxyz"
        // The English path is taken only when the first character is a to z; the input is already
        // lowercased. An English-looking word not found in app.enWords falls through to
        // noWordFound, and so does an empty word (blank shared text).
        if(word.isNotEmpty() && charList.contains(word[0])){
            // The enWords check comes first, so a per-letter file is read only for a known word.
            if(app.enWords.contains(word)) {
                searchEnWord(word.lowercase())
                return
            }
        } else {
            // The index of the first element of taWords whose indexOf finds the word, plus that
            // position, pick the file and the entry passed to searchTaWord.
            app.taWords.forEachIndexed { index, wordFile ->
                val wordIndex = wordFile.indexOf(word)
                if (wordIndex > -1) {
                    searchTaWord(index, wordIndex)
                    return
                }
            }
        }
        noWordFound()
    }

    private fun searchTaWord(docIndex: Int, wordIndex: Int){
        // For example, docIndex 2 reads "zip/2.json", and wordIndex is then used as the entry's
        // position in that array. If the array is null, no dialog opens, but the progress dialog
        // is still dismissed.
        val docArray = app.loadJSONArray("zip/${docIndex}.json")
        docArray?.let {
            val word = docArray.getJSONObject(wordIndex)
            displayTaWord(TaWord.process(word))
        }
        progressBar.dismiss()
    }

    private fun displayTaWord(taWord: TaWord){
        app.historyWords.add(taWord.word)
        app.saveHistoryWords()
        openShareDialog(taWord.word,
            taWord.enWord,
            taWord.details.joinToString("\n\n"),
            taWord.enDetails.joinToString("\n\n"),
            taWord.type, "")
    }

    private fun searchEnWord(searchWord: String){
        // The file is chosen by the first letter, so "apple" reads "zip/dict-a.json". The loop
        // does not stop at a match, so every entry whose lowercased "word" equals the search word
        // opens a dialog.
        val jsonArray = app.loadJSONArray("zip/dict-${searchWord[0]}.json")
        jsonArray?.apply {
            for(i in 0 until length()){
                val jsonObj = getJSONObject(i)
                val engWord = jsonObj.getString("word").lowercase()
                if(engWord == searchWord){
                    displayEnWord(EnWord.process(jsonObj))
                }
            }
        }
        progressBar.dismiss()
    }

    private fun displayEnWord(enWord: EnWord){
        runOnUiThread {
            app.historyWords.add(enWord.word)
            app.saveHistoryWords()
            // The headword is shown uppercased. Tamil details go in the taMeaning slot and English
            // details in the enMeaning slot, the same slots displayTaWord fills.
            openShareDialog(enWord.word.uppercase(),
                enWord.taWord,
                enWord.taDetails.joinToString("\n\n"),
                enWord.details.joinToString("\n\n"),
                enWord.type, "")
        }
    }

    private fun noWordFound(){
        // The progress dialog is dismissed before the result dialog opens.
        progressBar.dismiss()
        openShareDialog("",
            "",
            "",
            "",
            "", "மன்னிக்கவும்! \n தாங்கள் தேடிய வார்த்தை எங்களிடத்தில் இல்லை, மீண்டும் வேறொரு வார்த்தையுடன் முயற்சி செய்யவும்.")
    }

    private fun openShareDialog(word: String,
                                tamWord: String,
                                taMeaning: String,
                                enMeaning: String,
                                type: String,
                                validationMessage: String){
        val shareDialog = DictionaryShareDialog(this)
        shareDialog.show()
        // Cancelling the dialog also finishes the activity, so the overlay does not outlive the
        // dialog.
        shareDialog.setOnCancelListener {
            shareDialog.dismiss()
            finish()
        }
        // The trailing lambda finishes the activity when DictionaryShareDialog invokes it.
        shareDialog.setDialog(word, tamWord, taMeaning, enMeaning, type, validationMessage){
            finish()
        }
    }
}
