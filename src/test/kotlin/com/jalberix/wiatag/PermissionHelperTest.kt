/*
 * Walks the camera permission through all four PermissionState values in order, checking each time
 * both the state and whether PermissionHelper says the permission must be asked for. Robolectric
 * shadows set the rationale flag and the grant, so each assertion rests on the steps before it.
 */
package com.jalberix.wiatag

import android.Manifest
import com.jalberix.wiatag.presentation.permissions.PermissionHelper
import com.jalberix.wiatag.presentation.permissions.PermissionState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionHelperTest {
    @Test
    fun statesFollowAskingRationaleAndGrant() {
        val activity = launch()
        val camera = Manifest.permission.CAMERA
        fun state() = PermissionHelper.getPermissionState(activity, camera) to PermissionHelper.isNeedToAskForPermission(activity, camera)

        // Before setFirstTimeAskingPermission is called, the state is FIRST_TIME_PERMISSION and no
        // asking is reported.
        assertEquals(PermissionState.FIRST_TIME_PERMISSION to false, state())
        PermissionHelper.setFirstTimeAskingPermission(activity, camera)
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(camera, true)
        assertEquals(PermissionState.CAN_ASK_PERMISSION to true, state())
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(camera, false)
        // Once asked, with no rationale to show and no grant, the state reads as denied while
        // asking is still reported.
        assertEquals(PermissionState.PERMISSION_DENIED to true, state())
        shadowOf(activity.application).grantPermissions(camera)
        assertEquals(PermissionState.PERMISSION_GRANTED to false, state())
    }
}
