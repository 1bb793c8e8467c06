/*
 * Backs a widget panel that moves between four interaction modes. Local modes show the signed-in
 * user's widget list, filtered to what the host's capabilities support. Online modes hand search
 * and filtering to the widget store. The public widgets StateFlow is shared state: the list
 * observer writes it, transitions and loss of network clear it. The observer job is stopped before
 * each mode change and restarted only for the local modes. Grade and subject toggles are held as
 * selection maps, and each change sends the currently selected filters to the store.
 */
package com.norletor.commondynamiccontentlib.viewmodels

import android.util.Log
import androidx.lifecycle.ViewModel
import com.norletor.commondynamiccontentlib.R
import com.norletor.commondynamiccontentlib.TemplateUpdate
import com.norletor.commondynamiccontentlib.WidgetsStore
import com.norletor.commondynamiccontentlib.WidgetsUser
import com.norletor.commondynamiccontentlib.models.Filter
import com.norletor.commondynamiccontentlib.models.WidgetOnlineModel
import com.norletor.commondynamiccontentlib.utils.NetworkStatus
import com.norletor.commondynamiccontentshared.models.WidgetCapability
import com.norletor.commondynamiccontentshared.models.WidgetManifest
import com.norletor.commondynamiccontentshared.models.WidgetTemplate
import com.norletor.commondynamiccontentshared.models.isSupportedByHostCapabilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Every coroutine here, including deletes, updates and both flow collections, runs in the injected
 * scope and not in viewModelScope.
 */
@ExperimentalCoroutinesApi
class WidgetPanelViewModel(
    private val scope: CoroutineScope,
    private val widgetsUser: WidgetsUser,
    val widgetsStore: WidgetsStore,
    private val capabilitiesFlow: Flow<List<WidgetCapability>>,
    smartIdUserClient: SmartIdUserClient,
    isSearchStoreEnabled: Boolean,
    private val startSignIn: () -> Unit,
    networkStatus: NetworkStatus
) : ViewModel() {

    /**
     * Ordered from pre-kindergarten to post-secondary. Each entry pairs a string resource with an
     * integer that rises from 0 to 14 in list order.
     */
    val gradeFilters = listOf(
        Filter(R.string.pre_kindergarten, 0),
        Filter(R.string.kindergarten, 1),
        Filter(R.string.grade_1, 2),
        Filter(R.string.grade_2, 3),
        Filter(R.string.grade_3, 4),
        Filter(R.string.grade_4, 5),
        Filter(R.string.grade_5, 6),
        Filter(R.string.grade_6, 7),
        Filter(R.string.grade_7, 8),
        Filter(R.string.grade_8, 9),
        Filter(R.string.grade_9, 10),
        Filter(R.string.grade_10, 11),
        Filter(R.string.grade_11, 12),
        Filter(R.string.grade_12, 13),
        Filter(R.string.post_secondary, 14),
    )
    /**
     * Built from a string resource only. These instances are the keys of subjectFiltersFlow, so
     * lookups depend on Filter equality.
     */
    val subjectFilters = listOf(
        Filter(R.string.arts_and_music),
        Filter(R.string.foreign_languages_and_culture),
        Filter(R.string.english_language_arts),
        Filter(R.string.health_pe_and_sel),
        Filter(R.string.language_arts),
        Filter(R.string.library_and_media),
        Filter(R.string.mathematics),
        Filter(R.string.other),
        Filter(R.string.science),
        Filter(R.string.social_studies),
        Filter(R.string.technology_and_coding),
    )

    /**
     * Written by the list observer with capability-filtered widgets, and reset to empty by
     * clearWidgetsObserver and when the network drops.
     */
    val widgets = MutableStateFlow<List<WidgetTemplate>>(emptyList())
    val interactionMode = MutableStateFlow(EPanelInteractionMode.BOARD_WIDGETS)
    val widgetListEditMode = MutableStateFlow(false)
    /**
     * Maps every grade filter to its selected flag, all false at start. Each change publishes a
     * new map so the StateFlow sees a changed value and emits.
     */
    val gradeFiltersFlow = MutableStateFlow(gradeFilters.associateWith { false })
    val subjectFiltersFlow = MutableStateFlow(subjectFilters.associateWith { false })
    val isGradesListsOpened = MutableStateFlow(false)
    val isSubjectsListsOpened = MutableStateFlow(false)

    private var widgetsListObserverJob: Job? = null
    /**
     * Allows only one delete at a time; further requests are ignored until the running delete
     * resumes.
     */
    private var isDeleting = false
    /**
     * Holds the last search text so a reconnect can repeat that search.
     */
    private var currentFilter = ""

    val onlineWidgetListStatus: Flow<Boolean> = networkStatus.isNetworkConnected

    // iniciamos every time en board widgets
    init {
        interactionMode.value = EPanelInteractionMode.BOARD_WIDGETS

        // Guests start in the board modes and signed-in users in the user modes. No handle method
        // moves between these two pairs.
        if (smartIdUserClient.isGuestUser()) {
            // Si es guest inicialmente ya está en el estado guest correcto
            transitionToBoardWidgets()
        } else {
            // Estado usuario, a ver los online
            transitionToUserWidgets()

            if (isSearchStoreEnabled) {
                // Each connectivity value either reruns the remembered search or stops the store
                // search and empties the list. This runs no matter which mode is current.
                networkStatus.isNetworkConnected.onEach { connected ->
                    if (connected) {
                        searchOnline(currentFilter)
                    } else {
                        scope.launch {
                            widgetsStore.stopSearch()
                        }
                        this.widgets.value = listOf()
                    }
                }.launchIn(scope)
            }
        }

        // A transition above has already started an observer. Calling this again cancels that job
        // and starts a new one, so only one collector is left.
        observeGuestOrUserWidgets()
    }

    /**
     * Only the list observer job is cancelled here.
     */
    override fun onCleared() {
        clearWidgetsObserver()
        super.onCleared()
    }

    // Determina si se muestra una vista de paneles locales (widgets de board o del usuario), o las
    // vistas con widgets online (los propios de la plataforma o widgets del Widget Store).
    val isLocalWidgetsPanelVisible: Boolean get() {
        // Read from the current mode on each access, so it does not notify anyone when the mode
        // changes.
        val mode = interactionMode.value
        return mode == EPanelInteractionMode.BOARD_WIDGETS ||
                mode == EPanelInteractionMode.USER_WIDGETS
    }

    /**
     * Steps back within a pair: from the login prompt to board widgets, and from all online
     * widgets to user widgets. Any other mode does nothing.
     */
    fun handleUserWidgets() {
        when (interactionMode.value) {
            EPanelInteractionMode.BOARD_PROMPT_LOGIN -> transitionToBoardWidgets()

            EPanelInteractionMode.ALL_ONLINE_WIDGETS -> transitionToUserWidgets()

            else -> Unit
        }
    }

    /**
     * Steps forward within a pair: from board widgets to the login prompt, and from user widgets
     * to all online widgets.
     */
    fun handleAllOnlineWidgets() {
        when (interactionMode.value) {
            EPanelInteractionMode.BOARD_WIDGETS -> transitionToBoardPromptLogin()
            EPanelInteractionMode.USER_WIDGETS -> transitionToAllOnlineWidgets()
            else -> Unit
        }
    }

    fun handleEditListClicked() {
        widgetListEditMode.value = !widgetListEditMode.value
    }

    fun handleGoToSignin() {
        startSignIn()
    }

    /**
     * Acts only in the user and all-online modes. onEditing(true) is reported before the launch
     * and onEditing(false) after the delete returns. The log line below runs even when the request
     * is skipped.
     */
    fun deleteTemplate(templateId: String, onEditing: (editing: Boolean) -> Unit) {
        if (!isDeleting && (interactionMode.value == EPanelInteractionMode.USER_WIDGETS ||
                    interactionMode.value == EPanelInteractionMode.ALL_ONLINE_WIDGETS)
        ) {
            isDeleting = true
            onEditing(true)
            scope.launch {
                widgetsUser.deleteTemplate(templateId)
                onEditing(false)
                isDeleting = false
            }
        }
        Log.d("WidgetPanelViewModel", "Request to Delete WidgetTemplate ${templateId}")
    }

    /**
     * Board modes ignore renames. Signed-in modes send a TemplateUpdate that carries only the new
     * title.
     */
    fun updateTemplate(template: WidgetTemplate, title: String) {
        Log.d("WidgetPanelViewModel", "Request to Update WidgetTemplate ${template.name} ${template.id}, new title: ${title}")
        when (interactionMode.value) {
            EPanelInteractionMode.BOARD_WIDGETS -> Unit

            EPanelInteractionMode.BOARD_PROMPT_LOGIN -> Unit

            EPanelInteractionMode.USER_WIDGETS,
            EPanelInteractionMode.ALL_ONLINE_WIDGETS -> {
                // User Widgets from Widget Store
                scope.launch {
                    widgetsUser.updateTemplate(
                        template.id,
                        TemplateUpdate(title)
                    )
                }
            }
        }
    }


    /**
     * The local transitions leave edit mode, set the mode first, then clear and restart the
     * observer so the list refills for that mode.
     */
    private fun transitionToBoardWidgets() {
        widgetListEditMode.value = false
        interactionMode.value = EPanelInteractionMode.BOARD_WIDGETS
        clearWidgetsObserver()
        observeGuestOrUserWidgets()
    }

    private fun transitionToUserWidgets() {
        widgetListEditMode.value = false
        interactionMode.value = EPanelInteractionMode.USER_WIDGETS
        clearWidgetsObserver()
        observeGuestOrUserWidgets()
    }

    /**
     * The online transitions stop the observer and empty the list, but leave widgetListEditMode as
     * it is.
     */
    private fun transitionToBoardPromptLogin() {
        clearWidgetsObserver()
        interactionMode.value = EPanelInteractionMode.BOARD_PROMPT_LOGIN
    }

    private fun transitionToAllOnlineWidgets() {
        clearWidgetsObserver()
        interactionMode.value = EPanelInteractionMode.ALL_ONLINE_WIDGETS
    }

    private fun observeGuestOrUserWidgets() {
        // A second start replaces the running observer rather than leaving it behind.
        widgetsListObserverJob?.cancel()
        // combine emits once both sources have emitted, then again whenever either one changes.
        // Each emission keeps only the widgets that the latest host capabilities support.
        widgetsListObserverJob = combine(widgetsUser.widgetsList, capabilitiesFlow) { widgets, hostCapabilities ->
            widgets.filter { widget ->
                widget.isSupportedByHostCapabilities(hostCapabilities)
            }
        }.onEach {
            this.widgets.value = it
        }.launchIn(scope)
    }

    private fun clearWidgetsObserver() {
        // The list is emptied even when no observer is running.
        widgets.value = listOf()
        widgetsListObserverJob?.let {
            it.cancel()
            widgetsListObserverJob = null
        }
    }

    fun searchOnline(filter: String) {
        // Store this before searching so a later reconnect repeats this filter.
        currentFilter = filter
        widgetsStore.search(filter)
    }

    fun toggleGradesFilterList() {
        isGradesListsOpened.value = !isGradesListsOpened.value
    }

    fun toggleSubjectsFilterList() {
        isSubjectsListsOpened.value = !isSubjectsListsOpened.value
    }

    /**
     * Flips one grade and sends every selected grade to the store. For example, with none
     * selected, tapping grade 3 sends [grade 3]; tapping it again sends []. A missing key counts
     * as unselected. The HashMap copy does not keep list order, so the order of the list sent is
     * not fixed.
     */
    fun filterGrade(filter: Filter) {
        val current = HashMap(gradeFiltersFlow.value)
        val activated = !(current[filter] ?: false)
        current[filter] = activated
        gradeFiltersFlow.value = current

        widgetsStore.filterGrade(current.filterValues { it }.keys.toList())
    }

    fun filterSubject(filter: Filter) {
        val current = HashMap(subjectFiltersFlow.value)
        val activated = !(current[filter] ?: false)
        current[filter] = activated
        subjectFiltersFlow.value = current

        widgetsStore.filterSubject(current.filterValues { it }.keys.toList())
    }

    /**
     * Marks every grade unselected, so the store always receives an empty grade list.
     */
    fun filterAllGrades() {
        val current = HashMap(gradeFiltersFlow.value)
        gradeFilters.forEach { key ->
            current[key] = false
        }
        gradeFiltersFlow.value = current

        widgetsStore.filterGrade(current.filterValues { it }.keys.toList())
    }

    /**
     * Marks every subject unselected, so the store always receives an empty subject list.
     */
    fun filterAllSubjects() {
        val current = HashMap(subjectFiltersFlow.value)
        subjectFilters.forEach { key ->
            current[key] = false
        }
        subjectFiltersFlow.value = current

        widgetsStore.filterSubject(current.filterValues { it }.keys.toList())
    }

    /**
     * Installs the latest version of the Widget.
     *
     * @param widget the widget to install.
     *
     * @return the WidgetManifest of the installed version, or null if no latest version was found.
     */
    suspend fun installWidget(widget: WidgetOnlineModel): WidgetManifest? {
        // Returns before reading capabilities when the store finds no latest version. first()
        // suspends until capabilitiesFlow emits.
        val latestVersion = widgetsStore.retrieveLatestWidgetVersion(widget) ?: return null
        val packageName = widget.packageName
        val hostCapabilities = capabilitiesFlow.first()

        return widgetsStore.installWidget(packageName, latestVersion, hostCapabilities)
    }

    /**
     * Queried only once, during init, to pick the starting mode pair.
     */
    interface SmartIdUserClient {
        fun isGuestUser(): Boolean
    }
}
