/*
 * Tests the screens a service provider uses to set up a listing: the PermissionsActivity
 * checklist, the ApplicationFormActivity metadata form, and the price list and price editor. A
 * taxi account acts on the device, while a separate customer account reads the results back from
 * the server through socket emits, so the tests check what other users would see as well as the
 * screen. The checklist test walks the steps in a fixed order: location, phone number, information
 * form, prices, completed. The checklist is resumed after each child screen so it re-checks its
 * state. form(), field() and savePrice() hold the view lookups the tests share.
 */
package com.aj.mapcloud

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.aj.mapcloud.Harness.next
import com.aj.mapcloud.Harness.shows
import com.aj.mapcloud.Harness.tap
import com.aj.mapcloud.Harness.until
import com.aj.mapcloud.database.models.Price
import com.aj.mapcloud.utils.Functions
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A provider's own screens: the set-up checklist, the information form and the prices. */
@RunWith(RobolectricTestRunner::class)
class ProviderTest : ServerTest() {

    private val provider = Harness.Account("service", "taxi")
    private val visitor = Harness.Account("customer")

    private fun form(): ApplicationFormActivity {
        val form = Robolectric.buildActivity(ApplicationFormActivity::class.java).setup().get()
        // The form builds its rows only after its fields arrive, so this waits for the three rows
        // the taxi type has in these tests.
        until("the form's fields") { form.findViewById<LinearLayout>(R.id.metaContainer).childCount == 3 }
        return form
    }

    private fun field(form: ApplicationFormActivity, key: String): View {
        val rows = form.findViewById<LinearLayout>(R.id.metaContainer)
        // Each row is a RelativeLayout whose second child is the input, tagged with its meta key
        // under R.string.user_meta_key. first throws if no row carries the key.
        return (0 until rows.childCount).map { (rows.getChildAt(it) as RelativeLayout).getChildAt(1) }
            .first { it.getTag(R.string.user_meta_key) == key }
    }

    private fun savePrice(screen: PriceActivity, price: String, extra: String) {
        screen.findViewById<EditText>(R.id.textPrice).setText(price)
        screen.findViewById<EditText>(R.id.textExtra).setText(extra)
        // Both fields are filled before saving, so a caller tests a missing value by passing an
        // empty string.
        screen.findViewById<Button>(R.id.buttonSave).performClick()
    }

    /**
     * The emit's reply holds the price list as JSON text at index 1. It is parsed again on every
     * call, so each call reflects the server's current state.
     */
    private fun serverPrices() = JSONArray(visitor.emit("get_point_prices", "pid" to provider.id)[1].toString())

    @Test
    fun checklistWalksThroughLocationPhoneFormAndPrices() {
        // An empty phone number makes the phone step a pending checklist step.
        provider.logInOnDevice(phone = "")
        val controller = Robolectric.buildActivity(PermissionsActivity::class.java).setup()
        val checklist = controller.get()
        val title = checklist.findViewById<TextView>(R.id.titleText)
        val action = checklist.findViewById<Button>(R.id.buttonAction)
        assertTrue(title.text.contains("location"))

        action.performClick()
        // The first action asks for fine location. The test then records the grant and calls the
        // result callback itself, since the shadow does not answer permission requests on its own.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(checklist).lastRequestedPermission.requestedPermissions[0])
        shadowOf(Harness.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        checklist.onRequestPermissionsResult(99, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(title.text.contains("phone number"))

        action.performClick()
        // The phone step opens EditProfileActivity, which finishes once the number is saved.
        val phone = next<EditProfileActivity>(checklist).get()
        phone.findViewById<EditText>(R.id.textField).setText("0771234567")
        phone.findViewById<Button>(R.id.buttonSave).performClick()
        until("the phone") { phone.isFinishing }
        // Pausing and resuming the checklist makes it re-check its state, which moves the title on
        // to the next step.
        controller.pause().resume()
        assertTrue(title.text.contains("information form"))

        action.performClick()
        next<ApplicationFormActivity>(checklist)
        // Only the plate is filled in. The other fields keep the values the form gives them.
        val form = form()
        (field(form, "plate") as EditText).setText("CAB-1234")
        form.findViewById<Button>(R.id.buttonSave).performClick()
        until("the form") { shows(form, "successfully saved the form") }
        controller.pause().resume()
        assertTrue(title.text.contains("add prices"))

        action.performClick()
        val list = next<PriceListActivity>(checklist).get()
        list.findViewById<View>(R.id.plusButton).performClick()
        val price = next<PriceActivity>(list).get()
        savePrice(price, "150", "per ride")
        until("the price") { price.isFinishing }
        controller.pause().resume()
        assertTrue(title.text.contains("completed"))
        // With a price saved, the checklist reports completion and checkForIntro returns true. The
        // action button then finishes the checklist.
        assertTrue(Functions.checkForIntro(checklist))
        action.performClick()
        assertTrue(checklist.isFinishing)
    }

    @Test
    fun formNeedsItsRequiredFieldsAndShowsValuesToOthers() {
        provider.logInOnDevice()
        val form = form()
        // Saving with the plate empty shows the plate's required-field message and keeps the form
        // open.
        form.findViewById<Button>(R.id.buttonSave).performClick()
        until("the required field") { shows(form, "Please enter Plate number.") }
        assertFalse(form.isFinishing)

        (field(form, "plate") as EditText).setText("CAB-1234")
        form.findViewById<Button>(R.id.buttonSave).performClick()
        until("the form") { shows(form, "successfully saved the form") }
        // The customer reads the saved metas back. vehicle comes back as Car although the test
        // never set it, and the untouched seats field comes back as an empty string.
        val metas = JSONArray(visitor.emit("get_point_metas", "pid" to provider.id, "sub_type" to "taxi")[1].toString())
        val values = (0 until metas.length()).associate { metas.getJSONObject(it).getString("k") to metas.getJSONObject(it).getString("v") }
        assertEquals(mapOf("vehicle" to "Car", "plate" to "CAB-1234", "seats" to ""), values)
    }

    @Test
    fun formOpenedOfflineCanBeRetried() {
        provider.logInOnDevice()
        // Disconnecting before the form starts makes its request for the fields fail.
        Harness.app.socket!!.disconnect()
        val form = Robolectric.buildActivity(ApplicationFormActivity::class.java).setup().get()
        until("the retry") { form.findViewById<View>(R.id.refreshApplication).visibility == View.VISIBLE }
        // On that failure the form replaces its progress bar with a retry button.
        assertEquals(View.GONE, form.findViewById<View>(R.id.localProgressBar).visibility)

        Harness.app.socket!!.connect()
        // The retry is pressed only once the socket reports connected again.
        until("the app's socket") { Harness.app.socket!!.connected() }
        form.findViewById<View>(R.id.refreshApplication).performClick()
        until("the form's fields") { form.findViewById<LinearLayout>(R.id.metaContainer).childCount == 3 }
    }

    @Test
    fun providerAddsEditsAndDeletesAPrice() {
        provider.logInOnDevice()
        val controller = Robolectric.buildActivity(PriceListActivity::class.java).setup()
        val list = controller.get()
        // An account with no prices shows the empty-list message.
        assertTrue(shows(list, "No prices found"))
        list.findViewById<View>(R.id.plusButton).performClick()
        val add = next<PriceActivity>(list).get()
        add.findViewById<View>(R.id.radioHour).performClick()
        // The hour and USD radio choices must reach the server as unit Hour and currency USD.
        add.findViewById<View>(R.id.radioUSD).performClick()
        savePrice(add, "150", "per ride")
        until("the new price") { add.isFinishing }
        // Resuming the list makes it reload, so the new row appears.
        controller.pause().resume()
        val rows = list.findViewById<ListView>(R.id.listPriceList)
        assertEquals(1, rows.adapter.count)
        assertEquals("Hour", serverPrices().getJSONObject(0).getString("u"))
        assertEquals("USD", serverPrices().getJSONObject(0).getString("c"))

        // Tapping a row opens PriceActivity in edit mode, titled Edit Price.
        shadowOf(rows).performItemClick(0)
        val edit = next<PriceActivity>(list).get()
        assertEquals("Edit Price", edit.findViewById<TextView>(R.id.titleText).text.toString())
        savePrice(edit, "200", "per ride")
        until("the edit") { edit.isFinishing }
        // The edit replaces the price rather than adding one: there is still one entry, now 200.0.
        assertEquals(1, serverPrices().length())
        assertEquals(200.0, serverPrices().getJSONObject(0).getDouble("p"), 0.0)

        shadowOf(rows).performItemClick(0)
        val delete = next<PriceActivity>(list).get()
        delete.findViewById<View>(R.id.deleteButton).performClick()
        until("the question") { shows(delete, "Do you want to delete this price?") }
        // Deletion needs Yes in the confirmation dialog. Afterwards both the server list and the
        // local Price table are empty.
        tap(delete, "Yes")
        until("the deletion") { delete.isFinishing }
        assertEquals(0, serverPrices().length())
        assertEquals(0, Price(list).getAll().size)
    }

    @Test
    fun priceNeedsAnAmountAndDetails() {
        provider.logInOnDevice()
        val screen = Robolectric.buildActivity(PriceActivity::class.java).setup().get()
        // Validation runs in a set order, the amount first and then the extra details. Each
        // message appears at once without waiting, and neither case reaches the server.
        savePrice(screen, "", "per ride")
        assertTrue(shows(screen, "Please enter the price."))
        savePrice(screen, "150", "")
        assertTrue(shows(screen, "Please enter the extra details."))
        assertEquals(0, serverPrices().length())
    }
}
