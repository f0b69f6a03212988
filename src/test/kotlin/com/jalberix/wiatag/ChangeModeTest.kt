/*
 * Robolectric tests of the tracking-mode screen. They cover which mode card shows as selected, the
 * custom summary texts, that a tapped mode is saved and logged, back navigation, and the custom
 * settings form. Each test launches MainActivity, optionally seeding the saved config first, and
 * opens the screen by tapping the tracking mode button.
 */
package com.jalberix.wiatag

import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.card.MaterialCardView
import com.jalberix.wiatag.data.Config
import com.jalberix.wiatag.data.CustomMode
import com.jalberix.wiatag.data.Filtration
import com.jalberix.wiatag.data.OperationMode
import com.jalberix.wiatag.data.Settings
import com.jalberix.wiatag.viewmodels.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ChangeModeTest {

    private fun openChangeMode(config: Config? = null): MainActivity {
        // Written before launch, because MainViewModel reads Settings only once, when it is
        // created.
        config?.let { Settings(RuntimeEnvironment.getApplication()).config = it }
        return launch().apply { click(R.id.tracking_mode_button) }
    }

    /**
     * A card counts as selected when its stroke color is system_blue. Returning the ids of all
     * such cards means a single-id result also proves the other cards are unselected.
     */
    private fun MainActivity.checkedCards() = listOf(R.id.standard_mode_card, R.id.lite_mode_card, R.id.custom_mode_card)
        .filter { requireViewById<MaterialCardView>(it).strokeColorStateList!!.defaultColor == getColor(R.color.system_blue) }

    private fun MainActivity.summary() = listOf(R.id.custom_mode_feature1_text, R.id.custom_mode_feature2_text,
        R.id.custom_mode_feature3_text).map { requireViewById<TextView>(it).text.toString() }

    @Test
    fun savedModeIsChecked() {
        // With no saved mode, standard shows as chosen; mode 1 maps to the lite card.
        assertEquals(listOf(R.id.standard_mode_card), openChangeMode().checkedCards())
        assertEquals(listOf(R.id.lite_mode_card), openChangeMode(Config(OperationMode(1))).checkedCards())
    }

    @Test
    fun customSummaryShowsPeriodsAndFilters() {
        val filters = Filtration(minTimeEnable = true, changeInCourseEnable = true)
        val activity = openChangeMode(Config(OperationMode(2, CustomMode(120, 90, filters))))
        assertEquals(listOf(R.id.custom_mode_card), activity.checkedCards())
        // 120 s shows as 2 min, 90 s stays in seconds, and the two enabled filters are listed in
        // field order.
        assertEquals(listOf("Data collection: 2 min", "Data sending: 90 sec", "Filtration: by min time, by change in course"),
            activity.summary())

        // Saving through the view model, not through Settings, is what updates the open screen,
        // and idle lets the observer run. 0 shows as 0 sec, 60 as 1 min, and no filters as
        // disabled.
        ViewModelProvider(activity)[MainViewModel::class.java].saveConfig(Config(OperationMode(2, CustomMode(0, 60))))
        idle()
        assertEquals(listOf("Data collection: 0 sec", "Data sending: 1 min", "Filtration: disabled"), activity.summary())
    }

    @Test
    fun tappedModeIsSavedAcrossRestart() {
        val activity = openChangeMode()
        activity.click(R.id.lite_mode_card)
        assertEquals(listOf(R.id.lite_mode_card), activity.checkedCards())
        // The log line says "light" for the lite card.
        assert(ShadowLog.getLogsForTag("WiaTag").any { it.msg == "event tracking_mode: mode=light" })

        // A fresh launch reads preferences again, which proves the choice was saved.
        assertEquals(listOf(R.id.lite_mode_card), openChangeMode().checkedCards())
    }

    @Test
    fun backArrowReturnsToMain() {
        val activity = openChangeMode()
        val toolbar = activity.requireViewById<Toolbar>(R.id.top_app_bar)
        (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }.performClick()
        idle()
        assertEquals(R.id.main_fragment, activity.destination())
    }

    @Test
    fun customSettingsAreSavedAndShown() {
        val activity = openChangeMode()
        activity.click(R.id.location_button)
        activity.requireViewById<EditText>(R.id.data_collection_timeout).setText("300")
        activity.requireViewById<EditText>(R.id.data_sending_timeout).setText("45")
        activity.requireViewById<CompoundButton>(R.id.max_accuracy).isChecked = true
        activity.click(R.id.save_button)
        // Saving pops back to the mode screen, whose summary reflects the new values: 300 s shows
        // as 5 min.
        assertEquals(R.id.change_mode_fragment, activity.destination())
        assertEquals(listOf("Data collection: 5 min", "Data sending: 45 sec", "Filtration: by max accuracy"), activity.summary())
        assertEquals(300L, Settings(activity).config.operationMode.custom.dataCollectionTimeout)
    }
}
