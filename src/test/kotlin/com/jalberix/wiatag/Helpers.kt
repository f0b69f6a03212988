package com.jalberix.wiatag

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.FileProvider
import androidx.navigation.Navigation
import com.jalberix.wiatag.data.Creds
import com.jalberix.wiatag.data.Settings
import com.jalberix.wiatag.stubs.TrackingServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Starts the tracking server's stand-in and points the saved server setting at it. */
fun startServer() = TrackingServer().also {
    Settings(RuntimeEnvironment.getApplication()).creds = Creds("127.0.0.1", it.port.toString(), "unit-1", "secret")
}

fun TrackingServer.messages(type: String) = received.filter { it["type"].asString == type }

/** Runs the main looper until the condition holds, as background sends post their results. */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out; last toast: ${ShadowToast.getTextOfLatestToast()}" }
        Thread.sleep(10)
        idle()
    }
}

fun awaitToast(text: String) = await { ShadowToast.getTextOfLatestToast() == text }

fun MainActivity.click(id: Int) {
    requireViewById<View>(id).performClick()
    idle()
}

fun MainActivity.widget(name: String): Button {
    val widgets = requireViewById<ViewGroup>(R.id.widgets)
    return (0 until widgets.childCount).map { widgets.getChildAt(it) as Button }.first { it.text == name }
}

/** Answers the last permission request as the system would, and returns what it asked for. */
fun MainActivity.answerPermissions(granted: Boolean): List<String> {
    val request = shadowOf(this).lastRequestedPermission
    val permissions = request.requestedPermissions
    if (granted) shadowOf(application).grantPermissions(*permissions)
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
    idle()
    return permissions.toList()
}

/** Answers the last activity started for a result, as that activity would. */
fun MainActivity.answerStartedActivity(data: Intent?, requestCode: Int = shadowOf(this).nextStartedActivityForResult.requestCode) {
    activityResultRegistry.dispatchResult(requestCode, Activity.RESULT_OK, data)
    idle()
}

/** FileProvider keeps the roots it first read in a static cache, but each test has its own directories. */
fun resetFileProvider() {
    val app = RuntimeEnvironment.getApplication()
    val authority = "co.guardianangelsafety.haloonthego.provider"
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
    app.contentResolver.acquireContentProviderClient(authority)!!.localContentProvider!!
        .attachInfo(app, app.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA))
}

fun MainActivity.destination() = Navigation.findNavController(this, R.id.nav_host).currentDestination?.id
