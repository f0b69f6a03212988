/*
 * Navigation directions from the tracking-mode screen: a single action with no arguments that
 * opens the custom mode settings, resolved by id in the nav graph.
 */
package com.jalberix.wiatag.presentation.screens.settings

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.jalberix.wiatag.R

/** change_mode_fragment's actions, in the shape Safe Args writes them. */
class ChangeModeFragmentDirections private constructor() {
    companion object {
        fun actionChangeModeFragmentToCustomModeSettingsFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_changeModeFragment_to_customModeSettingsFragment)
    }
}
