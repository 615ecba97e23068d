/*
 * Keeps one saved map position and sub type filter in the current_location table. Constructing the
 * object loads the first row, so the fields hold the stored values or, when the table is empty,
 * the defaults 0.0, 0.0 and "all". Callers then change the fields and call updateLocation to
 * persist them.
 */
package com.aj.mapcloud.database.models

import android.content.ContentValues
import android.content.Context
import com.aj.mapcloud.database.Setup

class CurrentLocation(context: Context) {

    var lat: Double? = 0.0
    var lng: Double? = 0.0
    var sub_type: String? = "all"
    private var database: Setup? = null

    init {
        database = Setup(context)
        val cursor = database!!.readableDatabase.rawQuery("SELECT * FROM current_location", null)
        try {
            if (cursor.count > 0){
                cursor.moveToFirst()
                lat = if (cursor.isNull(1)) null else cursor.getDouble(1)
                lng = if (cursor.isNull(2)) null else cursor.getDouble(2)
                // Column 3 is read by position, while updateLocation writes it under the name
                // selected_sub_type.
                sub_type = if (cursor.isNull(3)) null else cursor.getString(3)
            }
        } finally {
            cursor?.close()
        }
    }

    fun updateLocation() {
        val contentValues = ContentValues()
        contentValues.put("lat", lat)
        contentValues.put("lng", lng)
        contentValues.put("selected_sub_type", sub_type)

        val dbUpdate = database!!.writableDatabase
        val dbRead = database!!.readableDatabase
        val cursor = dbRead.rawQuery("SELECT * FROM current_location", null)
        // The first save inserts a row; later saves go to the update branch.
        if (cursor.count == 0){
            dbUpdate.insert("current_location", null, contentValues)
        }else {
            // A null where clause updates every row in the table.
            dbUpdate.update("current_location", contentValues, null, null)
        }
        cursor.close()
        dbRead.close()
        dbUpdate.close()
    }
}
