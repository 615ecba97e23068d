/*
 * Defines the app's local SQLite schema: nine tables, each described by a contract object that
 * names the table and its columns. CREATE and DROP statements are built from those same constants.
 * SQLiteOpenHelper calls onCreate, which runs createAll once, when the database file is new. Any
 * change of version, up or down, drops every table and recreates them empty, so no stored rows
 * survive it. Renaming a column constant changes both the CREATE statement and any query built
 * from that constant.
 */
package com.aj.mapcloud.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.provider.BaseColumns
import android.util.Log

/**
 * The helper opens the file named by DATABASE_NAME and compares its stored version with
 * DATABASE_VERSION. Passing null as the factory gives the default cursor type.
 */
class Setup(context: Context) : SQLiteOpenHelper(context, Setup.DATABASE_NAME, null, Setup.DATABASE_VERSION) {

    /**
     * Each contract object implements BaseColumns, and every CREATE statement declares
     * BaseColumns._ID as INTEGER PRIMARY KEY. In SQLite that column aliases the rowid, so a row
     * inserted without an _ID is given one.
     */
    object UserEntry : BaseColumns {
        const val TABLE_NAME = "user"
        const val COLUMN_NAME = "name"
        const val COLUMN_EMAIL = "email"
        const val COLUMN_API_TOKEN = "api_token"
        const val COLUMN_PASSWORD = "password"
        const val COLUMN_PHONE = "phone"
        const val COLUMN_USER_TYPE = "user_type"
        const val COLUMN_HIDEME = "hideme"
        const val COLUMN_AVATAR = "avatar"
        const val COLUMN_SUB_TYPE = "sub_type"
        const val COLUMN_USER_ID = "user_id"
        const val COLUMN_BADGE = "badge"
    }

    /**
     * lat and lng are TEXT columns, so coordinates are stored and returned as strings, and any SQL
     * comparison on them is textual rather than numeric.
     */
    object CurrentLocationEntry : BaseColumns {
        const val TABLE_NAME = "current_location"
        const val COLUMN_LAT = "lat"
        const val COLUMN_LNG = "lng"
        const val COLUMN_SELECTED_SUB_TYPE = "selected_sub_type"
    }

    object RequestEntry : BaseColumns {
        const val TABLE_NAME = "request"
        const val COLUMN_RID = "rid"
        const val COLUMN_LAT = "lat"
        const val COLUMN_LNG = "lng"
        const val COLUMN_POINT_ID = "point_id"
        const val COLUMN_POINT_NAME = "point_name"
        const val COLUMN_RATING = "rating"
        const val COLUMN_STATUS = "status"
        const val COLUMN_SUB_TYPE = "sub_type"
        const val COLUMN_VOTES = "votes"
        const val COLUMN_VOTED = "voted"
    }

    /**
     * updated_at is declared REAL, so ordering chat rows by it compares numbers. The same holds
     * for created_at in the messages table.
     */
    object ChatListEntry : BaseColumns {
        const val TABLE_NAME = "chat_list"
        const val COLUMN_RID = "rid"
        const val COLUMN_POINT_ID = "point_id"
        const val COLUMN_POINT_NAME = "point_name"
        const val COLUMN_BADGE = "badge"
        const val COLUMN_SUB_TYPE = "sub_type"
        const val COLUMN_LAST_UPDATED = "updated_at"
    }

    object MessagesEntry : BaseColumns {
        const val TABLE_NAME = "messages"
        const val COLUMN_RID = "rid"
        const val COLUMN_CHAT_ID = "chat_id"
        const val COLUMN_USER_ID = "user_id"
        const val COLUMN_MESSAGE = "message"
        const val COLUMN_READ = "read"
        const val COLUMN_CREATED_AT = "created_at"
    }

    /**
     * votes is INTEGER here but TEXT in the request table, so a count copied between the two
     * tables is converted by SQLite's column affinity.
     */
    object PointsEntry : BaseColumns {
        const val TABLE_NAME = "points"
        const val COLUMN_RID = "rid"
        const val COLUMN_LAT = "lat"
        const val COLUMN_LNG = "lng"
        const val COLUMN_NAME = "name"
        const val COLUMN_SUB_TYPE = "sub_type"
        const val COLUMN_VOTES = "votes"
        const val COLUMN_RATING = "rating"
    }

    /**
     * The point and user meta tables share the mkey and mvalue column names, but they are separate
     * tables, so the names do not clash. Point metas are tied to a point only through the pid text
     * column.
     */
    object PointMetaEntry : BaseColumns {
        const val TABLE_NAME = "point_metas"
        const val COLUMN_PID = "pid"
        const val COLUMN_KEY = "mkey"
        const val COLUMN_TITLE = "mtitle"
        const val COLUMN_VALUE = "mvalue"
    }

    object UserMetaEntry : BaseColumns {
        const val TABLE_NAME = "user_metas"
        const val COLUMN_KEY = "mkey"
        const val COLUMN_VALUE = "mvalue"
        const val COLUMN_TITLE = "title"
        const val COLUMN_DESC = "desc"
        const val COLUMN_OPTS = "options"
        const val COLUMN_ORDER = "morder"
        const val COLUMN_REQUIRED = "required"
    }

    /**
     * price is a TEXT column, so amounts are kept exactly as given and sort as strings, while
     * is_discount and is_avg_price are INTEGER columns.
     */
    object PriceEntry : BaseColumns {
        const val TABLE_NAME = "prices"
        const val COLUMN_RID = "rid"
        const val COLUMN_PRICE = "price"
        const val COLUMN_CURRENCY = "currency"
        const val COLUMN_UNIT = "unit"
        const val COLUMN_EXTRA = "extra_info"
        const val COLUMN_DISC = "is_discount"
        const val COLUMN_AVG = "is_avg_price"
    }

    /**
     * Each statement is assembled once per helper instance. Every column fragment except the last
     * ends with a comma, and the last one closes with ");". A new column must keep that pattern or
     * execSQL throws on the malformed SQL.
     */
    private val SQL_CREATE_USER_TABLE =
        "CREATE TABLE ${UserEntry.TABLE_NAME} (" +
                "${BaseColumns._ID} INTEGER PRIMARY KEY," +
                "${UserEntry.COLUMN_NAME} TEXT," +
                "${UserEntry.COLUMN_EMAIL} TEXT," +
                "${UserEntry.COLUMN_API_TOKEN} TEXT," +
                "${UserEntry.COLUMN_PASSWORD} TEXT," +
                "${UserEntry.COLUMN_PHONE} TEXT," +
                "${UserEntry.COLUMN_USER_TYPE} TEXT," +
                "${UserEntry.COLUMN_HIDEME} INTEGER," +
                "${UserEntry.COLUMN_AVATAR} TEXT," +
                "${UserEntry.COLUMN_SUB_TYPE} TEXT," +
                "${UserEntry.COLUMN_USER_ID} TEXT," +
                "${UserEntry.COLUMN_BADGE} INTEGER);"

    private val SQL_CREATE_LOCATION_TABLE =
        "CREATE TABLE ${CurrentLocationEntry.TABLE_NAME} (" +
                "${BaseColumns._ID} INTEGER PRIMARY KEY," +
                "${CurrentLocationEntry.COLUMN_LAT} TEXT," +
                "${CurrentLocationEntry.COLUMN_LNG} TEXT," +
                "${CurrentLocationEntry.COLUMN_SELECTED_SUB_TYPE} TEXT);"

    private val SQL_CREATE_REQUEST_TABLE =
        "CREATE TABLE ${RequestEntry.TABLE_NAME} (" +
                "${BaseColumns._ID} INTEGER PRIMARY KEY," +
                "${RequestEntry.COLUMN_RID} TEXT," +
                "${RequestEntry.COLUMN_LAT} TEXT," +
                "${RequestEntry.COLUMN_LNG} TEXT," +
                "${RequestEntry.COLUMN_POINT_ID} TEXT," +
                "${RequestEntry.COLUMN_POINT_NAME} TEXT," +
                "${RequestEntry.COLUMN_RATING} TEXT," +
                "${RequestEntry.COLUMN_STATUS} TEXT," +
                "${RequestEntry.COLUMN_SUB_TYPE} TEXT," +
                "${RequestEntry.COLUMN_VOTES} TEXT," +
                "${RequestEntry.COLUMN_VOTED} TEXT);"

    private val SQL_CREATE_CHAT_LIST_TABLE =
        "CREATE TABLE ${ChatListEntry.TABLE_NAME} (" +
                "${BaseColumns._ID} INTEGER PRIMARY KEY," +
                "${ChatListEntry.COLUMN_RID} TEXT," +
                "${ChatListEntry.COLUMN_POINT_ID} TEXT," +
                "${ChatListEntry.COLUMN_POINT_NAME} TEXT," +
                "${ChatListEntry.COLUMN_BADGE} INTEGER," +
                "${ChatListEntry.COLUMN_SUB_TYPE} TEXT," +
                "${ChatListEntry.COLUMN_LAST_UPDATED} REAL);"

    private val SQL_CREATE_MESSAGES_TABLE =
        "CREATE TABLE ${MessagesEntry.TABLE_NAME} (" +
                "${BaseColumns._ID} INTEGER PRIMARY KEY," +
                "${MessagesEntry.COLUMN_RID} TEXT," +
                "${MessagesEntry.COLUMN_CHAT_ID} TEXT," +
                "${MessagesEntry.COLUMN_USER_ID} TEXT," +
                "${MessagesEntry.COLUMN_MESSAGE} TEXT," +
                "${MessagesEntry.COLUMN_READ} INTEGER," +
                "${MessagesEntry.COLUMN_CREATED_AT} REAL);"

    private val SQL_CREATE_POINTS_TABLE =
        "CREATE TABLE ${PointsEntry.TABLE_NAME} (" +
                "${BaseColumns._ID} INTEGER PRIMARY KEY," +
                "${PointsEntry.COLUMN_RID} TEXT," +
                "${PointsEntry.COLUMN_LAT} TEXT," +
                "${PointsEntry.COLUMN_LNG} TEXT," +
                "${PointsEntry.COLUMN_NAME} TEXT," +
                "${PointsEntry.COLUMN_SUB_TYPE} TEXT," +
                "${PointsEntry.COLUMN_VOTES} INTEGER," +
                "${PointsEntry.COLUMN_RATING} TEXT);"

    private val SQL_CREATE_POINT_METAS_TABLE =
        "CREATE TABLE ${PointMetaEntry.TABLE_NAME} (" +
                "${BaseColumns._ID} INTEGER PRIMARY KEY," +
                "${PointMetaEntry.COLUMN_PID} TEXT," +
                "${PointMetaEntry.COLUMN_KEY} TEXT," +
                "${PointMetaEntry.COLUMN_TITLE} TEXT," +
                "${PointMetaEntry.COLUMN_VALUE} TEXT);"

    private val SQL_CREATE_USER_METAS_TABLE =
        "CREATE TABLE ${UserMetaEntry.TABLE_NAME} (" +
                "${BaseColumns._ID} INTEGER PRIMARY KEY," +
                "${UserMetaEntry.COLUMN_KEY} TEXT," +
                "${UserMetaEntry.COLUMN_VALUE} TEXT," +
                "${UserMetaEntry.COLUMN_TITLE} TEXT," +
                "${UserMetaEntry.COLUMN_DESC} TEXT," +
                "${UserMetaEntry.COLUMN_OPTS} TEXT," +
                "${UserMetaEntry.COLUMN_ORDER} INTEGER," +
                "${UserMetaEntry.COLUMN_REQUIRED} INTEGER);"

    private val SQL_CREATE_PRICES_TABLE =
        "CREATE TABLE ${PriceEntry.TABLE_NAME} (" +
                "${BaseColumns._ID} INTEGER PRIMARY KEY," +
                "${PriceEntry.COLUMN_RID} TEXT," +
                "${PriceEntry.COLUMN_PRICE} TEXT," +
                "${PriceEntry.COLUMN_CURRENCY} TEXT," +
                "${PriceEntry.COLUMN_UNIT} TEXT," +
                "${PriceEntry.COLUMN_EXTRA} TEXT," +
                "${PriceEntry.COLUMN_DISC} INTEGER," +
                "${PriceEntry.COLUMN_AVG} INTEGER);"

    /**
     * IF EXISTS lets dropAll succeed even when some of these tables are absent, so the drop list
     * can run against a partly built schema.
     */
    private val SQL_DELETE_USER = "DROP TABLE IF EXISTS ${UserEntry.TABLE_NAME};"

    private val SQL_DELETE_LOCATION = "DROP TABLE IF EXISTS ${CurrentLocationEntry.TABLE_NAME};"

    private val SQL_DELETE_REQUEST = "DROP TABLE IF EXISTS ${RequestEntry.TABLE_NAME};"

    private val SQL_DELETE_CHAT_LIST = "DROP TABLE IF EXISTS ${ChatListEntry.TABLE_NAME};"

    private val SQL_DELETE_MESSAGES = "DROP TABLE IF EXISTS ${MessagesEntry.TABLE_NAME};"

    private val SQL_DELETE_POINTS = "DROP TABLE IF EXISTS ${PointsEntry.TABLE_NAME};"

    private val SQL_DELETE_POINT_METAS = "DROP TABLE IF EXISTS ${PointMetaEntry.TABLE_NAME};"

    private val SQL_DELETE_USER_METAS = "DROP TABLE IF EXISTS ${UserMetaEntry.TABLE_NAME};"

    private val SQL_DELETE_PRICES = "DROP TABLE IF EXISTS ${PriceEntry.TABLE_NAME};"

    /**
     * SQLiteOpenHelper calls this only when the database file has no version yet.
     */
    override fun onCreate(db: SQLiteDatabase) {
        createAll(db)
        Log.e("TABLE", "Created")
    }

    /**
     * There is no migration: all nine tables are dropped and rebuilt empty, so every cached user,
     * request, chat and point row is lost.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        dropAll(db)
        onCreate(db)
    }

    /**
     * The framework's default onDowngrade throws. Routing it here means that opening the file with
     * a lower DATABASE_VERSION wipes and rebuilds the schema instead.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    companion object {
        /**
         * Raising this from 1 to 2 makes existing installs run onUpgrade on their next open, which
         * empties every table.
         */
        const val DATABASE_VERSION = 1
        const val DATABASE_NAME = "MapCloudReader.db"
    }

    /**
     * No table references another, so creation order does not matter. The statements lack IF NOT
     * EXISTS, so calling this while the tables still exist throws SQLiteException.
     */
    fun createAll(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_USER_TABLE)
        db.execSQL(SQL_CREATE_LOCATION_TABLE)
        db.execSQL(SQL_CREATE_REQUEST_TABLE)
        db.execSQL(SQL_CREATE_CHAT_LIST_TABLE)
        db.execSQL(SQL_CREATE_MESSAGES_TABLE)
        db.execSQL(SQL_CREATE_POINTS_TABLE)
        db.execSQL(SQL_CREATE_POINT_METAS_TABLE)
        db.execSQL(SQL_CREATE_USER_METAS_TABLE)
        db.execSQL(SQL_CREATE_PRICES_TABLE)
    }

    /**
     * Running this and then createAll resets all local data. The two lists must name the same nine
     * tables, or a table dropped on one side would be missing or would fail to be recreated.
     */
    fun dropAll(db: SQLiteDatabase) {
        db.execSQL(SQL_DELETE_USER)
        db.execSQL(SQL_DELETE_LOCATION)
        db.execSQL(SQL_DELETE_REQUEST)
        db.execSQL(SQL_DELETE_CHAT_LIST)
        db.execSQL(SQL_DELETE_MESSAGES)
        db.execSQL(SQL_DELETE_POINTS)
        db.execSQL(SQL_DELETE_POINT_METAS)
        db.execSQL(SQL_DELETE_USER_METAS)
        db.execSQL(SQL_DELETE_PRICES)
    }
}
