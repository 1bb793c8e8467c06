@file:JvmName("CommonDynamicContentApiKt")

package com.norletor.iqwidgetoverlay.commondynamiccontent.api

/**
 * Local definition of the page ID used to initialise and interact with the common dynamic content page.
 */
const val CDC_PAGE_ID_DEFAULT = "12bb802f-9ba8-438b-bae8-d708c1a14e84"
