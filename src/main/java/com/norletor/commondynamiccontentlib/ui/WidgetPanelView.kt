/*
 * Shows a panel of the user's saved widget templates in a four-column grid and, when the
 * "cs_store_widgets" beta feature is on, an online store list with search and grade and subject
 * filters. Each attach to the window builds a fresh MainScope, WidgetsUser, WidgetsStore and
 * WidgetPanelViewModel, then sets up the lists, wires the listeners and starts collecting the view
 * model's flows, in that order. Listeners forward user actions to the view model, and the flow
 * collectors push its state back into views. Detaching cancels the scope and drops the view model,
 * so every listener calls through viewModel?. and does nothing while detached. The host feeds
 * capabilities in through setCapabilities and gets picked templates and install errors back
 * through two callback properties.
 */
package com.norletor.commondynamiccontentlib.ui

import android.accounts.AuthenticatorException
import android.accounts.NetworkErrorException
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norletor.commondynamiccontentlib.R
import com.norletor.commondynamiccontentlib.SearchStatus
import com.norletor.commondynamiccontentlib.WidgetsStore
import com.norletor.commondynamiccontentlib.WidgetsUser
import com.norletor.commondynamiccontentlib.models.Filter
import com.norletor.commondynamiccontentlib.models.WidgetOnlineModel
import com.norletor.commondynamiccontentlib.models.WidgetPanelInstallError
import com.norletor.commondynamiccontentlib.utils.NetworkStatus
import com.norletor.commondynamiccontentlib.utils.startSignIn
import com.norletor.commondynamiccontentlib.utils.startWifiSettings
import com.norletor.commondynamiccontentlib.viewmodels.EPanelInteractionMode
import com.norletor.commondynamiccontentlib.viewmodels.WidgetPanelViewModel
import com.norletor.commondynamiccontentshared.models.WidgetCapability
import com.norletor.commondynamiccontentshared.models.WidgetTemplate
import com.norletor.commonframework.beta.BetaFeatureHelper
import com.norletor.smartid.client.SmartIdUserClient
import java.net.UnknownHostException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Views are looked up by id on each use rather than cached, so all ids must exist in
 * widget_panel_view.
 */
@ExperimentalCoroutinesApi
class WidgetPanelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) :
    ConstraintLayout(context, attrs, defStyle) {

    /**
     * Non-null only between onAttachedToWindow and onDetachedFromWindow; every collector and
     * install coroutine runs in it.
     */
    private var scope: CoroutineScope? = null

    private var viewModel: WidgetPanelViewModel? = null
    /**
     * Kept as a field, not rebuilt per attach, so capabilities set before or between attaches
     * reach the next WidgetsStore and view model, which both receive this same flow.
     */
    private val capabilitiesFlow = MutableStateFlow(emptyList<WidgetCapability>())
    /**
     * Both adapters outlive attach cycles; the adapter != null checks in setup rely on the same
     * instance already being installed.
     */
    private val widgetsUserListAdapter = WidgetListAdapter()
    private val widgetsOnlineListAdapter: WidgetsOnlineListAdapter = WidgetsOnlineListAdapter(context)
    /**
     * Maps each filter to its row's checkbox; registerFilters fills it and observeFilters reads it
     * to sync checked state. A filter without an entry is never checked or unchecked.
     */
    private val allFiltersCheckboxViews = HashMap<Filter, CheckBox>()

    /**
     * Used only by the online install coroutine. Network, unknown-host and authenticator failures
     * become NETWORK_ERROR with the internet message; any other exception becomes UNKNOWN_ERROR.
     * Coroutine cancellation, as on detach, does not reach a CoroutineExceptionHandler, so no
     * error is reported then.
     */
    private val exceptionInstallHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            if (exception is NetworkErrorException || exception is UnknownHostException || exception is AuthenticatorException) {
                Log.e(TAG, "Cannot install the widget. Network exception", exception)
                onWidgetInstallError?.invoke(
                    WidgetPanelInstallError.NETWORK_ERROR,
                    resources.getString(R.string.need_internet_connection)
                )
            } else {
                Log.e(TAG, "Cannot install the widget", exception)
                onWidgetInstallError?.invoke(WidgetPanelInstallError.UNKNOWN_ERROR, resources.getString(R.string.error_try_later))
            }
        }
    }

    /**
     * Receives a template the user picked, either a saved one or one built after an online
     * install. While it is null, online items do nothing at all, not even install.
     */
    var onWidgetTemplateClick: ((WidgetTemplate) -> Unit)? = null
    /**
     * Receives the error kind plus a localized message ready to show.
     */
    var onWidgetInstallError: ((WidgetPanelInstallError, errorMsg: String) -> Unit)? = null

    init {
        // Inflates the layout into this view itself, so every findViewById below searches this
        // panel's children.
        inflate(context, R.layout.widget_panel_view, this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A new scope every attach, because the previous one was cancelled on detach and cannot be
        // reused.
        scope = MainScope()

        // scope was assigned on the line above, so the !! here and below read that new value.
        val widgetsUser = WidgetsUser(context, scope!!)
        val widgetsStore = WidgetsStore(context, scope!!, capabilitiesFlow)
        viewModel = WidgetPanelViewModel(
            scope!!,
            widgetsUser,
            widgetsStore,
            capabilitiesFlow,
            object : WidgetPanelViewModel.SmartIdUserClient {
                override fun isGuestUser(): Boolean = SmartIdUserClient.IsGuestUser(context)
            },
            BetaFeatureHelper.isFeatureEnabled(context, "cs_store_widgets"),
            { context.startSignIn() },
            NetworkStatus.getInstance(context)
        )

        // Spacing in dp. With density 2.0 this gives 2.0 × 5.5 + 0.5 = 11.5, truncated by toInt to
        // 11 px; with density 1.5, 8.25 + 0.5 = 8.75 gives 8 px.
        val horizontalSpacing = 5.5
        // dp to px, rounded
        val pxHorizontalSpacing = (context.resources.displayMetrics.density * horizontalSpacing + 0.5f).toInt()

        with(findViewById<RecyclerView>(R.id.userWidgetsListView)) {
            // Set up on the first attach only, so the spacing and the touch listener stay single.
            if (adapter != null) return@with
            adapter = widgetsUserListAdapter
            // The decoration below is given the same column count, 4; both must change together.
            layoutManager = GridLayoutManager(context, 4)
            addItemDecoration(RightColumnItemSpacingItemDecoration(4, pxHorizontalSpacing))
            setHasFixedSize(true)
            // The listener's receiver for clearFocus is the RecyclerView from with, so any touch
            // in the grid drops focus held by the list or its children. Returning super's result,
            // which is false, lets the touch still reach the items.
            addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
                override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                    clearFocus()
                    return super.onInterceptTouchEvent(rv, e)
                }
            })
        }

        // Must run after viewModel is assigned, since filter registration reads the view model's
        // filter lists.
        initOnlineView()
        setUIListeners()
        observeViewModel()
    }

    /**
     * Sets up the online list and filter rows, or hides the whole buttons panel and returns early
     * when the beta flag is off, leaving the online list and filters unregistered.
     */
    private fun initOnlineView() {
        if (!BetaFeatureHelper.isFeatureEnabled(context, "cs_store_widgets")) {
            Log.d(TAG, "Online view disabled")
            val buttonsPanelContainer = findViewById<ConstraintLayout>(R.id.buttonsPanelContainer)
            buttonsPanelContainer.visibility = View.GONE
            return
        }

        val buttonsPanelContainer = findViewById<ConstraintLayout>(R.id.buttonsPanelContainer)
        buttonsPanelContainer.visibility = View.VISIBLE

        with(findViewById<RecyclerView>(R.id.onlineWidgetsListView)) {
            // Same first-attach guard as the user grid, so the touch listener is added only once.
            if (adapter != null) return@with
            adapter = widgetsOnlineListAdapter
            layoutManager = LinearLayoutManager(context)
            setHasFixedSize(true)
            addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
                override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                    clearFocus()
                    return super.onInterceptTouchEvent(rv, e)
                }
            })
        }

        // Filter rows are registered on every attach because each attach brings a new view model
        // whose filterGrade and filterSubject must receive the clicks.
        viewModel?.apply {
            registerFilters(gradeFilters, findViewById(R.id.all_grades_filters_list)) { this.filterGrade(it) }
            registerFilters(subjectFilters, findViewById(R.id.all_subjects_filters_list)) { this.filterSubject(it) }
        }
    }

    /**
     * Adds one inflated row per filter to listView, labelled from the filter's string resource,
     * and records its checkbox for later syncing.
     */
    private fun registerFilters(filters: List<Filter>, listView: ViewGroup, onClick: (Filter) -> Unit) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        filters.forEach { filter ->
            // A row from an earlier attach gives way to the new one.
            allFiltersCheckboxViews[filter]?.let { listView.removeView(it.parent as View) }
            val filterName = context.getString(filter.resId)
            val item = inflater.inflate(R.layout.filter_item_view, null)
            item.findViewById<TextView>(R.id.label_filter).text = filterName
            listView.addView(item)
            // The whole row is the click target; its checked state comes only from observeFilters,
            // not from the click itself.
            item.setOnClickListener {
                onClick(filter)
            }
            allFiltersCheckboxViews[filter] = item.findViewById(R.id.checkbox_filter)
        }
    }

    /**
     * Cancelling the scope stops every flow collector and any running install. Nulling both fields
     * turns later listener calls into no-ops until the next attach.
     */
    override fun onDetachedFromWindow() {
        scope?.cancel()
        scope = null
        viewModel = null
        super.onDetachedFromWindow()
    }

    /**
     * Can be called before attach; the value waits in the flow until a store and view model
     * collect it.
     */
    fun setCapabilities(capabilities: List<WidgetCapability>) {
        capabilitiesFlow.value = capabilities
    }

    private fun setUIListeners() {
        findViewById<Button>(R.id.localAccountWidgetButton).setOnClickListener {
            viewModel?.handleUserWidgets()
        }
        findViewById<Button>(R.id.allOnlineWidgetsButton).setOnClickListener {
            viewModel?.handleAllOnlineWidgets()
        }

        widgetsUserListAdapter.apply {
            // Clicks are swallowed while the grid is in edit mode; the flag is set by
            // updateWidgetListEditMode.
            onItemClick = { widgetTemplate ->
                clearFocus()
                if (!widgetsUserListAdapter.isEditing)
                    onWidgetTemplateClick?.invoke(widgetTemplate)
            }
            // The adapter's editing flag is passed through to deleteTemplate unchanged.
            onItemDeleteClicked = { widgetTemplateId, onEditing ->
                viewModel?.deleteTemplate(widgetTemplateId, onEditing)
            }
            onItemEdited = { widgetTemplate, newTitle ->
                viewModel?.updateTemplate(widgetTemplate, newTitle)
            }
        }

        widgetsOnlineListAdapter.apply {
            // Installs the online widget in the view scope, then hands the host a template built
            // from it. A null result is reported as UNKNOWN_ERROR, and that includes the case
            // where viewModel is null.
            onItemClick = { widgetOnline ->
                onWidgetTemplateClick?.let { onClick ->
                    scope?.launch(exceptionInstallHandler) {
                        val installedWidget = viewModel?.installWidget(widgetOnline)
                        if (installedWidget == null) {
                            onWidgetInstallError?.invoke(WidgetPanelInstallError.UNKNOWN_ERROR, resources.getString(R.string.error_try_later))
                        } else {
                            // The id is a fixed string and data is the empty JSON object "{}".
                            // widgetId is the package name, version and size come from the
                            // installed widget, and name and capabilities come from the online
                            // entry.
                            val completeTemplate = WidgetTemplate(
                                id = "invalid_template_id",
                                widgetId = widgetOnline.packageName,
                                widgetVersion = installedWidget.widgetVersion,
                                data = "{}",
                                name = widgetOnline.name,
                                thumbnail = null,
                                size = installedWidget.size,
                                capabilities = widgetOnline.capabilities
                            )
                            onClick(completeTemplate)
                        }
                    }
                }
            }
        }

        findViewById<Button>(R.id.signInButton).setOnClickListener {
            viewModel?.handleGoToSignin()
        }

        findViewById<AppCompatButton>(R.id.editListButton).setOnClickListener {
            viewModel?.handleEditListClicked()
        }

        // Searches with the field's current text; the Enter key below and the clear button reuse
        // the same searchOnline call.
        findViewById<ImageButton>(R.id.buttonSearchOnline).setOnClickListener {
            findViewById<EditText>(R.id.search_filter).apply {
                viewModel?.searchOnline(this.text.toString())
            }
        }

        findViewById<ConstraintLayout>(R.id.allGradesFilter).setOnClickListener {
            viewModel?.filterAllGrades()
        }
        findViewById<ConstraintLayout>(R.id.allSubjectsFilter).setOnClickListener {
            viewModel?.filterAllSubjects()
        }

        // The clear button is shown only while the search field holds text; clearing it
        // programmatically also fires this and hides the button.
        findViewById<EditText>(R.id.search_filter).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                findViewById<ImageButton>(R.id.buttonClear).visibility =
                    if (findViewById<EditText>(R.id.search_filter).text.isEmpty())
                        View.GONE
                    else
                        View.VISIBLE
            }
        })

        findViewById<EditText>(R.id.search_filter).setOnKeyListener(object : OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                // Only the key-up of Enter triggers a search and is consumed; key-down and all
                // other keys return false and go on to the field.
                if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    findViewById<EditText>(R.id.search_filter).apply {
                        viewModel?.searchOnline(this.text.toString())
                    }
                    return true
                }
                return false
            }
        })

        findViewById<ImageButton>(R.id.buttonClear).setOnClickListener {
            findViewById<EditText>(R.id.search_filter).apply {
                this.text.clear()
                // An empty query is sent after clearing, so results follow the emptied field.
                viewModel?.searchOnline("")
            }
        }
        findViewById<ConstraintLayout>(R.id.button_grades_drop_down_toggle).setOnClickListener {
            viewModel?.toggleGradesFilterList()
        }
        findViewById<ConstraintLayout>(R.id.button_subjects_drop_down_toggle).setOnClickListener {
            viewModel?.toggleSubjectsFilterList()
        }
        // Opens the device Wi-Fi settings from the offline error view.
        findViewById<Button>(R.id.bt_fix_error).setOnClickListener {
            context.startWifiSettings()
        }
    }

    /**
     * Starts every collector in the current scope, so they all stop together on detach; does
     * nothing if the view is detached.
     */
    private fun observeViewModel() {
        viewModel?.apply {
            val scope = this@WidgetPanelView.scope ?: return
            widgets.onEach {
                updateWidgetsList(it)
            }.launchIn(scope)

            // combine waits for a first value from both flows, then re-runs on every change of
            // either. While the online status is false, the list, the no-results text and the
            // nothingHere text are hidden, whatever the results.
            combine(widgetsStore.filteredResults, onlineWidgetListStatus) { widgets, status ->
                if (status) {
                    updateWidgetsOnlineList(widgets)
                } else {
                    findViewById<RecyclerView>(R.id.onlineWidgetsListView).visibility = GONE
                    findViewById<TextView>(R.id.noResultsFound).visibility = GONE
                    findViewById<TextView>(R.id.nothingHere).visibility = GONE
                }
            }.launchIn(scope)

            interactionMode.onEach {
                updateInteractionMode(it)
            }.launchIn(scope)

            widgetListEditMode.onEach {
                updateWidgetListEditMode(it)
            }.launchIn(scope)

            // Grade and subject filters share one routine, differing only in flow, label, default
            // text and "all" checkbox.
            observeFilters(
                gradeFiltersFlow,
                findViewById(R.id.label_grade_filter),
                R.string.all_grades,
                findViewById(R.id.checkboxAllGradesFilter)
            )

            observeFilters(
                subjectFiltersFlow,
                findViewById(R.id.label_subject_filter),
                R.string.all_subjects,
                findViewById(R.id.checkboxAllSubjectsFilter)
            )

            // The open or closed state lives in the view model; these collectors only mirror it
            // into views.
            isGradesListsOpened.onEach { isExpanded ->
                if (isExpanded) {
                    showGradesList()
                } else {
                    hideGradesList()
                }
            }.launchIn(scope)

            isSubjectsListsOpened.onEach { isExpanded ->
                if (isExpanded) {
                    showSubjectsList()
                } else {
                    hideSubjectsList()
                }
            }.launchIn(scope)

            // The same status that hides the online list above also shows the connection error
            // view when false.
            onlineWidgetListStatus.onEach { isNetworkConnected ->
                if (isNetworkConnected) {
                    findViewById<ConstraintLayout>(R.id.errorView).visibility = GONE
                } else {
                    findViewById<ConstraintLayout>(R.id.errorView).visibility = VISIBLE
                    findViewById<TextView>(R.id.errorOnlineMessage).text = context.getString(R.string.need_internet_connection)
                }
            }.launchIn(scope)

            widgetsStore.searchStatus.onEach { status ->
                when (status) {
                    // Searching is ignored while the local panel is visible. Otherwise old results
                    // are dropped and the spinner replaces the list and no-results text until the
                    // next results arrive.
                    SearchStatus.SEARCHING -> {
                        if (isLocalWidgetsPanelVisible) return@onEach
                        widgetsOnlineListAdapter.setData(emptyList())
                        findViewById<RelativeLayout>(R.id.searchingProgress).visibility = VISIBLE
                        findViewById<RecyclerView>(R.id.onlineWidgetsListView).visibility = GONE
                        findViewById<TextView>(R.id.noResultsFound).visibility = GONE
                    }
                    else -> {
                        // Any status other than SEARCHING hides the spinner;
                        // updateWidgetsOnlineList also hides it when results land.
                        findViewById<RelativeLayout>(R.id.searchingProgress).visibility = GONE
                    }
                }
            }.launchIn(scope)
        }
    }

    /**
     * Mirrors a filter map into the row checkboxes, the summary label and the "all" checkbox.
     * Example: with no active filter the label reads the all text and the all box is checked; with
     * one active it shows that filter's name; with three it uses the number_selected plural with
     * count 3 and the all box is unchecked.
     */
    private fun observeFilters(
        filtersFlow: StateFlow<Map<Filter, Boolean>>,
        labelFilter: TextView,
        allFiltersResId: Int,
        checkboxAllFilters: CheckBox
    ) {
        scope?.let {
            filtersFlow.onEach { allFilters ->
                val activeFilters = arrayListOf<Filter>()
                allFilters.forEach { (filter, isActive) ->
                    allFiltersCheckboxViews[filter]?.isChecked = isActive
                    if (isActive) {
                        activeFilters.add(filter)
                    }
                }
                labelFilter.text =
                    when {
                        activeFilters.isEmpty() -> {
                            context.getString(allFiltersResId)
                        }
                        activeFilters.size == 1 -> {
                            // With one active filter, the label uses the only entry collected from
                            // the map's iteration.
                            context.getString(activeFilters.first().resId)
                        }
                        else -> {
                            context.resources.getQuantityString(R.plurals.number_selected, activeFilters.size, activeFilters.size)
                        }
                    }
                checkboxAllFilters.isChecked = activeFilters.isEmpty()
            }.launchIn(it)
        }
    }

    /**
     * nothingHere is shown only when the local panel is visible and the list is empty; otherwise
     * it is hidden.
     */
    private fun updateWidgetsList(widgets: List<WidgetTemplate>) {
        widgetsUserListAdapter.setData(widgets)
        findViewById<TextView>(R.id.nothingHere).visibility =
            if (viewModel!!.isLocalWidgetsPanelVisible && widgets.isEmpty()) VISIBLE else GONE
    }

    private fun updateWidgetsOnlineList(widgets: List<WidgetOnlineModel>) {
        findViewById<RelativeLayout>(R.id.searchingProgress).visibility = GONE
        widgetsOnlineListAdapter.setData(widgets)
        if (widgets.isEmpty()) {
            findViewById<RecyclerView>(R.id.onlineWidgetsListView).visibility = GONE
            findViewById<TextView>(R.id.noResultsFound).visibility = VISIBLE
        } else {
            findViewById<RecyclerView>(R.id.onlineWidgetsListView).visibility = VISIBLE
            findViewById<TextView>(R.id.noResultsFound).visibility = GONE
        }
    }

    /**
     * The button label depends on isBoardInteraction. The user grid follows the view model's
     * local-panel flag and selects the matching tab button. The online list is shown only in
     * ALL_ONLINE_WIDGETS and the sign-in prompt only in BOARD_PROMPT_LOGIN.
     */
    private fun updateInteractionMode(mode: EPanelInteractionMode) {
        findViewById<Button>(R.id.localAccountWidgetButton).text =
            if (mode.isBoardInteraction) {
                context.getString(R.string.local_widgets_title)
            } else {
                context.getString(R.string.user_widgets_title)
            }
        findViewById<RelativeLayout>(R.id.widgetsUserViewContainer).visibility = if (viewModel!!.isLocalWidgetsPanelVisible) {
            activateLeftButton()
            View.VISIBLE
        } else {
            activateRightButton()
            View.GONE
        }

        findViewById<RelativeLayout>(R.id.onlineWidgetsViewContainer).visibility = if (mode == EPanelInteractionMode.ALL_ONLINE_WIDGETS) {
            View.VISIBLE
        } else {
            View.GONE
        }

        findViewById<RelativeLayout>(R.id.signInViewContainer).visibility = if (mode == EPanelInteractionMode.BOARD_PROMPT_LOGIN) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun updateWidgetListEditMode(isEditing: Boolean) {
        // Set first so item clicks, which read isEditing, are already blocked or allowed before
        // the border and label change.
        widgetsUserListAdapter.isEditing = isEditing

        if (isEditing) {
            findViewById<ConstraintLayout>(R.id.listWidgetsContainer).background =
                ResourcesCompat.getDrawable(resources, R.drawable.grid_editing_background_border, null)
            findViewById<AppCompatButton>(R.id.editListButton).text = context.resources.getText(R.string.done_editing)
        } else {
            findViewById<ConstraintLayout>(R.id.listWidgetsContainer).background =
                ResourcesCompat.getDrawable(resources, R.drawable.grid_background_border, null)
            findViewById<AppCompatButton>(R.id.editListButton).text = context.resources.getText(R.string.edit_list)
        }
    }

    /**
     * Exactly one of the two tab buttons is selected at a time; activateRightButton is its mirror.
     */
    private fun activateLeftButton() {
        findViewById<Button>(R.id.localAccountWidgetButton).apply { isSelected = true }
        findViewById<Button>(R.id.allOnlineWidgetsButton).apply { isSelected = false }
    }

    private fun activateRightButton() {
        findViewById<Button>(R.id.localAccountWidgetButton).apply { isSelected = false }
        findViewById<Button>(R.id.allOnlineWidgetsButton).apply { isSelected = true }
    }

    /**
     * Closed lists turn the arrow to 90 degrees and open ones to 270; the selected flags let
     * drawable state lists restyle the toggle and arrow.
     */
    private fun hideGradesList() {
        findViewById<LinearLayout>(R.id.all_grades_filters_list).visibility = GONE
        findViewById<RelativeLayout>(R.id.all_grades_down_arrow).rotation = 90F
        findViewById<ConstraintLayout>(R.id.button_grades_drop_down_toggle).isSelected = false
        findViewById<RelativeLayout>(R.id.all_grades_down_arrow).isSelected = false
    }

    private fun showGradesList() {
        findViewById<LinearLayout>(R.id.all_grades_filters_list).visibility = VISIBLE
        findViewById<RelativeLayout>(R.id.all_grades_down_arrow).rotation = 270F
        findViewById<ConstraintLayout>(R.id.button_grades_drop_down_toggle).isSelected = true
        findViewById<RelativeLayout>(R.id.all_grades_down_arrow).isSelected = true
        // Opening grades closes the subjects list so at most one list shows. This changes only
        // views, not the view model's open flags.
        hideSubjectsList()
    }

    private fun hideSubjectsList() {
        findViewById<LinearLayout>(R.id.all_subjects_filters_list).visibility = GONE
        findViewById<RelativeLayout>(R.id.all_subjects_down_arrow).rotation = 90F
        findViewById<ConstraintLayout>(R.id.button_subjects_drop_down_toggle).isSelected = false
        findViewById<RelativeLayout>(R.id.all_subjects_down_arrow).isSelected = false
    }

    private fun showSubjectsList() {
        findViewById<LinearLayout>(R.id.all_subjects_filters_list).visibility = VISIBLE
        findViewById<RelativeLayout>(R.id.all_subjects_down_arrow).rotation = 270F
        findViewById<ConstraintLayout>(R.id.button_subjects_drop_down_toggle).isSelected = true
        findViewById<RelativeLayout>(R.id.all_subjects_down_arrow).isSelected = true
        // Mirror of showGradesList: opening subjects hides the grades list in the views only.
        hideGradesList()
    }

    companion object {
        /**
         * Log tag for install errors and the disabled online view message.
         */
        private const val TAG = "WidgetPanelView"
    }

}
