/*
 * Holds one LiveData for each kind of UI action and performs the network sends behind them. Every
 * send goes through send(). It marks the state as loading on the main thread, builds the message
 * fields and calls TrackerSender on a new thread, then posts the result back keyed by the widget,
 * the remote flag or the chat text. The field builders run on that thread, so location lookups and
 * image reads stay off the main thread, and their IOExceptions become ERROR results.
 */
package com.jalberix.wiatag.viewmodels

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.util.Base64
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.jalberix.wiatag.R
import com.jalberix.wiatag.data.TrackerSender
import com.jalberix.wiatag.domain.core.Result
import com.jalberix.wiatag.presentation.screens.main.WidgetModel
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import javax.inject.Inject
import kotlin.concurrent.thread

/**
 * The widget actions' states, as BaseActionsFragment reads them, and their sends. Each send sets
 * its state to loading, then to SUCCESS(false) when the server took it or to ERROR with the reason.
 */
@HiltViewModel
class ActionsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val sender: TrackerSender
) : ViewModel() {
    /**
     * Holds the widget whose action is running, paired with its result; null when nothing is in
     * progress.
     */
    val actionIsInProgress = MutableLiveData<Pair<WidgetModel, Result<Boolean>>?>()
    /** first is the remote flag. */
    val takePhotoActionState = MutableLiveData<Pair<Boolean, Result<Boolean>>?>()
    /**
     * Not nullable and never cleared; setAttentionClick only replaces it with a different pair.
     */
    val attentionClick = MutableLiveData<Pair<WidgetModel, Boolean>>()
    val needToRefreshScreen = MutableLiveData<Boolean>()
    /** The chat message and its send. */
    val chatState = MutableLiveData<Pair<String, Result<Boolean>>?>()

    fun setActionIsInProgress(widgetModel: WidgetModel, result: Result<Boolean>) {
        actionIsInProgress.value = widgetModel to result
    }

    fun clearActionIsInProgress(widgetModel: WidgetModel) {
        actionIsInProgress.value = null
    }

    fun setTakePhotoActionState(result: Result<Boolean>, isRemote: Boolean) {
        takePhotoActionState.value = isRemote to result
    }

    fun clearTakePhotoActionProgress() {
        takePhotoActionState.value = null
    }

    /** An equal click is not set again: the observer sets an UNDEFINED one on each click, which must not loop. */
    fun setAttentionClick(widgetModel: WidgetModel, value: Boolean) {
        // Pairs compare by value, and WidgetModel is a data class, so a widget equal in every
        // field counts as the same click.
        if (attentionClick.value != widgetModel to value) attentionClick.value = widgetModel to value
    }

    fun setNeedToRefreshScreen(value: Boolean) {
        needToRefreshScreen.value = value
    }

    /**
     * Dials first, from the application context, hence FLAG_ACTIVITY_NEW_TASK. ACTION_CALL
     * requires the CALL_PHONE permission. The SOS is sent even when no position is known, just
     * without lat and lon fields.
     */
    fun sendSos(widgetModel: WidgetModel) {
        if (!widgetModel.emergencyNumber.isNullOrEmpty()) {
            context.startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:${widgetModel.emergencyNumber}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        send(actionIsInProgress, widgetModel, "sos") { position() ?: emptyArray() }
    }

    /**
     * Unlike SOS, a missing position makes this send fail with the no_position text instead of
     * sending.
     */
    fun sendPosition(widgetModel: WidgetModel) = send(actionIsInProgress, widgetModel, "position") {
        position() ?: throw IOException(context.getString(R.string.no_position))
    }

    /**
     * Keyed by the remote flag, so takePhotoActionState tells whether a remote or a local photo
     * finished.
     */
    fun sendPhoto(uri: Uri, isRemote: Boolean) = send(takePhotoActionState, isRemote, "photo") { arrayOf(image(uri)) }

    fun sendStatus(widgetModel: WidgetModel) =
        send(actionIsInProgress, widgetModel, "status") { arrayOf("status" to widgetModel.selectedStatusName) }

    fun sendQr(widgetModel: WidgetModel, content: String) =
        send(actionIsInProgress, widgetModel, "qr") { arrayOf("text" to content) }

    fun sendImage(widgetModel: WidgetModel, uri: Uri, text: String) =
        send(actionIsInProgress, widgetModel, "image") { arrayOf(image(uri), "text" to text) }

    /**
     * Results land in chatState, which MainFragment shows as a toast and then clears.
     */
    fun sendChat(text: String) = send(chatState, text, "chat") { arrayOf("text" to text) }

    private fun <K> send(
        state: MutableLiveData<Pair<K, Result<Boolean>>?>,
        key: K,
        type: String,
        fields: () -> Array<Pair<String, Any?>>
    ) {
        // Set synchronously before the thread starts, so observers see loading first. The final
        // posted value reaches the main thread after it.
        state.value = key to Result.loading(true)
        thread {
            val result = try {
                // fields() runs here on the worker thread, because position() and image() may
                // block or throw IOException.
                sender.send(type, *fields())
            } catch (e: IOException) {
                Result.error(e.message ?: e.toString(), null)
            }
            // Uses postValue because this runs off the main thread.
            state.postValue(key to result)
        }
    }

    /** The newest last known position of the enabled providers, or null when none is known. */
    @SuppressLint("MissingPermission")
    private fun position(): Array<Pair<String, Any?>>? = try {
        // getProviders(true) lists only enabled providers, and the newest fix wins. If gps was
        // fixed at time 100 and network at 200, the network coordinates are sent.
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationManager.getProviders(true).mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }?.let { arrayOf("lat" to it.latitude, "lon" to it.longitude) }
    } catch (e: SecurityException) {
        // Without location permission the lookup throws SecurityException, which is treated as no
        // position.
        null
    }

    private fun image(uri: Uri): Pair<String, Any?> {
        // Reads the whole file into memory and sends it as unwrapped Base64 inside the JSON. A
        // null stream becomes an IOException, so send() reports it as an ERROR.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IOException("cannot read $uri")
        return "image" to Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}
