/*
 * Small helpers: a color lookup by resource id, and an injectable logger that writes info lines
 * under the WiaTag tag.
 */
package com.jalberix.wiatag.utils

import android.content.Context
import android.util.Log
import androidx.core.content.ContextCompat
import javax.inject.Inject

fun getColorFromResource(context: Context, colorRes: Int) = ContextCompat.getColor(context, colorRes)

class WiaTagLogger @Inject constructor() {
    fun log(message: String) = Log.i("WiaTag", message)
}
