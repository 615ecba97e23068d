/*
 * Holds the app's stored user. The constructor reads the first row of the user table into the
 * fields and attaches a CurrentLocation built from the same context. updateUser writes all fields
 * back, inserting when the table is empty and otherwise rewriting it.
 */
package com.aj.mapcloud.database.models

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.aj.mapcloud.database.Setup

class User (context: Context) {
    var name: String? = ""
    var email: String? = ""
    var api_token: String? = ""
    var password: String? = ""
    var phone: String? = ""
    var user_type: String? = ""
    var hideme: Int? = 0
    private var avatar: String? = ""
    var sub_type: String? = ""
    var user_id: String? = ""
    var badge: Int? = 0

    private var database: Setup? = null

    var location : CurrentLocation? = null

    init {
        this.database = Setup(context)
        val db = database!!.readableDatabase
        val user = db.rawQuery("SELECT * FROM user", null)
        if(user.count > 0){
            user.moveToFirst()
            // Columns 1 to 11 are read by position, so this order must match the user table.
            // hideme and badge are read as integers, and an empty table leaves every field at its
            // default.
            this.name = if (user.isNull(1)) null else user.getString(1)
            this.email = if (user.isNull(2)) null else user.getString(2)
            this.api_token = if (user.isNull(3)) null else user.getString(3)
            this.password = if (user.isNull(4)) null else user.getString(4)
            this.phone = if (user.isNull(5)) null else user.getString(5)
            this.user_type = if (user.isNull(6)) null else user.getString(6)
            this.hideme = if (user.isNull(7)) null else user.getInt(7)
            this.avatar = if (user.isNull(8)) null else user.getString(8)
            this.sub_type = if (user.isNull(9)) null else user.getString(9)
            this.user_id = if (user.isNull(10)) null else user.getString(10)
            this.badge = if (user.isNull(11)) null else user.getInt(11)
        }
        user.close()

        this.location = CurrentLocation(context)
    }


    fun updateUser(){
        val values = ContentValues()
        values.put("name",this.name)
        values.put("email", this.email)
        values.put("api_token", this.api_token)
        values.put("password", this.password)
        values.put("user_type", this.user_type)
        values.put("phone", this.phone)
        values.put("hideme", this.hideme)
        values.put("avatar", this.avatar)
        values.put("sub_type", this.sub_type)
        values.put("user_id", this.user_id)
        values.put("badge", this.badge)

        val db = this.database!!.writableDatabase
        val user = this.database!!.readableDatabase
        var curUser: Cursor = user.rawQuery("SELECT * FROM user", null)
        // The count of the user table decides between insert and update, so a first save creates
        // the row and later saves overwrite it.
        if(curUser.count == 0){
            db.insert("user", null, values)
        }else {
            // With no where clause, every row in the user table receives these values.
            db.update("user", values, null, null)
        }
        curUser.close()
        user.close()
        db.close()

    }

}
