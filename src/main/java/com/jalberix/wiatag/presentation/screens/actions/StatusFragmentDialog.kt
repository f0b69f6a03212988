package com.jalberix.wiatag.presentation.screens.actions

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.findNavController
import com.jalberix.wiatag.R
import com.jalberix.wiatag.presentation.screens.main.WidgetModel

/**
 * Lists the statuses with the widget's selected one checked. A choice hands the widget back with
 * that status to main_fragment under "StatusFragmentDialog", a cancel hands back null.
 */
class StatusFragmentDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val widget = requireArguments().getSerializable("widget") as WidgetModel
        val statuses = resources.getStringArray(R.array.statuses)
        return AlertDialog.Builder(requireContext()).setTitle(widget.name)
            .setSingleChoiceItems(statuses, statuses.indexOf(widget.selectedStatusName)) { _, which ->
                widget.selectedStatusName = statuses[which]
                handBack(widget)
                dismiss()
            }
            .create()
    }

    override fun onCancel(dialog: DialogInterface) = handBack(null)

    private fun handBack(widget: WidgetModel?) =
        findNavController().getBackStackEntry(R.id.main_fragment).savedStateHandle.set("StatusFragmentDialog", widget)
}
