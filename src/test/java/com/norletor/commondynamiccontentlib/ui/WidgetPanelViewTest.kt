/*
 * Covers WidgetPanelView as the running overlay shows it. A guest gets board widgets and a sign-in
 * prompt on the online tab. A signed-in user sees only templates the device supports and can
 * rename and delete them. Reattaching the panel doesn't double its filter rows or grid spacing,
 * and a grid cell's title takes its colours from XML attributes. Most tests start the overlay
 * service and read the panel it attached; gridItems leaves out empty cells, so assertions see only
 * real templates.
 */
package com.norletor.commondynamiccontentlib.ui

import android.content.ComponentName
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norletor.commondynamiccontentlib.R
import com.norletor.commondynamiccontentshared.models.WidgetCapability
import com.norletor.commondynamiccontentshared.models.WidgetSize
import com.norletor.commondynamiccontentshared.models.WidgetTemplate
import com.norletor.iqwidgetoverlay.application
import com.norletor.iqwidgetoverlay.registerStandIns
import com.norletor.iqwidgetoverlay.rows
import com.norletor.iqwidgetoverlay.startOverlayService
import com.norletor.iqwidgetoverlay.widgetPanelView
import com.norletor.iqwidgetoverlay.widgetpanel.ui.WidgetPanelUi
import com.norletor.iqwidgetoverlay.window
import com.norletor.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class WidgetPanelViewTest {
    private lateinit var standIns: StandIns

    @Before
    fun setUp() {
        standIns = registerStandIns()
    }

    @Test
    fun guestSeesBoardWidgetsAndTheOnlineTabSendsThemToSignIn() {
        startOverlayService()
        val panel = widgetPanelView
        // A guest's first tab is labelled Board widgets.
        assertEquals("Board widgets", panel.findViewById<Button>(R.id.localAccountWidgetButton).text.toString())

        panel.findViewById<View>(R.id.allOnlineWidgetsButton).performClick()
        ShadowLooper.idleMainLooper()
        // The online tab shows the sign-in container for a guest instead of a store list.
        assertEquals(View.VISIBLE, panel.findViewById<View>(R.id.signInViewContainer).visibility)

        panel.findViewById<View>(R.id.signInButton).performClick()
        // The sign-in button starts the main activity of the com.norletor.smartsignin package,
        // read from Robolectric's record of started activities.
        assertEquals(
            ComponentName("com.norletor.smartsignin", "com.norletor.smartsignin.activity.MainActivity"),
            shadowOf(application).nextStartedActivity.component
        )
    }

    @Test
    fun signedInUserSeesSupportedTemplatesAndRenamesAndDeletesThem() {
        // Set before the overlay starts, so the panel is built for a user other than 0, treated
        // here as signed in.
        ShadowProcess.setUid(10 * 100000 + 10001)
        listOf(
            template("t1", "org.example.widgets.timer", "Timer"),
            template("t2", "org.example.widgets.timer", "Timer 2"),
            template("t3", "org.example.widgets.dice", "Dice"),
            template("t4", "org.example.widgets.sketch", "Sketch Pad", "ink")
        ).forEach(standIns.dynamicContent::addTemplate)
        // Sketch Pad asks for the ink capability; the grid below shows the other three in stored
        // order and leaves it out.
        startOverlayService()
        val panel = widgetPanelView
        assertEquals(listOf("Timer", "Timer 2", "Dice"), gridItems(panel).map { it.title.toString() })

        panel.findViewById<View>(R.id.editListButton).performClick()
        ShadowLooper.idleMainLooper()
        val items = gridItems(panel)
        // In edit mode the two timer cells show a delete button and the dice cell doesn't.
        assertEquals(listOf(true, true, false), items.map { it.deleteButton.visibility == View.VISIBLE })
        // The rename is taken from the title view as focus leaves it, so the text is set between
        // requestFocus and clearFocus.
        items[2].editableTitleView.apply {
            requestFocus()
            setText("Dice game")
            clearFocus()
        }
        ShadowLooper.idleMainLooper()
        // Deletes Timer 2, the second filled cell.
        gridItems(panel)[1].deleteButton.performClick()
        ShadowLooper.idleMainLooper()

        // The stored list keeps Sketch Pad, which the grid never showed, and holds the new name
        // Dice game.
        assertEquals(listOf("Timer", "Dice game", "Sketch Pad"), standIns.dynamicContent.templates.map { it.name })
        assertEquals(listOf("Timer", "Dice game"), gridItems(panel).map { it.title.toString() })
    }

    @Test
    fun reattachedPanelHasEachFilterRowAndGridSpacingOnce() {
        startOverlayService()
        val panel = widgetPanelView
        // Removing and re-adding the same view runs its attach code a second time.
        window<WidgetPanelUi>().apply {
            removeView(panel)
            addView(panel)
        }
        ShadowLooper.idleMainLooper()

        val grades = panel.findViewById<ViewGroup>(R.id.all_grades_filters_list)
        // The "all grades" row, then one row a grade.
        assertEquals(1 + 15, grades.childCount)
        // After the reattach, the first grade row still ticks its checkbox when clicked.
        grades.getChildAt(1).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(grades.getChildAt(1).findViewById<CheckBox>(R.id.checkbox_filter).isChecked)
        // One decoration: a second attach doesn't add the spacing again.
        assertEquals(1, panel.findViewById<RecyclerView>(R.id.userWidgetsListView).itemDecorationCount)
    }

    @Test
    fun gridCellTitleTakesTheTextAndBackgroundColoursOfItsAttributes() {
        // textForeground is white and textBackground #FF202020, both given as colour strings.
        val attributes = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.textForeground, "#FFFFFFFF")
            .addAttribute(R.attr.textBackground, "#FF202020")
            .build()
        val title = WidgetGridItemView(application, attributes).findViewById<TextView>(R.id.widgetTitleView)
        // The title's text colour and its ColorDrawable background must be exactly those two
        // values.
        assertEquals(listOf(Color.WHITE, 0xFF202020.toInt()), listOf(title.currentTextColor, (title.background as ColorDrawable).color))
    }

    /**
     * The grid's filled cells.
     */
    private fun gridItems(panel: WidgetPanelView) =
        rows(panel, R.id.userWidgetsListView).filterIsInstance<WidgetGridItemView>().filterNot { it.empty }

    /**
     * Builds a template at version 1.0.0 with config {} and size 320 by 200; each capability name
     * becomes a WidgetCapability.
     */
    private fun template(id: String, widgetId: String, name: String, vararg capabilities: String) =
        WidgetTemplate(id, widgetId, "1.0.0", "{}", name, null, WidgetSize(320f, 200f), capabilities.map(::WidgetCapability))
}
