/*
 * Plain data holder for a map point, with non-null defaults and no database access.
 */
package com.aj.mapcloud.database.models

class Point{
    var lat: Double = 0.0
    var lng: Double = 0.0
    var rating: Double = 0.0
    var votes: Int = 0
    var id: String = ""
    var rid: String = ""
    var name: String = ""
    var sub_type: String = ""

}
