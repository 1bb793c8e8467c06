/*
 * Data holder for a template update's title, which may be null.
 */
package com.norletor.commondynamiccontentlib

data class TemplateUpdate(
    val title: String?
)
