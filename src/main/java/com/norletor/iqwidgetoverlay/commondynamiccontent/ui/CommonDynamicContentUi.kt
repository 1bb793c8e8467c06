package com.norletor.iqwidgetoverlay.commondynamiccontent.ui

/**
 * A compile-time constant inlined into callers, so changing it means rebuilding every user.
 */
const val CDC_JS_INJECTION_OBJECT = "NB"
