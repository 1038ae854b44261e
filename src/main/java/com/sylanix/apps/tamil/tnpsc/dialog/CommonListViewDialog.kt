/*
 * Shows a titled list dialog whose setDialog sets the header text and background and backs the
 * ListView with an adapter over the given titles. Tapping a row reports its index to the listener
 * and then closes the dialog. Rows reuse recycled views through a ViewHolder kept in each view's
 * tag.
 */
package com.sylanix.apps.tamil.tnpsc.dialog

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.sylanix.apps.tamil.tnpsc.R

class CommonListViewDialog(val mContext: Activity) : AppDialog(mContext, R.layout.dialog_common_list) {


    fun setDialog(header: String, titles: Array<String>, drawable: Drawable, listener: (position: Int) -> Unit) {
        findViewById<TextView>(R.id.dialog_common_list_title_txt).text = header
        findViewById<TextView>(R.id.dialog_common_list_title_txt).background = drawable

        // Adapter items are just indices, and an empty titles array gives an empty list.
        findViewById<ListView>(R.id.dialog_common_list).adapter = object : BaseAdapter() {
            override fun getCount(): Int {
                return titles.size
            }

            override fun getItem(position: Int): Int {
                return position
            }

            override fun getItemId(position: Int): Long {
                return position.toLong()
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val view: View
                val holder: ViewHolder

                // Only a new view is inflated and given a holder; a recycled convertView already
                // carries its holder in its tag, so the cast holds only because every row is built
                // here.
                if (convertView == null) {
                    view = layoutInflater.inflate(R.layout.view_common_list_view_dialog, null)
                    holder = ViewHolder()
                    holder.textView  = view.findViewById(R.id.textName)
                    view.tag = holder
                } else {
                    view = convertView
                    holder = convertView.tag as ViewHolder
                }
                holder.textView.text = titles[position]
                return view
            }
        }

        // The listener runs before dismiss, so it is called while the dialog is still showing.
        findViewById<ListView>(R.id.dialog_common_list).setOnItemClickListener { parent, view, position, id ->
            listener(position)
            dismiss()
        }

    }

    class ViewHolder {
        lateinit var  textView: TextView
    }

}
