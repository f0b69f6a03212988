package com.jalberix.wiatag.presentation.permissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

enum class PermissionState { PERMISSION_GRANTED, FIRST_TIME_PERMISSION, CAN_ASK_PERMISSION, PERMISSION_DENIED }

/** Tells a never asked permission from one the system may still ask for and one it no longer asks. */
object PermissionHelper {
    private fun asked(activity: Activity) = activity.getSharedPreferences("permissions_asked", Context.MODE_PRIVATE)

    fun isPermissionGranted(activity: Activity, permission: String) =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    /** Records that the permission has been asked for once. */
    fun setFirstTimeAskingPermission(activity: Activity, permission: String) =
        asked(activity).edit().putBoolean(permission, true).apply()

    fun getPermissionState(activity: Activity, permission: String) = when {
        isPermissionGranted(activity, permission) -> PermissionState.PERMISSION_GRANTED
        !asked(activity).getBoolean(permission, false) -> PermissionState.FIRST_TIME_PERMISSION
        ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) -> PermissionState.CAN_ASK_PERMISSION
        else -> PermissionState.PERMISSION_DENIED
    }

    /** True when the permission was asked for and refused. */
    fun isNeedToAskForPermission(activity: Activity, permission: String) = getPermissionState(activity, permission) in
        listOf(PermissionState.CAN_ASK_PERMISSION, PermissionState.PERMISSION_DENIED)
}
