/*
 * Stores entries in the user_metas table, each with a key, a value, a title, a description,
 * options text, an order and a required flag. Fields map to columns by position on read and by
 * name on write, where key, value and order go to mkey, mvalue and morder. getAll builds detached
 * UserMeta objects with no context. update, insert and exists act on the calling instance, keyed
 * by mkey, and need a context so that the Setup helper exists.
 */
package com.aj.mapcloud.database.models

import android.content.ContentValues
import android.content.Context
import android.util.Log
import com.aj.mapcloud.database.Setup

class UserMeta (context: Context?){
    var key: String? = ""
    var value: String? = ""
    var title: String? = ""
    var desc: String? = ""
    var options: String? = ""
    var order: Int? = 0
    var required: Int? = 0

    private var database: Setup? = null

    init {
        if (context != null){
            this.database = Setup(context)
        }
    }

    fun getAll(): ArrayList<UserMeta> {
        val modals = ArrayList<UserMeta>();
        val db = database!!.readableDatabase
        val metas = db.rawQuery("SELECT * FROM user_metas", null)
        if(metas.count > 0){
            while (metas.moveToNext()){
                // Built with null, so it has no database helper, and calling update, insert or
                // exists on it throws a NullPointerException from the !! on database.
                val modal = UserMeta(null)
                // Column 0 is skipped. order and required come from columns 6 and 7 as integers,
                // and a NULL there leaves the field null.
                modal.key = if (metas.isNull(1)) null else metas.getString(1)
                modal.value = if (metas.isNull(2)) null else metas.getString(2)
                modal.title = if (metas.isNull(3)) null else metas.getString(3)
                modal.desc = if (metas.isNull(4)) null else metas.getString(4)
                modal.options = if (metas.isNull(5)) null else metas.getString(5)
                modal.order = if (metas.isNull(6)) null else metas.getInt(6)
                modal.required = if (metas.isNull(7)) null else metas.getInt(7)
                modals.add(modal);
            }
        }
        metas.close()
        db.close()
        return modals
    }

    /**
     * Changes the stored entry only if one with this key already exists; an unknown key is
     * ignored. A null key throws from the !!.
     */
    fun update(){
        val values = ContentValues()
        values.put("mkey",this.key)
        values.put("mvalue", this.value)
        values.put("title", this.title)
        values.put("desc", this.desc)
        values.put("options", this.options)
        values.put("morder", this.order)
        values.put("required", this.required)

        val db = this.database!!.writableDatabase
        val dbRead = this.database!!.readableDatabase
        var metas = dbRead.rawQuery("SELECT * FROM user_metas WHERE mkey = ?", Array<String>(1) { _ -> this.key!! })
        if(metas.count > 0){
            Log.e("Update", "updated")
            // All seven columns are rewritten, mkey included, for every row matching the key.
            db.update("user_metas", values, "mkey = ?", Array<String>(1) { _ -> this.key!! })
        }

        metas.close()
        dbRead.close()
        db.close()

    }

    /**
     * Inserts only when the key is absent, so repeated calls keep one row per key. insertOrThrow
     * raises an SQLException if SQLite rejects the row.
     */
    fun insert(){
        val values = ContentValues()
        values.put("mkey",this.key)
        values.put("mvalue", this.value)
        values.put("title", this.title)
        values.put("desc", this.desc)
        values.put("options", this.options)
        values.put("morder", this.order)
        values.put("required", this.required)

        val db = this.database!!.writableDatabase
        val dbRead = this.database!!.readableDatabase
        var metas = dbRead.rawQuery("SELECT * FROM user_metas WHERE mkey = ?", Array<String>(1) { _ -> this.key!! })
        if(metas.count == 0){
            Log.e("found", "empty")
            db.insertOrThrow("user_metas", null, values)
        }
        Log.e("found", "not empty")

        metas.close()
        dbRead.close()
        db.close()

    }

    /**
     * Returns whether the key is stored. On a hit, it replaces all seven fields of this instance
     * with the first matching row's values; on a miss, the fields are left unchanged.
     */
    fun exists(): Boolean {
        val dbRead = this.database!!.readableDatabase
        var metas = dbRead.rawQuery("SELECT * FROM user_metas WHERE mkey = ?", Array<String>(1) { _ -> this.key!! })
        Log.e("count", metas.count.toString())
        if(metas.count > 0){
            metas.moveToNext()
            this.key = if (metas.isNull(1)) null else metas.getString(1)
            this.value = if (metas.isNull(2)) null else metas.getString(2)
            this.title = if (metas.isNull(3)) null else metas.getString(3)
            this.desc = if (metas.isNull(4)) null else metas.getString(4)
            this.options = if (metas.isNull(5)) null else metas.getString(5)
            this.order = if (metas.isNull(6)) null else metas.getInt(6)
            this.required = if (metas.isNull(7)) null else metas.getInt(7)

            metas.close()
            dbRead.close()

            return true
        }
        metas.close()
        dbRead.close()

        return false
    }


}
