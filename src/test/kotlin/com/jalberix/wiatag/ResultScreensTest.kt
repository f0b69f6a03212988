/*
 * Drives the image, status, QR and chat widgets end to end and checks what each sends to the
 * server started for the test, read back by message type through server.messages. Each test clicks
 * a widget and runs the main looper with idle(). It then answers the picker, dialog or scanner and
 * waits for the confirming toast before it inspects the received messages.
 */
package com.jalberix.wiatag

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.zxing.client.android.Intents
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the send-image screen decodes the picked image
class ResultScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so every test gets its own server and starts with
     * nothing received.
     */
    private val server = startServer()

    @After
    fun stop() = server.close()

    /**
     * The cast fails the test if the latest dialog is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun pickedImageIsSentWithItsComment() {
        val activity = launch()
        activity.widget("send image").performClick()
        idle()
        val picked = File.createTempFile("picked", ".png")
        // A real 4x4 PNG is written because the send-image screen decodes the picked image under
        // native graphics.
        picked.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The picked file's URI comes back as the result of the activity started by the widget.
        activity.answerStartedActivity(Intent().setData(Uri.fromFile(picked)))
        assertEquals(R.id.send_image_fragment, activity.destination())
        activity.requireViewById<EditText>(R.id.comment).setText("at the gate")
        activity.click(R.id.send_button)
        awaitToast("Image sent")
        assertEquals(R.id.main_fragment, activity.destination())
        val image = server.messages("image").single()
        assertEquals("at the gate", image["text"].asString)
        // The server replaces the image with its byte count, so the check compares it with the
        // size of the written file.
        assert(image["image"].asString.startsWith("${picked.length()} bytes"))
    }

    @Test
    fun chosenStatusIsSentAndKeptAndCancelSendsNothing() {
        val activity = launch()
        activity.widget("status").performClick()
        idle()
        // Item position 1 is the status the test expects to arrive as "Busy".
        dialog().listView.performItemClick(null, 1, 1)
        awaitToast("Status sent")
        assertEquals("Busy", server.messages("status").single()["status"].asString)

        activity.widget("status").performClick()
        idle()
        // Opening the dialog again shows position 1 checked, so the chosen status is kept.
        assertEquals(1, dialog().listView.checkedItemPosition)
        dialog().cancel()
        idle()
        assertEquals(R.id.main_fragment, activity.destination())
        // The count stays at 1, so cancelling the dialog sent no second status.
        assertEquals(1, server.messages("status").size)
    }

    @Test
    fun readQrTextIsSent() {
        // With camera granted beforehand, only fine location is asked for, and refusing it still
        // lets the scan be sent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = launch()
        activity.widget("send qr").performClick()
        idle()
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), activity.answerPermissions(false))
        activity.answerStartedActivity(Intent().putExtra(Intents.Scan.RESULT, "QR-42"))
        awaitToast("QR code sent")
        assertEquals("QR-42", server.messages("qr").single()["text"].asString)
    }

    @Test
    fun chatMessageIsSent() {
        val activity = launch()
        activity.widget("chat").performClick()
        idle()
        (dialog().findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText("hello")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitToast("Message sent")
        assertEquals("hello", server.messages("chat").single()["text"].asString)
    }
}
