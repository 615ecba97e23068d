/*
 * Maps rows of the prices table, keyed by rid, to objects and writes them back. An instance built
 * with a context owns a Setup helper and runs the queries, while getAll returns value-only copies
 * built with a null context. insert adds a row only for a rid not yet present, update changes only
 * an existing one, exists loads a stored row into this object, and deleteById removes rows by rid.
 * Each method opens and closes its own database handles.
 */
package com.aj.mapcloud.database.models

import android.content.ContentValues
import android.content.Context
import android.util.Log
import com.aj.mapcloud.database.Setup

/**
 * With a null context database stays null and every method below throws at its !! dereference.
 */
class Price(context: Context?){

    var rid : String? = ""
    var price : String? = ""
    var currency : String? = ""
    var unit : String? = ""
    var extra_info : String? = ""
    /**
     * Integer columns; a SQL null is read back as null, not as the default 0.
     */
    var is_discount : Int? = 0
    var is_avg_price : Int? = 0

    private var database: Setup? = null

    init {
        if (context != null) {
            database = Setup(context)
        }
    }

    /**
     * Reads every row by position and skips column 0, so columns 1 to 7 must stay in the order
     * rid, price, currency, unit, extra_info, is_discount, is_avg_price. An empty table returns an
     * empty list.
     */
    fun getAll() : ArrayList<Price>{
        var pointsList = ArrayList<Price>()
        var cursor = database!!.readableDatabase.rawQuery(
            "SELECT * FROM prices",
            null
        )
        if(cursor.count > 0){
            while (cursor.moveToNext()){
                var point  =
                    Price(
                        null
                    )
                point.rid = if(cursor.isNull(1)) null else cursor.getString(1)
                point.price = if(cursor.isNull(2)) null else cursor.getString(2)
                point.currency = if(cursor.isNull(3)) null else cursor.getString(3)
                point.unit = if(cursor.isNull(4)) null else cursor.getString(4)
                point.extra_info = if(cursor.isNull(5)) null else cursor.getString(5)
                point.is_discount = if(cursor.isNull(6)) null else cursor.getInt(6)
                point.is_avg_price = if(cursor.isNull(7)) null else cursor.getInt(7)
                pointsList.add(point)
            }
        }
        cursor.close()
        database!!.close()
        return pointsList
    }

    /**
     * Overwrites all seven columns of the row whose rid matches and writes nothing when no such
     * row exists, so it never adds a price; rid must be non-null.
     */
    fun update(){
        val values = ContentValues()
        values.put("rid", rid)
        values.put("price", price)
        values.put("currency", currency)
        values.put("unit",  unit)
        values.put("extra_info", extra_info)
        values.put("is_discount", is_discount)
        values.put("is_avg_price", is_avg_price)
        var db = database!!.writableDatabase
        val db_read = database!!.readableDatabase
        val read_cursor = db_read.rawQuery(
            "SELECT * FROM prices WHERE rid = ?",
            arrayOf(rid!!)
        )
        if(read_cursor.count > 0){
            Log.e(
                "Update",
                "updated"
            )
            val selection = "rid = ?"
            val selectionArgs = arrayOf(rid!!)
            db.update(
                "prices",
                values,
                selection,
                selectionArgs)
        }
        read_cursor.close()
        db_read.close()
        db.close()
    }

    /**
     * Adds a row only when no row has this rid, so repeating the call leaves a single row;
     * insertOrThrow throws an SQLException if the insert itself fails.
     */
    fun insert() {
        val values = ContentValues()
        values.put("rid", rid)
        values.put("price", price)
        values.put("currency", currency)
        values.put("unit",  unit)
        values.put("extra_info", extra_info)
        values.put("is_discount", is_discount)
        values.put("is_avg_price", is_avg_price)
        var db = database!!.writableDatabase
        var db_read = database!!.readableDatabase
        var read_cursor = db_read.rawQuery("SELECT * FROM prices WHERE rid = ?",
            arrayOf(rid!!))

        if (read_cursor.count == 0){
            Log.e("found", "empty")
            Log.e("found", "$rid")
            db.insertOrThrow("prices", null, values)
        }
        Log.e("found", "not empty")
        read_cursor.close()
        db_read.close()
        db.close()
    }

    /**
     * Returns whether any row has this rid; when true, the first such row's columns overwrite
     * every field here, so a stored NULL price, for example, replaces the current price with null.
     */
    fun exists() : Boolean{
        val db_read = database!!.readableDatabase
        val read_cursor = db_read.rawQuery(
            "SELECT * FROM prices WHERE rid = ?",
            arrayOf(rid!!)
        )
        Log.e(
            "count",
            "${read_cursor.count}"
        )
        if(read_cursor.count > 0){
            read_cursor.moveToNext()
            rid = if(read_cursor.isNull(1)) null else read_cursor.getString(1)
            price = if(read_cursor.isNull(2)) null else read_cursor.getString(2)
            currency = if(read_cursor.isNull(3)) null else read_cursor.getString(3)
            unit = if(read_cursor.isNull(4)) null else read_cursor.getString(4)
            extra_info = if(read_cursor.isNull(5)) null else read_cursor.getString(5)
            is_discount = if(read_cursor.isNull(6)) null else read_cursor.getInt(6)
            is_avg_price = if(read_cursor.isNull(7)) null else read_cursor.getInt(7)
            read_cursor.close()
            db_read.close()
            return true;
        }
        read_cursor.close()
        db_read.close()
        return false
    }

    /**
     * Deletes every row whose rid equals id, regardless of this object's own rid; an id with no
     * rows deletes nothing.
     */
    fun deleteById(id : String){
        var db = database!!.writableDatabase
        db.delete("prices", "rid = ?", arrayOf("$id"))
        db.close()
    }
}
