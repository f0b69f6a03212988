/*
 * Base fragment that turns widget actions from the shared ActionsViewModel into permission
 * requests, system pickers, camera capture, navigation and progress toasts. Each action follows
 * one path: the actionIsInProgress observer receives a widget with Result.success(true) and starts
 * the action, the action checks permissions through PermissionHelper, and a launcher callback
 * either retries the action or reports an error. A later Result.success(false) or error closes the
 * toast and clears the widget's progress. The widget fields, takePhotoActionIsRemote and
 * mainViewModel.profileImageUri carry state from an action to its asynchronous callbacks.
 * Subclasses supply the visible behaviour by overriding the open no-op hooks.
 */
package com.jalberix.wiatag.presentation.screens.actions

import android.Manifest
import android.Manifest.permission
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.Navigation
import androidx.navigation.fragment.findNavController
import com.jalberix.wiatag.NavMainDirections
import com.jalberix.wiatag.R
import com.jalberix.wiatag.data.analytics.Analytics
import com.jalberix.wiatag.domain.core.Result
import com.jalberix.wiatag.domain.core.Status
import com.jalberix.wiatag.haveStoragePermission
import com.jalberix.wiatag.presentation.permissions.PermissionHelper
import com.jalberix.wiatag.presentation.permissions.PermissionState
import com.jalberix.wiatag.presentation.screens.main.WidgetModel
import com.jalberix.wiatag.utils.WiaTagLogger
import com.jalberix.wiatag.viewmodels.ActionsViewModel
import com.jalberix.wiatag.viewmodels.MainViewModel
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import javax.inject.Inject

@AndroidEntryPoint(Fragment::class)
open class BaseActionsFragment : Hilt_BaseActionsFragment() {

    /**
     * Set by pickPhoto and read by the photo permission and capture callbacks, which cannot
     * receive arguments of their own; it records whether the capture in flight was started by a
     * remote command.
     */
    var takePhotoActionIsRemote: Boolean = false
    /**
     * Both view models are scoped to the activity, so their LiveData state outlives this
     * fragment's view and is shared with the subclass and any other fragment of the same activity.
     */
    val mainViewModel: MainViewModel by activityViewModels()
    val actionsViewModel: ActionsViewModel by activityViewModels()

    @Inject
    lateinit var wiaTagLogger: WiaTagLogger

    @Inject
    lateinit var analytics: Analytics

    /**
     * These fields remember the widget whose action is waiting on a permission dialog or picker,
     * so the launcher callback can report against it. Each is assigned in the actionIsInProgress
     * observer just before its action starts; while one is still null, its callback does nothing.
     */
    private var imageWidget: WidgetModel? = null
    private var qrWidget: WidgetModel? = null
    private var sosWidget: WidgetModel? = null
    private var sendPositionWidget: WidgetModel? = null
    private var statusWidget: WidgetModel? = null
    /**
     * Mirrors mainViewModel.currentStatus and is copied into the widget by sendStatus; it stays
     * empty until the LiveData first emits.
     */
    private var currentStatus: String = ""

    private val requestPhotoPermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        // The result map only holds the permissions that were requested. If CAMERA was not in the
        // request, it was already granted when the request was made, so its current grant counts.
        if (permissions[Manifest.permission.CAMERA] ?: PermissionHelper.isPermissionGranted(requireActivity(), permission.CAMERA)) {
            // Only the camera result gates the photo; a refused location permission does not stop
            // it. pickPhoto runs again and re-reads every permission state, so it launches the
            // camera only when nothing is left to request.
            pickPhoto(takePhotoActionIsRemote)
        }
        // Only an explicit false counts as a refusal; a missing CAMERA key means the permission
        // was not part of this request. The argument to sendQueryPhotoDeclineEvent is passed as
        // is.
        if (permissions[Manifest.permission.CAMERA] == false) {
            actionsViewModel.setTakePhotoActionState(
                Result.error(getString(R.string.permission_non_granted), null),
                takePhotoActionIsRemote
            )
            mainViewModel.sendQueryPhotoDeclineEvent(2)
            analytics.postEvent("request_photo", "request_photo", "declined permissions")
        }
    }

    private val requestMediaReadPermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions[Manifest.permission.READ_EXTERNAL_STORAGE] == true || permissions[Manifest.permission.READ_MEDIA_IMAGES] == true) {
            // Either read permission counts, because checkStoragePermission requests
            // READ_MEDIA_IMAGES on API 33 and above and READ_EXTERNAL_STORAGE below it; a refusal
            // changes nothing here.
            actionsViewModel.setNeedToRefreshScreen(true)
        }
    }

    private val requestQrPermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions[Manifest.permission.CAMERA] ?: PermissionHelper.isPermissionGranted(requireActivity(), permission.CAMERA)) {
            // Same gate as the photo callback: sendQr runs again with the remembered widget and
            // re-evaluates the permission states.
            qrWidget?.run {
                sendQr(this)
            }
        }
        if (permissions[Manifest.permission.CAMERA] == false) {
            qrWidget?.run {
                actionsViewModel.setActionIsInProgress(
                    this,
                    Result.error(getString(R.string.permission_non_granted), null)
                )
            }
        }
    }

    private val requestPermissionForSos = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        sosWidget?.run {
            // The real grant of CALL_PHONE is checked here, not the result map, because that
            // permission may not have been part of the request. It blocks SOS only when the widget
            // has an emergency number. A refused location never blocks, so sendSos re-evaluates
            // whatever remains.
            if (!this.emergencyNumber.isNullOrEmpty() &&
                !PermissionHelper.isPermissionGranted(
                    requireActivity(),
                    permission.CALL_PHONE
                )
            ) {
                actionsViewModel.setActionIsInProgress(
                    this,
                    Result.error(getString(R.string.permission_non_granted), null)
                )
                return@registerForActivityResult
            }
            sendSos(this)
        }
    }

    private val requestPermissionForSendLocation = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        sendPositionWidget?.run {
            // A grant resumes sendPosition, which now finds the permission granted and sends; a
            // refusal ends the widget's progress with an error.
            if (isGranted) {
                sendPosition(this)
            } else {
                actionsViewModel.setActionIsInProgress(
                    this,
                    Result.error(getString(R.string.permission_non_granted), null)
                )
            }
        }
    }

    private val requestPermissionForBeacon = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // A BLUETOOTH_CONNECT grant goes straight to the enable dialog; a refusal is silent.
            enableBluetooth()
        }
    }

    private val requestBluetoothScanPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // A scan grant continues to the connect-permission check in checkIsBluetoothOn.
            checkIsBluetoothOn()
        }
    }

    private val takeImage =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result?.resultCode == Activity.RESULT_OK) {
                // ACTION_OPEN_DOCUMENT returns the chosen document's content uri in the result
                // intent's data. A RESULT_OK result without a uri does nothing, so no progress is
                // reported for it.
                val imageUri = result.data?.data
                if (imageUri != null) {
                    Navigation.findNavController(requireActivity(), R.id.nav_host)
                        .navigate(
                            NavMainDirections.actionGlobalSendImageFragment(imageUri)
                        )
                }
            } else {
                // Cancel or failure reports an error with an empty message against the widget that
                // opened the picker, which ends its progress in the SEND_IMAGE branch.
                imageWidget?.run {
                    actionsViewModel.setActionIsInProgress(
                        this,
                        Result.error("", null)
                    )
                }
            }
        }

    private val takePhoto =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { imageSaved ->
            if (imageSaved) {
                wiaTagLogger.log("take photo success")

                // TakePicture writes the full image to the uri passed at launch and returns only a
                // flag, so the uri is read back from the view model. This is also why it is saved
                // in the instance state. If the uri is null, nothing is sent.
                mainViewModel.profileImageUri?.let {
                    actionsViewModel.sendPhoto(it, takePhotoActionIsRemote)
                }
            } else {
                wiaTagLogger.log("take photo failure")

                actionsViewModel.setTakePhotoActionState(
                    Result.error("", null),
                    takePhotoActionIsRemote
                )
            }
        }

    private val requestEnableBluetooth =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data
            }
        }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The camera app runs in another process and this one may be killed meanwhile. Saving the
        // target uri lets the capture callback find the file after recreation. The key is shared
        // with onViewStateRestored.
        outState.putParcelable("URI", mainViewModel.profileImageUri)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Fragment state is restored before onStart, and launcher results are delivered only once
        // the fragment is started, so the uri is back before the takePhoto callback reads it. With
        // no saved bundle, the as? cast yields null and the stored uri is cleared.
        mainViewModel.profileImageUri = savedInstanceState?.get("URI") as? Uri
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Observers are registered on every view creation. A subclass that overrides onCreateView
        // must call super to keep them, and the navigation graph must have main_fragment on the
        // back stack, or getBackStackEntry throws.
        startToObserve()
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Builds one combined permission request for SOS. Location is added only on the first ask, so
     * after it has been asked once SOS proceeds with or without it. CALL_PHONE matters only when
     * the widget carries an emergency number.
     */
    private fun sendSos(widgetModel: WidgetModel) {
        val permissionsForRequest = mutableListOf<String>()
        if (PermissionHelper.getPermissionState(
                requireActivity(),
                permission.ACCESS_FINE_LOCATION
            )
            == PermissionState.FIRST_TIME_PERMISSION
        ) {
            PermissionHelper.setFirstTimeAskingPermission(
                requireActivity(),
                permission.ACCESS_FINE_LOCATION
            )

            permissionsForRequest.add(permission.ACCESS_FINE_LOCATION)
        }

        // CALL_PHONE is requested when it is first-time or askable. A permanently denied state
        // shows the toast and fails the widget at once, because a call cannot be placed without
        // it.
        if (!widgetModel.emergencyNumber.isNullOrEmpty()) {
            val permissionState = PermissionHelper.getPermissionState(
                requireActivity(),
                permission.CALL_PHONE
            )
            if (permissionState == PermissionState.FIRST_TIME_PERMISSION ||
                permissionState == PermissionState.CAN_ASK_PERMISSION
            ) {
                PermissionHelper.setFirstTimeAskingPermission(
                    requireActivity(),
                    permission.CALL_PHONE
                )
                permissionsForRequest.add(permission.CALL_PHONE)
            }

            if (permissionState == PermissionState.PERMISSION_DENIED) {
                showPermissionToast(
                    listOf(permission.CALL_PHONE),
                    false
                )
                actionsViewModel.setActionIsInProgress(
                    widgetModel,
                    Result.error(getString(R.string.permission_non_granted), null)
                )
                return
            }
        }

        // Example: a widget with no emergency number whose location was already asked leaves the
        // list empty, so the countdown starts at once. Only a confirmed countdown sends; a cancel
        // leaves the progress as it is.
        if (permissionsForRequest.isEmpty()) {
            startSosTimer { isConfirmed: Boolean ->
                if (isConfirmed) {
                    actionsViewModel.sendSos(widgetModel)
                }
            }
        } else {
            requestPermissionForSos.launch(permissionsForRequest.toTypedArray())
        }
    }

    /**
     * The default never invokes func, so in this class an SOS is never sent; a subclass must show
     * its countdown and call func(true) to confirm.
     */
    open fun startSosTimer(func: (isConfirm: Boolean) -> Unit = {}) {}

    /**
     * Sends when fine location is already granted. First-time and askable states are treated
     * alike: the ask is recorded and the permission requested, and the callback resumes here. Any
     * other state shows the toast and fails the widget with the permission message.
     */
    private fun sendPosition(widgetModel: WidgetModel) {
        if (PermissionHelper.isPermissionGranted(
                requireActivity(),
                permission.ACCESS_FINE_LOCATION
            )
        ) {
            actionsViewModel.sendPosition(widgetModel)
        } else {
            when (PermissionHelper.getPermissionState(
                requireActivity(),
                permission.ACCESS_FINE_LOCATION
            )) {
                PermissionState.FIRST_TIME_PERMISSION, PermissionState.CAN_ASK_PERMISSION -> {
                    PermissionHelper.setFirstTimeAskingPermission(
                        requireActivity(),
                        permission.ACCESS_FINE_LOCATION
                    )

                    requestPermissionForSendLocation.launch(permission.ACCESS_FINE_LOCATION)
                }
                else -> {
                    showPermissionToast(
                        listOf(permission.ACCESS_FINE_LOCATION),
                        false
                    )

                    actionsViewModel.setActionIsInProgress(
                        widgetModel,
                        Result.error(getString(R.string.permission_non_granted), null)
                    )
                }
            }
        }
    }

    /**
     * Attaches the last status name observed so the status screen can show it as selected. The
     * chosen status comes back through the "StatusFragmentDialog" key on main_fragment's saved
     * state, handled in startToObserve.
     */
    private fun sendStatus(widgetModel: WidgetModel) {
        widgetModel.selectedStatusName = currentStatus
        navigateToStatus(widgetModel)
    }

    /**
     * No-op hook; the subclass opens the status picker, which must write its result to
     * main_fragment's saved state under "StatusFragmentDialog".
     */
    open fun navigateToStatus(widgetModel: WidgetModel) {}

    /**
     * Opens the system document picker limited to images that can be opened as streams; the result
     * arrives in takeImage.
     */
    private fun pickImage() {
        val intent = Intent().apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            action = Intent.ACTION_OPEN_DOCUMENT
        }
        takeImage.launch(intent)
    }

    /**
     * The remote flag is stored first because the permission and capture callbacks read the field
     * rather than this argument. Camera is checked before location, so a permanently denied camera
     * returns before location is marked as asked. Location is requested only on its first ask and
     * never blocks the photo.
     */
    private fun pickPhoto(isRemoteCommand: Boolean) {
        takePhotoActionIsRemote = isRemoteCommand
        val permissionsForRequest = mutableListOf<String>()

        val locationState = PermissionHelper.getPermissionState(
            requireActivity(),
            permission.ACCESS_FINE_LOCATION
        )

        val cameraState = PermissionHelper.getPermissionState(
            requireActivity(),
            permission.CAMERA
        )

        if (cameraState == PermissionState.FIRST_TIME_PERMISSION ||
            cameraState == PermissionState.CAN_ASK_PERMISSION
        ) {
            PermissionHelper.setFirstTimeAskingPermission(requireActivity(), permission.CAMERA)
            permissionsForRequest.add(permission.CAMERA)
        }

        if (cameraState == PermissionState.PERMISSION_DENIED) {
            showPermissionToast(
                listOf(permission.CAMERA),
                isRemoteCommand
            )

            // The remote flag travels with the error so the takePhotoActionState observer and the
            // toast can tell a remote command from a user tap.
            actionsViewModel.setTakePhotoActionState(
                Result.error(getString(R.string.permission_non_granted), null),
                isRemoteCommand
            )

            return
        }

        if (locationState == PermissionState.FIRST_TIME_PERMISSION) {
            PermissionHelper.setFirstTimeAskingPermission(
                requireActivity(),
                permission.ACCESS_FINE_LOCATION
            )
            permissionsForRequest.add(permission.ACCESS_FINE_LOCATION)
        }

        if (permissionsForRequest.isEmpty()) {
            // The app-specific external pictures directory needs no storage permission. mkdirs
            // creates the subdirectory and returns false when it already exists, which is fine
            // here. The millisecond timestamp gives each capture its own file name.
            val imagePath =
                File(
                    requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    "co.guardianangelsafety.haloonthego" + File.separator
                )
            imagePath.mkdirs()
            val newFile = File(imagePath, "img_${System.currentTimeMillis()}.jpg")

            // The authority must match a FileProvider declared in the manifest whose paths cover
            // this directory, or getUriForFile throws. The uri is stored before launch so that the
            // capture callback and the saved instance state can find it.
            mainViewModel.profileImageUri = FileProvider.getUriForFile(
                requireContext(),
                "co.guardianangelsafety.haloonthego.provider",
                newFile
            )

            takePhoto.launch(mainViewModel.profileImageUri)
            wiaTagLogger.log("take photo")
        } else {
            requestPhotoPermission.launch(permissionsForRequest.toTypedArray())
        }
    }

    /**
     * Uses the same permission gate as pickPhoto: camera first, which is required or askable, and
     * location only on its first ask, which does not block.
     */
    private fun sendQr(qrWidget: WidgetModel) {
        val locationState = PermissionHelper.getPermissionState(
            requireActivity(),
            permission.ACCESS_FINE_LOCATION
        )

        val cameraState = PermissionHelper.getPermissionState(
            requireActivity(),
            permission.CAMERA
        )

        val permissionsForRequest = mutableListOf<String>()

        if (cameraState == PermissionState.FIRST_TIME_PERMISSION ||
            cameraState == PermissionState.CAN_ASK_PERMISSION
        ) {
            PermissionHelper.setFirstTimeAskingPermission(
                requireActivity(),
                permission.CAMERA
            )

            permissionsForRequest.add(permission.CAMERA)
        }

        if (cameraState == PermissionState.PERMISSION_DENIED) {
            showPermissionToast(listOf(permission.CAMERA), false)
            actionsViewModel.setActionIsInProgress(
                qrWidget,
                Result.error(getString(R.string.permission_non_granted), null)
            )
            return
        }

        if (locationState == PermissionState.FIRST_TIME_PERMISSION) {
            PermissionHelper.setFirstTimeAskingPermission(
                requireActivity(),
                permission.ACCESS_FINE_LOCATION
            )

            permissionsForRequest.add(permission.ACCESS_FINE_LOCATION)
        }

        if (permissionsForRequest.isEmpty()) {
            // An error with an empty message goes through the SEND_QR observer branch, which
            // closes the progress toast as unsuccessful and clears the widget's progress before
            // the scanner opens. The scanned text returns later under the "QrReaderFragment" key.
            actionsViewModel.setActionIsInProgress(qrWidget, Result.error("", null))
            navigateToQr()
        } else {
            requestQrPermission.launch(permissionsForRequest.toTypedArray())
        }
    }

    /**
     * No-op hook; the subclass opens the scanner, which must put its text on the current back
     * stack entry under "QrReaderFragment".
     */
    open fun navigateToQr() {}

    open fun openChat() {}

    /**
     * Wires every observer the action flow depends on. LiveData observers use viewLifecycleOwner,
     * so they stop when the view is destroyed and are added again on the next onCreateView. The
     * status dialog, QR scanner and image sender each return results through a SavedStateHandle
     * instead of a callback.
     */
    @SuppressLint("FragmentLiveDataObserve")
    private fun startToObserve() {
        mainViewModel.currentStatus.observe(viewLifecycleOwner) { currentStatus ->
            this.currentStatus = currentStatus
        }
        // The status result is written to main_fragment's entry, not to this fragment's own entry,
        // so that entry's lifecycle is observed.
        val statusEntry = findNavController().getBackStackEntry(R.id.main_fragment)
        // The main entry resumes again when a destination shown over it closes. The check runs
        // then, so a status chosen in the dialog is handled once the dialog is gone.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME &&
                statusEntry.savedStateHandle.contains("StatusFragmentDialog")
            ) {
                val widgetModel =
                    statusEntry.savedStateHandle.get<WidgetModel>("StatusFragmentDialog")

                widgetModel?.let {
                    // Only an explicit false also makes it the current status in MainViewModel.
                    // true or null just sends it.
                    if (widgetModel.statusTriggerOnce == false) {
                        mainViewModel.setStatus(widgetModel)
                        actionsViewModel.sendStatus(widgetModel)
                    } else {
                        actionsViewModel.sendStatus(widgetModel)
                    }
                    analytics.postEvent("action", "action", "send status")
                    showInfoWithProgressToast(it.widgetType, getString(R.string.sending_status))
                }
                // The key is present but holds null when the dialog returned nothing.
                // Result.success(false) then takes the STATUS branch's completion path, which
                // closes the toast and clears the progress.
                if (widgetModel == null) {
                    statusWidget?.run {
                        actionsViewModel.setActionIsInProgress(this, Result.success(false))
                    }
                }
                // Removing the key keeps a later resume from sending the same status again.
                statusEntry.savedStateHandle.remove<WidgetModel>("StatusFragmentDialog")
            }
        }

        // This observer is attached to another entry's lifecycle, which outlives this view.
        // Removing it on view destruction keeps recreated views from stacking duplicate observers
        // that would send one status several times.
        statusEntry.lifecycle.addObserver(observer)
        viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                statusEntry.lifecycle.removeObserver(observer)
            }
        })

        // getLiveData re-delivers its stored value to every new observer, so the key is removed
        // after sending; otherwise a recreated view would send the same QR again. Empty content is
        // ignored. If qrWidget is null, the value stays in the handle.
        findNavController().currentBackStackEntry?.savedStateHandle?.getLiveData<String>("QrReaderFragment")?.observe(viewLifecycleOwner) { content ->
            if (!content.isNullOrEmpty()) {
                qrWidget?.let {
                    showInfoWithProgressToast(it.widgetType, getString(R.string.sending_qr))
                    actionsViewModel.setActionIsInProgress(it, Result.loading(true))
                    actionsViewModel.sendQr(it, content)

                    findNavController().currentBackStackEntry?.savedStateHandle?.remove<String>(
                        "QrReaderFragment"
                    )
                }
            }
        }

        findNavController().currentBackStackEntry?.savedStateHandle?.getLiveData<Pair<Uri, String>>(
            "key_uri_and_text"
        )?.observe(viewLifecycleOwner) {
            // The image send uses a fresh SEND_IMAGE widget rather than imageWidget, so it works
            // even after imageWidget is gone; the pair holds the image uri and the text from the
            // send screen.
            actionsViewModel.sendImage(WidgetModel(WidgetModel.Companion.WidgetType.SEND_IMAGE), it.first, it.second)

            findNavController().currentBackStackEntry?.savedStateHandle?.remove<Pair<Uri, String>>(
                "key_uri_and_text"
            )
        }

        // The pair holds the remote flag and the result. LOADING shows the toast, success(true)
        // starts a capture with that flag, success(false) means the photo was sent, and ERROR
        // shows the message. Clearing after a final state keeps LiveData from replaying it to the
        // next observer.
        actionsViewModel.takePhotoActionState.observe(viewLifecycleOwner) { takePhotoResponse ->
            takePhotoResponse?.let { response ->
                when (response.second.status) {
                    Status.LOADING -> {
                        showInfoWithProgressToast(
                            WidgetModel.Companion.WidgetType.SEND_PHOTO,
                            getString(R.string.sending_photo)
                        )
                    }
                    Status.SUCCESS -> {
                        when (response.second.data) {
                            false -> {
                                closeInfoWithProgressPhotoToast(
                                    WidgetModel.Companion.WidgetType.SEND_PHOTO,
                                    true,
                                    getString(R.string.photo_sent)
                                )
                                actionsViewModel.clearTakePhotoActionProgress()
                            }
                            true -> {
                                pickPhoto(response.first)
                            }
                            else -> {}
                        }
                    }
                    Status.ERROR -> {
                        closeInfoWithProgressPhotoToast(
                            WidgetModel.Companion.WidgetType.SEND_PHOTO,
                            false,
                            response.second.message ?: ""
                        )
                        actionsViewModel.clearTakePhotoActionProgress()
                    }
                    else -> {}
                }
            }
        }

        // Every widget type shares one protocol: success(true) starts the action, success(false)
        // reports completion, and ERROR reports failure with its message. Final states are cleared
        // so a recreated view does not replay them. Photo progress flows through
        // takePhotoActionState, so SEND_PHOTO is ignored here.
        actionsViewModel.actionIsInProgress.observe(viewLifecycleOwner) { widgetModelIsInProgress ->
            if (widgetModelIsInProgress == null) {
                return@observe
            }
            when (widgetModelIsInProgress.first.widgetType) {
                WidgetModel.Companion.WidgetType.SEND_PHOTO -> {}
                // The widget is remembered before sendPosition so that the location permission
                // callback can resume with it.
                WidgetModel.Companion.WidgetType.SEND_POSITION -> {
                    when (widgetModelIsInProgress.second.status) {
                        Status.ERROR -> {
                            closeInfoWithProgressPhotoToast(
                                widgetModelIsInProgress.first.widgetType,
                                false,
                                widgetModelIsInProgress.second.message ?: ""
                            )
                            actionsViewModel.clearActionIsInProgress(
                                widgetModelIsInProgress.first
                            )
                        }
                        Status.SUCCESS -> {
                            when (widgetModelIsInProgress.second.data) {
                                true -> {
                                    showInfoWithProgressToast(
                                        widgetModelIsInProgress.first.widgetType,
                                        getString(R.string.sending_location)
                                    )
                                    sendPositionWidget = widgetModelIsInProgress.first
                                    sendPosition(widgetModelIsInProgress.first)
                                }
                                false -> {
                                    if (widgetModelIsInProgress.second.status == Status.SUCCESS &&
                                        widgetModelIsInProgress.second.data == false
                                    ) {
                                        closeInfoWithProgressPhotoToast(
                                            widgetModelIsInProgress.first.widgetType,
                                            true,
                                            getString(R.string.location_sent)
                                        )
                                        actionsViewModel.clearActionIsInProgress(
                                            widgetModelIsInProgress.first
                                        )
                                    }
                                }
                                else -> {}
                            }
                        }
                        else -> {
                        }
                    }
                }
                // The widget is remembered so that a dialog closed without a choice can still end
                // its progress.
                WidgetModel.Companion.WidgetType.STATUS -> {
                    when (widgetModelIsInProgress.second.status) {
                        Status.ERROR -> {
                            closeInfoWithProgressPhotoToast(
                                widgetModelIsInProgress.first.widgetType,
                                false,
                                widgetModelIsInProgress.second.message ?: ""
                            )
                            actionsViewModel.clearActionIsInProgress(
                                widgetModelIsInProgress.first
                            )
                        }
                        Status.SUCCESS -> {
                            when (widgetModelIsInProgress.second.data) {
                                true -> {
                                    statusWidget = widgetModelIsInProgress.first
                                    sendStatus(widgetModelIsInProgress.first)
                                }
                                false -> {
                                    closeInfoWithProgressPhotoToast(
                                        widgetModelIsInProgress.first.widgetType,
                                        true,
                                        getString(R.string.status_sent)
                                    )
                                    actionsViewModel.clearActionIsInProgress(
                                        widgetModelIsInProgress.first
                                    )
                                }
                                else -> {}
                            }
                        }
                        else -> {
                        }
                    }
                }
                // The state is set to success(false) right after opening, so a replay of the
                // latest value does not reopen the chat; false itself is ignored in this branch.
                WidgetModel.Companion.WidgetType.CHAT -> {
                    when (widgetModelIsInProgress.second.data) {
                        true -> {
                            openChat()
                            actionsViewModel.setActionIsInProgress(
                                widgetModelIsInProgress.first,
                                Result.success(false)
                            )
                        }
                        else -> {}
                    }
                }
                // SOS uses its own toast hook instead of the shared progress toast.
                WidgetModel.Companion.WidgetType.SEND_SOS -> {
                    when (widgetModelIsInProgress.second.status) {
                        Status.ERROR -> {
                            closeSosToast(
                                false,
                                widgetModelIsInProgress.second.message ?: ""
                            )
                            actionsViewModel.clearActionIsInProgress(
                                widgetModelIsInProgress.first
                            )
                        }
                        Status.SUCCESS -> {
                            when (widgetModelIsInProgress.second.data) {
                                true -> {
                                    sosWidget = widgetModelIsInProgress.first
                                    sendSos(widgetModelIsInProgress.first)
                                }
                                false -> {
                                    closeSosToast(true)
                                    actionsViewModel.clearActionIsInProgress(
                                        widgetModelIsInProgress.first
                                    )
                                }
                                else -> {}
                            }
                        }
                        else -> {
                        }
                    }
                }
                // Progress is cleared as soon as the picker opens. A cancelled pick reports again
                // through takeImage with imageWidget, and a picked image continues on the
                // send-image screen.
                WidgetModel.Companion.WidgetType.SEND_IMAGE -> {
                    when (widgetModelIsInProgress.second.status) {
                        Status.ERROR -> {
                            closeInfoWithProgressPhotoToast(
                                widgetModelIsInProgress.first.widgetType,
                                false,
                                widgetModelIsInProgress.second.message ?: ""
                            )
                            actionsViewModel.clearActionIsInProgress(
                                widgetModelIsInProgress.first
                            )
                        }
                        Status.SUCCESS -> {
                            when (widgetModelIsInProgress.second.data) {
                                true -> {
                                    imageWidget = widgetModelIsInProgress.first
                                    pickImage()
                                    actionsViewModel.clearActionIsInProgress(
                                        widgetModelIsInProgress.first
                                    )
                                }
                                false -> {
                                    closeInfoWithProgressPhotoToast(
                                        widgetModelIsInProgress.first.widgetType,
                                        true,
                                        getString(R.string.image_sent)
                                    )
                                    actionsViewModel.clearActionIsInProgress(
                                        widgetModelIsInProgress.first
                                    )
                                }
                                else -> {}
                            }
                        }
                        Status.LOADING -> {
                            showInfoWithProgressToast(
                                widgetModelIsInProgress.first.widgetType,
                                getString(R.string.sending_image)
                            )
                        }
                        else -> {
                            // nothing
                        }
                    }
                }
                // LOADING shows nothing here because the QR progress toast is shown when the
                // scanned content arrives.
                WidgetModel.Companion.WidgetType.SEND_QR -> {
                    when (widgetModelIsInProgress.second.status) {
                        Status.LOADING -> {
                            // nothing
                        }
                        Status.SUCCESS -> {
                            when (widgetModelIsInProgress.second.data) {
                                true -> {
                                    qrWidget = widgetModelIsInProgress.first
                                    sendQr(widgetModelIsInProgress.first)
                                }
                                false -> {
                                    closeInfoWithProgressPhotoToast(
                                        widgetModelIsInProgress.first.widgetType,
                                        true,
                                        getString(R.string.qr_sent)
                                    )
                                    actionsViewModel.clearActionIsInProgress(
                                        widgetModelIsInProgress.first
                                    )
                                }
                                else -> {
                                }
                            }
                        }
                        Status.ERROR -> {
                            closeInfoWithProgressPhotoToast(
                                widgetModelIsInProgress.first.widgetType,
                                false,
                                widgetModelIsInProgress.second.message ?: ""
                            )
                            actionsViewModel.clearActionIsInProgress(
                                widgetModelIsInProgress.first
                            )
                        }
                        else -> {
                        }
                    }
                }
                else -> {}
            }
        }
        // The pair holds the tapped widget and a flag. The value is reset to an UNDEFINED widget
        // at once, which falls into the else branch, so a replay on the next observe does nothing.
        // The captured parameter keeps the original widget for the code below.
        actionsViewModel.attentionClick.observe(viewLifecycleOwner) { widgetModelCall ->
            actionsViewModel.setAttentionClick(WidgetModel(WidgetModel.Companion.WidgetType.UNDEFINED), true)
            when (widgetModelCall.first.widgetType) {
                WidgetModel.Companion.WidgetType.SEND_SOS -> {
                    if (widgetModelCall.first.emergencyNumber.isNullOrEmpty()) {
                        showPermissionToast(listOf(permission.ACCESS_FINE_LOCATION), false)
                    } else {
                        showPermissionToast(
                            listOf(
                                permission.CALL_PHONE,
                                permission.ACCESS_FINE_LOCATION
                            ),
                            false
                        )
                    }
                }
                // Below Android 12 there is no runtime scan permission, so the Bluetooth check
                // runs directly. Otherwise a granted state proceeds, a first-time state asks, and
                // every other state only shows the toast.
                WidgetModel.Companion.WidgetType.BEACON -> {
                    if (PermissionHelper.getPermissionState(
                            requireActivity(),
                            permission.BLUETOOTH_SCAN
                        ) ==
                        PermissionState.PERMISSION_GRANTED ||
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    ) {
                        checkIsBluetoothOn()
                    } else if (PermissionHelper.getPermissionState(
                            requireActivity(),
                            permission.BLUETOOTH_SCAN
                        ) ==
                        PermissionState.FIRST_TIME_PERMISSION
                    ) {
                        checkBluetoothScanPermission()
                    } else {
                        showPermissionToast(listOf(permission.BLUETOOTH_SCAN), false)
                    }
                }
                // The checks run in a fixed order, and only the first permission that still needs
                // asking is shown before the flow stops; storage is requested only when all three
                // pass.
                WidgetModel.Companion.WidgetType.SEND_IMAGE -> {
                    if (PermissionHelper.isNeedToAskForPermission(
                            requireActivity(),
                            permission.ACCESS_FINE_LOCATION
                        )
                    ) {
                        showPermissionToast(listOf(permission.ACCESS_FINE_LOCATION), false)
                        return@observe
                    }

                    if (PermissionHelper.isNeedToAskForPermission(
                            requireActivity(),
                            permission.READ_EXTERNAL_STORAGE
                        )
                    ) {
                        showPermissionToast(listOf(permission.READ_EXTERNAL_STORAGE), false)
                        return@observe
                    }

                    if (PermissionHelper.isNeedToAskForPermission(
                            requireActivity(),
                            permission.READ_MEDIA_IMAGES
                        )
                    ) {
                        showPermissionToast(listOf(permission.READ_MEDIA_IMAGES), false)
                        return@observe
                    }

                    checkStoragePermission()
                }
                WidgetModel.Companion.WidgetType.SEND_QR -> {
                    // The permission toast appears only when the pair's flag is true.
                    if (widgetModelCall.second) {
                        showPermissionToast(
                            listOf(permission.CAMERA, permission.ACCESS_FINE_LOCATION),
                            false
                        )
                    }
                }
                WidgetModel.Companion.WidgetType.SEND_POSITION -> {
                    showPermissionToast(listOf(permission.ACCESS_FINE_LOCATION), false)
                }
                WidgetModel.Companion.WidgetType.SEND_PHOTO -> {
                    showPermissionToast(
                        listOf(permission.CAMERA, permission.ACCESS_FINE_LOCATION),
                        false
                    )
                }
                WidgetModel.Companion.WidgetType.STATUS -> {
                    showPermissionToast(listOf(permission.ACCESS_FINE_LOCATION), false)
                }
                WidgetModel.Companion.WidgetType.CHAT -> {
                    openChat()
                }
                else -> {}
            }
        }
    }

    /**
     * Only pickPhoto passes true for a remote command; every other caller passes false.
     */
    open fun showPermissionToast(permissions: List<String>, isRemotePhotoCommand: Boolean = false) {
    }

    open fun showInfoWithProgressToast(type: WidgetModel.Companion.WidgetType, label: String) {
    }
    open fun showInfoToast(label: String) {
    }

    /**
     * Called for every widget type except SOS, to end the progress toast with a success or failure
     * text; the text is the error message, or empty when there is none.
     */
    open fun closeInfoWithProgressPhotoToast(
        type: WidgetModel.Companion.WidgetType,
        isSuccess: Boolean,
        text: String = ""
    )
    {}

    /**
     * Ends the SOS progress. On success it is called without a text; on error it receives the
     * message, or empty when there is none.
     */
    open fun closeSosToast(isResultSuccess: Boolean, text: String = "") {}

    /**
     * Nothing happens when storage access is already granted. API 33 and above uses
     * READ_MEDIA_IMAGES and older versions use READ_EXTERNAL_STORAGE. The ask is recorded right
     * after launch, because launch only starts the dialog and returns at once.
     */
    private fun checkStoragePermission() {
        if (!haveStoragePermission(requireContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestMediaReadPermission.launch(listOf(Manifest.permission.READ_MEDIA_IMAGES).toTypedArray())
                PermissionHelper.setFirstTimeAskingPermission(
                    requireActivity(),
                    Manifest.permission.READ_MEDIA_IMAGES
                )
            } else {
                requestMediaReadPermission.launch(listOf(Manifest.permission.READ_EXTERNAL_STORAGE).toTypedArray())
                PermissionHelper.setFirstTimeAskingPermission(
                    requireActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            }
        }
    }

    /**
     * BLUETOOTH_SCAN exists only from API 31, so older versions request nothing here.
     */
    private fun checkBluetoothScanPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestBluetoothScanPermission.launch(Manifest.permission.BLUETOOTH_SCAN)
            PermissionHelper.setFirstTimeAskingPermission(
                requireActivity(),
                Manifest.permission.BLUETOOTH_SCAN
            )
        }
    }

    /**
     * From API 31, asking the user to turn Bluetooth on needs BLUETOOTH_CONNECT. Without it, the
     * permission is requested, and the callback calls enableBluetooth directly once it is granted.
     */
    private fun checkIsBluetoothOn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!PermissionHelper.isPermissionGranted(
                    requireActivity(),
                    Manifest.permission.BLUETOOTH_CONNECT
                )
            ) {
                requestPermissionForBeacon.launch(Manifest.permission.BLUETOOTH_CONNECT)
                return
            }
        }

        enableBluetooth()
    }

    /**
     * If the adapter is already on, nothing happens; otherwise the system dialog asks the user to
     * turn Bluetooth on.
     */
    private fun enableBluetooth() {
        val bluetoothManager = context?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter: BluetoothAdapter = bluetoothManager.adapter
        if (!bluetoothAdapter.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            requestEnableBluetooth.launch(enableBtIntent)
        }
    }

}
