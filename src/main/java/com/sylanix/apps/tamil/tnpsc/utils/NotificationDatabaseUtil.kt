/*
 * Stores notifications in one SQLite table and reads them back newest first. The outer class
 * builds the table's create statement and passes it to the nested SQLiteOpenHelper, which runs it
 * when the database file is first created. Call open before insert, update or either query,
 * because they all use the handle that open assigns. Call close to release that handle.
 */
package com.sylanix.apps.tamil.tnpsc.utils

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

public class NotificationDatabaseUtil(public val context: Context) {

    private val KEY_ROW_ID = "_id"
    private val KEY_NOTIFICATION_TITLE = "notificationTitle"
    private val KEY_NOTIFICATION_TEXT = "notificationText"
    private val KEY_IS_NOTIFICATION_SEEN = "isNotificationSeen"
    private val KEY_NOTIFICATION_URL = "notificationURL"
    private val KEY_NOTIFICATION_ID = "notificationId"
    private val DATABASE_NAME = "tnpsc"
    private val DATABASE_TABLE = "notifications"
    private val DATABASE_VERSION = 1
    private val DATABASE_CREATE = "create table " + DATABASE_TABLE + " (" +
        KEY_ROW_ID + " integer primary key autoincrement," + KEY_NOTIFICATION_TITLE + " text not null," +
        KEY_NOTIFICATION_TEXT + " text not null," + KEY_IS_NOTIFICATION_SEEN + " boolean not null," +
        KEY_NOTIFICATION_URL + " text not null," + KEY_NOTIFICATION_ID + " text not null);"


    /**
     * Assigned only by open, so using it before open throws UninitializedPropertyAccessException.
     */
    private lateinit var db: SQLiteDatabase
    private val DBHelper: DataBaseHelper = DataBaseHelper(context, DATABASE_NAME, DATABASE_CREATE, DATABASE_VERSION)

    @Throws(SQLException::class)
    public fun open(): NotificationDatabaseUtil {
        // On the first call, this creates the database file and runs onCreate.
        db = DBHelper.getWritableDatabase()
        return this
    }

    public fun close() {
        DBHelper.close()
    }

    public fun insert(title: String, description: String, url: String, notificationId: String, isSeen: Boolean): Long {
        val initialValues = ContentValues()
        initialValues.put(KEY_NOTIFICATION_TITLE, title)
        initialValues.put(KEY_NOTIFICATION_TEXT, description)
        initialValues.put(KEY_IS_NOTIFICATION_SEEN, isSeen)
        initialValues.put(KEY_NOTIFICATION_URL, url)
        initialValues.put(KEY_NOTIFICATION_ID, notificationId)
        // Returns the new _id, or -1 if the insert fails.
        return db.insert(DATABASE_TABLE, null, initialValues)
    }

    fun update(rowId: Long, title: String, description: String, isSeen: Boolean, url: String, notificationId: String): Boolean {
        val args = ContentValues()
        args.put(KEY_NOTIFICATION_TITLE, title)
        args.put(KEY_NOTIFICATION_TEXT, description)
        args.put(KEY_IS_NOTIFICATION_SEEN, isSeen)
        args.put(KEY_NOTIFICATION_URL, url)
        args.put(KEY_NOTIFICATION_ID, notificationId)
        // rowId is a Long, so only a number is joined into the where clause. Returns true when at
        // least one row matched.
        return db.update(DATABASE_TABLE, args, KEY_ROW_ID + "=" + rowId, null) > 0
    }

    public fun getAllTitles(): Cursor {
        // Autoincrement ids only grow, so descending _id lists the newest first. The caller must
        // close the returned cursor.
        return db.rawQuery("select * from " + DATABASE_TABLE + " order by " + KEY_ROW_ID + " DESC;", null)
    }

    public fun getLastNotificationId(): Cursor {
        // Returns at most one row, the one with the highest _id. An empty table gives an empty
        // cursor.
        return db.rawQuery("select * from " + DATABASE_TABLE + "  order by " + KEY_ROW_ID + "  DESC LIMIT 1;", null)
    }

    class DataBaseHelper(val context: Context, val DATABASE_NAME: String, val DATABASE_CREATE: String, val DATABASE_VERSION: Int) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

        public override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(DATABASE_CREATE)
        }

        /**
         * Empty, so raising the version number leaves the existing table as it is.
         */
        public override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

        }
    }

}
