/*
 * Maps rows of the chat_list table to ChatList objects and writes them back through a Setup
 * helper. An instance built with a Context acts as the gateway: getAll returns a new ChatList per
 * row, newest updated_at first, while exists and getByPointId fill the calling object's own fields
 * from the first matching row. insert and update both query by rid first, so insert adds a row
 * only when rid is absent and update changes rows only when rid is present. Objects built with a
 * null Context carry data only, and any database method called on them throws at database!!.
 */
package com.aj.mapcloud.database.models

import android.content.ContentValues
import android.content.Context
import android.util.Log
import com.aj.mapcloud.database.Setup
import java.util.ArrayList

class ChatList(context: Context?){

    var rid: String? = ""
    var point_id: String? = ""
    var point_name: String? = ""
    var badge: Int? = 0
    var sub_type: String? = ""
    var updated_at: Long? = 0
    /**
     * Null when the constructor got a null Context; it is set only in init.
     */
    private var database: Setup? = null

    init {
        if (context != null) {
            database = Setup(context)
        }
    }



    fun getAll(): ArrayList<ChatList> {
        val list = ArrayList<ChatList>()
        // Columns are read by position, so the table must hold an unread first column followed by
        // rid, point_id, point_name, badge, sub_type and updated_at in that order.
        val cursor = database!!.readableDatabase.rawQuery("SELECT * FROM chat_list ORDER BY updated_at DESC", null)
        // With no rows the loop is skipped and an empty list is returned.
        if (cursor.count > 0){
            while(cursor.moveToNext()){
                val chatList = ChatList(null)
                chatList.rid = if (cursor.isNull(1)) null else cursor.getString(1)
                chatList.point_id = if (cursor.isNull(2)) null else cursor.getString(2)
                chatList.point_name = if (cursor.isNull(3)) null else cursor.getString(3)
                // Checking isNull first keeps a SQL NULL as a Kotlin null; a plain getInt or
                // getLong would turn it into 0.
                chatList.badge = if (cursor.isNull(4)) null else cursor.getInt(4)
                chatList.sub_type = if (cursor.isNull(5)) null else cursor.getString(5)
                chatList.updated_at = if (cursor.isNull(6)) null else cursor.getLong(6)
                list.add(chatList)
            }
        }
        cursor.close()
        // The whole Setup is closed here, not only the cursor.
        database!!.close()
        return list
    }

    /**
     * Requires a non-null rid; if no row has that rid, nothing is written and no row is created.
     */
    fun update() {
        val contentValues = ContentValues()
        contentValues.put("rid", rid)
        contentValues.put("point_id", point_id)
        contentValues.put("point_name", point_name)
        contentValues.put("badge", badge)
        contentValues.put("sub_type", sub_type)
        contentValues.put("updated_at", updated_at)

        val dbUpdate = database!!.writableDatabase
        val dbRead = database!!.readableDatabase
        val cursor = dbRead.rawQuery("SELECT * FROM chat_list WHERE rid = ?", Array(1){rid!!})
        if (cursor.count > 0){
            Log.e("Update", "updated")
            // Every column, including rid, is overwritten from the current fields, so a null field
            // writes NULL.
            dbUpdate.update("chat_list", contentValues, "rid = ?", Array(1){rid!!})
        }
        cursor.close()
        dbRead.close()
        dbUpdate.close()
    }

    /**
     * Adds the row only if no row with this rid exists, so a second call with the same rid stores
     * nothing more; insertOrThrow raises SQLException if the insert itself fails.
     */
    fun insert() {
        val contentValues = ContentValues()
        contentValues.put("rid", rid)
        contentValues.put("point_id", point_id)
        contentValues.put("point_name", point_name)
        contentValues.put("badge", badge)
        contentValues.put("sub_type", sub_type)
        contentValues.put("updated_at", updated_at)

        val dbInsert = database!!.writableDatabase
        val dbRead = database!!.readableDatabase
        val cursor = dbRead.rawQuery("SELECT * FROM chat_list WHERE rid = ?", Array(1){rid!!})
        if (cursor.count == 0){
            Log.e("found", "empty")
            Log.e("found", rid)
            Log.e("found", "$point_name")
            dbInsert.insertOrThrow("chat_list", null, contentValues)
        }
        Log.e("found", "not empty")
        cursor.close()
        dbRead.close()
        dbInsert.close()
    }

    /**
     * Looks up by rid and, on a hit, copies the first matching row into this object, replacing
     * values set before the call; on a miss the fields stay as they were.
     */
    fun exists(): Boolean {
        val dbRead = database!!.readableDatabase
        val cursor = dbRead.rawQuery("SELECT * FROM chat_list WHERE rid = ?", Array(1){rid!!})
        Log.e("count", cursor.count.toString())
        if (cursor.count > 0){
            cursor.moveToNext()
            rid = if (cursor.isNull(1)) null else cursor.getString(1)
            point_id = if (cursor.isNull(2)) null else cursor.getString(2)
            point_name = if (cursor.isNull(3)) null else cursor.getString(3)
            badge = if (cursor.isNull(4)) null else cursor.getInt(4)
            sub_type = if (cursor.isNull(5)) null else cursor.getString(5)
            updated_at = if (cursor.isNull(6)) null else cursor.getLong(6)
            cursor.close()
            dbRead.close()
            return true
        }
        cursor.close()
        dbRead.close()
        return false
    }

    /**
     * Works like exists but is keyed on point_id, which must be non-null; if several rows share a
     * point_id, only the first returned row is loaded.
     */
    fun getByPointId(): Boolean {
        val dbRead = database!!.readableDatabase
        val cursor = dbRead.rawQuery("SELECT * FROM chat_list WHERE point_id = ?", Array(1){point_id!!})
        Log.e("count", cursor.count.toString())
        if (cursor.count > 0){
            cursor.moveToNext()
            rid = if (cursor.isNull(1)) null else cursor.getString(1)
            point_id = if (cursor.isNull(2)) null else cursor.getString(2)
            point_name = if (cursor.isNull(3)) null else cursor.getString(3)
            badge = if (cursor.isNull(4)) null else cursor.getInt(4)
            sub_type = if (cursor.isNull(5)) null else cursor.getString(5)
            updated_at = if (cursor.isNull(6)) null else cursor.getLong(6)
            cursor.close()
            dbRead.close()
            return true
        }
        cursor.close()
        dbRead.close()
        return false
    }


}
