/*
 * Maps rows of the request table to Request objects and back, through the Setup database helper.
 * An instance built with a context acts as a gateway. getActiveAll and getAll return new Request
 * objects, one per row, while exists and getByPointId fill the calling instance from the first
 * matching row. update and insert write every field of the instance, keyed by rid, after a query
 * checks whether that rid is already stored. Each method opens its own database handles and closes
 * them before returning, so no connection stays open between calls.
 */
package com.aj.mapcloud.database.models

import android.content.ContentValues
import android.content.Context
import android.util.Log
import com.aj.mapcloud.database.Setup

/**
 * The context is optional. Objects built from rows get null, which leaves the helper unset, so any
 * database method called on them throws a NullPointerException from the !! on database.
 */
class Request (context: Context?){
    var rid: String? = ""
    var lat: String? = ""
    var lng: String? = ""
    var point_id: String? = ""
    var point_name: String? = ""
    /**
     * Every field is text, so a fresh instance stores rating "0.00", status "0", votes "0" and
     * voted "0" unless they are set first.
     */
    var rating: String? = "0.00"
    var status: String? = "0"
    var sub_type: String? = ""
    var votes: String? = "0"
    var voted: String? = "0"

    private var database: Setup? = null

    init {
        if (context != null){
            this.database = Setup(context)
        }
    }

    fun getActiveAll(): ArrayList<Request> {
        val requests = ArrayList<Request>();
        val db = database!!.readableDatabase
        // status and voted are compared as text literals. A row with status '1' and voted '0' is
        // returned, while one with status '2' or voted '1' is left out.
        val req = db.rawQuery("SELECT * FROM request WHERE status IN ('0','1','3') AND voted = '0'", null)
        Log.e("reqs", req.count.toString())
        if(req.count > 0){
            while (req.moveToNext()){
                val modal = Request(null)
                // Columns are read by position starting at 1, so column 0 is skipped and the
                // fields depend on the table's column order. An SQL NULL becomes a Kotlin null
                // rather than the field default.
                modal.rid = if (req.isNull(1)) null else req.getString(1)
                modal.lat = if (req.isNull(2)) null else req.getString(2)
                modal.lng = if (req.isNull(3)) null else req.getString(3)
                modal.point_id = if (req.isNull(4)) null else req.getString(4)
                modal.point_name = if (req.isNull(5)) null else req.getString(5)
                modal.rating = if (req.isNull(6)) null else req.getString(6)
                modal.status = if (req.isNull(7)) null else req.getString(7)
                modal.sub_type = if (req.isNull(8)) null else req.getString(8)
                modal.votes = if (req.isNull(9)) null else req.getString(9)
                modal.voted = if (req.isNull(10)) null else req.getString(10)
                requests.add(modal);
            }
        }
        req.close()
        db.close()
        return requests
    }

    fun getAll(): ArrayList<Request> {
        val requests = ArrayList<Request>();
        val db = database!!.readableDatabase
        // There is no filter here, so every row is returned whatever its status or voted value,
        // and an empty table gives an empty list.
        val req = db.rawQuery("SELECT * FROM request", null)
        if(req.count > 0){
            while (req.moveToNext()){
                val modal = Request(null)
                modal.rid = if (req.isNull(1)) null else req.getString(1)
                modal.lat = if (req.isNull(2)) null else req.getString(2)
                modal.lng = if (req.isNull(3)) null else req.getString(3)
                modal.point_id = if (req.isNull(4)) null else req.getString(4)
                modal.point_name = if (req.isNull(5)) null else req.getString(5)
                modal.rating = if (req.isNull(6)) null else req.getString(6)
                modal.status = if (req.isNull(7)) null else req.getString(7)
                modal.sub_type = if (req.isNull(8)) null else req.getString(8)
                modal.votes = if (req.isNull(9)) null else req.getString(9)
                modal.voted = if (req.isNull(10)) null else req.getString(10)
                requests.add(modal);
            }
        }
        req.close()
        db.close()
        return requests
    }

    /**
     * Writes back only when a row with this rid already exists; with no match, nothing changes. A
     * null rid throws from the !! before the query runs.
     */
    fun update(){
        val values = ContentValues()
        values.put("rid", this.rid)
        values.put("lat",this.lat)
        values.put("lng", this.lng)
        values.put("point_id", this.point_id)
        values.put("point_name", this.point_name)
        values.put("rating", this.rating)
        values.put("status", this.status)
        values.put("sub_type", this.sub_type)
        values.put("votes", this.votes)
        values.put("voted", this.voted)

        val db = this.database!!.writableDatabase
        val rq = this.database!!.readableDatabase
        var req = rq.rawQuery("SELECT * FROM request WHERE rid = ?", Array<String>(1) { _ -> this.rid!! })
        Log.e("Update status", this.status.toString())
        Log.e("Update", req.count.toString())
        if(req.count > 0){
            Log.e("Update", "updated")
            // Every row with this rid is overwritten with all ten fields, rid included.
            db.update("request", values, "rid = ?", Array<String>(1) { _ -> this.rid!! })
        }

        req.close()
        rq.close()
        db.close()

    }

    /**
     * Adds a row only when no row has this rid, so two calls with the same rid leave a single row.
     * insertOrThrow raises an SQLException if SQLite rejects the row.
     */
    fun insert(){
        val values = ContentValues()
        values.put("rid", this.rid)
        values.put("lat",this.lat)
        values.put("lng", this.lng)
        values.put("point_id", this.point_id)
        values.put("point_name", this.point_name)
        values.put("rating", this.rating)
        values.put("status", this.status)
        values.put("sub_type", this.sub_type)
        values.put("votes", this.votes)
        values.put("voted", this.voted)

        val db = this.database!!.writableDatabase
        val rq = this.database!!.readableDatabase
        var req = rq.rawQuery("SELECT * FROM request WHERE rid = ?", Array<String>(1) { _ -> this.rid!! })
        if(req.count == 0){
            Log.e("found", "empty")
            Log.e("found", this.rid)
            Log.e("found", "${this.point_name}")
            db.insertOrThrow("request", null, values)
        }
        Log.e("found", "not empty")

        req.close()
        rq.close()
        db.close()

    }

    /**
     * This both tests and loads. On a hit, every field of this instance is overwritten from the
     * first matching row. On a miss, the fields stay as they were and false is returned.
     */
    fun exists(): Boolean {
        val db = this.database!!.readableDatabase
        var req = db.rawQuery("SELECT * FROM request WHERE rid = ?", Array<String>(1) { _ -> this.rid!! })
        Log.e("count", req.count.toString())
        if(req.count > 0){
            req.moveToNext()
            this.rid = if (req.isNull(1)) null else req.getString(1)
            this.lat = if (req.isNull(2)) null else req.getString(2)
            this.lng = if (req.isNull(3)) null else req.getString(3)
            this.point_id = if (req.isNull(4)) null else req.getString(4)
            this.point_name = if (req.isNull(5)) null else req.getString(5)
            this.rating = if (req.isNull(6)) null else req.getString(6)
            this.status = if (req.isNull(7)) null else req.getString(7)
            this.sub_type = if (req.isNull(8)) null else req.getString(8)
            this.votes = if (req.isNull(9)) null else req.getString(9)
            this.voted = if (req.isNull(10)) null else req.getString(10)

            req.close()
            db.close()
            return true
        }
        req.close()
        db.close()

        return false
    }

    /**
     * Uses the same status and voted filter as getActiveAll, narrowed to this point_id, and loads
     * the first match into this instance. point_id must be non-null, because both the log call and
     * the query argument use !!.
     */
    fun getByPointId (): Boolean {
        val rq = this.database!!.readableDatabase
        Log.e("point id", this.point_id!!)
        var req = rq.rawQuery("SELECT * FROM request WHERE status IN ('0','1','3') AND voted = '0' AND point_id = ?", Array<String>(1) { _ -> this.point_id!! })
        Log.e("tt count", req.count.toString())
        if(req.count > 0){
            req.moveToNext()
            this.rid = if (req.isNull(1)) null else req.getString(1)
            this.lat = if (req.isNull(2)) null else req.getString(2)
            this.lng = if (req.isNull(3)) null else req.getString(3)
            this.point_id = if (req.isNull(4)) null else req.getString(4)
            this.point_name = if (req.isNull(5)) null else req.getString(5)
            this.rating = if (req.isNull(6)) null else req.getString(6)
            this.status = if (req.isNull(7)) null else req.getString(7)
            this.sub_type = if (req.isNull(8)) null else req.getString(8)
            this.votes = if (req.isNull(9)) null else req.getString(9)
            this.voted = if (req.isNull(10)) null else req.getString(10)

            req.close()
            rq.close()

            return true
        }
        req.close()
        rq.close()

        return false
    }


}
