/*
 * Checks what each widget action asks for, shows and sends: SOS, position, photo, beacon and the
 * long-click attention actions. Tests arrange permissions, a simulated GPS fix and stored settings
 * before launching, and then click a widget. They answer the permission requests and started
 * activities in the order the app makes them. Last, they wait for the expected toast and read the
 * messages the per-test server received.
 */
package com.jalberix.wiatag

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import com.jalberix.wiatag.data.Config
import com.jalberix.wiatag.data.Creds
import com.jalberix.wiatag.data.Settings
import com.jalberix.wiatag.presentation.permissions.PermissionHelper
import com.jalberix.wiatag.presentation.screens.main.WidgetModel
import com.jalberix.wiatag.presentation.screens.main.WidgetModel.Companion.WidgetType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WidgetActionsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = startServer()

    @After
    fun stop() = server.close()

    private fun knowPosition() {
        // The fix sits at latitude 52.5 and longitude 13.4, which the SOS and position tests then
        // expect to see in the messages.
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.5; longitude = 13.4; time = 1 }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
    }

    private fun confirmSos() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun sosAsksPermissionsConfirmsDialsAndSendsPosition() {
        // Replacing the config leaves a single SOS widget with emergency number 112, which is
        // found by its label "SOS".
        Settings(app).config = Config(widgets = listOf(WidgetModel(WidgetType.SEND_SOS, "SOS", emergencyNumber = "112")))
        knowPosition()
        val activity = launch()
        activity.widget("SOS").performClick()
        idle()
        // Location is asked for before CALL_PHONE, and both appear in one request.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE),
            activity.answerPermissions(true))
        confirmSos()
        awaitToast("SOS sent")
        assertEquals(Intent.ACTION_CALL, shadowOf(app).nextStartedActivity.action)
        val sos = server.messages("sos").single()
        // The SOS message carries the unit id and password together with the simulated latitude of
        // 52.5.
        assertEquals(listOf("unit-1", "secret", "52.5"), listOf(sos["unitId"], sos["password"], sos["lat"]).map { it.asString })
    }

    @Test
    fun sosWithRefusedCallPhoneEndsInError() {
        Settings(app).config = Config(widgets = listOf(WidgetModel(WidgetType.SEND_SOS, "SOS", emergencyNumber = "112")))
        val activity = launch()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Once CALL_PHONE has been asked and there is no rationale to show, it reads as
        // PERMISSION_DENIED, so the click ends in a toast without a new request, a call or a
        // message.
        PermissionHelper.setFirstTimeAskingPermission(activity, Manifest.permission.CALL_PHONE)
        activity.widget("SOS").performClick()
        awaitToast("Permission not granted")
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(0, server.received.size)
    }

    @Test
    fun sendPositionSendsLastKnownPosition() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = launch()
        activity.widget("send position").performClick()
        // No fix has been simulated yet, so the send fails before anything reaches the server.
        awaitToast("No position known")

        knowPosition()
        activity.widget("send position").performClick()
        awaitToast("Location sent")
        assertEquals(13.4, server.messages("position").single()["lon"].asDouble, 0.0)
    }

    @Test
    fun sendWithNoServerSetEndsInError() {
        // Empty credentials leave no server to send to, even though a position and the permission
        // are available.
        Settings(app).creds = Creds()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        knowPosition()
        launch().widget("send position").performClick()
        awaitToast("No server set")
    }

    /** Writes the picture as the camera would and returns the request's code. */
    private fun takePhoto(activity: Activity): Int {
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        // The camera intent must carry an EXTRA_OUTPUT URI, and the 1234 bytes written there later
        // show up on the server as "1234 bytes".
        val uri = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        app.contentResolver.openOutputStream(uri)!!.use { it.write(ByteArray(1234)) }
        return request.requestCode
    }

    @Test
    fun takePhotoAsksCameraThenSendsThePicture() {
        resetFileProvider()
        val activity = launch()
        activity.widget("send photo").performClick()
        idle()
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION),
            activity.answerPermissions(true))
        // The result carries no data because the picture has already been written to the output
        // URI.
        activity.answerStartedActivity(null, takePhoto(activity))
        awaitToast("Photo sent")
        assert(server.messages("photo").single()["image"].asString.startsWith("1234 bytes"))
    }

    @Test
    fun refusedCameraSendsPhotoDeclineEvent() {
        val activity = launch()
        activity.widget("send photo").performClick()
        idle()
        activity.answerPermissions(false)
        // The decline message is awaited first, and the toast then confirms that the refusal was
        // reported to the user.
        await { server.messages("photo_decline").isNotEmpty() }
        awaitToast("Permission not granted")
    }

    @Test
    fun photoUriSurvivesActivityRecreation() {
        resetFileProvider()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().widget("send photo").performClick()
        idle()
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), controller.get().answerPermissions(true))
        val requestCode = takePhoto(controller.get())
        val state = Bundle()
        // The state is saved into the bundle before the activity is destroyed, so only the
        // restored state can tie the request code to the photo's URI.
        controller.pause().saveInstanceState(state).stop().destroy()

        val restored = Robolectric.buildActivity(MainActivity::class.java).setup(state).get()
        // Answering the original request code on the new activity must still send exactly one
        // photo.
        restored.answerStartedActivity(null, requestCode)
        awaitToast("Photo sent")
        assertEquals(1, server.messages("photo").size)
    }

    @Test
    fun beaconAsksBluetoothPermissionsAndToTurnItOn() {
        // With the adapter disabled, the enable request has to follow the permission requests.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val activity = launch()
        activity.widget("beacon").performClick()
        idle()
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN), activity.answerPermissions(true))
        // BLUETOOTH_CONNECT is asked in a separate request after BLUETOOTH_SCAN is granted.
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT), activity.answerPermissions(true))
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun attentionClicksShowPermissionToastsAndAskForStorage() {
        val activity = launch()
        // A long click on a widget whose permission is missing names that permission in a toast.
        activity.widget("send position").performLongClick()
        idle()
        awaitToast("Permission needed: ACCESS_FINE_LOCATION")
        activity.widget("send image").performLongClick()
        idle()
        // A long click on the image widget asks for READ_MEDIA_IMAGES rather than only showing a
        // toast.
        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES), activity.answerPermissions(true))
    }
}
