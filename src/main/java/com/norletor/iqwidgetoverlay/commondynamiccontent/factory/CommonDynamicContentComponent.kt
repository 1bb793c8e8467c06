package com.norletor.iqwidgetoverlay.commondynamiccontent.factory

import com.norletor.iqwidgetoverlay.commondynamiccontent.ui.CommonDynamicContentUi
import com.norletor.iqwidgetoverlay.commondynamiccontent.viewmodel.CommonDynamicContentViewModel

/**
 * Holds the main Common Dynamic Content view model and ui.
 */
data class CommonDynamicContentComponent internal constructor(
    val viewModel: CommonDynamicContentViewModel,
    val ui: CommonDynamicContentUi)
