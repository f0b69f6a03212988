/*
 * Main screen that turns each configured widget into a button and routes taps into
 * ActionsViewModel states, which BaseActionsFragment reads. The overrides below supply the UI
 * hooks the base declares: toasts, the SOS confirmation, the status dialog, the QR scanner and the
 * chat box. The button list is rebuilt whenever credsAndConfig changes. Chat results are shown
 * once and then cleared.
 */
package com.jalberix.wiatag.presentation.screens.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.findNavController
import com.jalberix.wiatag.R
import com.jalberix.wiatag.domain.core.Result
import com.jalberix.wiatag.domain.core.Status
import com.jalberix.wiatag.presentation.screens.actions.BaseActionsFragment
import com.jalberix.wiatag.presentation.screens.main.WidgetModel.Companion.WidgetType
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/** The main screen: a button per widget of the saved config, and the way to the tracking-mode screen. */
class MainFragment : BaseActionsFragment() {

    /**
     * Registered as a field, before the fragment is created, as the activity result API requires.
     * The scanned text, or null when the scan is cancelled, is stored on the current back stack
     * entry's saved state under "QrReaderFragment".
     */
    private val readQr = registerForActivityResult(ScanContract()) { result ->
        findNavController().currentBackStackEntry?.savedStateHandle?.set("QrReaderFragment", result.contents)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The base's returned view is dropped; the call remains for whatever setup the base does.
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_main, container, false)
        view.findViewById<View>(R.id.tracking_mode_button)!!.setOnClickListener {
            findNavController().navigate(R.id.change_mode_fragment)
        }
        val widgets = view.findViewById<LinearLayout>(R.id.widgets)!!
        // Destructures the pair and ignores the credentials. All buttons are removed first, so a
        // config change redraws the list instead of appending to it.
        mainViewModel.credsAndConfig.observe(viewLifecycleOwner) { (_, config) ->
            widgets.removeAllViews()
            config.widgets.forEach { widget ->
                widgets.addView(Button(requireContext()).apply {
                    text = widget.name
                    setOnClickListener { startAction(widget) }
                    // A long press raises an attention click for any widget type. Returning true
                    // consumes the press, so no normal click follows it.
                    setOnLongClickListener { actionsViewModel.setAttentionClick(widget, true); true }
                })
            }
        }
        // Only finished sends are shown. Loading and null states return early, so the reset below
        // runs once per result.
        actionsViewModel.chatState.observe(viewLifecycleOwner) { chat ->
            when (chat?.second?.status) {
                Status.SUCCESS -> showInfoToast(getString(R.string.message_sent))
                Status.ERROR -> showInfoToast(chat.second.message ?: "")
                else -> return@observe
            }
            // Clearing to null stops the toast from repeating when the view is recreated and the
            // observer receives the last value again.
            actionsViewModel.chatState.value = null
        }
        return view
    }

    /**
     * Photo widgets start the local (non-remote) photo flow and beacons raise an attention click.
     * Every other type is marked in progress with SUCCESS(true).
     */
    private fun startAction(widget: WidgetModel) = when (widget.widgetType) {
        WidgetType.SEND_PHOTO -> actionsViewModel.setTakePhotoActionState(Result.success(true), false)
        WidgetType.BEACON -> actionsViewModel.setAttentionClick(widget, true)
        else -> actionsViewModel.setActionIsInProgress(widget, Result.success(true))
    }

    private fun toast(text: String) = Toast.makeText(requireContext(), text, Toast.LENGTH_LONG).show()

    /**
     * Shows only the last dotted segment of each permission, so android.permission.CAMERA appears
     * as CAMERA.
     */
    override fun showPermissionToast(permissions: List<String>, isRemotePhotoCommand: Boolean) =
        toast(getString(R.string.permission_needed, permissions.joinToString { it.substringAfterLast('.') }))

    override fun showInfoWithProgressToast(type: WidgetType, label: String) = toast(label)

    override fun showInfoToast(label: String) = toast(label)

    /**
     * An empty text means there is nothing to report, so no toast is shown.
     */
    override fun closeInfoWithProgressPhotoToast(type: WidgetType, isSuccess: Boolean, text: String) {
        if (text.isNotEmpty()) toast(text)
    }

    override fun closeSosToast(isResultSuccess: Boolean, text: String) =
        toast(if (isResultSuccess) getString(R.string.sos_sent) else text)

    /**
     * The dialog waits for a button: OK passes true and Cancel passes false. Dismissing it any
     * other way never calls func.
     */
    override fun startSosTimer(func: (isConfirm: Boolean) -> Unit) {
        AlertDialog.Builder(requireContext()).setMessage(R.string.sos_confirm)
            .setPositiveButton(android.R.string.ok) { _, _ -> func(true) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> func(false) }
            .show()
    }

    /**
     * StatusFragmentDialog reads the widget from the "widget" argument key, so that key must stay
     * the same on both sides.
     */
    override fun navigateToStatus(widgetModel: WidgetModel) =
        findNavController().navigate(R.id.status_dialog, Bundle().apply { putSerializable("widget", widgetModel) })

    /**
     * Launches the scanner with default options; the result arrives in readQr.
     */
    override fun navigateToQr() = readQr.launch(ScanOptions())

    /**
     * Sends only on the positive button, and the typed text may be empty.
     */
    override fun openChat() {
        val text = EditText(requireContext())
        AlertDialog.Builder(requireContext()).setTitle(R.string.chat).setView(text)
            .setPositiveButton(R.string.send) { _, _ -> actionsViewModel.sendChat(text.text.toString()) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
