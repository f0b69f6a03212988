/*
 * Serializable widget description, so it can travel through bundles and saved state. Only
 * selectedStatusName is mutable; the status dialog sets it.
 */
package com.jalberix.wiatag.presentation.screens.main

import java.io.Serializable

data class WidgetModel(
    val widgetType: WidgetType,
    val name: String? = null,
    val emergencyNumber: String? = null,
    val statusTriggerOnce: Boolean? = null,
    var selectedStatusName: String? = null
) : Serializable {
    companion object {
        enum class WidgetType { SEND_SOS, SEND_POSITION, SEND_PHOTO, SEND_IMAGE, STATUS, SEND_QR, CHAT, BEACON, UNDEFINED }
    }
}
