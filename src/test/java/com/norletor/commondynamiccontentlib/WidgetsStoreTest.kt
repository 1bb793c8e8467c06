/*
 * Drives WidgetsStore and the online tab of WidgetPanelView against standIns.contentServices. The
 * tests cover the list's order, the grade and subject filters, installing the latest version on
 * click, the offline banner, how failed searches are told apart, and that a finished search isn't
 * sent again. Search results arrive asynchronously, so each test idles the main looper two seconds
 * ahead and then waits on a status or a row count. setUp gives the process a uid outside user 0,
 * which these tests treat as a signed-in user, so the online tab lists widgets instead of asking
 * for sign-in.
 */
package com.norletor.commondynamiccontentlib

import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.norletor.commondynamiccontentlib.ui.WidgetPanelView
import com.norletor.commondynamiccontentshared.models.WidgetCapability
import com.norletor.commondynamiccontentshared.models.WidgetSize
import com.norletor.commondynamiccontentshared.models.WidgetTemplate
import com.norletor.iqwidgetoverlay.application
import com.norletor.iqwidgetoverlay.registerStandIns
import com.norletor.iqwidgetoverlay.rows
import com.norletor.iqwidgetoverlay.waitUntil
import com.norletor.stubs.ContentServicesServer
import com.norletor.stubs.StandIns
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class WidgetsStoreTest {
    private lateinit var standIns: StandIns
    /**
     * SupervisorJob keeps one failed search from cancelling the scope and with it the other
     * store's search; Dispatchers.Main runs on the idled main looper.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @Before
    fun setUp() {
        standIns = registerStandIns()
        ShadowProcess.setUid(10 * 100000 + 10001)
    }

    @After
    fun tearDown() = scope.cancel()

    @Test
    fun storeListsSupportedWidgetsSortedFiltersThemAndInstallsTheLatestVersion() {
        val placed = mutableListOf<WidgetTemplate>()
        val panel = attachPanel().apply { onWidgetTemplateClick = { placed += it } }
        panel.findViewById<View>(R.id.allOnlineWidgetsButton).performClick()
        // Moves the main looper's clock two seconds, so work the search posted with a delay inside
        // that span runs.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // Both the three requests and the four rows must be in, or the click below could find a
        // list still filling.
        waitUntil { standIns.contentServices.requests.size == 3 && onlineItems(panel).size == 4 }

        onlineItems(panel).single { title(it) == "Timer" }.performClick()
        waitUntil { placed.isNotEmpty() }
        // The click installs 1.2.0, the latest timer version, and the template handed to
        // onWidgetTemplateClick is built from it with config {} and size 320 by 200.
        assertEquals(listOf("org.example.widgets.timer" to "1.2.0"), standIns.dynamicContent.installed.map { it.id to it.widgetVersion })
        assertEquals(
            WidgetTemplate("invalid_template_id", "org.example.widgets.timer", "1.2.0", "{}", "Timer", null, WidgetSize(320f, 200f), emptyList()),
            placed.single()
        )
        // Dice, World Clock, Plant Cells, Timer is not alphabetical, so the order comes from the
        // store's sort rather than the titles.
        assertEquals(listOf("Dice", "World Clock", "Plant Cells", "Timer"), onlineItems(panel).map(::title))

        // Grade 1 keeps Dice and Timer; the subject Other then keeps only Dice, so the two filters
        // narrow together.
        clickFilter(panel, R.id.all_grades_filters_list, "Grade 1")
        assertEquals(listOf("Dice", "Timer"), onlineItems(panel).map(::title))
        clickFilter(panel, R.id.all_subjects_filters_list, "Other")
        assertEquals(listOf("Dice"), onlineItems(panel).map(::title))
    }

    @Test
    fun offlineStoreShowsTheInternetBanner() {
        // With the network off, the tab shows the error view and its need-internet message rather
        // than a list.
        standIns.setOnline(false)
        val panel = attachPanel()
        panel.findViewById<View>(R.id.allOnlineWidgetsButton).performClick()
        ShadowLooper.idleMainLooper()

        assertEquals(View.VISIBLE, panel.findViewById<View>(R.id.errorView).visibility)
        assertEquals(application.getString(R.string.need_internet_connection), panel.findViewById<TextView>(R.id.errorOnlineMessage).text.toString())
    }

    @Test
    fun failedSearchesReportRejectedAndUnreachableServersApart() {
        // A server that expects another user's token answers 401.
        val otherServer = ContentServicesServer(standIns.catalogue) { "another-token" }
        // Each store is built just after its url is set, pointing rejected at the server wanting
        // another token and unreachable at a .invalid host, which never resolves.
        standIns.regionProvider.urls["cs"] = otherServer.baseUrl
        val rejected = store()
        standIns.regionProvider.urls["cs"] = "http://widgets.invalid/"
        val unreachable = store()

        rejected.search("")
        unreachable.search("")
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // Waits until both searches have left SEARCHING, whatever status each ends in.
        waitUntil(30_000) { listOf(rejected, unreachable).none { it.searchStatus.value == SearchStatus.SEARCHING } }

        // One request only: the 401 was not retried.
        assertEquals(listOf("/widgets?apiVersion=1.0.0"), otherServer.requests)
        // A rejected request maps to UNKNOWN_ERROR, an unresolvable host to NETWORK_ERROR.
        assertEquals(SearchStatus.UNKNOWN_ERROR, rejected.searchStatus.value)
        assertEquals(SearchStatus.NETWORK_ERROR, unreachable.searchStatus.value)
    }

    @Test
    fun finishedSearchIsNotRepeatedForTheSameFilter() {
        val store = store()
        search(store, "")
        // Request count after the first finished search, the baseline for the check below.
        val asked = standIns.contentServices.requests.size

        // The same empty filter again is READY at once, without idling, because no new search is
        // sent.
        store.search("")
        assertEquals(SearchStatus.READY, store.searchStatus.value)
        search(store, "dIC")
        // Matching ignores case: dIC finds Dice.
        assertEquals(listOf("Dice"), store.filteredResults.value.map { it.name })
        // The repeated empty filter and dIC together cost three requests, the same as one fresh
        // search.
        assertEquals(asked + 3, standIns.contentServices.requests.size)
    }

    /**
     * Every store starts with an empty capability list.
     */
    private fun store() = WidgetsStore(application, scope, MutableStateFlow(emptyList<WidgetCapability>()))

    private fun search(store: WidgetsStore, filter: String) {
        store.search(filter)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        waitUntil { store.searchStatus.value == SearchStatus.READY }
    }

    private fun attachPanel(): WidgetPanelView = WidgetPanelView(application).also {
        // Adding the panel to the WindowManager attaches it, so the setup it does on attach runs;
        // 840 by 1200 gives the lists room to lay out rows.
        application.getSystemService(WindowManager::class.java).addView(it, WindowManager.LayoutParams(840, 1200))
        ShadowLooper.idleMainLooper()
    }

    private fun onlineItems(panel: WidgetPanelView) = rows(panel, R.id.onlineWidgetsListView)

    private fun title(item: View) = item.findViewById<TextView>(R.id.widget_title).text.toString()

    /**
     * Finds the row whose label text equals label; single fails if none or several match, and the
     * idle lets the list refresh.
     */
    private fun clickFilter(panel: WidgetPanelView, listId: Int, label: String) {
        val list = panel.findViewById<ViewGroup>(listId)
        (0 until list.childCount).map(list::getChildAt)
            .single { it.findViewById<TextView>(R.id.label_filter)?.text?.toString() == label }.performClick()
        ShadowLooper.idleMainLooper()
    }
}
