/*
 * The foreground app is either unidentified or known by its package name.
 */
package com.norletor.iqwidgetoverlay.commoncommandbar.viewmodel

sealed class ForegroundPackage {
    object Unknown : ForegroundPackage()
    data class Known(val packageName: String) : ForegroundPackage()
}
