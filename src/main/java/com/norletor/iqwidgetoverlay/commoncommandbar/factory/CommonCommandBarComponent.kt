/*
 * Holds a command bar view model together with the UI object built around that same instance.
 */
package com.norletor.iqwidgetoverlay.commoncommandbar.factory

import com.norletor.iqwidgetoverlay.commoncommandbar.ui.CommonCommandBarUi
import com.norletor.iqwidgetoverlay.commoncommandbar.viewmodel.CommonCommandBarViewModel

class CommonCommandBarComponent(
    val viewModel: CommonCommandBarViewModel,
    val ui: CommonCommandBarUi
)
