/*
 * Models the saved app state: the tracking mode with custom periods and filters, the widget list,
 * and the server credentials. Config and creds are each stored as a Gson JSON string under their
 * own key in the private "settings" preferences. Every getter reads and parses again, so the
 * object it returns is a fresh instance, and changes to it persist only once it is assigned back
 * through the setter. A missing key yields the defaults: mode null, and one widget for each
 * WidgetType except UNDEFINED.
 */
package com.jalberix.wiatag.data

import android.content.Context
import com.google.gson.Gson
import com.jalberix.wiatag.BuildConfig
import com.jalberix.wiatag.presentation.screens.main.WidgetModel
import com.jalberix.wiatag.presentation.screens.main.WidgetModel.Companion.WidgetType

data class Filtration(
    var maxAccuracyEnable: Boolean = false,
    var minTimeEnable: Boolean = false,
    var minDistanceEnable: Boolean = false,
    var changeInSpeedEnable: Boolean = false,
    var changeInCourseEnable: Boolean = false
)

/** Periods in seconds. */
data class CustomMode(var dataCollectionTimeout: Long = 60, var dataSendingTimeout: Long = 60, var filtration: Filtration = Filtration())

/** mode: 0 standard, 1 lite, 2 custom; null when none was chosen. */
data class OperationMode(var mode: Int? = null, var custom: CustomMode = CustomMode())

data class Config(
    var operationMode: OperationMode = OperationMode(),
    var widgets: List<WidgetModel> = WidgetType.values().filter { it != WidgetType.UNDEFINED }
        .map { WidgetModel(it, it.name.lowercase().replace('_', ' '), statusTriggerOnce = false) }
)

data class Creds(
    var host: String? = BuildConfig.CUSTOM_HOST,
    var port: String? = BuildConfig.CUSTOM_PORT,
    var unitId: String? = null,
    var password: String? = null
)

/** The config and the credentials, kept as JSON in the app's preferences. */
class Settings(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    var config: Config
        get() = read("config", Config::class.java) ?: Config()
        set(value) = write("config", value)

    var creds: Creds
        get() = read("creds", Creds::class.java) ?: Creds()
        set(value) = write("creds", value)

    private fun <T> read(key: String, type: Class<T>): T? = prefs.getString(key, null)?.let { Gson().fromJson(it, type) }

    private fun write(key: String, value: Any) = prefs.edit().putString(key, Gson().toJson(value)).apply()
}
