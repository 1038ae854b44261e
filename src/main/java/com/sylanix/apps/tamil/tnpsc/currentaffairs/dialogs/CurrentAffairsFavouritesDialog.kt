/*
 * Shows a dialog where the user names a new favourite, either by typing a title or by checking one
 * of the given category titles. setDialog must be called before the dialog is used: it fills a
 * per-title flag list, attaches a RecyclerView adapter whose checkboxes read and write those
 * flags, and wires the create and cancel buttons. Tapping a checkbox records its position. Create
 * then hands the chosen string to the caller's handler and dismisses.
 */
package com.sylanix.apps.tamil.tnpsc.currentaffairs.dialogs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.dialog.AppDialog
import com.sylanix.apps.tamil.tnpsc.showMessage

class CurrentAffairsFavouritesDialog(mContext: Activity) : AppDialog(mContext, R.layout.dialog_current_affairs_favourites){

    /**
     * One flag per title, 1 for checked and 0 otherwise, indexed like the titles list.
     */
    private val selectedTitleList = mutableListOf<Int>()

    /**
     * Index of the last checked category, or -1 while none has been tapped.
     */
    private var selectedPosition = -1

    fun setDialog(titles: List<String>, handler: (String) -> Unit){
        // Starts every title unchecked so that selectedTitleList has one entry per adapter
        // position.
        for(i in titles){
            selectedTitleList.add(0)
        }
        findViewById<RecyclerView>(R.id.dialog_favourites_recycler_view).adapter =
                object : RecyclerView.Adapter<CurrentAffairsFavouritesViewHolder>(){
                    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CurrentAffairsFavouritesViewHolder {
                        val view = layoutInflater.inflate(R.layout.view_favourites_categories, parent, false)
                        return CurrentAffairsFavouritesViewHolder(view)
                    }

                    override fun onBindViewHolder(holderCurrentAffairsFavourites: CurrentAffairsFavouritesViewHolder, position: Int) {
                        holderCurrentAffairsFavourites.setData(titles[position])
                        if (titles.size > 0) {
                            for (i in titles) {
                                // Rows are recycled, so the checkbox state is always reset from
                                // the flag list rather than left from an earlier row.
                                holderCurrentAffairsFavourites.titleText.isChecked = selectedTitleList[position] == 1
                            }
                        }
                        holderCurrentAffairsFavourites.titleText.setOnClickListener {
                            // only one category can be selected at a time
                            val size = selectedTitleList.size
                            // Sets the tapped position to 1 and every other position to 0. For
                            // example, tapping row 2 of 4 gives [0,0,1,0].
                            for(i in 0 until size) {
                                selectedTitleList[i] = if(i == position) 1 else 0
                            }
                            selectedPosition = position
                            // Rebinds every row so the previously checked box is shown unchecked.
                            notifyDataSetChanged()
                        }
                    }

                    override fun getItemCount() = titles.size
                }
        findViewById<TextView>(R.id.dialog_favourites_create_btn)
            .setOnClickListener {
                val txt = findViewById<EditText>(R.id.dialog_favourites_edit_txt).text.toString()
                // Creating needs typed text or a checked category. Typed text wins: with empty
                // text and row 2 checked, the handler gets titles[2].
                if(txt.isNotEmpty() || selectedPosition != -1) {
                    handler(if (txt.isEmpty()) titles[selectedPosition] else txt)
                    dismiss()
                }
                else activity.showMessage("Sorry!", "Please enter favourite title or Select Category") {
                }
            }
        findViewById<TextView>(R.id.dialog_favourites_cancel_btn)
            .setOnClickListener {
                dismiss()
            }
    }

    /**
     * Inner class, so it belongs to the dialog; it only exposes the row checkbox and sets its
     * label.
     */
    inner class CurrentAffairsFavouritesViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView){
        val titleText: CheckBox = rootView.findViewById(R.id.view_favourite_category_title_check_box)
        fun setData(title: String){
            titleText.text = title
        }
    }
}
