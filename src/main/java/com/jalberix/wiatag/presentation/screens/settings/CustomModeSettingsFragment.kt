/*
 * Form over the shared MainViewModel's config. It fills two period fields and five filter switches
 * from the custom mode. On save it writes them back into that same config object, saves it, and
 * navigates back.
 */
package com.jalberix.wiatag.presentation.screens.settings

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.jalberix.wiatag.R
import com.jalberix.wiatag.data.Filtration
import com.jalberix.wiatag.viewmodels.MainViewModel

/** Edits the custom mode's periods, in seconds, and its filters, and saves them into the config. */
class CustomModeSettingsFragment : Fragment(R.layout.fragment_custom_mode_settings) {
    private val mainViewModel: MainViewModel by activityViewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Requires credsAndConfig to be set, which MainViewModel does at creation. Edits mutate
        // this config instance in place, so the LiveData's current value changes even before
        // saveConfig runs.
        val config = mainViewModel.credsAndConfig.value!!.second
        val custom = config.operationMode.custom
        val collection = view.findViewById<EditText>(R.id.data_collection_timeout)!!
        val sending = view.findViewById<EditText>(R.id.data_sending_timeout)!!
        // The switch order must match the order of the Filtration constructor parameters used on
        // save.
        val filters = listOf(R.id.max_accuracy, R.id.min_time, R.id.min_distance, R.id.change_in_speed, R.id.change_in_course)
            .map { view.findViewById<CompoundButton>(it)!! }
        collection.setText(custom.dataCollectionTimeout.toString())
        sending.setText(custom.dataSendingTimeout.toString())
        with(custom.filtration) {
            listOf(maxAccuracyEnable, minTimeEnable, minDistanceEnable, changeInSpeedEnable, changeInCourseEnable)
                .forEachIndexed { i, enabled -> filters[i].isChecked = enabled }
        }
        view.findViewById<View>(R.id.save_button)!!.setOnClickListener {
            // Blank or non-numeric input saves as 0 instead of keeping the old value; "abc"
            // becomes 0.
            custom.dataCollectionTimeout = collection.text.toString().toLongOrNull() ?: 0
            custom.dataSendingTimeout = sending.text.toString().toLongOrNull() ?: 0
            val on = filters.map { it.isChecked }
            custom.filtration = Filtration(on[0], on[1], on[2], on[3], on[4])
            mainViewModel.saveConfig(config)
            findNavController().popBackStack()
        }
    }
}
