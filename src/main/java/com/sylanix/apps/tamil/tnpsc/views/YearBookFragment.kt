/*
 * Shows a list of year-book entries and opens a detail screen for the one the user taps. The
 * caller must pass the entries through setEvents before the view is created, because the adapter
 * and the click listener both read the lateinit events list by position. An anonymous BaseAdapter
 * builds the rows, reusing recycled row views through a ViewHolder kept in each view's tag.
 */
package com.sylanix.apps.tamil.tnpsc.views

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.YearBookDetailActivity
import com.sylanix.apps.tamil.tnpsc.models.YearData

/**
 * A fragment representing a list of Items.
 */
class YearBookFragment : Fragment() {
    /**
     * Read by position from the adapter and the click listener; reading it before setEvents throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var events: List<YearData>

    fun setEvents(events: List<YearData>) {
        this.events = events
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_year_book, container, false)
        val listView = view.findViewById<ListView>(R.id.listView)
        // getCount, getItem and getView all index this same list, so each position maps to one
        // entry, and getItemId is simply the position.
        listView.adapter = object : BaseAdapter() {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val item = events[position]
                var view = convertView
                val holder: ViewHolder
                // A new row is inflated and its text views are looked up once; a recycled row gets
                // its holder back from the tag, which skips findViewById.
                if (view == null) {
                    view = layoutInflater.inflate(R.layout.fragment_yearbook_list, null)
                    holder = ViewHolder()
                    holder.ybDateView = view.findViewById(R.id.txtYbDate)
                    holder.ybMonthView = view.findViewById(R.id.txtYbMonth)
                    holder.ybTitleView = view.findViewById(R.id.txtYbTitle)
                    holder.ybDescView = view.findViewById(R.id.txtYbDesc)
                    holder.ybDescView = view.findViewById(R.id.txtYbDesc)
                    view.tag = holder
                } else {
                    holder = convertView!!.tag as ViewHolder
                }
                // Every field is rewritten on each call because a recycled row still shows the
                // previous entry's text.
                holder.ybDateView.text = item.date.toString()
                holder.ybMonthView.text = item.month
                holder.ybTitleView.text = item.title
                holder.ybDescView.text = item.description
                return view!!
            }

            override fun getItem(position: Int): Any {
                return events[position]
            }

            override fun getItemId(position: Int): Long {
                return position.toLong()
            }

            override fun getCount(): Int {
                return events.size
            }
        }
        // The detail activity can only read these values under the same string keys, so any key
        // renamed here must also be renamed on the receiving side.
        listView.setOnItemClickListener { _, _, position, _ ->
            val item: YearData = events[position]
            val intent =
                Intent(context, YearBookDetailActivity::class.java)
            intent.putExtra("KEY", item.key)
            intent.putExtra("DATE", item.date)
            intent.putExtra("MONTH", item.month)
            intent.putExtra("TITLE", item.title)
            intent.putExtra("DESC", item.description)
            startActivity(intent)
        }
        return view
    }

    /**
     * Caches a row's four text views so a recycled row is filled without new lookups; getView sets
     * the lateinit fields right after it creates the holder.
     */
    private class ViewHolder {
        lateinit var ybDateView: TextView
        lateinit var ybMonthView: TextView
        lateinit var ybTitleView: TextView
        lateinit var ybDescView: TextView
    }
}
