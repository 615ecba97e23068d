/*
 * Maps rows of the points table to objects and writes them back, with each loaded point carrying
 * its point_metas rows fetched through PointMeta. An instance built with a context owns a Setup
 * helper and runs the queries, while getAll returns value-only copies built with a null context.
 * insert and update each check for a row with the same rid first, so insert adds only new rids and
 * update changes only existing ones. Every method opens and closes its own database handles, so no
 * connection stays open between calls.
 */
package com.aj.mapcloud.database.models

import android.content.ContentValues
import android.content.Context
import android.util.Log
import com.aj.mapcloud.database.Setup

/**
 * A null context leaves database and ctx null, so calling any query method on such an instance
 * throws at its !! dereference.
 */
class PointEntity(context: Context?){

    private var database : Setup? = null
    private var ctx : Context? = null

    init {
        if (context != null) {
            database = Setup(context)
            ctx = context
        }
    }


    /**
     * SQL nulls are read back as null; the defaults below only describe an object not yet loaded,
     * e.g. a fresh instance holds lat "0.00" until exists() copies a stored row in.
     */
    var rid : String? = ""
    var lat : String? = "0.00"
    var lng : String? = "0.00"
    var name : String? = ""
    var sub_type : String? = ""
    var votes : Int? = 0
    var rating : String? = "0.00"
    /**
     * Filled by getAll and exists with the point_metas rows whose pid equals this point's rid.
     */
    private var metas : ArrayList<PointMeta>? = null
    /**
     * Reads every row by column position and skips column 0, so the table must keep rid, lat, lng,
     * name, sub_type, votes, rating at positions 1 to 7. An empty table returns an empty list.
     */
    fun getAll() : ArrayList<PointEntity>{
        var pointsList = ArrayList<PointEntity>()
        var cursor = database!!.readableDatabase.rawQuery(
            "SELECT * FROM points",
            null
        )
        if(cursor.count > 0){
            while (cursor.moveToNext()){
                var point  =
                    PointEntity(null)
                point.rid = if(cursor.isNull(1)) null else cursor.getString(1)
                point.lat = if(cursor.isNull(2)) null else cursor.getString(2)
                point.lng = if(cursor.isNull(3)) null else cursor.getString(3)
                point.name = if(cursor.isNull(4)) null else cursor.getString(4)
                point.sub_type = if(cursor.isNull(5)) null else cursor.getString(5)
                point.votes = if(cursor.isNull(6)) null else cursor.getInt(6)
                point.rating = if(cursor.isNull(7)) null else cursor.getString(7)
                // Each row gets its own PointMeta helper, which getAllById closes; a row whose rid
                // is NULL makes the !! below throw.
                var metaModel = PointMeta(ctx)
                point.metas = metaModel.getAllById(point.rid!!)
                pointsList.add(point)
            }
        }
        cursor.close()
        database!!.close()
        return pointsList
    }

    /**
     * Writes all seven fields over the row whose rid matches; with no such row nothing is written,
     * so this never creates a point. rid must be non-null or the !! throws.
     */
    fun update(){
        val values = ContentValues()
        values.put("rid", rid)
        values.put("lat", lat)
        values.put("lng", lng)
        values.put("name",  name)
        values.put("sub_type", sub_type)
        values.put("votes", votes)
        values.put("rating", rating)
        var db = database!!.writableDatabase
        val db_read = database!!.readableDatabase
        val read_cursor = db_read.rawQuery(
            "SELECT * FROM points WHERE rid = ?",
            arrayOf(rid!!)
        )
        // The update runs only after a matching row has been found by the same rid condition.
        if(read_cursor.count > 0){
            Log.e(
                "Update",
                "updated"
            )
            val selection = "rid = ?"
            val selectionArgs = arrayOf(rid!!)
            db.update(
                "points",
                values,
                selection,
                selectionArgs)
        }
        read_cursor.close()
        db_read.close()
        db.close()
    }

    /**
     * Adds a row only when no row has this rid; otherwise the table is left unchanged.
     * insertOrThrow throws an SQLException when the insert itself fails, such as on a constraint
     * violation.
     */
    fun insert() {
        val values = ContentValues()
        values.put("rid", rid)
        values.put("lat", lat)
        values.put("lng", lng)
        values.put("name",  name)
        values.put("sub_type", sub_type)
        values.put("votes", votes)
        values.put("rating", rating)
        var db = database!!.writableDatabase
        var db_read = database!!.readableDatabase
        var read_cursor = db_read.rawQuery("SELECT * FROM points WHERE rid = ?",
            arrayOf(rid!!))

        if (read_cursor.count == 0){
            Log.e("found", "empty")
            Log.e("found", "$rid")
            db.insertOrThrow("points", null, values)
        }
        Log.e("found", "not empty")
        read_cursor.close()
        db_read.close()
        db.close()
    }

    /**
     * Returns true when a row with this rid exists and then overwrites every field here with the
     * first matching row and reloads metas; if two rows share the rid only the first is used. On
     * false the fields stay as they were.
     */
    fun exists() : Boolean{
        val db_read = database!!.readableDatabase
        val read_cursor = db_read.rawQuery(
            "SELECT * FROM points WHERE rid = ?",
            arrayOf(rid!!)
        )
        Log.e(
            "count Point exists",
            "${read_cursor.count}"
        )
        if(read_cursor.count > 0){
            read_cursor.moveToNext()
            rid = if(read_cursor.isNull(1)) null else read_cursor.getString(1)
            lat = if(read_cursor.isNull(2)) null else read_cursor.getString(2)
            lng = if(read_cursor.isNull(3)) null else read_cursor.getString(3)
            name = if(read_cursor.isNull(4)) null else read_cursor.getString(4)
            sub_type = if(read_cursor.isNull(5)) null else read_cursor.getString(5)
            votes = if(read_cursor.isNull(6)) null else read_cursor.getInt(6)
            rating = if(read_cursor.isNull(7)) null else read_cursor.getString(7)
            var metaModel = PointMeta(ctx)
            metas = metaModel.getAllById(rid!!)
            read_cursor.close()
            db_read.close()
            return true;
        }
        read_cursor.close()
        db_read.close()
        return false
    }
}
