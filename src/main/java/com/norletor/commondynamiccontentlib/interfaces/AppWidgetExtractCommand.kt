package com.norletor.commondynamiccontentlib.interfaces

/**
 * A host's command for an annotation it adds; no host passes one, and the loader does not use it.
 */
interface AppWidgetExtractCommand
