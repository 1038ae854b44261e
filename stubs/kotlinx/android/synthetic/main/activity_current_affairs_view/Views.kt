// Stands in for the retired Kotlin Android Extensions (kotlinx.android.synthetic): the views of
// activity_current_affairs_view that CurrentAffairsViewActivity uses, looked up by id.
package kotlinx.android.synthetic.main.activity_current_affairs_view

import android.app.Activity
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.widget.Toolbar
import com.sylanix.apps.tamil.tnpsc.R

val Activity.current_affairs_root_layout: LinearLayout get() = findViewById(R.id.current_affairs_root_layout)
val Activity.current_affairs_view_root_layout: LinearLayout get() = findViewById(R.id.current_affairs_view_root_layout)
val Activity.current_affairs_view_scroll: ScrollView get() = findViewById(R.id.current_affairs_view_scroll)
val Activity.view_current_affairs_tool_bar: Toolbar get() = findViewById(R.id.view_current_affairs_tool_bar)
