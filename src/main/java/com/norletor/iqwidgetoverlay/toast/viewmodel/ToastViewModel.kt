/*
 * Keeps the current toast as observable state. showMessage sets it, hideMessage clears it to null,
 * and observers read it through the read-only message flow.
 */
package com.norletor.iqwidgetoverlay.toast.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

class ToastViewModel {

    private val _message = MutableStateFlow<ToastMessage?>(null)
    val message: Flow<ToastMessage?> = _message

    fun showMessage(message: String, description: String) {
        this._message.value = ToastMessage(message, description)
    }

    fun hideMessage() {
        this._message.value = null
    }
}
