/*
 * Checks the notification table: insert returns the new row id, and getAllTitles lists rows with
 * the newest first. Column 0 holds the id, column 1 the title and column 3 the seen flag, stored
 * as 0 or 1.
 */
package com.sylanix.apps.tamil.tnpsc.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationDatabaseUtilTest {
    @Test
    fun insertListsNewestFirstAndUpdateMarksSeen() {
        // open() returns the helper itself, so calls can be chained; it is closed at the end of
        // the test.
        val db = NotificationDatabaseUtil(RuntimeEnvironment.getApplication()).open()
        val first = db.insert("Group 4 notice", "Exam date", "files.example/g4.pdf", "n1", false)
        db.insert("Group 2 notice", "Syllabus", "files.example/g2.pdf", "n2", false)

        db.getAllTitles().use {
            assertEquals(2, it.count)
            // The second insert comes first, so rows are ordered newest first.
            it.moveToFirst()
            assertEquals("Group 2 notice", it.getString(1))
            it.moveToLast()
            assertEquals(first, it.getLong(0))
            assertEquals(0, it.getInt(3))
        }
        // Passing true for the seen flag turns column 3 from 0 to 1.
        assertTrue(db.update(first, "Group 4 notice", "Exam date", true, "files.example/g4.pdf", "n1"))
        db.getAllTitles().use {
            it.moveToLast()
            assertEquals(1, it.getInt(3))
        }
        db.close()
    }
}
