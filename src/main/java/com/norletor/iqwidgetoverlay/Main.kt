/*
 * Builds and wires the whole widget overlay on construction: window metrics, analytics, the
 * command bar, two overlay view models, the toast, the widget panel, pointer capture and dynamic
 * content, then the UI objects that display them. Property initializers run top to bottom, so each
 * component must be declared after everything it takes. The dynamic content, the widget panel
 * component and cdcOverlayUi share the first overlay view model. The second overlay view model is
 * used only by the overlay UI that shows the widget panel. Analytics and dynamic content share one
 * MainScope.
 */
package com.norletor.iqwidgetoverlay

import android.content.Context

import com.norletor.commonframework.provider.AdvancedSettings
import com.norletor.iqwidgetoverlay.analytics.AnalyticsImpl
import com.norletor.iqwidgetoverlay.analytics.MixPanelTracker
import com.norletor.iqwidgetoverlay.analytics.NullTracker
import com.norletor.iqwidgetoverlay.common.WindowMetrics
import com.norletor.iqwidgetoverlay.common.getWindowMetrics
import com.norletor.iqwidgetoverlay.commoncommandbar.factory.CommonCommandBarComponent
import com.norletor.iqwidgetoverlay.commoncommandbar.factory.buildCommonCommandBarComponent
import com.norletor.iqwidgetoverlay.commondynamiccontent.factory.CommonDynamicContentComponent
import com.norletor.iqwidgetoverlay.commondynamiccontent.factory.buildCommonDynamicContent
import com.norletor.iqwidgetoverlay.outsidepointercapture.ui.OutsidePointerCaptureUi
import com.norletor.iqwidgetoverlay.outsidepointercapture.viewmodel.OutsidePointerCaptureViewModel
import com.norletor.iqwidgetoverlay.overlay.factory.buildCDCOverlayViewModel
import com.norletor.iqwidgetoverlay.overlay.factory.buildOverlayViewModel
import com.norletor.iqwidgetoverlay.overlay.ui.OverlayUi
import com.norletor.iqwidgetoverlay.overlay.viewmodel.OverlayViewModel
import com.norletor.iqwidgetoverlay.toast.factory.ToastComponent
import com.norletor.iqwidgetoverlay.toast.factory.buildToastComponent
import com.norletor.iqwidgetoverlay.widgetpanel.factory.WidgetPanelComponent
import com.norletor.iqwidgetoverlay.widgetpanel.factory.buildWidgetPanelComponent

import java.util.UUID

import kotlinx.coroutines.MainScope

class Main(context: Context) {
    /**
     * MainScope runs on the main thread with a SupervisorJob, so one failed child does not cancel
     * the others.
     */
    private val scope = MainScope()

    private val windowMetrics: WindowMetrics = getWindowMetrics(context)

    /**
     * When sharing of usage data is off, events go to NullTracker instead of MixPanelTracker. A
     * new random tracking token is made for each Main.
     */
    private val analytics: AnalyticsImpl = AnalyticsImpl(
        context,
        scope = scope,
        tracker = if (!AdvancedSettings.isShareDataUsageEnabled(context, true)) {
            NullTracker
        } else {
            MixPanelTracker(context)
        },
        trackingToken = UUID.randomUUID()
    )

    private val commonCommandBar: CommonCommandBarComponent = buildCommonCommandBarComponent(context)
    /**
     * Created before the widget panel and dynamic content, which both take it.
     */
    private val cdcOverlayViewModel: OverlayViewModel = buildCDCOverlayViewModel(
        windowMetrics = windowMetrics,
        ccb = commonCommandBar.viewModel
    )
    private val widgetPanelOverlayViewModel: OverlayViewModel = buildOverlayViewModel(
        windowMetrics = windowMetrics,
        ccb = commonCommandBar.viewModel
    )
    private val toastComponent: ToastComponent = buildToastComponent(context, windowMetrics = windowMetrics)
    private val widgetPanel: WidgetPanelComponent = buildWidgetPanelComponent(
        context = context,
        commonCommandBarViewModel = commonCommandBar.viewModel,
        overlayViewModel = cdcOverlayViewModel
    )
    private val outsidePointerCaptureViewModel = OutsidePointerCaptureViewModel()
    private val commonDynamicContent: CommonDynamicContentComponent = buildCommonDynamicContent(
        context,
        scope = scope,
        overlayViewModel = cdcOverlayViewModel,
        widgetPanelViewModel = widgetPanel.viewModel,
        outsidePointerCaptureViewModel = outsidePointerCaptureViewModel,
        toastViewModel = toastComponent.viewModel,
        analytics = analytics
    )

    private val outsidePointerCaptureUi = OutsidePointerCaptureUi(context, outsidePointerCaptureViewModel)
    private val cdcOverlayUi = OverlayUi(commonDynamicContent.ui, cdcOverlayViewModel)
    private val widgetOverlayUi = OverlayUi(widgetPanel.ui, widgetPanelOverlayViewModel)

    /**
     * Removes every widget held by the dynamic content UI; called when a cleanup request reaches
     * the service.
     */
    fun clearAllWidgets() {
        commonDynamicContent.ui.destroyAllWidgets()
    }
}
