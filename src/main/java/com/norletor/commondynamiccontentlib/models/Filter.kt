/*
 * Data class pairing a required resId with an optional csId (null by default).
 */
package com.norletor.commondynamiccontentlib.models

data class Filter(
    val resId: Int,
    val csId: Int? = null,
)
