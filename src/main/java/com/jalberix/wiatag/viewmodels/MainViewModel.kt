/*
 * State shared through the activity: the credentials and config, loaded once from Settings at
 * creation, the current status name, and the target uri for the camera photo. saveConfig writes
 * through to preferences and republishes the pair. It rereads creds, so credential changes saved
 * elsewhere appear too.
 */
package com.jalberix.wiatag.viewmodels

import android.content.Context
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.jalberix.wiatag.data.Config
import com.jalberix.wiatag.data.Settings
import com.jalberix.wiatag.data.TrackerSender
import com.jalberix.wiatag.presentation.screens.main.WidgetModel
import com.jalberix.wiatag.utils.WiaTagLogger
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlin.concurrent.thread

@HiltViewModel
class MainViewModel @Inject constructor(
    @ApplicationContext context: Context,
    private val sender: TrackerSender,
    private val logger: WiaTagLogger
) : ViewModel() {
    private val settings = Settings(context)

    val credsAndConfig = MutableLiveData(settings.creds to settings.config)
    val currentStatus = MutableLiveData("")

    /** The file the camera writes the photo into. */
    var profileImageUri: Uri? = null

    fun saveConfig(config: Config) {
        settings.config = config
        credsAndConfig.value = settings.creds to config
    }

    /**
     * Starts from the stored config, not the LiveData's value, so any unsaved in-memory edits are
     * dropped.
     */
    fun setTrackingMode(mode: Int) = saveConfig(settings.config.apply { operationMode.mode = mode })

    fun setStatus(widgetModel: WidgetModel) {
        currentStatus.value = widgetModel.selectedStatusName ?: ""
    }

    fun sendQueryPhotoDeclineEvent(reason: Int) {
        // Runs on a new thread because send blocks on the socket. The logged text is the Result's
        // data-class string.
        thread { logger.log("photo decline event: ${sender.send("photo_decline", "reason" to reason)}") }
    }
}
