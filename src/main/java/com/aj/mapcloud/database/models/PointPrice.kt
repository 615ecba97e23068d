/*
 * Holds a price title and subtitle as plain text, without database access.
 */
package com.aj.mapcloud.database.models

class PointPrice {
    var title : String = ""
    var sub_title : String = ""
}
