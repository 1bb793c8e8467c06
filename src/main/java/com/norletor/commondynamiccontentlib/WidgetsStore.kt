/*
 * Searches an online content service for widgets, keeps only those whose required capabilities
 * appear in capabilitiesFlow, narrows them by grade and subject filters, and installs a chosen
 * widget through a bound service. search runs a coroutine that first cancels and waits for the
 * previous search job. It then pages through getWidgets with a continuation token, sorting and
 * publishing the accumulated results after each page. filterResults derives filteredResults from
 * searchResults and the two filter lists, and runs after every page and every filter change.
 * installWidget waits for the service flow to hold a binding, then chains two callback calls, each
 * wrapped as a suspension.
 */
package com.norletor.commondynamiccontentlib

import android.accounts.AuthenticatorException
import android.accounts.NetworkErrorException
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.norletor.commondynamiccontentlib.models.Filter
import com.norletor.commondynamiccontentlib.models.WidgetOnlineModel
import com.norletor.commondynamiccontentservice.internal.ICDCResults
import com.norletor.commondynamiccontentservice.internal.ICommonDynamicContentService
import com.norletor.commondynamiccontentshared.CDCServiceClient
import com.norletor.commondynamiccontentshared.CDCSmartIdClient
import com.norletor.commondynamiccontentshared.initCSClient
import com.norletor.commondynamiccontentshared.interfaces.IContentServiceApi
import com.norletor.commondynamiccontentshared.models.WidgetCapability
import com.norletor.commondynamiccontentshared.models.WidgetManifest
import com.norletor.commondynamiccontentshared.models.WidgetSourceReference
import com.norletor.commondynamiccontentshared.utils.Version
import com.norletor.commondynamiccontentshared.utils.getJson
import com.norletor.commondynamiccontentshared.utils.parseVersion
import com.norletor.smartid.client.SmartIdDynamicClient
import java.net.UnknownHostException
import java.util.Locale
import kotlin.comparisons.compareBy
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.rx2.await
import kotlin.coroutines.AbstractCoroutineContextElement

private const val TAG = "WidgetsStore"

@ExperimentalCoroutinesApi
class WidgetsStore(
    private val context: Context,
    private val scope: CoroutineScope,
    private val capabilitiesFlow: StateFlow<List<WidgetCapability>>
) {

    /**
     * What observers should display; it always holds searchResults after the grade and subject
     * filters are applied.
     */
    val filteredResults = MutableStateFlow<List<WidgetOnlineModel>>(listOf())
    val searchStatus = MutableStateFlow(SearchStatus.READY)

    /**
     * Set only when a search finishes all its pages, so a cancelled or failed search leaves it
     * unchanged and the same text can be searched again.
     */
    private var currentFilter: String? = null

    /**
     * Unfiltered, sorted and capability-checked results of the running search; emptied after each
     * new search's delay, before its first page is requested.
     */
    private val searchResults = MutableStateFlow<List<WidgetOnlineModel>>(listOf())
    private val csClient = initCSClient(context)

    private var gradeFilters = listOf<Filter>()
    private var subjectFilters = listOf<Filter>()
    private var searchJob: Job? = null

    private val localScope = scope + Dispatchers.Main

    /**
     * Stays null until the service client flow emits a binding; installWidget suspends until it is
     * non-null.
     */
    private val service = MutableStateFlow<ICommonDynamicContentService?>(null)

    private val cdcServiceClient = CDCServiceClient.getInstance(context)

    /**
     * When getInstance throws, this is null: search then reports UNKNOWN_ERROR and
     * retrieveLatestWidgetVersion returns null.
     */
    private val smartIdClient = try {
        CDCSmartIdClient.getInstance(context)
    } catch (e: Exception) {
        Log.e(TAG, "Unable to get smart id client.", e)
        null
    }

    /**
     * Mirrors every serviceClient emission into service for as long as localScope runs, on the
     * Main dispatcher.
     */
    init {
        cdcServiceClient.serviceClient
            .onEach { service.value = it }
            .launchIn(localScope)
    }

    fun search(filter: String) {

        if (smartIdClient == null) {
            Log.e(TAG, "Uninitialized Smart Id Client")
            searchStatus.value = SearchStatus.UNKNOWN_ERROR
            return
        }

        // A repeat of the last completed filter text starts no request and leaves searchStatus as
        // it is.
        if (filter == currentFilter) {
            return
        }

        // With no content service client nothing happens, and searchStatus is not changed.
        csClient?.let { cs ->
            val prevSearchJob = searchJob
            searchStatus.value = SearchStatus.SEARCHING
            // The old job is captured before searchJob is replaced, so the new coroutine can
            // cancel it and wait for it to end before it touches the shared result lists.
            searchJob = scope.launch(exceptionSearchHandler) {
                prevSearchJob?.cancelAndJoin()

                // Wait before querying so that a newer search can cancel this one first
                delay(2000)
                searchResults.value = listOf()
                val newResults = mutableListOf<WidgetOnlineModel>()

                // Matching is case-insensitive: "math" becomes "MATH", and the title "Mathematics"
                // matches because it is uppercased too. An empty filter matches every title.
                val normalizedFilter = filter.uppercase(Locale.getDefault())

                var continuationToken: String? = null
                do {
                    // Each page fetches an access token; continuationToken is null for the first
                    // page and then carries nextPageToken.
                    val response = cs.getWidgets(
                        smartIdClient.accessToken.await(),
                        "1.0.0",
                        getToken = continuationToken
                    )

                    response.data.orEmpty().forEach { option ->
                        if (normalizedFilter == ""
                            || option.title.orEmpty().uppercase(Locale.getDefault())
                                .contains(normalizedFilter)
                        ) {
                            val capabilities: List<WidgetCapability> =
                                option.capabilities.orEmpty().map { WidgetCapability(it) }
                            // A widget is skipped if any capability it needs is not currently
                            // supported; a widget that lists no capabilities always passes.
                            if (capabilities.any { cap: WidgetCapability -> cap !in capabilitiesFlow.value }) return@forEach
                            val item = WidgetOnlineModel(
                                option.widgetId.orEmpty(),
                                option.packageName.orEmpty(),
                                option.title.orEmpty(),
                                option.description.orEmpty(),
                                option.grades?.first()?.levels.orEmpty(),
                                option.subjects.orEmpty(),
                                option.thumbnailUrl,
                                capabilities,
                                option.score,
                                option.popularity
                            )
                            newResults.add(item)
                        }
                    }
                    // The whole accumulated list is re-sorted after each page, ascending by score,
                    // then popularity, then name. Scores 5 and 2 put the 2 first; null values sort
                    // first.
                    newResults.sortWith(
                        compareBy<WidgetOnlineModel>({ it.score }, { it.popularity }, { it.name })
                    )
                    // Publishes a copy, so later additions to newResults do not change the list
                    // observers already received.
                    searchResults.value = newResults.toList()
                    filterResults()

                    // The loop ends when the service returns no next token or when the job has
                    // been cancelled.
                    continuationToken = response.nextPageToken

                } while (continuationToken != null && isActive)

                // Reached only when paging completes without an exception, so failed searches keep
                // the status set by the handler.
                searchStatus.value = SearchStatus.READY
                currentFilter = filter
            }
        }
    }

    /**
     * Sets READY before cancelling, because a cancelled search never reaches its own READY update.
     */
    suspend fun stopSearch() {
        searchStatus.value = SearchStatus.READY
        searchJob?.cancelAndJoin()
        searchJob = null
    }

    fun filterGrade(filters: List<Filter>) {
        gradeFilters = filters
        filterResults()
    }

    fun filterSubject(filters: List<Filter>) {
        subjectFilters = filters
        filterResults()
    }

    /**
     * Both lists empty copies the results unchanged. Otherwise an empty list imposes no
     * restriction, and a widget must pass each non-empty list.
     */
    private fun filterResults() {

        if (gradeFilters.isEmpty() && subjectFilters.isEmpty()) {
            filteredResults.value = searchResults.value
            return
        }

        filteredResults.value = searchResults.value.filter { widget ->
            (gradeFilters.isEmpty() || matchesFilterGrades(widget)) &&
                    (subjectFilters.isEmpty() || matchesFilterSubjects(widget))
        }
    }

    /**
     * Matches if any of the widget's grades equals the csId of any filter. A filter without csId
     * counts as -1: filters with csId 3 and null give [3, -1], and grades [2, 3] match.
     */
    private fun matchesFilterGrades(widget: WidgetOnlineModel): Boolean {
        return widget.grades.any { grade ->
            gradeFilters.map { filter -> filter.csId ?: -1 }.contains(grade)
        }
    }

    /**
     * Compares subject text with the filters' string resources resolved through context, so
     * matching follows the current resource configuration.
     */
    private fun matchesFilterSubjects(widget: WidgetOnlineModel): Boolean {
        return widget.subjects.any { subject ->
            subjectFilters.map { filter -> context.getString(filter.resId) }.contains(subject)
        }
    }

    /**
     * Returns the version string of the package with the greatest parsed version; null or unparsed
     * versions count as 0.0.0. Returns null when the token, client, response or package list is
     * missing.
     */
    suspend fun retrieveLatestWidgetVersion(widget: WidgetOnlineModel): String? {
        return smartIdClient?.accessToken?.await()?.let { token ->
            csClient?.getWidget(token, widget.id, "1.0.0")
        }?.let { response ->
            response.widgetPackages?.maxWithOrNull(compareBy {
                it.version?.parseVersion() ?: Version(0, 0, 0)
            })?.version
        }
    }

    suspend fun installWidget(
        packageName: String,
        version: String,
        capabilities: List<WidgetCapability>
    ): WidgetManifest? {
        // Suspends until a service binding has been emitted, then uses that same binding for both
        // calls.
        val localService = service.filterNotNull().first()

        // Each path resumes exactly once: onResults with the bundle, onFail or a thrown exception
        // with null. A null bundle makes installWidget return null.
        val installResult = suspendCoroutine<Bundle?> { cb ->
            try {
                localService.installWidget(
                    packageName,
                    version,
                    capabilities,
                    null,
                    object : ICDCResults.Stub() {
                        override fun onResults(results: Bundle) {
                            cb.resume(results)
                        }

                        override fun onFail(error: String) {
                            Log.e(TAG, error)
                            cb.resume(null)
                        }
                    })
            } catch (e: Exception) {
                Log.e(TAG, "Api call failed", e)
                cb.resume(null)
            }
        } ?: return null
        // The install result must contain a JSON widget source reference; without one no manifest
        // is requested.
        val source =
            installResult.getJson("widgetSourceReference", WidgetSourceReference::class.java)
                ?: return null

        val getWidgetManifestResult = suspendCoroutine<Bundle?> { cb ->
            try {
                localService.getWidgetManifest(
                    source.type,
                    source.version,
                    object : ICDCResults.Stub() {
                        override fun onResults(results: Bundle) {
                            cb.resume(results)
                        }

                        override fun onFail(error: String) {
                            Log.e(TAG, error)
                            cb.resume(null)
                        }
                    })
            } catch (e: Exception) {
                Log.e(TAG, "Api call failed", e)
                cb.resume(null)
            }
        }

        // Only the first manifest in the widgets list is returned; a failed call or an empty list
        // gives null.
        return getWidgetManifestResult?.let {
            it.getJson<List<WidgetManifest>>("widgets", widgetManifestListType)
        }?.firstOrNull()
    }

    /**
     * Network, unknown-host and authentication errors set NETWORK_ERROR; any other error sets
     * UNKNOWN_ERROR. Cancelling a search does not reach this handler.
     */
    private val exceptionSearchHandler = object :
        CoroutineExceptionHandler,
        AbstractCoroutineContextElement(CoroutineExceptionHandler.Key) {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            when (exception) {
                is NetworkErrorException, is UnknownHostException, is AuthenticatorException -> {
                    Log.e(
                        TAG,
                        "Cannot get the list of widgets online. Network exception",
                        exception
                    )
                    searchStatus.value = SearchStatus.NETWORK_ERROR
                }

                else -> {
                    Log.e(TAG, "Cannot get the list of widgets online", exception)
                    searchStatus.value = SearchStatus.UNKNOWN_ERROR
                }
            }
        }
    }
}
