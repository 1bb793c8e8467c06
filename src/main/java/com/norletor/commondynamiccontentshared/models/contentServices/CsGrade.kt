/*
 * Holds a locale and a list of integer levels, both nullable.
 */
package com.norletor.commondynamiccontentshared.models.contentServices

data class CsGrade(
    val locale: String?,
    val levels: List<Int>?
) {}
