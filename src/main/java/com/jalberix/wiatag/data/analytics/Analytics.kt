/*
 * Event reporting that only logs: each event becomes one info line, "event <event>:
 * <param>=<value>", under the WiaTag tag.
 */
package com.jalberix.wiatag.data.analytics

import com.jalberix.wiatag.utils.WiaTagLogger
import javax.inject.Inject

/** Writes each event to the log. */
class Analytics @Inject constructor(private val logger: WiaTagLogger) {
    fun postEvent(event: String, param: String, value: String) = logger.log("event $event: $param=$value")
}
