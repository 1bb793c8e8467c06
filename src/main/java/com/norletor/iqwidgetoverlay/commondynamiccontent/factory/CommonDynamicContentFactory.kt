/*
 * Builds the common dynamic content feature by creating its view model and UI, then returns them
 * together. Both receive the same Gson instance. The view model is fed the widget panel's
 * new-annotation flow, the outside-pointer-down flow, the overlay hidden state and the overlay's
 * touch and layout functions. The UI is given that view model, a widget factory tied to the
 * overlay, and the toast view model's message function.
 */
package com.norletor.iqwidgetoverlay.commondynamiccontent.factory

import android.content.Context

import com.google.gson.Gson
import com.norletor.iqwidgetoverlay.analytics.Analytics
import com.norletor.iqwidgetoverlay.commondynamiccontent.ui.CommonDynamicContentUi
import com.norletor.iqwidgetoverlay.commondynamiccontent.viewmodel.CommonDynamicContentViewModel
import com.norletor.iqwidgetoverlay.outsidepointercapture.viewmodel.OutsidePointerCaptureViewModel
import com.norletor.iqwidgetoverlay.overlay.viewmodel.OverlayViewModel
import com.norletor.iqwidgetoverlay.toast.viewmodel.ToastViewModel
import com.norletor.iqwidgetoverlay.widgetpanel.viewmodel.WidgetPanelViewModel

import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

/**
 * Builds and returns an instance of CommonDynamicContentComponent.
 */
fun buildCommonDynamicContent(
    context: Context,
    scope: CoroutineScope,
    overlayViewModel: OverlayViewModel,
    widgetPanelViewModel: WidgetPanelViewModel,
    outsidePointerCaptureViewModel: OutsidePointerCaptureViewModel,
    toastViewModel: ToastViewModel,
    analytics: Analytics): CommonDynamicContentComponent
{
    val gson = Gson()

    val widgetFactory = WidgetFactory(overlayViewModel)

    // Overlay behaviour is passed as method references, so the view model can toggle touch and
    // request layout without receiving the overlay view model itself.
    val commonDynamicContentViewModel =
        CommonDynamicContentViewModel(
            gson,
            widgetPanelViewModel.newAnnotationFlow,
            getLocaleCode(context),
            outsidePointerCaptureViewModel.outsidePointerDownFlow,
            overlayViewModel.isOverlayHiddenState,
            overlayViewModel::enableTouch,
            overlayViewModel::enableTouchFocus,
            overlayViewModel::disableTouch,
            overlayViewModel::layoutContainer)

    val commonDynamicContentUi =
        CommonDynamicContentUi(
            context,
            scope,
            gson,
            widgetFactory,
            commonDynamicContentViewModel,
            toastViewModel::showMessage,
            analytics)

    return CommonDynamicContentComponent(commonDynamicContentViewModel, commonDynamicContentUi)
}

private fun getLocaleCode(context: Context): String
{
    // Uses only the first, highest-priority locale from the configuration's list.
    val locale = context.resources.configuration.locales.get(0)
    // For example, language "en" with country "US" gives "en_US", while an empty or
    // three-character region such as "419" gives "es_", keeping the trailing underscore.
    val localeCode = locale.language + "_" + locale.country?.takeIf { it.length == 2 }.orEmpty()
    Timber.d("Locale is ${locale}")
    return localeCode
}
