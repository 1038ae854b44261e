/*
 * Lists one year's year-book entries, one row each with a title, a date line ending in a weekday,
 * a description and an image, and can jump to the first entry of a chosen month. newInstance
 * stores the entries, year and click callback on the fragment and also puts the entries and year
 * into its arguments, which onCreate reads back. onStart builds a fresh adapter and wires the
 * filter icon. The icon opens a month dialog whose chosen index becomes a month code, which is
 * looked up in the entries and scrolled to. Tapping a row calls the click callback with that entry
 * as receiver.
 */
package com.sylanix.apps.tamil.tnpsc.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.dayTaLengthier
import com.sylanix.apps.tamil.tnpsc.getMonthIndex
import com.sylanix.apps.tamil.tnpsc.models.YearBookData
import com.sylanix.apps.tamil.tnpsc.showCommonListDialog
import com.sylanix.apps.tamil.tnpsc.showImage
import java.util.Calendar

class YearBookListFragment : Fragment() {

    /**
     * Runs with the tapped entry as receiver and lives only on this instance.
     */
    var click: (YearBookData.() -> Unit)? = null
    var year: Int = 0
    var data = emptyArray<YearBookData>()
    var monthScrollPositionList: MutableList<Int> = ArrayList()

    /** A page the system re-creates gets its entries and year back from arguments; its click is lost. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getSerializable returns an untyped value, so casting it to the entry array is
            // unchecked.
            @Suppress("UNCHECKED_CAST")
            data = it.getSerializable("DATA") as Array<YearBookData>
            year = it.getInt("YEAR")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_year_book_list, container, false)
    }

    override fun onStart() {
        super.onStart()
        activity?.let { context ->
            monthScrollPositionList = ArrayList()
            for (i in data.indices) {
                val item = data[i]
            }
            requireView().findViewById<RecyclerView>(R.id.year_book_list_recycler).apply {
                adapter = object : RecyclerView.Adapter<ViewHolder>() {
                    override fun onCreateViewHolder(
                        parent: ViewGroup,
                        viewType: Int
                    ): ViewHolder {
                        return ViewHolder(layoutInflater.inflate(R.layout.view_yaer_book_list, parent, false))
                    }

                    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                        holder.setData(data[position])
                    }

                    override fun getItemCount(): Int {
                        return data.size
                    }
                }
            }

            requireView().findViewById<ImageView>(R.id.year_book_filter).apply {
                setOnClickListener {
                    val bg = ContextCompat.getDrawable(context, R.drawable.background_exit_popup_top)
                    // Twelve month labels in calendar order; the dialog's chosen index is used
                    // against monthsName, so both arrays must keep the same order.
                    val array = arrayOf(
                        "ஜனவரி",
                        "பிப்ரவரி",
                        "மார்ச்",
                        "ஏப்ரல்",
                        "மே",
                        "ஜூன்",
                        "ஜூலை",
                        "ஆகஸ்ட்",
                        "செப்டம்பர்",
                        "அக்டோபர்",
                        "நவம்பர்",
                        "டிசம்பர்"
                    )

                    // monthIndex indexes monthsName directly, so it must lie between 0 and 11;
                    // picking the third label yields "MAR".
                    context.showCommonListDialog("தேர்ந்தெடுக்கவும்", array, bg) { monthIndex ->

                        val monthsName = arrayOf("JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC")
                        // Example: with entries whose months are JAN, JAN, MAR, choosing MAR gives
                        // index 2.
                        val index = findIndex(data, monthsName[monthIndex])
                        // A month with no entries gives null, and the list stays where it is.
                        index?.let {
                            requireView().findViewById<RecyclerView>(R.id.year_book_list_recycler).apply {
                                // The scroll runs 250 ms later instead of inside the dialog
                                // callback, and the recycler is looked up again when it runs,
                                // unless the view is gone by then.
                                postDelayed({
                                    view?.findViewById<RecyclerView>(R.id.year_book_list_recycler)?.apply {
                                        scrollToPosition(index)
                                    }
                                }, 250)
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Scans in order and returns the position of the first entry whose month equals the code, or
     * null when none matches or data is empty.
     */
    private fun findIndex(data: Array<YearBookData>, item: String): Int? {
        var index: Int? = null
        for (i in data.indices) {
            if (item == data[i].month) {
                index = i
                break
            }
        }
        return index
    }

    companion object {
        fun newInstance(data: Array<YearBookData>, year: Int, click: (YearBookData.() -> Unit)): YearBookListFragment {
            val f = YearBookListFragment()
            f.data = data
            f.click = click
            f.year = year
            f.arguments = Bundle().apply {
                putSerializable("DATA", data)
                putInt("YEAR", year)
            }
            return f
        }
    }


    inner class ViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {

        private val titleText = rootView.findViewById<TextView>(R.id.view_article_title)
        private val dateText = rootView.findViewById<TextView>(R.id.view_article_date)
        private val descText = rootView.findViewById<TextView>(R.id.view_article_description)
        private val imageView = rootView.findViewById<ImageView>(R.id.view_article_img)

        /**
         * Each holder keeps one Calendar and reuses it on every bind; it is set before being read,
         * so the weekday follows the bound entry.
         */
        val calendar = Calendar.getInstance()

        fun setData(data: YearBookData) {
            activity?.let {
                // getMonthIndex's result serves as the Calendar month here and, plus one, as the
                // printed month below; the day comes from parsing data.date, so a non-numeric date
                // throws.
                calendar.set(year, it.getMonthIndex(data.month), data.date.toInt())
            }
            val datePrint = calendar.time

            titleText.text = data.title
            // With no activity attached, the month part comes out as "null" through the string
            // template.
            dateText.text = "${data.date}-${activity?.let { it.getMonthIndex(data.month) + 1 }}-${year}, ${datePrint!!.dayTaLengthier}"
            descText.text = data.desc

            activity?.let {
                // The image path is built from the year and the entry's key.
                it.showImage("https://media-cdn.example/calendar/tamil/year_book/${year}/${data.key}.png", imageView)
            }

            rootView.setOnClickListener {
                click?.invoke(data)
            }
        }

    }

}
