/*
 * Binding for fragment_change_mode. It finds each view once, at construction, and exposes it as a
 * public field: the toolbar, a card and a selection circle for each mode (standard, lite, custom),
 * three feature texts for the custom mode summary, and the location button. It declares no
 * variables, so nothing is observed, set or rebound.
 */
package com.jalberix.wiatag.databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.card.MaterialCardView
import com.jalberix.wiatag.R

/** The binding of fragment_change_mode, as the data-binding compiler would write it: views only, no variables. */
class FragmentChangeModeBinding(bindingComponent: DataBindingComponent?, root: View) :
    ViewDataBinding(bindingComponent, root, 0) {
    /**
     * Each lookup is forced non-null, so a layout that lacks any of these ids throws here at
     * construction rather than later inside the fragment.
     */
    @JvmField val topAppBar: MaterialToolbar = root.findViewById(R.id.top_app_bar)!!
    @JvmField val standardModeCard: MaterialCardView = root.findViewById(R.id.standard_mode_card)!!
    @JvmField val standardModeCircle: ImageView = root.findViewById(R.id.standard_mode_circle)!!
    @JvmField val liteModeCard: MaterialCardView = root.findViewById(R.id.lite_mode_card)!!
    @JvmField val liteModeCircle: ImageView = root.findViewById(R.id.lite_mode_circle)!!
    @JvmField val customModeCard: MaterialCardView = root.findViewById(R.id.custom_mode_card)!!
    @JvmField val customModeCircle: ImageView = root.findViewById(R.id.custom_mode_circle)!!
    @JvmField val customModeFeature1Text: TextView = root.findViewById(R.id.custom_mode_feature1_text)!!
    @JvmField val customModeFeature2Text: TextView = root.findViewById(R.id.custom_mode_feature2_text)!!
    @JvmField val customModeFeature3Text: TextView = root.findViewById(R.id.custom_mode_feature3_text)!!
    @JvmField val locationButton: Button = root.findViewById(R.id.location_button)!!

    /**
     * No observable fields are tracked, so every change report is ignored and no rebinding is ever
     * scheduled.
     */
    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false
    override fun setVariable(variableId: Int, value: Any?) = false
    override fun executeBindings() {}
    override fun invalidateAll() {}
    override fun hasPendingBindings() = false
}
