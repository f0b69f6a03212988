/*
 * Stand-in for the tracking server, a host that can't be had here. It listens on 127.0.0.1 at the
 * given port (0: any free one), prints each message it receives on one line (an image as its byte
 * count, the image saved to a file), answers OK, and answers an error to a line that is not a
 * message. Tests start it in-process and read what it received.
 */
package com.jalberix.wiatag.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class TrackingServer(port: Int = 0) : Closeable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port get() = server.localPort
    val received = CopyOnWriteArrayList<JsonObject>()

    init {
        thread(isDaemon = true) {
            while (true) {
                val client = try { server.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { serve(client) }
            }
        }
    }

    private fun serve(client: Socket) = client.use {
        val writer = client.getOutputStream().writer()
        client.getInputStream().bufferedReader().lineSequence().forEach { line ->
            writer.write(answer(line) + "\n")
            writer.flush()
        }
    }

    private fun answer(line: String): String {
        val message = try {
            JsonParser.parseString(line).asJsonObject.takeIf { it.has("type") }
        } catch (e: RuntimeException) {
            null
        } ?: return "ERROR: not a message"
        message.get("image")?.let {
            val bytes = Base64.getDecoder().decode(it.asString)
            val file = File.createTempFile("received-", ".jpg").apply { writeBytes(bytes) }
            message.addProperty("image", "${bytes.size} bytes, saved to $file")
        }
        received += message
        println("tracking server received: $message")
        return "OK"
    }

    override fun close() = server.close()
}

fun main(args: Array<String>) {
    val server = TrackingServer(args.firstOrNull()?.toInt() ?: 0)
    println("tracking server listening on 127.0.0.1:${server.port}")
    Thread.sleep(Long.MAX_VALUE)
}
