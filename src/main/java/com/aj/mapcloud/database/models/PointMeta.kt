/*
 * Stores key-value entries attached to a point, one point_metas row per pair of pid and mkey. The
 * properties key, title and value map to the columns mkey, mtitle and mvalue, while reads go by
 * column position 1 to 4. An instance made with a context does the database work, and getAllById
 * returns value-only copies built with a null context. insert adds a pair only when absent and
 * update changes it only when present.
 */
package com.aj.mapcloud.database.models

import android.content.ContentValues
import android.content.Context
import android.util.Log
import com.aj.mapcloud.database.Setup

/**
 * Without a context database stays null, so every query method throws on such an instance.
 */
class PointMeta(context: Context?){

    var pid: String? = ""
    var key: String? = ""
    var title: String? = ""
    var value: String? = ""

    private var database: Setup? = null

    init {
        if (context != null) {
            database = Setup(context)
        }
    }

    /**
     * Collects every entry whose pid equals id, i.e. all metas of one point; no match returns an
     * empty list. The helper is closed before returning.
     */
    fun getAllById(id: String): ArrayList<PointMeta> {
        var pointsList = ArrayList<PointMeta>()
        var cursor = database!!.readableDatabase.rawQuery(
            "SELECT * FROM point_metas WHERE pid = ?",
            arrayOf("$id")
        )
        if (cursor.count > 0) {
            while (cursor.moveToNext()) {
                var point =
                    PointMeta(null)
                point.pid = if (cursor.isNull(1)) null else cursor.getString(1)
                point.key = if (cursor.isNull(2)) null else cursor.getString(2)
                point.title = if (cursor.isNull(3)) null else cursor.getString(3)
                point.value = if (cursor.isNull(4)) null else cursor.getString(4)
                pointsList.add(point)
            }
        }
        cursor.close()
        database!!.close()
        return pointsList
    }

    /**
     * Overwrites all four columns of the row matching pid and mkey and does nothing when that pair
     * is absent; pid and key must both be non-null or the !! throws.
     */
    fun update() {
        val values = ContentValues()
        values.put("pid", pid)
        values.put("mkey", key)
        values.put("mtitle", title)
        values.put("mvalue", value)
        val db = database!!.writableDatabase
        val dbRead = database!!.readableDatabase
        val readCursor = dbRead.rawQuery(
            "SELECT * FROM point_metas WHERE pid = ? AND mkey = ?",
            arrayOf(pid!!, key!!)
        )
        if (readCursor.count > 0) {
            Log.e(
                "Update",
                "updated"
            )
            val selection = "pid = ? AND mkey = ?"
            val selectionArgs = arrayOf(pid!!, key!!)
            db.update(
                "point_metas",
                values,
                selection,
                selectionArgs
            )
        }
        readCursor.close()
        dbRead.close()
        db.close()
    }

    /**
     * Adds the entry only when no row has this pid and mkey, so calling it twice with the same
     * pair still leaves one row.
     */
    fun insert() {
        val values = ContentValues()
        values.put("pid", pid)
        values.put("mkey", key)
        values.put("mtitle", title)
        values.put("mvalue", value)
        val db = database!!.writableDatabase
        val dbRead = database!!.readableDatabase
        val readCursor = dbRead.rawQuery(
            "SELECT * FROM point_metas WHERE pid = ? AND mkey = ?",
            arrayOf(pid!!, key!!)
        )

        if (readCursor.count == 0) {
            Log.e("found", "empty")
            Log.e("found", "$pid")
            db.insertOrThrow("point_metas", null, values)
        }
        Log.e("found", "not empty")
        readCursor.close()
        dbRead.close()
        db.close()
    }

    /**
     * On a match, copies the first row found into this object and returns true; otherwise returns
     * false and leaves the fields untouched.
     */
    fun exists(): Boolean {
        var dbRead = database!!.readableDatabase
        val readCursor = dbRead.rawQuery(
            "SELECT * FROM point_metas WHERE pid = ? AND mkey = ?",
            arrayOf(pid!!, key!!)
        )
        Log.e(
            "count",
            "${readCursor.count}"
        )
        if (readCursor.count > 0) {
            readCursor.moveToNext()
            pid = if (readCursor.isNull(1)) null else readCursor.getString(1)
            key = if (readCursor.isNull(2)) null else readCursor.getString(2)
            title = if (readCursor.isNull(3)) null else readCursor.getString(3)
            value = if (readCursor.isNull(4)) null else readCursor.getString(4)
            readCursor.close()
            dbRead.close()
            return true;
        }
        readCursor.close()
        dbRead.close()
        return false
    }
}
