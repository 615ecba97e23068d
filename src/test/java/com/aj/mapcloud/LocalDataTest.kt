/*
 * Checks rules that need no server: turning server timestamps into epoch milliseconds, how
 * inserting and updating the local tables treat a repeated id, and a database upgrade. Rows are
 * written with the real models through the Robolectric application. Each test starts on its own
 * database.
 */
package com.aj.mapcloud

import com.aj.mapcloud.database.Setup
import com.aj.mapcloud.database.models.ChatList
import com.aj.mapcloud.database.models.Request
import com.aj.mapcloud.utils.Functions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under every screen: times from the server and the local tables. */
@RunWith(RobolectricTestRunner::class)
class LocalDataTest {

    private val app = Harness.app

    /**
     * Builds an unsaved request with fixed point fields; only the rid and status vary.
     */
    private fun request(rid: String, status: String) = Request(app).apply {
        this.rid = rid
        point_id = "7"
        point_name = "Sam"
        this.status = status
    }

    @Test
    fun serverTimesAreMillisecondsAndBadOnesAreZero() {
        // An ISO-8601 UTC string with milliseconds becomes epoch milliseconds; unparsable text
        // gives 0 rather than an exception.
        assertEquals(1714558530123L, Functions.getDateTime("2024-05-01T10:15:30.123Z"))
        assertEquals(0L, Functions.getDateTime("yesterday"))
    }

    @Test
    fun rowsAreKeyedByTheirId() {
        request("r1", "0").insert()
        // A second insert with the same rid does not replace the row, so the status stays "0";
        // only update changes it.
        request("r1", "1").insert()
        assertEquals(listOf("0"), Request(app).getAll().map { it.status })
        request("r1", "3").update()
        assertEquals(listOf("3"), Request(app).getAll().map { it.status })

        val chat = ChatList(app).apply { rid = "c1"; point_name = "Sam" }
        chat.insert()
        // Inserting the same chat twice still leaves one row.
        chat.insert()
        assertEquals(1, ChatList(app).getAll().size)
    }

    @Test
    fun anUpgradeRecreatesTheTablesEmpty() {
        request("r1", "0").insert()
        val setup = Setup(app)
        // Upgrading by one version empties the tables but leaves them ready for new rows.
        setup.onUpgrade(setup.writableDatabase, Setup.DATABASE_VERSION, Setup.DATABASE_VERSION + 1)
        assertEquals(0, Request(app).getAll().size)
        request("r2", "0").insert()
        assertEquals(listOf("r2"), Request(app).getAll().map { it.rid })
    }
}
