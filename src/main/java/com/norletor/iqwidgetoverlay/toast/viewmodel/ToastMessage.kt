/*
 * Holds the title and description text of one toast.
 */
package com.norletor.iqwidgetoverlay.toast.viewmodel

data class ToastMessage(
    val message: String,
    val description: String
)
