/*
 * Two kinds of install failure: network trouble, or any other cause.
 */
package com.norletor.commondynamiccontentlib.models

/**
 * Why installing a widget from the store failed: the network, or anything else.
 */
enum class WidgetPanelInstallError {
    NETWORK_ERROR, UNKNOWN_ERROR
}
