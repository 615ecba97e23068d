/*
 * Reads and writes rows of the messages table through a Setup helper. getAllByChatId returns one
 * new Message per row of a chat, oldest created_at first, and exists fills this object from the
 * row with its rid. insert and update both query by rid first, so insert only adds a missing rid
 * and update only changes an existing one. Instances built with a null Context hold data only and
 * throw on any database call.
 */
package com.aj.mapcloud.database.models

import android.content.ContentValues
import android.content.Context
import android.util.Log
import com.aj.mapcloud.database.Setup
import java.util.ArrayList

class Message(context: Context?){

    var rid: String? = ""
    var chat_id: String? = ""
    var user_id: String? = ""
    var message: String? = ""
    var read: Int? = 0
    var created_at: Long? = 0

    private var database: Setup? = null

    init {
        if (context != null) {
            database = Setup(context)
        }
    }



    fun getAllByChatId(chat_id: String): ArrayList<Message> {
        val list = ArrayList<Message>()
        // Columns 1 to 6 are read by position as rid, chat_id, user_id, message, read and
        // created_at, so the table's column order must match.
        val cursor = database!!.readableDatabase.rawQuery("SELECT * FROM messages WHERE chat_id = ? ORDER BY created_at ASC", Array(1){chat_id})
        if (cursor.count > 0){
            while(cursor.moveToNext()){
                val message = Message(null)
                message.rid = if (cursor.isNull(1)) null else cursor.getString(1)
                message.chat_id = if (cursor.isNull(2)) null else cursor.getString(2)
                message.user_id = if (cursor.isNull(3)) null else cursor.getString(3)
                message.message = if (cursor.isNull(4)) null else cursor.getString(4)
                // A SQL NULL stays null here instead of becoming getInt's 0.
                message.read = if (cursor.isNull(5)) null else cursor.getInt(5)
                message.created_at = if (cursor.isNull(6)) null else cursor.getLong(6)
                list.add(message)
            }
        }
        cursor.close()
        // Closes the whole Setup, not just the cursor.
        database!!.close()
        return list
    }

    /**
     * Needs a non-null rid; if no row has that rid, nothing is written.
     */
    fun update() {
        val contentValues = ContentValues()
        contentValues.put("rid", rid)
        contentValues.put("chat_id", chat_id)
        contentValues.put("user_id", user_id)
        contentValues.put("message", message)
        contentValues.put("read", read)
        contentValues.put("created_at", created_at)


        val dbUpdate = database!!.writableDatabase
        val dbRead = database!!.readableDatabase
        val cursor = dbRead.rawQuery("SELECT * FROM messages WHERE rid = ?", Array(1){rid!!})
        if (cursor.count > 0){
            Log.e("Update", "updated")
            // All six columns are overwritten from the fields, so null fields become NULL.
            dbUpdate.update("messages", contentValues, "rid = ?", Array(1){rid!!})
        }
        cursor.close()
        dbRead.close()
        dbUpdate.close()
    }

    /**
     * Skips the insert when the rid is already stored, so calling it again with the same rid adds
     * nothing; insertOrThrow raises SQLException if the insert fails.
     */
    fun insert() {
        val contentValues = ContentValues()
        contentValues.put("rid", rid)
        contentValues.put("chat_id", chat_id)
        contentValues.put("user_id", user_id)
        contentValues.put("message", message)
        contentValues.put("read", read)
        contentValues.put("created_at", created_at)

        val dbInsert = database!!.writableDatabase
        val dbRead = database!!.readableDatabase
        val cursor = dbRead.rawQuery("SELECT * FROM messages WHERE rid = ?", Array(1){rid!!})
        if (cursor.count == 0){
            Log.e("found", "empty")
            Log.e("found", rid)
            dbInsert.insertOrThrow("messages", null, contentValues)

        }
        Log.e("found", "not empty")
        cursor.close()
        dbRead.close()
        dbInsert.close()
    }

    /**
     * On a hit, the first row with this rid replaces all six fields; on a miss they are left
     * unchanged.
     */
    fun exists(): Boolean {
        val dbRead = database!!.readableDatabase
        val cursor = dbRead.rawQuery("SELECT * FROM messages WHERE rid = ?", Array(1){rid!!})
        Log.e("count", cursor.count.toString())
        if (cursor.count > 0){
            cursor.moveToNext()
            rid = if (cursor.isNull(1)) null else cursor.getString(1)
            chat_id = if (cursor.isNull(2)) null else cursor.getString(2)
            user_id = if (cursor.isNull(3)) null else cursor.getString(3)
            message = if (cursor.isNull(4)) null else cursor.getString(4)
            read = if (cursor.isNull(5)) null else cursor.getInt(5)
            created_at = if (cursor.isNull(6)) null else cursor.getLong(6)
            cursor.close()
            dbRead.close()
            return true
        }
        cursor.close()
        dbRead.close()
        return false
    }




}
