/*
 * Shows the three tracking-mode cards (standard, lite, custom) and highlights the one that matches
 * the current configuration. It observes mainViewModel.credsAndConfig, and on each emission it
 * resets every card with clearViews, checks the card for the stored mode number and fills the
 * custom card's lines with the collection period, the sending period and the filtration rules.
 * Tapping a card moves the highlight at once, passes the mode number to setTrackingMode and posts
 * an analytics event. Because clearViews always runs before setChecked, only one card stays
 * highlighted.
 */
package com.jalberix.wiatag.presentation.screens.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.navigation.fragment.findNavController
import com.google.android.material.card.MaterialCardView
import com.jalberix.wiatag.R
import com.jalberix.wiatag.databinding.FragmentChangeModeBinding
import com.jalberix.wiatag.presentation.screens.actions.BaseActionsFragment
import com.jalberix.wiatag.utils.getColorFromResource
import java.util.Locale

class ChangeModeFragment : BaseActionsFragment() {

    /**
     * Assigned only after setListeners has run; the listeners and the observer use the local
     * binding they were given, not this field.
     */
    lateinit var binding: FragmentChangeModeBinding

    /**
     * Joins the non-empty strings with ", " and skips empty entries, so ["a", "", "b"] gives "a,
     * b" and a list of only empty strings gives "".
     */
    private fun addCommas(list: List<String>): String {
        var result = ""
        list.forEach { str ->
            if (str.isNotEmpty()) {
                result += "$str, "
            }
        }
        // Removes the separator left after the last kept entry, so there is never a trailing
        // comma.
        if (result.takeLast(2) == ", ") {
            result = result.dropLast(2)
        }
        return result
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        requireActivity().window.statusBarColor = getColorFromResource(
            requireActivity(), R.color.background_secondary)
        val binding: FragmentChangeModeBinding = DataBindingUtil.inflate(
            inflater, R.layout.fragment_change_mode, container, false
        )
        setListeners(binding)
        this.binding = binding

        // The observer is bound to viewLifecycleOwner, so it stops when the view is destroyed and
        // is registered again each time the view is recreated.
        mainViewModel.credsAndConfig.observe(viewLifecycleOwner, { credAndConf ->
            clearViews(binding)
            // A missing config or operation mode falls back to 0, which checks the standard card.
            // Any number outside 0..2 leaves all three cards cleared.
            when (credAndConf.second?.operationMode?.mode ?: 0) {
                0 -> setChecked(binding.standardModeCard, binding.standardModeCircle)
                1 -> setChecked(binding.liteModeCard, binding.liteModeCircle)
                2 -> setChecked(binding.customModeCard, binding.customModeCircle)
            }

            // Without custom settings both periods are 0, which formatTime and getTimeUnitString
            // show as zero seconds.
            val dataCollectionPeriod = credAndConf.second?.operationMode?.custom?.dataCollectionTimeout ?: 0L
            val dataSendingPeriod = credAndConf.second?.operationMode?.custom?.dataSendingTimeout ?: 0L

            val feature1Text = "${context?.getString(R.string.data_collection)}: " +
                    "${formatTime(dataCollectionPeriod)} ${getTimeUnitString(dataCollectionPeriod)}"
            val feature2Text = "${context?.getString(R.string.data_sending)}: " +
                    "${formatTime(dataSendingPeriod)} ${getTimeUnitString(dataSendingPeriod)}"
            binding.customModeCard.apply {
                binding.customModeFeature1Text.text = feature1Text
                binding.customModeFeature2Text.text = feature2Text

                // When filtration is null, the third feature line is not updated and keeps its
                // previous text.
                credAndConf.second?.operationMode?.custom?.filtration.let {
                    if (it != null) {
                        // Lists the lowercased label of each enabled rule in a fixed order, so max
                        // accuracy plus min distance gives those two labels separated by a comma.
                        // When no rule is enabled, it shows the lowercased "filtration disabled"
                        // text instead.
                        binding.customModeFeature3Text.text =
                            "${context.getString(R.string.filtration)}: ${
                                if (it.maxAccuracyEnable ||
                                    it.minTimeEnable ||
                                    it.minDistanceEnable ||
                                    it.changeInSpeedEnable ||
                                    it.changeInCourseEnable
                                ) {
                                    addCommas(
                                        listOf(
                                            if (it.maxAccuracyEnable) context.getString(R.string.by_max_accuracy)
                                                .lowercase(Locale.getDefault()) else "",
                                            if (it.minTimeEnable) context.getString(R.string.by_min_time)
                                                .lowercase(Locale.getDefault()) else "",
                                            if (it.minDistanceEnable) context.getString(R.string.by_min_distance)
                                                .lowercase(Locale.getDefault()) else "",
                                            if (it.changeInSpeedEnable) context.getString(R.string.by_change_in_speed)
                                                .lowercase(Locale.getDefault()) else "",
                                            if (it.changeInCourseEnable) context.getString(R.string.by_change_in_course)
                                                .lowercase(Locale.getDefault()) else ""
                                        )
                                    )
                                } else {
                                    context.getString(R.string.filtration_disabled).lowercase(Locale.getDefault())
                                }
                            }"
                    }
                }
            }
        })

        setHasOptionsMenu(true)
        return binding.root
    }

    /**
     * Whole minutes are shown in minutes and anything else in seconds, so 120 gives 2, 90 stays 90
     * and 0 gives 0. It must agree with getTimeUnitString, which picks the unit by the same test.
     */
    private fun formatTime(time: Long): Long {
        return if ((time % 60) == 0L) {
            time / 60
        } else {
            time
        }
    }

    private fun getTimeUnitString(time: Long): String {
        return when {
            // Zero is checked first so it gets the seconds unit, even though 0 % 60 is also 0. For
            // example, 120 gets minutes and 90 gets seconds.
            time == 0L -> getString(R.string.sec)
            time % 60 == 0L -> getString(R.string.min)
            else -> getString(R.string.sec)
        }
    }

    private fun setListeners(binding: FragmentChangeModeBinding) {
        binding.topAppBar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        binding.apply {
            // The card is restyled locally, without waiting for the observer. The numbers 1, 0 and
            // 2 match the when mapping in onCreateView.
            liteModeCard.setOnClickListener {
                clearViews(binding)
                setChecked(liteModeCard, liteModeCircle)
                mainViewModel.setTrackingMode(1)
                analytics.postEvent("tracking_mode", "mode", "light")
            }
            standardModeCard.setOnClickListener {
                clearViews(binding)
                setChecked(standardModeCard, standardModeCircle)
                mainViewModel.setTrackingMode(0)
                analytics.postEvent("tracking_mode", "mode", "standard")
            }
            customModeCard.setOnClickListener {
                clearViews(binding)
                setChecked(customModeCard, customModeCircle)
                mainViewModel.setTrackingMode(2)
                analytics.postEvent("tracking_mode", "mode", "custom")
            }

            // Opens the custom-mode settings screen through the generated navigation directions.
            locationButton.setOnClickListener {
                findNavController().navigate(
                    ChangeModeFragmentDirections.actionChangeModeFragmentToCustomModeSettingsFragment())
            }
        }
    }

    /**
     * Tints the card light blue, gives it a blue stroke and shows the checked icon. It does not
     * touch the other cards, so callers call clearViews first.
     */
    private fun setChecked(cardView: MaterialCardView, checkbox: ImageView) {
        cardView.setCardForegroundColor(ContextCompat.getColorStateList(requireContext(),
            R.color.system_blue_8_percent))
        cardView.setStrokeColor(ContextCompat.getColorStateList(requireContext(), R.color.system_blue))
        checkbox.setImageDrawable(ContextCompat.getDrawable(requireContext(),
            R.drawable.rounded_checkbox_checked_blue))
        cardView.invalidate()
    }

    /**
     * Resets only the card's foreground and stroke; the circle icon is reset separately in
     * clearViews.
     */
    private fun setUnchecked(cardView: MaterialCardView) {
        cardView.setCardForegroundColor(ContextCompat.getColorStateList(requireContext(),
            android.R.color.transparent))
        cardView.setStrokeColor(ContextCompat.getColorStateList(requireContext(), R.color.separator))
        cardView.invalidate()
    }

    /**
     * Returns all three cards and their circle icons to the unchecked look before a single card is
     * checked again.
     */
    private fun clearViews(binding: FragmentChangeModeBinding) {
        setUnchecked(binding.liteModeCard)
        binding.liteModeCircle.setImageDrawable(
            ContextCompat.getDrawable(requireContext(), R.drawable.rounded_checkbox_unchecked))
        setUnchecked(binding.standardModeCard)
        binding.standardModeCircle.setImageDrawable(
            ContextCompat.getDrawable(requireContext(), R.drawable.rounded_checkbox_unchecked))
        setUnchecked(binding.customModeCard)
        binding.customModeCircle.setImageDrawable(
            ContextCompat.getDrawable(requireContext(), R.drawable.rounded_checkbox_unchecked))
    }
}
