/*
 * Pairs an untyped, nullable widget value with its nullable package list.
 */
package com.norletor.commondynamiccontentshared.models.contentServices

data class CsWidgetResponse(
    val widget: Any?,
    val widgetPackages: List<CsWidgetPackage>?
) {}
