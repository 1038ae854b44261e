package com.sylanix.apps.tamil.tnpsc.currentaffairs

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.tamil.tnpsc.R
import com.sylanix.apps.tamil.tnpsc.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.ContentServer

@RunWith(RobolectricTestRunner::class)
class CurrentAffairsListTest {
    @Before
    fun start() = ContentServer.start()

    @Test
    fun tagListLoadsTheNextPageOnScrollAndOpensRowsWithAlignedIds() {
        // as a tag chip on the item screen opens it
        val intent = Intent(RuntimeEnvironment.getApplication(), CurrentAffairsListActivity::class.java).putExtra("CATEGORY_ID", 6)
        val a = Robolectric.buildActivity(CurrentAffairsListActivity::class.java, intent).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.articles_home_list)
        waitFor { list.visibility == View.VISIBLE && list.adapter!!.itemCount >= 10 }
        list.scrollBy(0, 3000)
        waitFor { list.adapter!!.itemCount == 12 && (list.adapter as com.sylanix.apps.tamil.tnpsc.currentaffairs.views.CurrentAffairsAdapter).currentAffairsDatas.none { it == null } }
        list.scrollToPosition(11)
        waitFor { list.findViewHolderForAdapterPosition(11) != null }
        list.findViewHolderForAdapterPosition(11)!!.itemView.performClick()
        val sent = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(42, sent.getIntExtra("CURRENT_AFFAIR_ID", 0))
        assertEquals((31..42).toList(), sent.getIntegerArrayListExtra("CURRENT_AFFAIR_JSON"))
        assertEquals(11, sent.getIntExtra("CURRENT_POSITION", -1))
    }
}
