package com.jalberix.wiatag.data

import android.content.Context
import com.google.gson.Gson
import com.jalberix.wiatag.R
import com.jalberix.wiatag.domain.core.Result
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.net.Socket
import javax.inject.Inject

/**
 * Sends each message as one JSON object on a line over TCP to the saved server, with the unit id
 * and password, and reads the server's one-line answer: OK, or the reason it refused.
 */
class TrackerSender @Inject constructor(@ApplicationContext private val context: Context) {

    /** Blocks until answered: SUCCESS(false) when the server took the message, else ERROR with the reason. */
    fun send(type: String, vararg fields: Pair<String, Any?>): Result<Boolean> {
        val creds = Settings(context).creds
        val port = creds.port?.toIntOrNull()
        if (creds.host.isNullOrEmpty() || port == null) {
            return Result.error(context.getString(R.string.server_not_set), null)
        }
        val message = mapOf("type" to type, "unitId" to creds.unitId, "password" to creds.password) + fields
        return try {
            Socket(creds.host, port).use { socket ->
                socket.getOutputStream().write((Gson().toJson(message) + "\n").toByteArray())
                val answer = socket.getInputStream().bufferedReader().readLine()
                if (answer == "OK") Result.success(false) else Result.error(answer ?: "no answer", null)
            }
        } catch (e: IOException) {
            Result.error(e.message ?: e.toString(), null)
        }
    }
}
